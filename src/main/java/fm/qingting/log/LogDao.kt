/*
 * Room data-access interface for LogBean rows in table temp_data: inserts, reads in ascending id
 * order, optionally capped by count, and deletes matched by the entities' primary keys.
 */
package fm.qingting.log

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query

@Dao
interface LogDao {

    @Insert
    fun insert(logBean: LogBean)

    @Insert
    fun insert(logBeans: @JvmSuppressWildcards List<LogBean>): LongArray

    @Query("select * from temp_data order by id asc")
    fun queryAll(): List<LogBean>

    @Query("select * from temp_data order by id asc limit :count")
    fun query(count: Int): List<LogBean>

    @Delete
    fun delete(logBeans: @JvmSuppressWildcards List<LogBean>)
}
