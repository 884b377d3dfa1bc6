/*
 * Room database holding the LogBean and BeaconBean tables at schema version 4, exposing one DAO
 * for each.
 */
package fm.qingting.log

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase

@Database(entities = [
    LogBean::class,
    BeaconBean::class
], version = 4)
abstract class LogDatabase : RoomDatabase() {

    abstract fun logDao(): LogDao

    abstract fun beaconDao(): BeaconDao

}
