/*
 * Builds and checks the schema of the single `playback_events` table and hands out its DAO for the
 * playback event database. When the database opens, Room uses the delegate from
 * createOpenDelegate: createAllTables builds the table, its unique index and Room's master table
 * on a fresh install, and onValidateSchema compares the live table with the expected columns and
 * index, failing the open on any mismatch. Invalidation tracking, clearing and type converter
 * lookup all name the same one table, and the DAO is built once per database instance.
 */
package com.evvirix.adnavplayer.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AdNavDatabase_Impl : AdNavDatabase() {
  /**
   * Built with this database on the first playbackEventDao() call and reused after that, so
   * callers share one DAO per instance.
   */
  private val _playbackEventDao: Lazy<PlaybackEventDao> = lazy {
    PlaybackEventDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version passed here must equal the `version = 3` on the @Database annotation; the hash
    // strings are what Room stores and compares to notice a schema change.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "d9c0b289cc3e721848403883e7bd0a63", "1cf021e90d7d5fd97f5b4611cc27bf4f") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // This column list must stay in step with PlaybackEventEntity and with the expected
        // columns in onValidateSchema; a fresh install gets the nullable errorReason column
        // directly, while upgrades get it from MIGRATION_2_3.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `playback_events` (`eventId` TEXT NOT NULL, `idempotencyKey` TEXT NOT NULL, `publicationId` TEXT NOT NULL, `playlistItemId` TEXT NOT NULL, `screenId` TEXT NOT NULL, `contentVersionId` TEXT NOT NULL, `bookingId` TEXT, `startedAtMs` INTEGER NOT NULL, `endedAtMs` INTEGER, `actualDurationMs` INTEGER, `outcome` TEXT NOT NULL, `uploadStatus` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `uploadedAtMs` INTEGER, `errorReason` TEXT, PRIMARY KEY(`eventId`))")
        // The UNIQUE index is what lets the DAO's IGNORE conflict strategy silently drop a second
        // event with the same idempotencyKey.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_playback_events_idempotencyKey` ON `playback_events` (`idempotencyKey`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Records the same identity hash given to the delegate, so the next open can compare
        // against it.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd9c0b289cc3e721848403883e7bd0a63')")
      }

      // Runs when the destructive fallback rebuilds the schema, so every buffered event, including
      // PENDING ones not yet uploaded, is lost.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `playback_events`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on each open, so observers of playback_events are notified after
        // writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPlaybackEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, type, not-null flag, primary-key position, default value and
        // origin; eventId is the only column at primary-key position 1, and the others use 0.
        _columnsPlaybackEvents.put("eventId", TableInfo.Column("eventId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackEvents.put("idempotencyKey", TableInfo.Column("idempotencyKey", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackEvents.put("publicationId", TableInfo.Column("publicationId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackEvents.put("playlistItemId", TableInfo.Column("playlistItemId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackEvents.put("screenId", TableInfo.Column("screenId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackEvents.put("contentVersionId", TableInfo.Column("contentVersionId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackEvents.put("bookingId", TableInfo.Column("bookingId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackEvents.put("startedAtMs", TableInfo.Column("startedAtMs", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackEvents.put("endedAtMs", TableInfo.Column("endedAtMs", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackEvents.put("actualDurationMs", TableInfo.Column("actualDurationMs",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackEvents.put("outcome", TableInfo.Column("outcome", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackEvents.put("uploadStatus", TableInfo.Column("uploadStatus", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackEvents.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackEvents.put("uploadedAtMs", TableInfo.Column("uploadedAtMs", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackEvents.put("errorReason", TableInfo.Column("errorReason", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaybackEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaybackEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        // The flag is true because the index is unique; it must match the UNIQUE in
        // createAllTables or validation fails.
        _indicesPlaybackEvents.add(TableInfo.Index("index_playback_events_idempotencyKey", true,
            listOf("idempotencyKey"), listOf("ASC")))
        val _infoPlaybackEvents: TableInfo = TableInfo("playback_events", _columnsPlaybackEvents,
            _foreignKeysPlaybackEvents, _indicesPlaybackEvents)
        // Reads what the database on disk actually has, after any migration has run.
        val _existingPlaybackEvents: TableInfo = TableInfo.read(connection, "playback_events")
        // Example: if a v2 database opened without MIGRATION_2_3, errorReason would be absent from
        // the found table, the two infos would differ, and the open fails with the expected and
        // found layouts in the message.
        if (!_infoPlaybackEvents.equals(_existingPlaybackEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |playback_events(com.evvirix.adnavplayer.data.db.PlaybackEventEntity).
              | Expected:
              |""".trimMargin() + _infoPlaybackEvents + """
              |
              | Found:
              |""".trimMargin() + _existingPlaybackEvents)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // Only playback_events is watched; there are no views or shadow tables to map.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "playback_events")
  }

  public override fun clearAllTables() {
    // Deletes the rows of playback_events but keeps the table and its index.
    super.performClear(false, "playback_events")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The DAO's converter list comes from its implementation, so Room can check each one before
    // use.
    _typeConvertersMap.put(PlaybackEventDao::class, PlaybackEventDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Forces the lazy value, so every call returns the same DAO instance.
   */
  public override fun playbackEventDao(): PlaybackEventDao = _playbackEventDao.value
}
