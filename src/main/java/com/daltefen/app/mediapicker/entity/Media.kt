/*
 * Carries a picked file between screens as a Parcelable. writeToParcel writes path, name and size
 * in that order, and the Parcel constructor reads them back in the same order, so both must change
 * together.
 */
package com.daltefen.app.mediapicker.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * A picked media file: its path, file name and size in bytes.
 */
class Media(val path: String, val name: String, val size: Long) : Parcelable {

    /**
     * Both strings must be present; a null read throws here.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!, parcel.readLong())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeString(name)
        dest.writeLong(size)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Media> {
        override fun createFromParcel(parcel: Parcel): Media = Media(parcel)

        override fun newArray(size: Int): Array<Media?> = arrayOfNulls(size)
    }
}
