/*
 * Creates the log database and names the tables that provider URIs address.
 */
@file:JvmName("LogRoomKt")

package fm.qingting.log

import android.arch.persistence.room.Room
import android.content.Context

private const val DB_NAME = "qtlogDB"

const val LOG_TABLE = "temp_data"
const val BEACON_TABLE = "logs"

/**
 * On a schema version change without a migration, Room drops and rebuilds the tables, discarding
 * stored records.
 */
fun createDatabase(context: Context): LogDatabase = Room.databaseBuilder(context, LogDatabase::class.java, DB_NAME)
        .fallbackToDestructiveMigration()
        .build()
