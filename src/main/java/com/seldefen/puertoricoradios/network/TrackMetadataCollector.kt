/*
 * Looks up iTunes search metadata for a playing track and reports the chosen result to a listener.
 * getTrackMetadata throttles requests with the shared canRequest flag, which a 5-second
 * CountDownTimer resets, then strips featured-artist text and builds a normalized search URL. It
 * enqueues an OkHttp call from an IO coroutine. The response callback hands the body to
 * parseResponse, which turns away empty or non-JSON bodies and asks findBestMatch for the first
 * acceptable result. The listener field is read when the response arrives, so clearListener stops
 * delivery of pending results.
 */
package com.seldefen.puertoricoradios.network

import core.TextSanitizer
import android.os.CountDownTimer
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.seldefen.puertoricoradios.domain.ITunesResponse
import com.seldefen.puertoricoradios.domain.ITunesTrack
import com.seldefen.puertoricoradios.domain.Track
import com.seldefen.puertoricoradios.domain.emptyITunesTrack
import java.io.IOException
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

class TrackMetadataCollector {

    private val httpClient = OkHttpClient()
    private var listener: MetadataListener? = null
    /**
     * Shared by the calling thread, the IO coroutine and the timer's onFinish; it is only cleared
     * inside the instance lock.
     */
    @Volatile private var canRequest:Boolean = true
    private var timer: CountDownTimer? = null

    /**
     * Receives the lookup outcome on the OkHttp callback thread, not on the thread that called
     * getTrackMetadata.
     */
    interface MetadataListener {
        fun onMetadataFound(iTunesTrack: ITunesTrack, originalTrack: Track)
        fun onNoMetadata(track: Track)
    }

    @Suppress("DEPRECATION")
    fun getTrackMetadata(scope: CoroutineScope, listener: MetadataListener, track: Track?) {
        this.listener = listener

        // Each call restarts the one 5-second timer, whose finish re-enables requests, so calls
        // made within 5 seconds of the last call are dropped.
        timer?.cancel()
        // Total time and tick interval are both 5000 ms, so onTick does nothing useful and only
        // onFinish matters.
        timer = object: CountDownTimer(5000, 5000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() { canRequest = true }
        }.start()

        scope.launch {
            withContext(Dispatchers.IO) {
                Timber.d("Timber: TrackMetaCollector: getting metadata")
                // The check and the clear are one step, so two requests close together cannot both pass.
                synchronized(this@TrackMetadataCollector) {
                    if (!canRequest) return@withContext
                    // The flag is cleared before the null check, so a null track also blocks
                    // requests until the timer finishes.
                    canRequest = false
                }
                if (track == null) return@withContext
                // The artist is changed in place, so the stripped name is what findBestMatch
                // compares and what the listener later receives as originalTrack; "Artist feat.
                // Guest" becomes "Artist".
                track.artist = stripFeaturing(track.artist)
                val request = Request.Builder()
                    .url(buildSearchUrl(track))
                .build()
                // The callback runs on an OkHttp worker thread, so withContext returns before the
                // response arrives. The Firebase Performance wrapper only adds tracing around the
                // call.
                FirebasePerfOkHttpClient.enqueue(httpClient.newCall(request), object : Callback {
                    override fun onFailure(call: Call, e: IOException) {}
                    override fun onResponse(call: Call, response:Response) {
                        val responseBody = response.body()
                        // Uses the current listener field, not the parameter of this call, so a
                        // later call's listener or a clearListener call takes effect here.
                        parseResponse(this@TrackMetadataCollector.listener, responseBody?.string(), track)
                    }
                })
            }
        }
    }

    fun clearListener() {
        listener = null
    }

    private fun buildSearchUrl(track: Track): String {
        // Example: artist "Ñengo  Flow" and title "Hola!" become "nengo+flow+hola". The artist
        // goes through removeReplacementChars, then normalizeForSearch, then collapseSpaces.
        val param = collapseSpaces(normalizeForSearch(removeReplacementChars(track.artist))).replace(" ", "+") + "+" + collapseSpaces(normalizeForSearch(track.title)).replace(" ", "+")
        Timber.d("Timber: trackmeta: using param: %s", param)
        // A system property can override the base URL. The query asks for at most 5 music tracks
        // sorted by popularity, and the term needs no further escaping because only ASCII letters,
        // digits and plus signs remain.
        return System.getProperty("itunes.search.url", "https://itunes.apple.com/search") + "?entity=musicTrack&term=$param&sort=popular&limit=5"
    }


    private fun normalizeForSearch(original: String) : String {
       // Diacritics are stripped before the regex runs, so "é" becomes "e" and is kept; other
       // symbols are dropped, so "Don't Stop" becomes "dont stop".
       return original.lowercase().stripDiacritics().trim().replace(Regex("[^A-Za-z0-9 ]"), "")
    }

    /**
     * Takes the listener as a snapshot so that both the early returns and the final callback reach
     * the same one.
     */
    private fun parseResponse(listener: MetadataListener?, body: String?, track: Track) {

        if (body.isNullOrEmpty()) {
            listener?.onNoMetadata(track)
            return
        }

        Timber.d("Timber: trackmeta httpresponse: %s", body)
        // Only newlines are removed, so a body that starts with spaces before "{" still fails the
        // check below.
        val cleanBody = body.replace("\n", "")
        if (!cleanBody.startsWith("{")) { // we got a response that is not json
            listener?.onNoMetadata(track)
            return
        }
        val iTunesResponse = Gson().fromJson(cleanBody, ITunesResponse::class.java)

        val bestMatch = findBestMatch(iTunesResponse.results, track)

        Timber.d("Timber: trackmeta: BEST RESULT FOUND: %s", bestMatch)
        
        // Called even when no result qualified; bestMatch is then the value from
        // emptyITunesTrack().
        listener?.onMetadataFound(bestMatch, track)
    }

    /**
     * Returns the first result, in API order, that passes the filters and is close enough, not the
     * closest one overall.
     */
    private fun findBestMatch(results: List<ITunesTrack>, originalTrack: Track): ITunesTrack {

        var bestMatch = emptyITunesTrack()
        for (iTunesResult in results) {
            Timber.d("Timber: trackmeta: result found: %s", iTunesResult)
            if (iTunesResult.kind != "song") {
                Timber.d("Timber: trackmeta:no song result, skipping")
                continue
            }
            val artistName = iTunesResult.artistName
            if (artistName.isNullOrBlank()) {
                Timber.d("Timber: trackmeta: empty artist name, skipping")
                continue
            }
            val trackName = iTunesResult.trackName
            if (trackName.isNullOrBlank()) {
                Timber.d("Timber: trackmeta: empty track name, skipping")
                continue
            }
            // These filters test the whole toString text of the result, not only its track name,
            // so a marker in any field printed there rejects the result.
            if (iTunesResult.toString().lowercase(Locale.ROOT).contains("vol.")) {
                Timber.d("Timber: trackmeta: best of, skipping")
                continue
            }
            if (iTunesResult.toString().lowercase(Locale.ROOT).contains("en vivo")) {
                Timber.d("Timber: trackmeta: live album, skipping")
                continue
            }
            if (iTunesResult.toString().lowercase(Locale.ROOT).contains("in concert")) {
                Timber.d("Timber: trackmeta: live album, skipping")
                continue
            }
            if (iTunesResult.toString().lowercase(Locale.ROOT).contains(" best of")) {
                Timber.d("Timber: trackmeta: best of album, skipping")
                continue
            }
            if (iTunesResult.toString().lowercase(Locale.ROOT).contains(" colección")) {
                Timber.d("Timber: trackmeta: best of album, skipping")
                continue
            }
            if (iTunesResult.toString().lowercase(Locale.ROOT).contains(" (live)")) {
                Timber.d("Timber: trackmeta: live album, skipping")
                continue
            }
            val normalizedResultArtistName = removeSpaces(normalizeForSearch(artistName))
            val normalizedResultTrackName = removeSpaces(normalizeForSearch(trackName))
            val normalizedSearchArtistName = removeSpaces(normalizeForSearch(originalTrack.artist))
            val normalizedSearchTrackName = removeSpaces(normalizeForSearch(originalTrack.title))

            // The space-free artist and title are joined in both orders and compared against the
            // searched artist plus title, so a result with the two fields the other way round can
            // still match. Either distance at or below 4 accepts the result.
            val artistFirstSDist = TextSanitizer.getInstance().distance(normalizedResultArtistName + normalizedResultTrackName, normalizedSearchArtistName + normalizedSearchTrackName)
            val trackFirstSDist = TextSanitizer.getInstance().distance(normalizedResultTrackName + normalizedResultArtistName, normalizedSearchArtistName + normalizedSearchTrackName)

            if (artistFirstSDist <= 4 || trackFirstSDist <= 4) {
                Timber.d("Timber: trackmeta: found match, breaking")
                bestMatch = iTunesResult
                break
            } else {
                Timber.d("Timber: trackmeta: no good match between track and artist")
            }
        }
        return bestMatch
    }

    private fun removeSpaces(original: String) : String {
        return original.replace(" ", "")
    }

    /**
     * Drops words containing the replacement character, unless too little text is left.
     */
    private fun removeReplacementChars(str: String): String {
        var returnStr = ""
        for (part: String in str.split(" ")) {
            if (!part.contains("\uFFFD")) {
                returnStr += part + " "
            }
        }
        return if (returnStr.length >= 3) returnStr.trim() else str
    }

    /**
     * remove multiple spaces from search query
     */
    private fun collapseSpaces(s: String): String {
        var returnS = s
        // Each pass turns a run of n spaces into ceil(n/2), so 11 passes collapse any run of up to
        // 2048 spaces into one.
        for (i in 0..10) {
            returnS = returnS.replace("  ", " ")
        }
        return returnS
    }

    /**
     * Cuts the artist name off at the first featured-artist marker.
     */
    private fun stripFeaturing(artistName: String): String {
        // The markers are tried in this fixed order and the name is cut at the first occurrence of
        // the first one found; "A ft. B feat. C" gives "A". Matching is case-sensitive and needs
        // spaces around the marker.
        val ft = when{
            artistName.contains(" ft. ") -> " ft. "
            artistName.contains(" feat. ") -> " feat. "
            artistName.contains(" feat ") -> " feat "
            artistName.contains(" featuring ") -> " featuring "
            else -> return artistName
        }
        val firstIndex = artistName.indexOf(ft)
        return artistName.substring(0, firstIndex)
    }

    private fun CharSequence.stripDiacritics(): String {
        // NFD splits accented letters into a base letter plus combining marks, and the regex
        // deletes those marks, so "canción" becomes "cancion".
        val regexUnaccent = "\\p{InCombiningDiacriticalMarks}+".toRegex()
        val temp = Normalizer.normalize(this, Normalizer.Form.NFD)
        return regexUnaccent.replace(temp, "")
    }
}
