/*
 * Plays radios end to end under Robolectric. Player starts the app and the audio service, points a
 * listed radio at a local MockWebServer that serves a short WAV, and taps it. PlaybackTest then
 * checks the states, the notification, the texts, focus handling and request counts that follow.
 * Robolectric neither starts nor binds services on its own, so Player binds the created service by
 * hand and replays recorded start intents through started(). Time moves only when the main looper
 * is idled, so run() and idle() decide how far timers such as the muted stop get.
 */
package com.seldefen.puertoricoradios

import advertising.AdManager
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.media.AudioManager
import android.media.AudioManager.*
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.database.AppDatabase
import app.player.ui.AudioPlayerViewModel
import app.radios.list.AllRadiosListAdapter
import com.google.android.exoplayer2.ExoPlayer
import com.seldefen.puertoricoradios.audioplayer.AudioPlayingService
import com.seldefen.puertoricoradios.audioplayer.PlaybackState
import com.seldefen.puertoricoradios.audioplayer.PlaybackState.*
import core.AppComponent
import java.net.InetAddress
import java.nio.*
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.*
import okio.Buffer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import player.PlayerState

/** The started app, its audio service joined as the system would (Robolectric does not), a local stream server. */
class Player {
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Created before any activity, so the binding in init can hand this service's binder to the
     * app's bindService calls.
     */
    val service = Robolectric.buildService(AudioPlayingService::class.java).create()
    val svc: AudioPlayingService get() = service.get()
    /**
     * Port 0 takes any free port, and tap builds its URLs from server.port.
     */
    val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    /**
     * Paths map to response factories, so each request gets a fresh body; tests add paths such as
     * /text.
     */
    val routes = hashMapOf("/ok" to { MockResponse().setBody(Buffer().write(wav(500))) })
    lateinit var activity: ActivityController<MainActivity>

    init {
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioPlayingService::class.java), svc.onBind(null))
        server.dispatcher = object : Dispatcher() {
            // The query string is dropped before the lookup, and any path without a route gets a
            // 404.
            override fun dispatch(request: RecordedRequest) =
                routes[request.path!!.substringBefore('?')]?.invoke() ?: MockResponse().setResponseCode(404)
        }
    }

    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Six listed radios mean the first-launch stations are stored and shown.
        AppTest.waitUntil { list().adapter?.itemCount == 6 }
        // The interstitial after a play mutes the player while it shows: tested in AdsTest, not here.
        AdManager.getInstance().removeInterstitialListener()
    }

    fun <T : View> v(id: Int): T? = activity.get().findViewById(id)
    fun text(id: Int) = v<TextView>(id)?.text.toString()
    fun s(id: Int) = app.getString(id)
    fun list() = v<RecyclerView>(R.id.recycler_view)!!
    /**
     * ViewModelProvider returns the activity's existing AudioPlayerViewModel when there is one,
     * and the factory is used only when there is none.
     */
    fun vm() = ViewModelProvider(activity.get(), AppComponent.getInstance().audioPlayerViewModelFactory(app))[AudioPlayerViewModel::class.java]
    /**
     * Reads the service's private playerLazy by reflection and forces it, so renaming that field
     * breaks every volume check.
     */
    fun volume() = (svc.javaClass.getDeclaredField("playerLazy").apply { isAccessible = true }.get(svc) as Lazy<ExoPlayer>).value.volume

    /** Points the listed radio at [index] (the first by default) at [path] on the local server and taps it. */
    fun tap(path: String, index: Int = 0) {
        val dao = AppDatabase.getInstance(app).radioDao()
        val url = "http://127.0.0.1:${server.port}$path"
        val id = (list().adapter as AllRadiosListAdapter).currentList[index].id
        // Rewrites the radio's audioUrl in the database so that the player requests this server.
        runBlocking { dao.updateRadio(dao.getAllRadios().first().single { it.id == id }.copy(audioUrl = url)) }
        list().scrollToPosition(index)
        // Waits until the list shows the new URL and the row is bound; clicking earlier would play
        // the old address or hit a null view holder.
        run { (list().adapter as AllRadiosListAdapter).currentList[index].audioUrl == url && list().findViewHolderForAdapterPosition(index) != null }
        list().findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        // The click asks for a service start, which Robolectric only records, so started() replays
        // it.
        started()
    }

    /** Starts the service with the app's intent (Robolectric records each start twice). */
    fun started() = generateSequence { shadowOf(app).nextStartedService }.lastOrNull()?.let { service.withIntent(it).startCommand(0, 1) }

    /** Runs the app and the player, clock included, until [condition] holds. */
    fun run(condition: () -> Boolean) = AppTest.waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition() }

    /**
     * Moves the looper clock whole seconds in one go, running everything due, with no condition
     * check and no real sleep.
     */
    fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Each millisecond is 16 data bytes, 8,000 samples a second of 2 bytes each. wav(500) is
     * therefore 44 + 8,000 = 8,044 bytes, and the RIFF size field holds that length minus 8.
     */
    companion object {
        /** [ms] of 8 kHz 16-bit mono PCM as a WAV file. */
        fun wav(ms: Int): ByteArray = ByteBuffer.allocate(44 + 16 * ms).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + 16 * ms).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
            .putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(16 * ms).array()
    }
}

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private lateinit var p: Player

    @Before
    fun setUp() {
        AppTest.reset()
        // Built after the reset, so the service and server start against fresh singletons.
        p = Player()
    }

    @After
    fun tearDown() = p.server.shutdown()

    private fun state() = p.vm().playerStatus.value
    /**
     * The current radio from the shared PlayerState, whose unavailable flag the failure test
     * watches.
     */
    private val radio get() = PlayerState.getInstance().currentRadio.value

    @Test
    fun tapPlaysInTheForegroundTapStopsAndTheRadioIsRestored() {
        p.start()
        val states = ArrayList<PlaybackState>()
        p.vm().playerStatus.observeForever { states.add(it) }
        p.tap("/ok")
        p.run { state() == PLAYING }
        // distinct keeps the first arrival of each state, showing STOPPED, then BUFFERING while
        // the WAV loads, then PLAYING.
        assertEquals(listOf(STOPPED, BUFFERING, PLAYING), states.distinct())
        // The foreground notification carries the tapped radio's name and the audio channel.
        val notification = shadowOf(p.svc).lastForegroundNotification
        assertEquals("Marea Alta FM current_audio_channel_id", notification.extras.getString("android.title") + " " + notification.channelId)
        assertEquals("Marea Alta FM", p.text(R.id.tvRadioItemName))

        // The button stops playback synchronously, so the checks need no wait.
        p.v<View>(R.id.ibPlayPause)!!.performClick()
        assertEquals(STOPPED, state())
        assertTrue(shadowOf(p.svc).isForegroundStopped)
        assertTrue(shadowOf(p.app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        // started again without an intent: the saved radio plays
        p.svc.onStartCommand(null, 0, 2)
        p.run { state() == PLAYING }
        // Two requests: one for the tap's play and one for the restart's play of the saved radio.
        assertEquals(2, p.server.requestCount)
        p.svc.onTaskRemoved(null)
        assertEquals(STOPPED, state())
        // a restarted app shows the last radio, stopped
        p.activity.pause().stop().destroy()
        // A reset and a new start act as a new process, and the last radio comes back from
        // storage.
        AppTest.reset()
        p.start()
        p.run { p.text(R.id.tvRadioItemName) == "Marea Alta FM" }
        assertEquals(STOPPED, state())
        // No service start was recorded, so the restored radio does not play by itself.
        assertNull(shadowOf(p.app).nextStartedService)
    }

    @Test
    fun aFailingStreamMarksTheRadioUnavailableAndOfflineNothingPlays() {
        // A body that is not audio makes the player fail on content, while /missing fails on its
        // 404 status.
        p.routes["/text"] = { MockResponse().setBody("<html>no audio</html>") }
        p.start()
        for (path in listOf("/missing", "/text")) {
            p.tap(path)
            p.run { radio?.unavailable == true }
            assertEquals(STOPPED, state())
            assertEquals(p.s(R.string.disconnected_radio) + p.s(R.string.looking_into_it), p.text(R.id.tvNowPlayingTitle) + p.text(R.id.tvNowPlayingArtist))
        }
        // the connection drops: the bar shows the offline texts at once, and a tap plays nothing
        val connectivity = p.app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        // The active network is cleared, and each registered callback is told that the network was
        // lost.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        val offline = { p.text(R.id.tvNowPlayingTitle) + p.text(R.id.tvNowPlayingArtist) == p.s(R.string.offline1) + p.s(R.string.offline2) }
        p.run(offline)
        // Counted before the offline tap: the count does not change, so the tap sends no request
        // and the state stays STOPPED.
        val requests = p.server.requestCount
        p.tap("/ok")
        p.run(offline)
        assertEquals(STOPPED to requests, state() to p.server.requestCount)
    }

    @Test
    fun focusLossMutesGainUnmutesAndThirtySecondsMutedStop() {
        p.start()
        p.tap("/ok")
        p.run { state() == PLAYING }
        // The listener the service passed with its last focus request; calling it plays the
        // system's part.
        val focus = shadowOf(p.app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS)
        assertEquals(MUTED to 0f, state() to p.volume())
        p.idle(3)
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN)
        assertEquals(PLAYING to 1f, state() to p.volume())
        p.idle(3)
        // The muted time counts from this transient loss: 4 + 2 + 22 = 28 s later the player is
        // still muted, and at 30 s it stops. So neither the second loss nor the station change
        // restarts the count.
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT)
        p.idle(4)
        // a second loss keeps the player muted, and so does a station change
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS)
        assertEquals(MUTED to 0f, state() to p.volume())
        p.idle(2)
        // Tapping the second listed radio while muted switches station but keeps the volume at 0.
        p.tap("/ok", 1)
        assertEquals(MUTED to 0f, state() to p.volume())
        p.idle(22)
        assertEquals(MUTED, state())
        p.idle(2)
        assertEquals(STOPPED, state())
    }

    @Test
    fun stateRules() {
        p.start()
        p.tap("/ok")
        p.run { state() == PLAYING }
        // play/pause: playing stops, stopped plays the current radio again
        p.vm().togglePlayPause()
        assertEquals(STOPPED, state())
        // togglePlayPause only asks for a start, so started() replays it for the service to play.
        p.vm().togglePlayPause().also { p.started() }
        p.run { state() == PLAYING }
        // the same radio tapped while playing stops it
        p.tap("/ok")
        // Tapping the radio that is playing sends no new request.
        assertEquals(STOPPED, state())
        // guards: no unmute unless muted, no mute by focus unless playing or buffering
        p.svc.unmute()
        p.svc.onAudioFocusChange(AUDIOFOCUS_LOSS)
        // A focus loss on a stopped player changes nothing, and neither does the unmute before it.
        assertEquals(STOPPED, state())
        // a mute swallows the next focus change, an unmute too
        p.vm().togglePlayPause().also { p.started() }
        p.run { state() == PLAYING }
        p.svc.onAudioFocusChange(AUDIOFOCUS_LOSS)
        p.svc.onAudioFocusChange(AUDIOFOCUS_GAIN)
        // The loss mutes, and the gain right after it is ignored.
        assertEquals(MUTED, state())
        p.svc.onAudioFocusChange(AUDIOFOCUS_GAIN)
        p.svc.onAudioFocusChange(AUDIOFOCUS_LOSS)
        // The second gain unmutes, and the loss right after it is ignored, which leaves PLAYING.
        assertEquals(PLAYING, state())
        // a new sleep timer replaces the running one
        p.svc.startSleepTimer(5)
        p.svc.startSleepTimer(60)
        p.idle(10)
        // Ten seconds in, the timer has not stopped the player.
        assertEquals(PLAYING, state())
        // muted, play/pause plays the radio again and it stays muted
        p.svc.mute()
        p.vm().togglePlayPause().also { p.started() }
        // This is the fourth request: the first tap, two togglePlayPause plays and this one; the
        // same-radio tap sent none.
        p.run { p.server.requestCount == 4 }
        assertEquals(MUTED, state())
        // an error while offline leaves the radio available
        PlayerState.getInstance().onlineState.value = false
        p.vm().onError()
        // An error while offline leaves the radio available, unlike the online errors in the
        // failure test.
        assertFalse(radio!!.unavailable)
    }
}
