package com.evvirix.adnavplayer.playback

import com.evvirix.adnavplayer.data.BrightnessRuleDto
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Pure schedule math for dynamic brightness rules.
 *
 * - regular rule: active whenever the local time is inside `[startMin, endMin)`. An end before
 *   the start means the window wraps midnight.
 * - `once` rule: active only on its date, inside that window. The post-midnight leg of a
 *   wrapping one-off stays pinned to the previous day's date.
 *
 * When rules overlap, `once` rules win over regular ones, then the latest start minute wins,
 * falling back to the later listed rule for an equal start.
 */
object BrightnessSchedule {
    /** Low-brightness floor. */
    const val MIN_PCT = 10

    /** Clamp a base level to [MIN_PCT]..100; null passes straight through. */
    fun safePct(pct: Int?): Int? = pct?.coerceIn(MIN_PCT, 100)

    /** Leading "H:MM" or "HH:MM" → minutes after midnight, or null. */
    fun minutes(raw: String?): Int? {
        if (raw == null) return null
        // Anchored at the start only, so trailing seconds pass: "07:30:00" gives 450.
        val m = Regex("^(\\d{1,2}):(\\d{2})").find(raw.trim()) ?: return null
        val h = m.groupValues[1].toInt()
        val mi = m.groupValues[2].toInt()
        // The digit pattern alone would allow "24:00" or "9:75"; these are rejected.
        if (h > 23 || mi > 59) return null
        return h * 60 + mi
    }

    /** Normalise server DTOs into comparable rules, dropping any that cannot form a clean window. */
    fun parseRules(raw: List<BrightnessRuleDto>?): List<BrightnessRule> = buildList {
        for (r in raw ?: emptyList()) {
            // Out-of-range levels drop the rule rather than clamp it.
            val pct = r.brightnessPct?.takeIf { it in 0..100 } ?: continue
            val s = minutes(r.startsAt) ?: continue
            val e = minutes(r.endsAt) ?: continue
            if (s == e) continue // zero-length window is meaningless
            val once = r.repeatKind?.trim()?.lowercase() == "once"
            // Only the shape is checked, not calendar validity. A regular rule is still kept with
            // a null date.
            val date = r.effectiveDate?.trim()?.takeIf { Regex("\\d{4}-\\d{2}-\\d{2}").matches(it) }
            if (once && date == null) continue
            add(BrightnessRule(pct, s, e, once, date))
        }
    }

    /**
     * The effective base level right now: among active rules, `once` rules win, then the latest
     * start minute. Returns [base] unchanged when no rule is active.
     */
    fun effectivePct(base: Int?, rules: List<BrightnessRule>, nowMs: Long, timezone: String?): Int? {
        if (rules.isEmpty()) return base
        val cal = Calendar.getInstance(zone(timezone), Locale.US).apply { timeInMillis = nowMs }
        val m = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val today = ymd(cal)
        val yesterday = (cal.clone() as Calendar).apply { add(Calendar.DATE, -1) }.let { ymd(it) }

        val active = buildList {
            for (r in rules) {
                // Example 22:00–06:00 (1320..360): at 23:00 sameDay holds, at 02:00 carried does,
                // at 12:00 neither.
                val wraps = r.endMin < r.startMin
                val sameDay = if (wraps) m >= r.startMin else m >= r.startMin && m < r.endMin
                val carried = wraps && m < r.endMin
                // A one-off matches before midnight by today's date, and on its carried leg by
                // yesterday's.
                val isActive =
                    if (r.once) {
                        (sameDay && r.date == today) || (carried && r.date == yesterday)
                    } else {
                        sameDay || carried
                    }
                if (isActive) add(r)
            }
        }
        if (active.isEmpty()) return base
        // sortedWith is stable, so for equal once/start keys last() takes the later listed rule.
        return active
            .sortedWith(compareBy<BrightnessRule> { if (it.once) 1 else 0 }.thenBy { it.startMin })
            .last()
            .pct
    }

    /**
     * The schedule's zone. The device's default zone is returned for a missing, blank or
     * unrecognised id.
     */
    fun zone(timezone: String?): TimeZone {
        val id = timezone?.trim()?.takeIf { it.isNotEmpty() } ?: return TimeZone.getDefault()
        val z = TimeZone.getTimeZone(id)
        // Unknown ids come back as GMT, so a GMT result counts only when GMT or UTC was asked for.
        return if (z.id == "GMT" && id != "GMT" && id != "UTC") TimeZone.getDefault() else z
    }

    /**
     * Locale.US keeps ASCII digits so these strings compare equal with the rule dates.
     */
    private fun ymd(c: Calendar) = String.format(
        Locale.US, "%04d-%02d-%02d",
        c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
    )
}
