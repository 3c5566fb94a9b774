/*
 * Carries one fixed reason per auth error and uses the reason's name as the exception message.
 */
package sch.smkwaskita.cbt.auth

class AuthFailure(val reason: Reason) : Exception(reason.name) {
    enum class Reason { LOGIN_REQUIRED, INVALID_CREDENTIALS, RATE_LIMITED, CANCELLED, INVALID_CALLBACK, CONNECTION,
        STORAGE, SERVER_UNAVAILABLE }
}
