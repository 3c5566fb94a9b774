package sch.smkwaskita.cbt.auth

/**
 * The portal's answer to a native password login: the authorization code and the state it echoes.
 */
class NativeAuthorization(val code: String, val state: String)
