/*
 * Picks the PackageManager signing flags for an SDK level: both flags on API 28, only
 * GET_SIGNING_CERTIFICATES above it, and only GET_SIGNATURES below it.
 */
package sch.smkwaskita.updates

import android.content.pm.PackageManager
import android.os.Build

fun apkSigningFlags(sdk: Int): Int =
    when {
        sdk == Build.VERSION_CODES.P -> PackageManager.GET_SIGNING_CERTIFICATES or
            PackageManager.GET_SIGNATURES
        sdk > Build.VERSION_CODES.P -> PackageManager.GET_SIGNING_CERTIFICATES
        else -> @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    }
