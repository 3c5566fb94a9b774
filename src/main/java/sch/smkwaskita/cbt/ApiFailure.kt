/*
 * Exception carrying a failure code with optional reference, retry delay and status.
 */
package sch.smkwaskita.cbt

class ApiFailure(
    val code: String,
    val reference: String? = null,
    val retryAfterSeconds: Int? = null,
    val httpStatus: Int? = null
) : Exception(code)
