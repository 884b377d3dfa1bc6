/*
 * Room row and Parcelable for one encrypted log with nullable content bytes and type. Here the
 * parcel order is id, content, type, unlike BeaconBean. The private constructor must read the
 * values in exactly the order writeToParcel writes them.
 */
package fm.qingting.log

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey
import android.os.Parcel
import android.os.Parcelable

/**
 * One encrypted log, as the encryptor makes it and the committer sends it. type is "1" or "2".
 */
@Entity(tableName = LOG_TABLE)
class LogBean() : Parcelable {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var content: ByteArray? = null
    var type: String? = null

    @Ignore
    private constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        // writeByteArray(null) is read back by createByteArray as null, so null content survives a
        // round trip.
        content = parcel.createByteArray()
        type = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeByteArray(content)
        dest.writeString(type)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LogBean> {
        override fun createFromParcel(source: Parcel) = LogBean(source)

        override fun newArray(size: Int) = arrayOfNulls<LogBean>(size)
    }
}
