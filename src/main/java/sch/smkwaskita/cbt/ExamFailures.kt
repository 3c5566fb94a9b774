/*
 * Turns auth and other errors into exam failure code strings, and decides when answer syncing may
 * run.
 */
package sch.smkwaskita.cbt

import sch.smkwaskita.cbt.auth.AuthFailure

/**
 * An auth failure raised while getting the token is rethrown as ApiFailure with the mapped code.
 */
fun examAccessToken(token: () -> String): String = try {
    token()
} catch (failure: AuthFailure) {
    throw ApiFailure(authExamFailure(failure))
}

/**
 * Any error that is neither ApiFailure nor AuthFailure maps to LOCAL_STATE_INVALID.
 */
fun examFailureCode(error: Exception): String = when (error) {
    is ApiFailure -> error.code
    is AuthFailure -> authExamFailure(error)
    else -> "LOCAL_STATE_INVALID"
}

fun shouldSyncAnswers(s: ExamRoomState, remaining: Long): Boolean =
    s.pending > 0 && !s.blocked && !s.shielded &&
        !s.environmentUnsafe && remaining > 0

private fun authExamFailure(error: AuthFailure): String = when (error.reason) {
    AuthFailure.Reason.STORAGE -> "LOCAL_AUTH_STORAGE_FAILED"
    AuthFailure.Reason.CONNECTION -> "COMMAND_NETWORK_FAILURE"
    AuthFailure.Reason.SERVER_UNAVAILABLE -> "COMMAND_SERVER_UNAVAILABLE"
    AuthFailure.Reason.RATE_LIMITED -> "RATE_LIMITED"
    else -> "LOGIN_REQUIRED"
}
