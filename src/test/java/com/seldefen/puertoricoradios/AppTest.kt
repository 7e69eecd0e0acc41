/*
 * Returns the app to a fresh-process state and waits for asynchronous work by stepping the main
 * looper. reset depends on the exact private field names of each singleton, and renaming one
 * breaks every test. waitUntil alternates looper steps with real sleeps so that work on other
 * threads also moves forward.
 */
package com.seldefen.puertoricoradios

import advertising.AdManager
import android.os.Looper
import app.database.AppDatabase
import app.database.AppRepository
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.seldefen.puertoricoradios.network.RemoteConfig
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import player.PlayerState

/** Test helper: runs the main looper (20 ms of its clock a step) until the app's background work has shown its result. */
object AppTest {
    /** Forgets the process-wide singletons, as a new process would. */
    fun reset() {
        (field(AppDatabase::class.java, "instance").get(null) as AppDatabase?)?.close()
        // The open database is closed before its field is cleared, because after that its
        // connection could no longer be reached.
        listOf(
            AppDatabase::class.java to "instance", AppRepository::class.java to "INSTANCE",
            PlayerState::class.java to "instance", AdManager::class.java to "instance", RemoteConfig::class.java to "instance"
        ).forEach { (type, name) -> field(type, name).set(null, null) }
        // The Remote Config stand-in forgets its last fetch and activated values.
        val remote = Firebase.remoteConfig
        field(remote.javaClass, "lastSuccessfulFetchMillis").set(remote, null)
        field(remote.javaClass, "activated").set(remote, emptyMap<String, String>())
    }

    private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // The condition is checked after each step, so even an always-true condition advances the
        // looper once. The timeout counts wall-clock time and fails through check with
        // IllegalStateException.
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }
}
