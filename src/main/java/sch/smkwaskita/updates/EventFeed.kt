/*
 * Downloads and validates school event data. fetch accepts only two path shapes on the school
 * portal: the per-app theme JSON, or an event PNG named by a 64-character hex hash. It caps the
 * response at a caller-given byte limit. parse checks the theme JSON against the expected app,
 * then returns either no event or a fully validated SchoolEvent, paired with the server time in
 * milliseconds. The image path parse returns is built from the hash, so it matches fetch's PNG
 * pattern.
 */
package sch.smkwaskita.updates

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.time.OffsetDateTime
import org.json.JSONObject
import sch.smkwaskita.environment.SchoolEnvironment

internal object EventFeed {
    fun fetch(path: String, limit: Int): ByteArray {
        // Any path outside these two patterns throws IllegalArgumentException before a connection
        // is opened.
        require(path.matches(Regex("/aplikasi/tema\\.json\\?app=(cbt|siswa|guru)")) ||
            path.matches(Regex("/uploads/app-events/[a-f0-9]{64}\\.png")))
        // Always uses the school portal origin, even when the demo environment is selected.
        val connection = (URI(SchoolEnvironment.SCHOOL.portalOrigin + path).toURL().openConnection()
            as HttpURLConnection)
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        connection.setRequestProperty(
            "Accept",
            if (path.endsWith(".png")) "image/png" else "application/json",
        )
        try {
            require(connection.responseCode == HttpURLConnection.HTTP_OK)
            return connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The check runs before writing, so exactly limit bytes pass. With limit 1000
                    // and 900 bytes stored, a 200-byte read gives 1100 and throws.
                    require(output.size() + count <= limit)
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
        } finally {
            connection.disconnect()
        }
    }

    fun parse(json: String, app: String): Pair<SchoolEvent?, Long> {
        // The limit counts UTF-8 bytes, not characters, and is applied before any parsing.
        require(json.toByteArray(Charsets.UTF_8).size <= 32 * 1024)
        val root = JSONObject(json)
        require(root.getInt("schema_version") == 1 && root.getString("app") == app)
        // server_time is given in seconds and converted to milliseconds here.
        val serverAt = root.getLong("server_time") * 1000
        // An explicit null event still returns the server time, so callers can use the clock
        // without an event.
        if (root.isNull("event")) return null to serverAt
        val event = root.getJSONObject("event")
        val kind = event.text("kind", 24)
        require(kind in eventKinds)
        val palette = event.text("palette", 24)
        require(palette in setOf("brand", "blue", "teal", "violet", "emerald", "crimson"))
        val icon = event.text("icon", 24)
        require(icon in iconNames)
        // Both timestamps need an explicit UTC offset. Text that OffsetDateTime cannot parse
        // throws DateTimeParseException.
        val starts = OffsetDateTime.parse(event.text("starts_at", 40)).toInstant().toEpochMilli()
        val ends = OffsetDateTime.parse(event.text("ends_at", 40)).toInstant().toEpochMilli()
        // The end must come strictly after the start, and the span must be at most 370 days, which
        // is 31,968,000,000 ms.
        require(ends > starts && ends - starts <= 370L * 24 * 60 * 60 * 1000)
        val image = event.optJSONObject("image")
        // The image object is optional, but when it is present both sha256 and path are required.
        // The hash must be 64 lowercase hex characters.
        val hash = image?.getString("sha256")?.also { require(it.matches(Regex("[a-f0-9]{64}"))) }
        // The path must equal the hash-derived upload path exactly, so fetch can download it
        // later.
        val imagePath = image?.getString("path")?.also {
            require(it == "/uploads/app-events/$hash.png")
        }
        return SchoolEvent(
            id = event.text("id", 48),
            kind = kind,
            palette = palette,
            icon = icon,
            title = event.text("title", 80),
            tagline = event.text("tagline", 120),
            message = event.text("message", 180),
            footer = event.text("footer", 90),
            startsAt = starts,
            endsAt = ends,
            imagePath = imagePath,
            imageSha = hash,
        ) to serverAt
    }

    /**
     * Limits are counted in code points, so an emoji counts as one even though it is two chars.
     * Control characters below space and DEL are rejected.
     */
    private fun JSONObject.text(key: String, max: Int): String = getString(key).also {
        require(it.codePointCount(0, it.length) <= max && !it.any { c -> c < ' ' || c == '\u007f' })
    }
}
