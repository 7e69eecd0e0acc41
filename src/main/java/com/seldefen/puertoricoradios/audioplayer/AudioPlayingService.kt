package com.seldefen.puertoricoradios.audioplayer

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.content.ContextCompat
import androidx.core.content.edit

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataRenderer
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.DefaultAllocator

import com.google.gson.Gson
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.domain.Radio

import app.player.ui.AudioPlayingServiceBinder

import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.ExoPlayer

import notification.NotificationHelper

import okhttp3.OkHttpClient

import timber.log.Timber

class AudioPlayingService : Service(), Player.Listener, AudioManager.OnAudioFocusChangeListener {

  private lateinit var notificationManager: NotificationManager

  private var preferences: SharedPreferences? = null

  private val playerLazy = lazy { createPlayer() }
  private val mainHandler = Handler(Looper.getMainLooper())

  // the recently* flags are used for ignoring audio focus changes.
  private var volume: Float? = null
  private var recentlyUnmuted = false
  private var recentlyMuted = false

  private var muteTimer: CountDownTimer? = null
  private var sleepTimer: CountDownTimer? = null
  private var audioFocusRequest: AudioFocusRequest? = null

  private var listener: PlaybackListener? = null
  private var state = PlaybackState.STOPPED
  private var binder: AudioPlayingServiceBinder? = null


  /**
   * Builds the audio focus request used with the audio manager
   *
   */
  private fun buildAudioFocusRequest(): AudioFocusRequest {
    return AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).run {
      setAudioAttributes(
        AudioAttributes.Builder().run {
          setUsage(AudioAttributes.USAGE_MEDIA)
          setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          build()
        }
      )
      setOnAudioFocusChangeListener(this@AudioPlayingService, mainHandler)
      build()
    }
  }

  /**
   * Either load the radio that's being started from the Intent,
   * or fetch the radio from the SharedPreferences
   */
  private fun getRadioFromIntent(intent: Intent?): Radio? {
    return intent?.getParcelableExtra<Radio>("radio")
      ?: Gson().fromJson(
        preferences?.getString(getString(R.string.sharedpref_key_play_radio), null),
        Radio::class.java
      )
  }

  /**
   * The player is created lazily on first use.
   */
  private fun getPlayer(): ExoPlayer = playerLazy.value

  /**
   * Only the first metadata entry is used. A value such as "Artist - Title" reaches the listener
   * as ["Artist ", " Title"], split on every dash with the spaces kept.
   */
  private fun handleMetadata(metadata: Metadata) {
    if (metadata.length() < 1) return
    val firstEntry = metadata[0]
    MediaMetadata.Builder().run {
      firstEntry.populateMediaMetadata(this)
      build()
    }.also { mediaMetadata ->
      mediaMetadata.title
        ?.split("-")
        ?.takeIf { it.isNotEmpty() }
        ?.let { trackInfo ->
          listener?.onTrackInfo(trackInfo)
        }
    }
  }

  /**
   * With a null radio nothing is saved or loaded and the notification is left as it was.
   */
  private fun startPlayback(radio: Radio?) {
    getPlayer().playWhenReady = true
    getPlayer().addListener(this)

    if (radio != null) {
      saveRadio(radio)

      Timber.d("Timber: audioplayerservice: playing radio: ")
      Timber.d(radio.name)
      Timber.d(radio.audioUrl)

      val mediaItem = MediaItem.fromUri(Uri.parse(radio.audioUrl))

      getPlayer().apply {
        playWhenReady = true
        setMediaItem(mediaItem)
        prepare()
        play()
        // A volume saved by mute() is reapplied to the new stream unless the player is muted, so a
        // muted player stays silent when the station changes.
        this@AudioPlayingService.volume?.takeIf { getState() != PlaybackState.MUTED }?.let {
          getPlayer().volume = it
        }

        // The MUTED state is kept so the 30 second mute timer still applies, and BUFFERING is not
        // reported twice.
        if (getState() != PlaybackState.MUTED && getState() != PlaybackState.BUFFERING) {
          updateState(PlaybackState.BUFFERING)
        }
      }

      // The id 120887 is also used in onCreate and onStartCommand, so each call replaces the same
      // notification rather than adding a new one.
      startForeground(
        120887,
        NotificationHelper.buildNotification(notificationManager, radio, applicationContext)
      )
    }
  }

  /**
   * Initializes the player instance this service uses
   */
  private fun createPlayer(): ExoPlayer {
    Timber.d("Timber: audioplayerservice: initializing exo player")

    // Only an audio renderer and a metadata renderer are built. Stream metadata is delivered to
    // handleMetadata on the looper of the handler passed in here.
    val renderersFactory = RenderersFactory { mainHandler, _, audioListener, _, _ ->
      arrayOf(
        MediaCodecAudioRenderer(
          applicationContext,
          MediaCodecSelector.DEFAULT,
          mainHandler,
          audioListener
        ),
        MetadataRenderer(::handleMetadata, mainHandler.looper)
      )
    }

    // Buffers hold 20 to 30 seconds of audio, and playback starts or resumes once 2 seconds are
    // buffered. Because time thresholds take priority and no byte target is set, buffer size is
    // governed by duration.
    val loadControl = DefaultLoadControl.Builder()
      .setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
      .setTargetBufferBytes(C.LENGTH_UNSET)
      .setBufferDurationsMs(20_000, 30_000, 2000, 2000)
      .setPrioritizeTimeOverSizeThresholds(true)
      .build()

    val mediaSourceFactory = DefaultMediaSourceFactory(
      OkHttpDataSource.Factory(
        OkHttpClient.Builder()
          .followRedirects(true)
          .followSslRedirects(true)
          .build()
      )
    )

    return ExoPlayer.Builder(applicationContext, renderersFactory, mediaSourceFactory)
      .setLoadControl(loadControl)
      .setHandleAudioBecomingNoisy(true)
      .build()
  }

  /**
   * Anything that needs updating because the Player's state has changed...
   */
  private fun updateState(newState: PlaybackState) {
    Timber.d("Timber: audioplayerservice: updating current status to: %s", newState)
    state = newState

    if (listener != null) listener?.onStateChanged(newState)
    else Timber.d("Timber: audioplayerservice: no listener!")
  }

  /**
   * Saves the radio to SharedPreferences, so it can be restored when no radio is passed in.
   */
  private fun saveRadio(radio: Radio?) {
    Timber.d("Timber: audioplayerservice: current radio is now: %s", radio?.name)
    preferences?.edit {
      putString(getString(R.string.sharedpref_key_play_radio), Gson().toJson(radio))
    }
  }

  /**
   * The stored value is in seconds, and 0 means no timer is running.
   */
  private fun saveSleepTimer(seconds: Int) {
    preferences?.edit {
      putInt(getString(R.string.sharedpref_key_timer), seconds)
    }
  }

  fun cancelSleepTimer() {
    sleepTimer?.cancel()
    saveSleepTimer(0)
  }

  fun getState(): PlaybackState {
    return state
  }

  /**
   * Mutes the audio stream of the player
   *
   * We do several things here:
   * 1. Save the volume so we can restore it later
   * 2. Set the volume to 0 using Exo's volume feature
   * 3. Start a timer to make sure we stop playback if it's not unmuted by the user
   */
  fun mute() {
    Timber.d("Timber: audioplayerservice: muting")
    recentlyMuted = true

    updateState(PlaybackState.MUTED)

    // Set the player volume to 0
    volume = getPlayer().volume
    getPlayer().volume = 0.0f

    // and set a timer that will stop playback if the volume isn't back in 30 seconds.
    muteTimer = object : CountDownTimer(30_000, 3_000) {
      override fun onTick(millisUntilFinished: Long) {
      }

      // If the player was unmuted within the 30 seconds, the state is no longer MUTED and playback
      // continues.
      override fun onFinish() {
        Timber.d("Timber: audioplayerservice: mute timer over")
        if (getState() == PlaybackState.MUTED) {
          Timber.d("Timber: audioplayerservice: stopping muted service")
          stopPlayback()
        }
      }
    }.start()

    // recentlyMuted makes the next audio focus change get ignored,
    // so we set recentlyMuted to false after a while.
    object : CountDownTimer(3000, 3000) {
      override fun onTick(millisUntilFinished: Long) {
        // nothing
      }

      override fun onFinish() {
        Timber.d("Timber: audioplayerservice: recentlyMuted is now false")
        recentlyMuted = false
      }
    }.start()
  }


  /**
   * The current state is sent at once, so a newly attached listener does not wait for the next
   * change.
   */
  fun registerSingleListener(newListener: PlaybackListener) {
    Timber.d("Timber: audioplayerservice: listener registered")
    listener = newListener
    listener?.onStateChanged(state)
  }

  fun removeListener() {
    Timber.d("Timber: audioplayerservice: listener removed")
    listener = null
  }

  fun startSleepTimer(seconds: Int) {
    Timber.d("Timber: audioplayerservice: setting timer for %s seconds", seconds)
    // For example, 600 seconds gives a 600000 ms timer. Every 2 s the remaining whole seconds are
    // saved, truncated, so 1999 ms remaining is stored as 1. A running timer is replaced.
    sleepTimer?.cancel()
    sleepTimer = object : CountDownTimer(seconds * 1000L, 2000) {
      override fun onTick(millisUntilFinished: Long) {
        Timber.d("Timber: audioplayerservice: sleep timer tick, remaining: ")
        saveSleepTimer((millisUntilFinished / 1000).toInt())
      }

      override fun onFinish() {
        Timber.d("Timber: audioplayerservice: sleep timer over")
        stopPlayback()
      }
    }.start()
  }

  /**
   * Stops playback, cancels the timers and the notification and leaves the foreground.
   */
  fun stopPlayback() {
    Timber.d("Timber: audioplayerservice: stopping audio playing service")
    muteTimer?.cancel()
    cancelSleepTimer()

    // stop playing the stream
    getPlayer().playWhenReady = false
    getPlayer().pause()
    updateState(PlaybackState.STOPPED)

    notificationManager.cancelAll()

    // On O and later the service leaves the foreground and removes its notification but keeps
    // running. Below O it stops itself.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) stopForeground(true)
    else stopSelf()
  }


  /**
   * Unmutes the Player Service, restoring the volume and resetting states
   */
  fun unmute() {
    // Only a MUTED player is unmuted. From any other state this does nothing.
    if (getState() != PlaybackState.MUTED) {
      Timber.d("Timber: audioplayerservice: recent mute, not unmuting yet")
      return
    }

    Timber.d("Timber: audioplayerservice: unmuting")

    muteTimer?.cancel()
    updateState(PlaybackState.PLAYING)

    // get the volume back up
    volume?.let { getPlayer().volume = it }

    // The next focus change within 3 s is swallowed, because it is treated as an echo of this
    // unmute.
    recentlyUnmuted = true
    object : CountDownTimer(3000, 3000) {
      override fun onTick(millisUntilFinished: Long) {
        // nothing
      }

      override fun onFinish() {
        recentlyUnmuted = false
      }
    }.start()
  }

  /**
   * When audio focus changes, we primarily want to mute/unmute
   */
  override fun onAudioFocusChange(focusChange: Int) {
    // Each recently* flag absorbs only one focus change, and it is also cleared by its 3 s timer.
    Timber.d("Timber: audioplayerservice: audio focus change detected")
    // ignore state changes when unmuting
    if (recentlyUnmuted) {
      Timber.d("Timber: audioplayerservice: ignoring audio focus change because of unmute")
      recentlyUnmuted = false
      return
    }

    if (recentlyMuted) {
      Timber.d("Timber: audioplayerservice: ignoring audio focus change because of mute")
      recentlyMuted = false
      return
    }

    // (from AudioManager) a negative value would mean a loss, whereas a positive value means a gain or unknown...
    // So we're muting when focus change is negative (<=0) when we're either currently playing or buffering,
    // and unmuting if the focus change is positive and we're currently in a muted state.
    if (focusChange <= 0 && (getState() == PlaybackState.PLAYING || getState() == PlaybackState.BUFFERING)) mute()
    else if (focusChange > 0 && getState() == PlaybackState.MUTED) unmute()
  }

  /**
   * When binding, we need to return the IBinder of the service.
   */
  override fun onBind(intent: Intent?): IBinder? {
    Timber.d("Timber: audioplayerservice: binding")
    return binder
  }

  /**
   * Sets up the Notification Manager, starts the foreground notification and requests audio focus.
   */
  override fun onCreate() {
    super.onCreate()

    Timber.d("Timber: audioplayerservice: creating: building notification manager, requesting audio focus")
    // Entering the foreground here means a notification exists before any radio is known. It is
    // replaced once onStartCommand has loaded a radio.
    notificationManager = ContextCompat.getSystemService(applicationContext, NotificationManager::class.java)!!

    startForeground(
      120887,
      NotificationHelper.buildNotification(notificationManager, null, applicationContext)
    )

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The request is kept so that onDestroy abandons focus with the same object.
      audioFocusRequest = buildAudioFocusRequest()
      val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      audioManager.requestAudioFocus(audioFocusRequest!!)
    } else {
      val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    binder = AudioPlayingServiceBinder(this)
  }

  /**
   * When the service is destroyed, we stop the timers, give up audio focus, release our player and clear the binder's reference
   */
  override fun onDestroy() {
    Timber.d("Timber: audioplayerservice: service is destroyed, releasing exoplayer")
    muteTimer?.cancel()
    sleepTimer?.cancel()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      audioFocusRequest?.let {
        val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.abandonAudioFocusRequest(it)
      }
    } else {
      val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      audioManager.abandonAudioFocus(this)
    }

    // If the player was never created, this call creates it before releasing it.
    getPlayer().release()

    binder?.getService()?.clear()
    binder = null

    super.onDestroy()
  }

  /**
   * Gets called every time someone starts the service using "startService".
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    Timber.d("Timber: audioplayerservice: starting: sending notification, calling startForeground")

    // Retrieve the preferences
    if (preferences == null) {
      preferences = getSharedPreferences(
        getString(R.string.sharedpref_filename),
        MODE_PRIVATE
      )
    }

    // Gson returns null for a missing saved string, so a first launch without an intent radio
    // gives null.
    val radio = getRadioFromIntent(intent)

    startForeground(
      120887,
      NotificationHelper.buildNotification(notificationManager, radio, applicationContext)
    )

    startPlayback(radio)

    // After a restart the intent is null, and the last saved radio is resumed from preferences.
    return START_STICKY
  }

  /**
   * When a User swipes away our service through the apps list
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    Timber.d("Timber: audioplayerservice: stopping after swipe up")
    // stopping the player when swipe-closed
    stopPlayback()
  }

  /**
   * Error handling in case the player could not play the radio.
   */
  override fun onPlayerError(error: PlaybackException) {
    // Any exception from the listener or from stopping is logged so that it does not escape into
    // the player callback. onError is sent before the STOPPED state.
    try {
      Timber.d("Timber: audioplayerservice: could not play: %s", error.message)
      listener?.onError()
      stopPlayback()
    } catch (exception: Exception) {
      Timber.e(exception)
    }
  }

  /**
   * Update the state when isPlaying has changed
   */
  override fun onIsPlayingChanged(isPlaying: Boolean) {
    Timber.d("Timber: audioplayerservice: isPlaying status changed: %s", isPlaying)
    // A false value changes nothing here, and a MUTED state is never overwritten by PLAYING.
    if (isPlaying && getState() != PlaybackState.MUTED) {
      updateState(PlaybackState.PLAYING)
    }
  }

  interface PlaybackListener {
    fun onStateChanged(state: PlaybackState)
    fun onError()
    fun onTrackInfo(info: List<String>?)
  }
}
