/*
 * A single-method contract for posting an attempt command and getting JSON back.
 */
package sch.smkwaskita.cbt

import org.json.JSONObject

fun interface AttemptCommands {
    fun send(path: String, epoch: String, key: String, body: String): JSONObject
}
