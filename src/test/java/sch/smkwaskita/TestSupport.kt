package sch.smkwaskita

import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import sch.smkwaskita.environment.SchoolEnvironment

/** Calls a control endpoint of the stub server (stubs/server.py): the supervisor's console, e-mail, test hooks. */
fun stub(path: String, body: JSONObject? = null, environment: SchoolEnvironment = SchoolEnvironment.SCHOOL): JSONObject {
    val request = Request.Builder().url(environment.examOrigin + "/_stub/" + path)
        .apply { if (body != null) post(body.toString().toRequestBody()) }.build()
    return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
}

/** The stub's state outlives a test: earlier attempts at the exam are deleted first. */
fun freshAttempts(exam: String) {
    val attempts = stub("attempts").getJSONArray("attempts")
    for (a in (0 until attempts.length()).map(attempts::getJSONObject)) {
        if (a.getString("exam") == exam && a.getString("resolution") != "deleted") {
            stub("attempts/${a.getString("id")}/resolve?state=deleted", JSONObject())
        }
    }
}

/** Runs the main looper until done (the view models resume on Main after their I/O). */
fun await(done: () -> Boolean) {
    repeat(750) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}
