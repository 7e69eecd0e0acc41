/*
 * Tests playback, track metadata and favourite tracks end to end against the mock HTTP server held
 * by Player. Each test resets app state, points the iTunes search at the server's /search route,
 * and shuts the server down afterwards. The stream test feeds ICY-framed audio and checks that the
 * song reaches the database, the now-playing bar and the details screen. The favourite test moves
 * between the details screen, the backup preferences and the songs tab. metadataRules calls
 * TrackMetadataCollector and TrackViewModel directly to pin down search terms, result matching and
 * late results.
 */
package com.seldefen.puertoricoradios

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.database.AppDatabase
import com.google.gson.Gson
import com.seldefen.puertoricoradios.domain.*
import com.seldefen.puertoricoradios.network.TrackMetadataCollector
import com.seldefen.puertoricoradios.track.TrackAdapter
import com.seldefen.puertoricoradios.track.TrackViewModel
import core.AppComponent
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import player.PlayerState

@RunWith(RobolectricTestRunner::class)
class TrackTest {
    private lateinit var p: Player
    /**
     * Read again on every access, so it always reaches the database of the current Player's app.
     */
    private val dao get() = AppDatabase.getInstance(p.app).radioDao()
    /**
     * Counts the /search requests served. The stream test uses it to show that a title repeated in
     * the stream is looked up only once.
     */
    private var searches = 0

    @Before
    fun setUp() {
        AppTest.reset()
        p = Player()
        // Set before any lookup runs, so searches go to this test's server port.
        System.setProperty("itunes.search.url", "http://127.0.0.1:${p.server.port}/search")
    }

    @After
    fun tearDown() {
        System.clearProperty("itunes.search.url")
        p.server.shutdown()
    }

    private fun search(vararg results: ITunesTrack) {
        // Every later /search request answers with these results serialized as an iTunes response
        // and bumps searches. Called with no arguments, it serves an empty result list.
        p.routes["/search"] = { searches++; MockResponse().setBody(Gson().toJson(ITunesResponse(results.toList()))) }
    }

    @Test
    fun streamMetadataBecomesTheCurrentTrackCompletedByITunes() {
        // 500 ms of WAV with an ICY block naming the song every 1000 bytes: repeats are dropped
        val audio = Player.wav(500)
        // The ICY block is padded with zero bytes to a multiple of 16 and announced by its length
        // over 16. Here the title is 45 UTF-8 bytes, padded to 48, so the length byte is 3.
        val meta = "StreamTitle='Bad Bunny - Tití Me Preguntó';".toByteArray().let { it.copyOf((it.size + 15) / 16 * 16) }
        val body = Buffer()
        // Writes the audio in 1000-byte chunks to match icy-metaint. A metadata block follows
        // every full chunk, and a shorter final chunk gets none.
        for (i in audio.indices step 1000) {
            body.write(audio, i, minOf(1000, audio.size - i))
            if (i + 1000 <= audio.size) body.writeByte(meta.size / 16).write(meta)
        }
        // Each request gets a clone, because reading an okio Buffer consumes it and a second
        // request would otherwise get an empty body.
        p.routes["/icy"] = { MockResponse().setHeader("icy-metaint", 1000).setBody(body.clone()) }
        val cover = "http://127.0.0.1:${p.server.port}/cover.jpg"
        search(ITunesTrack("song", "Bad Bunny", "Tití Me Preguntó", "Un Verano Sin Ti", cover, "2022-05-06T07:00:00Z"))
        p.start()
        p.tap("/icy")
        // The first wait sees the iTunes data merged into the current track; the second sees the
        // single stored row marked as collected.
        p.run { PlayerState.getInstance().currentTrack.value?.album == "Un Verano Sin Ti" }
        p.run { runBlocking { dao.getAllTracks().first() }.singleOrNull()?.metaCollected == true }
        val stored = runBlocking { dao.getAllTracks().first() }.single()
        // The ISO release date is stored as May 6, 2022. A searches count of 1 shows that the
        // repeated stream title triggered only one lookup.
        assertEquals(listOf("Bad Bunny", "Tití Me Preguntó", "May 6, 2022", cover, "true", "1"),
            with(stored) { listOf(artist, title, date, cover, "$metaCollected", "$searches") })
        assertEquals("Tití Me Preguntó Bad Bunny", p.text(R.id.tvNowPlayingTitle) + " " + p.text(R.id.tvNowPlayingArtist))
        p.v<View>(R.id.audioContainer)!!.performClick()
        p.run { p.text(R.id.trackAlbum) == "Un Verano Sin Ti" }
        assertEquals("Tití Me Preguntó Bad Bunny May 6, 2022", "${p.text(R.id.trackTitle)} ${p.text(R.id.trackArtist)} ${p.text(R.id.trackDate)}")
    }

    @Test
    fun favouriteTracksAreToggledBackedUpListedAndRestored() {
        // The backup is a JSON map from track id to Track. Seeding "old" here checks that it is
        // restored into the favourites list.
        val backup = p.app.getSharedPreferences(p.app.getString(R.string.sharedpref_filename_backupped), 0)
        val key = p.app.getString(R.string.sharedpref_key_favorite_tracks)
        backup.edit().putString(key, Gson().toJson(mapOf("old" to Track("old", "Old", "A", "", "", "", true, "1000", true)))).commit()
        p.start()
        val heard = Track("new", "New", "B", "", "", "", false, "2000", true)
        runBlocking { dao.insertTrack(heard.asDatabaseModel(false)) }
        PlayerState.getInstance().currentTrack.value = heard
        // the current track, favored on the details screen
        p.activity.get().navigateToDetail()
        p.run { p.text(R.id.trackTitle) == "New" }
        p.v<View>(R.id.trackFavorite)!!.performClick()
        // Favouring writes the track into the backup JSON, which is what this wait watches.
        p.run { backup.getString(key, "")!!.contains("New") }
        p.activity.get().onBackPressed()
        // The condition stays false while the button is missing, and performClick returns true
        // only when a click listener ran.
        p.run { p.v<View>(R.id.bFavorites)?.performClick() == true }
        p.run { p.v<View>(R.id.songsTab)?.performClick() == true }
        // the songs tab: favorites newest first, the backed-up one restored
        val list = p.v<RecyclerView>(R.id.tracksList)!!
        val titles = { (list.adapter as TrackAdapter).currentList.map { it.title } }
        // Also waits for row 0 to be bound, since the next step clicks inside its view.
        p.run { titles() == listOf("New", "Old") && list.findViewHolderForAdapterPosition(0) != null }
        // a listed track, favored again: no longer a favorite
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ibTrackFavorite).performClick()
        // Unfavouring from the list removes the track from both the list and the backup JSON.
        // Afterwards the database holds only "old" and the current track's flag is cleared.
        p.run { titles() == listOf("Old") && !backup.getString(key, "")!!.contains("New") }
        assertEquals(listOf("old"), runBlocking { dao.getFavoriteTracks().first() }.map { it.id })
        assertEquals(false, PlayerState.getInstance().currentTrack.value!!.isFavorite)
        // the last favorite removed: the list empties
        p.run { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ibTrackFavorite).performClick()
        p.run { list.adapter!!.itemCount == 0 }
    }

    /** The search term sent and what the listener got. */
    private fun lookup(artist: String, title: String = "Song", body: String? = null): Pair<String, Any> {
        // A body given here replaces the /search route for this request and all later ones.
        body?.let { p.routes["/search"] = { MockResponse().setBody(it) } }
        var result: Any? = null
        // The listener stores either the matched ITunesTrack or "none", so null means no answer
        // has arrived yet.
        TrackMetadataCollector().getTrackMetadata(GlobalScope, object : TrackMetadataCollector.MetadataListener {
            override fun onMetadataFound(iTunesTrack: ITunesTrack, originalTrack: Track) { result = iTunesTrack }
            override fun onNoMetadata(track: Track) { result = "none" }
        }, Track("1", title, artist, "", "", "", false, "1", false))
        AppTest.waitUntil { result != null }
        // takeRequest returns the oldest recorded request, so each lookup must send exactly one
        // search for the terms to stay paired with their calls. The term is the query value
        // between "term=" and the next "&".
        return p.server.takeRequest().path!!.substringAfter("term=").substringBefore("&") to result!!
    }

    @Test
    fun metadataRules() {
        search()
        // featuring markers, with spaces around them, end the artist
        for (artist in listOf("Ozuna ft. Anuel", "Ozuna feat. Anuel", "Ozuna feat Anuel", "Ozuna featuring Anuel"))
            assertEquals("ozuna+song", lookup(artist).first)
        // With no space after "ft." there is no marker: the dot is dropped and the two words run
        // together.
        assertEquals("ozuna+ftanuel+song", lookup("Ozuna ft.Anuel").first)
        // search terms: lowercase, no accents or signs, one + between words, words with \uFFFD dropped
        assertEquals("bad+bunny+titi+me+pregunto", lookup("Bad  Bunny", "Tití Me Preguntó!").first)
        assertEquals("bad+bunny+song", lookup("Bad B\uFFFDd Bunny").first)
        // non-songs, live and best-of albums are skipped; the first close match wins, in either order
        fun r(album: String?, kind: String = "song", song: String = "Song") = ITunesTrack(kind, "Ozuna", song, album)
        // Artist and title are swapped relative to the query, and this still counts as a match.
        // The later r(null) would also match, but it comes after this one.
        val good = ITunesTrack("song", "Song", "Ozuna")
        search(r(null, "music-video"), r("Hits Vol. 2"), r("En Vivo"), r(null, song = "Song (Live)"), r("In Concert"),
            r("The Best Of"), r("Gran Colección"), good, r(null))
        assertEquals(good, lookup("Ozuna").second)
        search(ITunesTrack("song", "Ozuna", "Sonido Nuevo"))
        // A result whose title is not close produces onMetadataFound with an empty ITunesTrack
        // rather than onNoMetadata.
        assertEquals(ITunesTrack(), lookup("Ozuna").second)
        // a body that is empty or not JSON: no metadata
        assertEquals("none", lookup("Ozuna", body = "<html></html>").second)
        assertEquals("none", lookup("Ozuna", body = "").second)
        // toDatabaseTrack: long dates from a full timestamp only; names of 2 letters keep the stream's
        val model = TrackViewModel(p.app, AppComponent.getInstance().repository(p.app))
        PlayerState.getInstance().currentTrack.value = Track("1", "Song", "Artist", "", "", "", false, "1", false)
        // Only the full timestamp yields a long date; a bare date or null leaves the date empty.
        // The two-letter names Ab and Xy never replace the stream's artist and title.
        val dates = listOf("2019-05-03T07:00:00Z", "2019-05-03", null).map {
            model.onMetadataFound(ITunesTrack("song", "Ab", "Xy", releaseDate = it), Track("1", "Song", "Artist", "", "", "", false, "1", false))
            AppTest.waitUntil { true }
            PlayerState.getInstance().currentTrack.value!!.let { t -> "${t.artist}/${t.title}/${t.date}" }
        }
        assertEquals(listOf("Artist/Song/May 3, 2019", "Artist/Song/", "Artist/Song/"), dates)

        // a song favored while its lookup ran stays a favorite; a late result for it is not shown over the next song
        val song = Track("2", "Song", "Artist", "", "", "", false, "2", false)
        runBlocking { dao.insertTrack(song.asDatabaseModel(false)) }
        PlayerState.getInstance().currentTrack.value = song
        // The track is favoured before its metadata arrives, so the later merge must keep
        // isFavorite.
        model.favor(song)
        AppTest.waitUntil { runBlocking { dao.getFavoriteTracks().first() }.isNotEmpty() }
        model.onMetadataFound(ITunesTrack("song", "Artist", "Song", "Album"), song)
        AppTest.waitUntil { runBlocking { dao.getFavoriteTracks().first() }.singleOrNull()?.album == "Album" }
        assertEquals(true to "Album", PlayerState.getInstance().currentTrack.value!!.let { it.isFavorite to it.album })
        // Once playback has moved to another song, a late result for song 2 updates only its
        // database row, and the current track stays id 3.
        PlayerState.getInstance().currentTrack.value = Track("3", "Next", "Other", "", "", "", false, "3", false)
        model.onMetadataFound(ITunesTrack("song", "Artist", "Song", "Album 2"), song)
        AppTest.waitUntil { runBlocking { dao.getAllTracks().first() }.single { it.id == "2" }.album == "Album 2" }
        assertEquals("3", PlayerState.getInstance().currentTrack.value!!.id)
    }
}
