/*
 * Names the successive stages of checking for and applying an update.
 */
package sch.smkwaskita.updates

enum class UpdateStage { CHECK, DOWNLOAD, VERIFY, STORAGE, INSTALL }
