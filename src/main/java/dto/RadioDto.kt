package dto

import app.database.entities.Radio2

/** One radio record of the station list, one JSON object a line. */
data class RadioDto(
    val id: String,
    val name: String,
    val slogan: String?,
    val audioUrl: String,
    val likes: String?,
    val data: String?
)

fun RadioDto.asDatabaseModel(): Radio2 =
    Radio2(id, name, slogan ?: "", audioUrl, likes ?: "0", data ?: "", false)
