package com.evvirix.adnavplayer.capture

import android.content.Context
import android.content.SharedPreferences

/**
 * The single owner of every persisted proof-capture counter.
 *
 * Все счётчики лежат в одном MODE_PRIVATE-файле и пишутся через commit; проверка и запись
 * (tryReserve) выполняются под одним монитором.
 *
 * Layout:
 *   b:<bookingId> → счётчики снимков брони одной строкой (ProofCapturePolicy.encode/decode).
 *   r:<bookingId> → String, последний исполненный запрос — для request-гейта.
 *   h:<bookingId> → String, perceptual-hash последнего сохранённого proof-скриншота.
 */
class ProofShotCounters private constructor(context: Context) {

    private val prefs = context.getSharedPreferences("adnav_proof_capture", Context.MODE_PRIVATE)

    /** Результат резервации слота; [request] — результат ProofCapturePolicy.pendingRequest. */
    data class Reservation(val request: String?)

    /** Разрешён ли снимок сейчас — только проверка, без записи счётчиков. */
    @Synchronized
    fun wouldAllow(
        rule: ProofCaptureRule, isAd: Boolean, bookingId: String?,
        nowMs: Long, minuteOfDay: Int,
    ): Boolean {
        // Reads the same keys as tryReserve but writes nothing, so a later tryReserve may still
        // refuse.
        if (bookingId == null) return false
        val shots = ProofCapturePolicy.decode(prefs.getString(KEY_PREFIX + bookingId, null))
        return ProofCapturePolicy.allows(
            rule, isAd, bookingId, shots, localDay(nowMs), nowMs,
            prefs.getString(REQ_PREFIX + bookingId, null), minuteOfDay,
        )
    }

    /**
     * Проверка по текущим счётчикам и запись снимка одним commit строго под монитором.
     * Заодно удаляются устаревшие записи других броней. null — снимок не разрешён.
     */
    @Synchronized
    fun tryReserve(
        rule: ProofCaptureRule, isAd: Boolean, bookingId: String?,
        nowMs: Long, minuteOfDay: Int,
    ): Reservation? {
        // A null bookingId never reserves and writes nothing.
        if (bookingId == null) return null
        val today = localDay(nowMs)
        val shots = ProofCapturePolicy.decode(prefs.getString(KEY_PREFIX + bookingId, null))
        val req = prefs.getString(REQ_PREFIX + bookingId, null)
        // The check and the record happen under the same monitor, so two callers cannot both pass
        // allows() on the same counters.
        if (!ProofCapturePolicy.allows(rule, isAd, bookingId, shots, today, nowMs, req, minuteOfDay)) return null
        val newState = ProofCapturePolicy.record(shots, today, nowMs)
        val editor = prefs.edit().putString(KEY_PREFIX + bookingId, ProofCapturePolicy.encode(newState))
        // Записи других броней, которые не читаются или устарели, удаляем вместе с их r:/h:.
        val all = prefs.all
        // The current booking is skipped so its just-recorded state is not judged. Cleanup is
        // driven only by b: keys; r: and h: keys with no b: entry stay.
        for ((k, v) in all) {
            if (!k.startsWith(KEY_PREFIX) || k == KEY_PREFIX + bookingId) continue
            val otherShots = ProofCapturePolicy.decode(v as? String)
            // A value that does not decode counts as stale and goes with its r: and h: keys.
            if (otherShots == null || ProofCapturePolicy.isStale(otherShots, today, nowMs)) {
                editor.remove(k)
                editor.remove(REQ_PREFIX + k.removePrefix(KEY_PREFIX))
                editor.remove(HASH_PREFIX + k.removePrefix(KEY_PREFIX))
            }
        }
        // commit, not apply: the write reaches disk before the monitor is released.
        editor.commit()
        // pendingRequest sees r: as it was before this reservation; only markRequestFulfilled
        // writes r:.
        return Reservation(ProofCapturePolicy.pendingRequest(rule, bookingId, req))
    }

    /** Запомнить последний исполненный запрос для брони. */
    @Synchronized
    fun markRequestFulfilled(bookingId: String, request: String) {
        prefs.edit().putString(REQ_PREFIX + bookingId, request).commit()
    }

    @Synchronized
    fun lastHash(bookingId: String): Long? = FrameQuality.decodeHash(prefs.getString(HASH_PREFIX + bookingId, null))

    @Synchronized
    fun saveHash(bookingId: String, hash: Long) {
        prefs.edit().putString(HASH_PREFIX + bookingId, FrameQuality.encodeHash(hash)).commit()
    }

    companion object {
        private const val KEY_PREFIX = "b:"
        private const val REQ_PREFIX = "r:"
        private const val HASH_PREFIX = "h:"

        @Volatile private var instance: ProofShotCounters? = null

        fun get(context: Context): ProofShotCounters =
            instance ?: synchronized(this) {
                // applicationContext keeps the process-wide instance from holding an Activity.
                instance ?: ProofShotCounters(context.applicationContext).also { instance = it }
            }
    }
}
