package com.evvirix.adnavplayer.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Data Access Object for the local playback event buffer. */
@Dao
interface PlaybackEventDao {

    /**
     * Batch-insert events. [OnConflictStrategy.IGNORE] means a duplicate
     * [idempotencyKey][PlaybackEventEntity.idempotencyKey] is silently dropped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertEvents(entities: List<PlaybackEventEntity>)

    /**
     * A clash on eventId (the primary key) or on the unique idempotencyKey leaves the stored row
     * unchanged and raises no error. Re-recording the same play is harmless, but this call does
     * not report whether a row was written.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertEvent(entity: PlaybackEventEntity)

    /** Returns up to [limit] PENDING events ordered oldest-first (FIFO). */
    @Query("SELECT * FROM playback_events WHERE uploadStatus = 'PENDING' ORDER BY createdAtMs ASC LIMIT :limit")
    suspend fun getPendingEvents(limit: Int): List<PlaybackEventEntity>

    /** Marks events as successfully uploaded. */
    @Query("UPDATE playback_events SET uploadStatus = 'UPLOADED', uploadedAtMs = :uploadedAtMs WHERE eventId IN (:eventIds)")
    suspend fun markUploaded(eventIds: List<String>, uploadedAtMs: Long)

    /**
     * Marks events the platform **rejected** as terminal: they are kept off the
     * re-upload queue but retained.
     */
    @Query("UPDATE playback_events SET uploadStatus = 'REJECTED', uploadedAtMs = :atMs WHERE eventId IN (:eventIds)")
    suspend fun markRejected(eventIds: List<String>, atMs: Long)

    /** Deletes UPLOADED/REJECTED events older than [beforeMs]. */
    @Query("DELETE FROM playback_events WHERE (uploadStatus = 'UPLOADED' OR uploadStatus = 'REJECTED') AND createdAtMs < :beforeMs")
    suspend fun deleteSettledBefore(beforeMs: Long)

    /** Returns the total number of events in the buffer. */
    @Query("SELECT COUNT(*) FROM playback_events")
    suspend fun countAll(): Int

    /** Returns the number of PENDING events. */
    @Query("SELECT COUNT(*) FROM playback_events WHERE uploadStatus = 'PENDING'")
    suspend fun countPending(): Int

    /** Count of UPLOADED events. */
    @Query("SELECT COUNT(*) FROM playback_events WHERE uploadStatus = 'UPLOADED'")
    suspend fun countUploaded(): Int

    /** Deletes the [limit] oldest PENDING events. */
    @Query("DELETE FROM playback_events WHERE eventId IN (SELECT eventId FROM playback_events WHERE uploadStatus = 'PENDING' ORDER BY createdAtMs ASC LIMIT :limit)")
    suspend fun deleteOldestPending(limit: Int)
}
