/*
 * Stores, reads, counts, settles and purges playback event rows in the playback_events table
 * through Room's connection API, as the PlaybackEventDao implementation. Every method prepares one
 * SQL statement inside performSuspending, binds its arguments by 1-based position, steps it and
 * closes it in a finally block. Reads run read-only outside a transaction; writes get a writable
 * connection inside a transaction. Rows with uploadStatus 'pending' form a backlog that can be
 * read oldest first, counted or trimmed; markUploaded and markRejected settle rows with a
 * timestamp, and deleteSettledBefore later drops settled rows by that timestamp.
 */
package com.evvirix.adnavplayer.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(
    "NAME_SHADOWING",
    "UNCHECKED_CAST",
    "LocalVariableName",
    "RedundantNullableReturnType",
)
/**
 * Takes the database handle and builds the one insert adapter in init, so both are ready before
 * any DAO call.
 */
internal class PlaybackEventDao_Impl(
    __db: RoomDatabase,
) : PlaybackEventDao {
    /**
     * Shared by every method as the source of connections and transactions for performSuspending.
     */
    private val __db: RoomDatabase

    /**
     * Reused by insertEvent and insertEvents so both use the same column order and conflict rule.
     */
    private val __insertAdapterOfPlaybackEventEntity: EntityInsertAdapter<PlaybackEventEntity>

    init {
        this.__db = __db
        this.__insertAdapterOfPlaybackEventEntity =
            object : EntityInsertAdapter<PlaybackEventEntity>() {
                // INSERT OR IGNORE makes SQLite skip a row that would break a primary key or
                // unique constraint, without raising an error; the 15 columns here match the 15
                // placeholders, and their order fixes the bind indices below.
                protected override fun createQuery(): String =
                    "INSERT OR IGNORE INTO `playback_events` (`eventId`,`idempotencyKey`,`publicationId`,`playlistItemId`,`screenId`,`contentVersionId`,`bookingId`,`startedAtMs`,`endedAtMs`,`actualDurationMs`,`outcome`,`uploadStatus`,`createdAtMs`,`uploadedAtMs`,`errorReason`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: PlaybackEventEntity,
                ) {
                    // Indices 1 to 6 are non-null text columns and are bound directly, in the same
                    // order as the column list in createQuery.
                    statement.bindText(1, entity.eventId)
                    statement.bindText(2, entity.idempotencyKey)
                    statement.bindText(3, entity.publicationId)
                    statement.bindText(4, entity.playlistItemId)
                    statement.bindText(5, entity.screenId)
                    statement.bindText(6, entity.contentVersionId)
                    // bookingId, endedAtMs, actualDurationMs, uploadedAtMs and errorReason may be
                    // null, so each is copied to a local and bound either as SQL NULL or as its
                    // value at its fixed index.
                    val _tmpBookingId: String? = entity.bookingId
                    if (_tmpBookingId == null) {
                        statement.bindNull(7)
                    } else {
                        statement.bindText(7, _tmpBookingId)
                    }
                    statement.bindLong(8, entity.startedAtMs)
                    val _tmpEndedAtMs: Long? = entity.endedAtMs
                    if (_tmpEndedAtMs == null) {
                        statement.bindNull(9)
                    } else {
                        statement.bindLong(9, _tmpEndedAtMs)
                    }
                    val _tmpActualDurationMs: Long? = entity.actualDurationMs
                    if (_tmpActualDurationMs == null) {
                        statement.bindNull(10)
                    } else {
                        statement.bindLong(10, _tmpActualDurationMs)
                    }
                    // outcome and uploadStatus are stored as whatever text the entity holds; the
                    // queries below only match uploadStatus against 'pending' and 'uploaded', and
                    // the updates write 'uploaded' and 'rejected'.
                    statement.bindText(11, entity.outcome)
                    statement.bindText(12, entity.uploadStatus)
                    statement.bindLong(13, entity.createdAtMs)
                    val _tmpUploadedAtMs: Long? = entity.uploadedAtMs
                    if (_tmpUploadedAtMs == null) {
                        statement.bindNull(14)
                    } else {
                        statement.bindLong(14, _tmpUploadedAtMs)
                    }
                    val _tmpErrorReason: String? = entity.errorReason
                    if (_tmpErrorReason == null) {
                        statement.bindNull(15)
                    } else {
                        statement.bindText(15, _tmpErrorReason)
                    }
                }
            }
    }

    /**
     * Runs in a write transaction; a conflicting row is silently skipped and the method still
     * returns Unit, so the caller cannot tell whether a row was stored.
     */
    public override suspend fun insertEvent(entity: PlaybackEventEntity): Unit {
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            __insertAdapterOfPlaybackEventEntity.insert(_connection, entity)
        }
    }

    /**
     * All rows go through one transaction; conflicts are skipped row by row rather than failing
     * the batch, and an empty list inserts nothing.
     */
    public override suspend fun insertEvents(entities: List<PlaybackEventEntity>): Unit {
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            __insertAdapterOfPlaybackEventEntity.insert(_connection, entities)
        }
    }

    /**
     * Returns up to limit rows with uploadStatus 'pending', smallest createdAtMs first; limit 0
     * gives an empty list, a negative limit gives no upper bound in SQLite, and the order among
     * equal createdAtMs values is not fixed.
     */
    public override suspend fun getPendingEvents(limit: Int): List<PlaybackEventEntity> {
        val _sql: String =
            "SELECT * FROM playback_events WHERE uploadStatus = 'pending' ORDER BY createdAtMs ASC LIMIT ?"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, limit.toLong())
                // Column positions are looked up by name once, before the row loop, and a missing
                // column throws before any row is read.
                val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
                val _columnIndexOfIdempotencyKey: Int =
                    getColumnIndexOrThrow(_stmt, "idempotencyKey")
                val _columnIndexOfPublicationId: Int = getColumnIndexOrThrow(_stmt, "publicationId")
                val _columnIndexOfPlaylistItemId: Int =
                    getColumnIndexOrThrow(_stmt, "playlistItemId")
                val _columnIndexOfScreenId: Int = getColumnIndexOrThrow(_stmt, "screenId")
                val _columnIndexOfContentVersionId: Int =
                    getColumnIndexOrThrow(_stmt, "contentVersionId")
                val _columnIndexOfBookingId: Int = getColumnIndexOrThrow(_stmt, "bookingId")
                val _columnIndexOfStartedAtMs: Int = getColumnIndexOrThrow(_stmt, "startedAtMs")
                val _columnIndexOfEndedAtMs: Int = getColumnIndexOrThrow(_stmt, "endedAtMs")
                val _columnIndexOfActualDurationMs: Int =
                    getColumnIndexOrThrow(_stmt, "actualDurationMs")
                val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
                val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
                val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
                val _columnIndexOfUploadedAtMs: Int = getColumnIndexOrThrow(_stmt, "uploadedAtMs")
                val _columnIndexOfErrorReason: Int = getColumnIndexOrThrow(_stmt, "errorReason")
                val _result: MutableList<PlaybackEventEntity> = mutableListOf()
                // Each step moves to the next result row; the loop ends when step returns false,
                // so no matching rows leaves _result empty.
                while (_stmt.step()) {
                    val _item: PlaybackEventEntity
                    val _tmpEventId: String
                    // Columns stored as non-null are read straight away; the nullable ones below
                    // are checked with isNull first, because getText and getLong cannot return
                    // null.
                    _tmpEventId = _stmt.getText(_columnIndexOfEventId)
                    val _tmpIdempotencyKey: String
                    _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
                    val _tmpPublicationId: String
                    _tmpPublicationId = _stmt.getText(_columnIndexOfPublicationId)
                    val _tmpPlaylistItemId: String
                    _tmpPlaylistItemId = _stmt.getText(_columnIndexOfPlaylistItemId)
                    val _tmpScreenId: String
                    _tmpScreenId = _stmt.getText(_columnIndexOfScreenId)
                    val _tmpContentVersionId: String
                    _tmpContentVersionId = _stmt.getText(_columnIndexOfContentVersionId)
                    val _tmpBookingId: String?
                    if (_stmt.isNull(_columnIndexOfBookingId)) {
                        _tmpBookingId = null
                    } else {
                        _tmpBookingId = _stmt.getText(_columnIndexOfBookingId)
                    }
                    val _tmpStartedAtMs: Long
                    _tmpStartedAtMs = _stmt.getLong(_columnIndexOfStartedAtMs)
                    val _tmpEndedAtMs: Long?
                    if (_stmt.isNull(_columnIndexOfEndedAtMs)) {
                        _tmpEndedAtMs = null
                    } else {
                        _tmpEndedAtMs = _stmt.getLong(_columnIndexOfEndedAtMs)
                    }
                    val _tmpActualDurationMs: Long?
                    if (_stmt.isNull(_columnIndexOfActualDurationMs)) {
                        _tmpActualDurationMs = null
                    } else {
                        _tmpActualDurationMs = _stmt.getLong(_columnIndexOfActualDurationMs)
                    }
                    val _tmpOutcome: String
                    _tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
                    val _tmpUploadStatus: String
                    _tmpUploadStatus = _stmt.getText(_columnIndexOfUploadStatus)
                    val _tmpCreatedAtMs: Long
                    _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
                    val _tmpUploadedAtMs: Long?
                    if (_stmt.isNull(_columnIndexOfUploadedAtMs)) {
                        _tmpUploadedAtMs = null
                    } else {
                        _tmpUploadedAtMs = _stmt.getLong(_columnIndexOfUploadedAtMs)
                    }
                    val _tmpErrorReason: String?
                    if (_stmt.isNull(_columnIndexOfErrorReason)) {
                        _tmpErrorReason = null
                    } else {
                        _tmpErrorReason = _stmt.getText(_columnIndexOfErrorReason)
                    }
                    // Builds the entity with the same 15 fields the insert adapter binds, so a row
                    // read back has the same values it was written with.
                    _item =
                        PlaybackEventEntity(
                            eventId = _tmpEventId,
                            idempotencyKey = _tmpIdempotencyKey,
                            publicationId = _tmpPublicationId,
                            playlistItemId = _tmpPlaylistItemId,
                            screenId = _tmpScreenId,
                            contentVersionId = _tmpContentVersionId,
                            bookingId = _tmpBookingId,
                            startedAtMs = _tmpStartedAtMs,
                            endedAtMs = _tmpEndedAtMs,
                            actualDurationMs = _tmpActualDurationMs,
                            outcome = _tmpOutcome,
                            uploadStatus = _tmpUploadStatus,
                            createdAtMs = _tmpCreatedAtMs,
                            uploadedAtMs = _tmpUploadedAtMs,
                            errorReason = _tmpErrorReason,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing in finally releases the statement even when a column lookup or read
                // throws.
                _stmt.close()
            }
        }
    }

    /**
     * Counts every row whatever its uploadStatus, so it includes pending, uploaded and rejected
     * rows.
     */
    public override suspend fun countAll(): Int {
        val _sql: String = "SELECT COUNT(*) FROM playback_events"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                // COUNT(*) always yields one row, so the else branch returning 0 is only a
                // fallback.
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts only rows whose uploadStatus is exactly 'pending'.
     */
    public override suspend fun countPending(): Int {
        val _sql: String =
            "SELECT COUNT(*) FROM playback_events WHERE uploadStatus = 'pending'"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts only 'uploaded' rows; rows that markRejected set to 'rejected' are counted by neither
     * this nor countPending.
     */
    public override suspend fun countUploaded(): Int {
        val _sql: String =
            "SELECT COUNT(*) FROM playback_events WHERE uploadStatus = 'uploaded'"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The subquery picks the eventIds of up to limit pending rows with the smallest createdAtMs,
     * and only those rows are deleted; for example, with five pending rows and limit 2, the two
     * oldest go and uploaded or rejected rows are never touched.
     */
    public override suspend fun deleteOldestPending(limit: Int) {
        val _sql: String =
            "DELETE FROM playback_events WHERE eventId IN (SELECT eventId FROM playback_events WHERE uploadStatus = 'pending' ORDER BY createdAtMs ASC LIMIT ?)"
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, limit.toLong())
                // A single step runs the DELETE; nothing is read back, so the number of deleted
                // rows is not reported.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The SQL is rebuilt on every call because the IN list needs one placeholder per id; with
     * three ids it ends in IN (?,?,?), and an empty list gives IN (), which matches no rows.
     */
    public override suspend fun markUploaded(eventIds: List<String>, uploadedAtMs: Long) {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("UPDATE playback_events SET uploadStatus = 'uploaded', uploadedAtMs = ? WHERE eventId IN (")
        // appendPlaceholders writes eventIds.size comma-separated question marks into the builder.
        appendPlaceholders(_stringBuilder, eventIds.size)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        // The UPDATE has no uploadStatus filter, so any listed row, including one already
        // rejected, becomes 'uploaded' with the new timestamp; ids missing from the table are
        // ignored.
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, uploadedAtMs)
                // Placeholder 1 holds the timestamp, so ids bind from index 2; with three ids they
                // take indices 2, 3 and 4.
                _argIndex = 2
                for (_item: String in eventIds) {
                    _stmt.bindText(_argIndex, _item)
                    _argIndex++
                }
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Stores the rejection time in the uploadedAtMs column, so rejected rows carry the settle time
     * that deleteSettledBefore compares against.
     */
    public override suspend fun markRejected(eventIds: List<String>, atMs: Long) {
        val _stringBuilder: StringBuilder = StringBuilder()
        // The same placeholder scheme as markUploaded, with 'rejected' written instead of
        // 'uploaded'.
        _stringBuilder.append("UPDATE playback_events SET uploadStatus = 'rejected', uploadedAtMs = ? WHERE eventId IN (")
        appendPlaceholders(_stringBuilder, eventIds.size)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // atMs takes placeholder 1 and the ids follow from index 2, matching the order of
                // placeholders in the SQL.
                _stmt.bindLong(_argIndex, atMs)
                _argIndex = 2
                for (_item: String in eventIds) {
                    _stmt.bindText(_argIndex, _item)
                    _argIndex++
                }
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes every non-pending row whose uploadedAtMs is strictly less than beforeMs; with
     * beforeMs 1000, a row stamped 999 goes and one stamped 1000 stays, and a row with null
     * uploadedAtMs is kept because the comparison is never true.
     */
    public override suspend fun deleteSettledBefore(beforeMs: Long) {
        val _sql: String =
            "DELETE FROM playback_events WHERE uploadStatus != 'pending' AND uploadedAtMs < ?"
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, beforeMs)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Reports no type converters, since every column is bound and read directly as text or a long.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
