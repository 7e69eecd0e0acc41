// Stand-in for Firebase Remote Config: not the real SDK; no server is contacted. The server's
// template is replaced by a local JSON file of string key/value pairs, e.g.
// {"radioVersion": "3", "bannerType": "SMART"}, whose path is the Java system property
// "remoteconfig.file" (no default: while it is unset every fetch fails).
// fetchAndActivate reads the file off the main thread and activates its values; within the
// minimum fetch interval (default 12 hours) after a successful fetch it does not read again and
// answers false. A failed fetch leaves the activated values as they were.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.Firebase
import com.google.firebase.runAsTask
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.json.JSONObject

/** The system property naming the JSON file that stands in for the Remote Config server. */
private const val FILE_PROPERTY = "remoteconfig.file"

private val instance by lazy { FirebaseRemoteConfig() }

/** The process-wide Remote Config instance. */
val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = instance

class FirebaseRemoteConfig internal constructor() {

    // One worker thread, so settings and fetches take effect in the order they were asked for.
    private val worker: Executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "remoteconfig-standin").apply { isDaemon = true }
    }

    // Only touched on the worker thread.
    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private var lastSuccessfulFetchMillis: Long? = null

    @Volatile
    private var activated: Map<String, String> = emptyMap()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        val source = TaskCompletionSource<Void>()
        worker.execute {
            this.settings = settings
            source.setResult(null)
        }
        return source.task
    }

    /**
     * Reads the file and activates its values. The task's answer is true when the activated values
     * changed, false when they were already these or the fetch was skipped inside the minimum
     * fetch interval.
     */
    fun fetchAndActivate(): Task<Boolean> = runAsTask(worker) {
        val now = System.currentTimeMillis()
        val last = lastSuccessfulFetchMillis
        // No throttling error is ever raised here, unlike the SDK, which fails the fetch with
        // FirebaseRemoteConfigFetchThrottledException when fetches come too often.
        if (last != null && now - last < settings.minimumFetchIntervalInSeconds * 1000) {
            false
        } else {
            val fetched = readTemplate()
            lastSuccessfulFetchMillis = now
            val changed = fetched != activated
            activated = fetched
            changed
        }
    }

    /** The activated value for [key], or "" when it has none. */
    fun getString(key: String): String = activated[key] ?: ""

    private fun readTemplate(): Map<String, String> {
        val path = System.getProperty(FILE_PROPERTY)
            ?: throw IllegalStateException("System property $FILE_PROPERTY is not set")
        val file = File(path)
        if (!file.isFile) throw FileNotFoundException("Remote config file not found: $path")
        val json = JSONObject(file.readText())
        val values = LinkedHashMap<String, String>()
        for (key in json.keys()) {
            values[key] = json.getString(key)
        }
        return values
    }
}
