/*
 * Turns a JSON release manifest into a Release after strict checks, and decides whether the
 * installed build should be blocked. parse throws, from require or a JSONObject getter, at the
 * first rule the manifest breaks, so any Release it returns has passed every check. shouldBlock
 * blocks only when that release's code is above the installed code and no protected work is open.
 */
package sch.smkwaskita.updates

import org.json.JSONException
import org.json.JSONObject

const val MAX_APK = 262_144_000L
const val SCHOOL_ORIGIN = "https://www.sekolah.example"

// SHA-256 sertifikat penandatangan yang wajib tercantum di manifes rilis
const val SCHOOL_SIGNER = "fefb05a1ae5086628f235b4e6a7c043aee4ea4a20f15f35adca1291fbaacb67e"

// blokir bila server punya versi lebih baru dan tidak ada pekerjaan yang dilindungi
internal fun shouldBlock(installed: Long, release: Release?, protectedWork: Boolean): Boolean =
    !protectedWork && release != null && release.code > installed

internal data class Release(
    val code: Long,
    val version: String,
    val minSdk: Int,
    val size: Long,
    val sha: String,
    val path: String,   // divalidasi terhadap pola nama file
    val notes: List<String>,
    val json: String,   // teks asli manifes
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(text: String, app: AppIdentity): Release {
            // Accepts only values parsed as Int or Long, so 3.0, a string or a boolean fails, and
            // the value must be above zero.
            fun JSONObject.positive(key: String): Long { val v = get(key); require(v is Int || v is Long); return (v as Number).toLong().also { require(it > 0) } }

            // The limit counts UTF-8 bytes, so multibyte text reaches it sooner than its character
            // count suggests.
            require(text.toByteArray(Charsets.UTF_8).size <= 32_768)
            val j = JSONObject(text)
            require(j.getInt("schema_version") == 1 && j.getString("status") == "available")
            require(j.getString("package_name") == app.packageName)
            val r = j.getJSONObject("release")
            val code = r.positive("version_code").also { require(it <= 2_100_000_000L) }
            val size = r.positive("size_bytes").also { require(it <= MAX_APK) }
            val sdk = r.positive("min_sdk").also { require(it >= 26 && it < 100) }.toInt()
            val name = r.getString("version_name")
            require(name.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+")))
            val sha = r.getString("sha256")
            require(sha.matches(Regex("[a-f0-9]{64}")))
            require(r.getString("signer_sha256") == SCHOOL_SIGNER)
            val path = r.getString("download_path")
            // The path is fully fixed by the app identity, the code and the hash: code 42 with a
            // hash starting abcdef012345 must give waskita-<prefix>-42-abcdef012345.apk under the
            // app's slug.
            require(path == "/aplikasi/${app.slug}/unduh/waskita-${app.prefix}-$code-${sha.take(12)}.apk")
            val arr = r.getJSONArray("notes")
            require(arr.length() in 1..12)
            val notes = List(arr.length()) { val n = arr.getString(it); require(n.isNotBlank() && n.length <= 1000); n }
            return Release(code, name, sdk, size, sha, path, notes, text)
        }
    }
}
