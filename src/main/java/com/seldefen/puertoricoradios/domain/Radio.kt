package com.seldefen.puertoricoradios.domain

import android.os.Parcel
import android.os.Parcelable
import app.database.entities.DatabaseRadio
import app.database.entities.RecentRadio

/**
 * A radio station as the screens and the player use it. data holds the lowercase, accent-free
 * text that search queries are matched against.
 */
data class Radio(
    val id: String,
    val name: String,
    val slogan: String,
    val audioUrl: String,
    val likes: String,
    val data: String,
    var favorized: Boolean = false,
    var unavailable: Boolean = false,
    var extraInfo: String? = null,
    val dateClicked: Long = 0
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(slogan)
        parcel.writeString(audioUrl)
        parcel.writeString(likes)
        parcel.writeString(data)
        parcel.writeInt(if (favorized) 1 else 0)
        parcel.writeInt(if (unavailable) 1 else 0)
        parcel.writeString(extraInfo)
        parcel.writeLong(dateClicked)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Radio> {
        override fun createFromParcel(parcel: Parcel): Radio = Radio(
            parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "",
            parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "",
            parcel.readInt() == 1, parcel.readInt() == 1, parcel.readString(), parcel.readLong()
        )

        override fun newArray(size: Int): Array<Radio?> = arrayOfNulls(size)
    }
}

fun Radio.asDatabaseModel(favorized: Boolean): DatabaseRadio =
    DatabaseRadio(id, name, slogan, audioUrl, likes, data, favorized)

/** The radio as a recents row, stamped with the time it was played. */
fun Radio.asRecentRadioDBModel(): RecentRadio =
    RecentRadio(id, name, slogan, audioUrl, likes, data, favorized, System.currentTimeMillis())
