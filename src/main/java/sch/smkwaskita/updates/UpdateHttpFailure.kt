/*
 * Reports an HTTP status as an IOException; status 404 gives the message HTTP 404.
 */
package sch.smkwaskita.updates

import java.io.IOException

class UpdateHttpFailure(val status: Int) : IOException("HTTP $status")
