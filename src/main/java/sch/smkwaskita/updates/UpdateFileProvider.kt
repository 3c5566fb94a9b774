/*
 * Adds no behavior to FileProvider; it only gives the provider its own class name.
 */
package sch.smkwaskita.updates

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
