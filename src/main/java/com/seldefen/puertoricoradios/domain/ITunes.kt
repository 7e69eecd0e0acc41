package com.seldefen.puertoricoradios.domain

/** The body of an iTunes search answer. */
data class ITunesResponse(val results: List<ITunesTrack> = emptyList())

/** One iTunes search result; every field may be absent. */
data class ITunesTrack(
    val kind: String? = null,
    val artistName: String? = null,
    val trackName: String? = null,
    val collectionName: String? = null,
    val artworkUrl100: String? = null,
    val releaseDate: String? = null
)

fun emptyITunesTrack(): ITunesTrack = ITunesTrack()
