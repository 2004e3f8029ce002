package com.evvirix.adnavplayer.capture

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Calendar
import java.util.TimeZone

/**
 * Чистое ядро решения: слать ли пруф для показа рекламы. Из платформенного
 * API только [TimeZone], поэтому всё тестируется на JVM.
 *
 * Безопасность: любой разбор/нормализация ошибки схлопывается в `null`/`false`
 * (пруф просто выключен), контроллер от этого не падает.
 */
object ProofCapturePolicy {
    const val DEFAULT_PER_DAY = 3
    const val DEFAULT_MIN_INTERVAL_MINUTES = 90L
    const val DEFAULT_DELAY_MS = 4000L

    private const val MAX_PER_DAY = 100
    private const val MAX_INTERVAL_MINUTES = 24 * 60L
    private const val MAX_DELAY_MS = 60_000L

    /** Горизонт устаревания записи о съёмках букинга (48 ч) — см. [isStale]. */
    const val STALE_MS = 48L * 60 * 60 * 1000

    /**
     * Разобрать секцию `proof_capture` из live-profile. null ⇒ выключено/некорректно.
     * Формат: `enabled` (должно быть истинным), `per_booking_per_day`,
     * `min_interval_minutes` (дефолт 90 = 1:30), `delay_ms`, `bookings`,
     * `requests`, `hours`.
     * Лимиты клампятся к разумным пределам.
     */
    fun parse(raw: JsonElement?): ProofCaptureRule? {
        if (raw == null || !raw.isJsonObject) return null
        val obj = raw.asJsonObject
        // Only a truthy value enables this. A missing key, JSON null, an object or a string like
        // "no" all disable it.
        if (bool(obj["enabled"]) != true) return null

        // The Double is truncated, so 2.9 gives 2 and 0.5 gives 0, which disables proof entirely.
        val perDay = num(obj["per_booking_per_day"])?.toInt() ?: DEFAULT_PER_DAY
        if (perDay <= 0) return null
        val intervalMin = num(obj["min_interval_minutes"])?.toLong()
            ?: DEFAULT_MIN_INTERVAL_MINUTES
        val delay = num(obj["delay_ms"])?.toLong() ?: DEFAULT_DELAY_MS

        // Only the upper bound is needed here, since zero and negatives already returned null.
        val per = perDay.coerceAtMost(MAX_PER_DAY)
        // A negative interval becomes 0 (no spacing), and the cap is one day.
        val inter = intervalMin.coerceIn(0L, MAX_INTERVAL_MINUTES)

        val perBooking = HashMap<String, BookingLimits>()
        (obj["bookings"]?.takeIf { it.isJsonObject }?.asJsonObject)?.entrySet()
            ?.forEach { (bookingId, cfgEl) ->
                if (bookingId.isBlank() || cfgEl == null || !cfgEl.isJsonObject) return@forEach
                val cfg = cfgEl.asJsonObject
                // Unlike the top level, a booking's per_day of 0 or less becomes 1, so one booking
                // cannot switch itself off.
                val d = (num(cfg["per_day"])?.toInt() ?: per)
                    .coerceIn(1, MAX_PER_DAY)
                val m = (num(cfg["min_interval_minutes"])?.toLong() ?: inter)
                    .coerceIn(0L, MAX_INTERVAL_MINUTES)
                // Minutes become ms here, e.g. 30 → 1,800,000.
                perBooking[bookingId] = BookingLimits(d, m * 60_000L)
            }

        val requests = HashMap<String, String>()
        (obj["requests"]?.takeIf { it.isJsonObject }?.asJsonObject)?.entrySet()
            ?.forEach { (bookingId, idEl) ->
                if (bookingId.isBlank() || idEl == null) return@forEach
                if (!idEl.isJsonPrimitive || !idEl.asJsonPrimitive.isString) return@forEach
                val id = idEl.asString.trim()
                if (id.isNotEmpty()) requests[bookingId] = id
            }

        return ProofCaptureRule(
            perBookingPerDay = per,
            minIntervalMs = inter * 60_000L,
            delayMs = delay.coerceIn(0L, MAX_DELAY_MS),
            bookings = perBooking,
            requests = requests,
            hours = parseHours(obj["hours"]),
        )
    }

    /** "HH:MM" → минуты от полуночи, или null. */
    fun parseHhMm(raw: String?): Int? {
        val m = HHMM.find(raw?.trim() ?: return null) ?: return null
        val h = m.groupValues[1].toInt()
        val min = m.groupValues[2].toInt()
        // "08:30" → 510. The regex rejects "8:30" and "24:00".
        return h * 60 + min
    }

    /** Распарсить окно часов {from,to} ("HH:MM"). null ⇒ окно не задано (24/7). */
    fun parseHours(raw: JsonElement?): CaptureHours? {
        if (raw == null || !raw.isJsonObject) return null
        val obj: JsonObject = raw.asJsonObject
        val from = parseHhMm(stringField(obj, "from")) ?: return null
        val to = parseHhMm(stringField(obj, "to")) ?: return null
        // An equal from and to means 24/7, not an empty window.
        if (from == to) return null // нулевое окно = не задано
        return CaptureHours(from, to)
    }

    private fun stringField(obj: JsonObject, key: String): String? {
        val el = obj[key] ?: return null
        if (!el.isJsonPrimitive || !el.asJsonPrimitive.isString) return null
        return el.asString
    }

    /** Длина окна в минутах: null (не задано) ⇒ эвристика всего дня (1440). */
    fun windowMinutes(h: CaptureHours?): Int = h?.lengthMin ?: CaptureHours.DAY_MIN

    /** Попадает ли локально-минуты в окно; null ⇒ всегда. */
    fun inHours(h: CaptureHours?, minuteOfDay: Int): Boolean = h?.contains(minuteOfDay) ?: true

    /**
     * Эффективный разнос между зачётными съёмками: большее из равномерного
     * распределения per_day по окну часов (window/per_day) и minInterval букинга.
     */
    fun effectiveIntervalMs(rule: ProofCaptureRule, bookingId: String): Long {
        val lim = rule.limitsFor(bookingId)
        // Spreads the daily count evenly over the window. For 08:00–20:00 (720 min) and per_day 3
        // this is 240 min, which beats a 90 min minimum. With no window it is 1440/3 = 480 min.
        val perDayGapMs = windowMinutes(rule.hours) * 60_000L / lim.perDay.coerceAtLeast(1)
        return maxOf(lim.minIntervalMs, perDayGapMs)
    }

    /** Минута суток для instant в заданной зоне. */
    fun minuteOfDay(nowMs: Long, zone: TimeZone): Int {
        val cal = Calendar.getInstance(zone).apply { timeInMillis = nowMs }
        // The result is 0..1439, e.g. 13:05 → 785.
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    }

    /** Запрос владельца для букинга (`proof_capture.requests`), если он ещё
     *  не выполнен ([fulfilled]). null ⇒ ничего нового. */
    fun pendingRequest(rule: ProofCaptureRule?, bookingId: String?, fulfilled: String?): String? {
        if (rule == null || bookingId.isNullOrBlank()) return null
        val req = rule.requests[bookingId] ?: return null
        // Only a request id different from the last fulfilled one fires again. Since ids are
        // trimmed on parse, the stored fulfilled id must match exactly.
        return if (req == fulfilled) null else req
    }

    /**
     * Разрешена ли следующая съёмка: только лимиты букинга + окно часов + разнос.
     * [prev] — состояние букинга (или null ⇒ разрешено, если попали в окно).
     * Невыполненный запрос владельца (`pendingRequest != null`) разрешает съёмку
     * сразу, мимо окна, дневного лимита и разноса.
     */
    fun allows(
        rule: ProofCaptureRule?,
        isAd: Boolean,
        bookingId: String?,
        prev: BookingShots?,
        today: String,
        nowMs: Long,
        fulfilledRequest: String? = null,
        minuteOfDay: Int? = null,
    ): Boolean {
        if (rule == null || !isAd || bookingId.isNullOrBlank()) return false
        val pending = pendingRequest(rule, bookingId, fulfilledRequest)
        // An unfulfilled owner request skips the hours window, the daily count and the spacing.
        if (pending != null) return true
        // With no minute of day given, the hours window is not checked.
        if (minuteOfDay != null && !inHours(rule.hours, minuteOfDay)) return false
        // With no stored state for the booking, the count and spacing are not checked.
        if (prev == null) return true
        val lim = rule.limitsFor(bookingId)
        // A counter from another day counts as zero. Days are compared as plain strings.
        val used = if (prev.day == today) prev.count else 0
        if (used >= lim.perDay) return false
        val elapsed = nowMs - prev.lastAtMs
        // A negative elapsed time means the last shot lies in the future, e.g. after the clock
        // moved back. It is allowed so the booking is not blocked until the clock catches up.
        return elapsed < 0 || elapsed >= effectiveIntervalMs(rule, bookingId)
    }

    /** Обновить счётчик после успешной съёмки: новый день ⇒ с нуля. */
    fun record(prev: BookingShots?, today: String, nowMs: Long): BookingShots {
        // A new day starts the count again at 1, not continuing it.
        val base = if (prev != null && prev.day == today) prev.count else 0
        return BookingShots(today, base + 1, nowMs)
    }

    /** Запись устарела: другой день и последняя съёмка дальше [STALE_MS]
     *  в прошлом или «из будущего». */
    fun isStale(shots: BookingShots, today: String, nowMs: Long): Boolean =
        shots.day != today &&
            ((nowMs - shots.lastAtMs) > STALE_MS ||
                (shots.lastAtMs - nowMs) > STALE_MS)

    /** "day|count|lastAtMs" для SharedPreferences. */
    fun encode(s: BookingShots): String = "${s.day}|${s.count}|${s.lastAtMs}"

    /** Обратное к [encode]; любой мусор ⇒ null. */
    fun decode(raw: String?): BookingShots? {
        if (raw == null) return null
        val parts = raw.split('|')
        // A day containing '|' splits into more than three parts and is rejected.
        if (parts.size != 3) return null
        val count = parts[1].toIntOrNull() ?: return null
        val at = parts[2].toLongOrNull() ?: return null
        return BookingShots(parts[0], count, at)
    }

    // ── helpers (устойчиво к разным JSON-представлениям) ──
    private fun bool(e: JsonElement?): Boolean? {
        if (e == null || !e.isJsonPrimitive) return null
        val p = e.asJsonPrimitive
        return when {
            p.isBoolean -> p.asBoolean
            p.isNumber -> p.asDouble != 0.0
            p.isString -> when (p.asString.trim().lowercase()) {
                "1", "true", "yes", "on" -> true
                else -> false
            }
            else -> null
        }
    }

    private fun num(e: JsonElement?): Double? {
        if (e == null || !e.isJsonPrimitive) return null
        val p = e.asJsonPrimitive
        return when {
            p.isNumber -> p.asDouble
            // Numeric strings are accepted. NaN and infinities count as absent, so the defaults
            // apply.
            p.isString -> p.asString.trim().toDoubleOrNull()
            else -> null
        }?.takeIf { it.isFinite() }
    }

    // "HH:MM", 24-часовой формат, строго две цифры в часах и минутах.
    private val HHMM = Regex("^([01][0-9]|2[0-3]):([0-5][0-9])$")
}
