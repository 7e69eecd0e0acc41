package dto

import app.database.entities.DatabaseRadio

/** One radio record of the station list, one JSON object a line. */
data class RadioDto(
    val id: String,
    val name: String,
    val slogan: String?,
    val audioUrl: String,
    val likes: String?,
    val data: String?
)

fun RadioDto.asDatabaseModel(): DatabaseRadio =
    DatabaseRadio(id, name, slogan ?: "", audioUrl, likes ?: "0", data ?: "", false)
