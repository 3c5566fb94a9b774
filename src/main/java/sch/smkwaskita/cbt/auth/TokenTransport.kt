/*
 * Defines the token calls; by default nativeAuthorize always throws SERVER_UNAVAILABLE unless an
 * implementation overrides it.
 */
package sch.smkwaskita.cbt.auth

interface TokenTransport {
    @Throws(AuthFailure::class)
    fun nativeAuthorize(fields: Map<String, String>): NativeAuthorization =
        throw AuthFailure(AuthFailure.Reason.SERVER_UNAVAILABLE)

    fun exchange(fields: Map<String, String>): TokenPair

    fun revoke(refresh: String)
}
