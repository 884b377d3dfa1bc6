/*
 * Room row and Parcelable for one beacon. Room builds rows through the no-arg constructor because
 * the other two are marked @Ignore. The parcel order is type, content, id, and the private
 * constructor reads the values back in that same order.
 */
package fm.qingting.log

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey
import android.os.Parcel
import android.os.Parcelable

/**
 * One beacon: the log type and its unencrypted content.
 */
@Entity(tableName = BEACON_TABLE)
class BeaconBean() : Parcelable {
    /**
     * 0 means not yet stored; autoGenerate makes Room assign the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var type: String = ""
    var content: String = ""

    @Ignore
    constructor(type: String, content: String) : this() {
        this.type = type
        this.content = content
    }

    /**
     * readString()!! throws on a null string; writeToParcel never writes one because type and
     * content are non-null.
     */
    @Ignore
    private constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!) {
        id = parcel.readLong()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(content)
        dest.writeLong(id)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BeaconBean> {
        override fun createFromParcel(source: Parcel) = BeaconBean(source)

        override fun newArray(size: Int) = arrayOfNulls<BeaconBean>(size)
    }
}
