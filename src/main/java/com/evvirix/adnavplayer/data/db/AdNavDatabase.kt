package com.evvirix.adnavplayer.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Local playback event buffer database.
 *
 * Usage: [AdNavDatabase.get] — never construct this class directly.
 *
 * The migration [MIGRATION_2_3] adds `errorReason`, and the
 * `fallbackToDestructiveMigration(true)` safety net drops the buffer if a
 * migration is missing.
 */
@Database(entities = [PlaybackEventEntity::class], version = 3, exportSchema = false)
abstract class AdNavDatabase : RoomDatabase() {
    abstract fun playbackEventDao(): PlaybackEventDao

    companion object {
        @Volatile private var INSTANCE: AdNavDatabase? = null

        /** v2→v3: adds the nullable `errorReason` column. */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Added without a default, so rows kept from v2 get NULL. This matches the
                // nullable errorReason that schema validation expects.
                db.execSQL("ALTER TABLE playback_events ADD COLUMN errorReason TEXT")
            }
        }

        /** Returns the single process-wide [AdNavDatabase] instance. */
        fun get(context: Context): AdNavDatabase =
            INSTANCE ?: synchronized(this) {
                // The second check inside the lock stops two threads that both saw null from
                // building two databases.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AdNavDatabase::class.java,
                    "adnav.db",
                )
                    // Migrate v2→v3 in place (keeps the buffered events).
                    // fallbackToDestructiveMigration is a safety net: if `version`
                    // is bumped without a matching migration, the local buffer is
                    // dropped rather than failing on open.
                    .addMigrations(MIGRATION_2_3)
                    .fallbackToDestructiveMigration(true)
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
