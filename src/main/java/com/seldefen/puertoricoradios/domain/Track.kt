package com.seldefen.puertoricoradios.domain

import app.database.entities.DatabaseTrack

/** A song heard on a radio; timestamp is the time it was found, in milliseconds as text. */
data class Track(
    val id: String,
    val title: String,
    var artist: String,
    val album: String,
    val date: String,
    val imageUrl: String,
    var isFavorite: Boolean,
    val timestamp: String,
    val metaCollected: Boolean
)

fun emptyTrack(): Track = Track("", "", "", "", "", "", false, "", false)

fun Track.asDatabaseModel(isFavorite: Boolean): DatabaseTrack =
    DatabaseTrack(id, title, artist, album, date, imageUrl, isFavorite, timestamp, metaCollected)
