package com.evvirix.adnavplayer.capture

/**
 * Разобранная модель `proof_capture` из live-profile. Чистая data-структура без
 * поведения — гейтинг считает [com.evvirix.adnavplayer.capture.ProofCapturePolicy].
 *
 * Формат в секции:
 * ```
 * "proof_capture": {
 *   "enabled": true,
 *   "per_booking_per_day": 3,
 *   "min_interval_minutes": 90,
 *   "delay_ms": 4000,
 *   "bookings": { "9039": {"per_day": 5, "min_interval_minutes": 30} },
 *   "requests": { "9039": "manifest_today" },
 *   "hours": { "from": "08:00", "to": "20:00" }
 * }
 * ```
 * `bookings` — индивидуальные лимиты/разнос букингов; букинги вне списка
 * получают дефолты. `requests` — разовые запросы владельца: снять СЕЙЧАС, мимо
 * окна, дневного лимита и разноса. `hours` — окно часов: снаружи не стреляют.
 */
data class ProofCaptureRule(
    /** Дефолт per_day для букингов, не перечисленных в [bookings]. */
    val perBookingPerDay: Int,
    /** Дефолт-мин.интервал (мс) для букингов, не задавших свой. */
    val minIntervalMs: Long,
    /** Сколько ждать перед съёмкой (мс). */
    val delayMs: Long,
    /** Индивидуальные лимиты букингов, перекрывают дефолты. */
    val bookings: Map<String, BookingLimits> = emptyMap(),
    /** bookingId → id запроса владельца на съёмку. */
    val requests: Map<String, String> = emptyMap(),
    /** null ⇒ окно не задано ⇒ снимать 24/7. */
    val hours: CaptureHours? = null,
) {
    /** Лимиты для показываемого букинга; неизвестный id ⇒ дефолты. */
    fun limitsFor(bookingId: String): BookingLimits =
        bookings[bookingId] ?: BookingLimits(perBookingPerDay, minIntervalMs)
}
