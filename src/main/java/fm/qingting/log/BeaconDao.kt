/*
 * Room data access for the logs table: batch and single inserts, batch deletes, and reads in
 * ascending id order, either of all rows or of only the oldest count rows.
 */
package fm.qingting.log

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query

@Dao
interface BeaconDao {
    /**
     * The returned array holds the new row ids in list order.
     */
    @Insert
    @JvmSuppressWildcards
    fun insert(beaconBeans: List<BeaconBean>): LongArray

    @Insert
    fun insert(beaconBean: BeaconBean)

    @Delete
    @JvmSuppressWildcards
    fun delete(beaconBeans: List<BeaconBean>)

    @Query("select * from logs order by id asc limit :count")
    fun query(count: Int): List<BeaconBean>

    @Query("select * from logs order by id asc")
    fun queryAll(): List<BeaconBean>
}
