/*
 * Unit tests for the brightness schedule and for the way DeviceSettingsStore turns a config's
 * screen section into ScreenSettings. The first test parses a mix of daily, overnight and dated
 * once rules and checks which percentage is in effect at UTC times chosen to fall inside or
 * outside each window. The second test checks clamping of out-of-range percentages, parsing of
 * H:MM times into minutes, and the defaults for a missing config.
 */
package com.evvirix.adnavplayer.playback

import com.evvirix.adnavplayer.data.BrightnessRuleDto
import com.evvirix.adnavplayer.data.DeviceConfigResponse
import com.evvirix.adnavplayer.data.ScreenSettingsDto
import com.evvirix.adnavplayer.runtime.DeviceSettingsStore
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class BrightnessScheduleTest {
    /**
     * Turns an ISO-8601 UTC string into epoch milliseconds for effectivePct.
     */
    private fun at(iso: String) = Instant.parse(iso).toEpochMilli()

    @Test
    fun activeRuleWinsOverTheBaseWithOnceRulesFirstAndOvernightWindows() {
        val rules = BrightnessSchedule.parseRules(listOf(
            BrightnessRuleDto(20, "22:00", "06:00"),
            BrightnessRuleDto(60, "08:00", "18:00"),
            BrightnessRuleDto(70, "12:00", "13:00"),
            BrightnessRuleDto(5, "23:30", "01:00", "once", "2025-03-01"),
            BrightnessRuleDto(90, "10:00", "10:00"),
            BrightnessRuleDto(90, "10:00", "11:00", "once", null),
        ))
        // Six rules go in and four are expected back, so parseRules must drop two of them; no
        // check below ever returns 90.
        assertEquals(4, rules.size)
        fun pct(utc: String) = BrightnessSchedule.effectivePct(80, rules, at(utc), "UTC")
        // 07:00 is after the 22:00–06:00 window ends and before the 08:00 rule starts, so the base
        // 80 applies.
        assertEquals(80, pct("2025-03-01T07:00:00Z"))
        assertEquals(60, pct("2025-03-01T09:00:00Z"))
        // At 12:30 both the 60 and the 70 rules cover the time, and 70 is the expected result.
        assertEquals(70, pct("2025-03-01T12:30:00Z"))
        assertEquals(20, pct("2025-03-01T23:00:00Z"))
        // At 23:45 on the once rule's date, 5 is picked over the overnight 20 that also covers the
        // time.
        assertEquals(5, pct("2025-03-01T23:45:00Z"))
        // 00:30 on 2 March is still inside the once window that began on 1 March at 23:30.
        assertEquals(5, pct("2025-03-02T00:30:00Z"))
        // One day later only the daily overnight rule is left, giving 20.
        assertEquals(20, pct("2025-03-03T00:30:00Z"))
        // The rules read local time: 09:00 UTC is 18:00 in Tokyo, past the day rule.
        assertEquals(80, BrightnessSchedule.effectivePct(80, rules, at("2025-03-01T09:00:00Z"), "Asia/Tokyo"))
    }

    @Test
    fun configScreenSettingsAreClampedAndParsed() {
        val config = DeviceConfigResponse(
            screen = ScreenSettingsDto(brightnessPct = 140, volumePct = -5, brightnessRules = listOf(BrightnessRuleDto(30, "1:00", "2:00"))),
        )
        val settings = DeviceSettingsStore.toSettings(config)
        // 140 is clamped to 100 and -5 to 0.
        assertEquals(100, settings.brightnessPct)
        assertEquals(0, settings.volumePct)
        // "1:00" and "2:00" become 60 and 120 minutes after midnight; a rule with no type is not a
        // once rule.
        assertEquals(listOf(BrightnessRule(30, 60, 120, false, null)), settings.rules)
        // A missing config gives ScreenSettings.NONE.
        assertEquals(ScreenSettings.NONE, DeviceSettingsStore.toSettings(null))
        // 3 percent is raised to the schedule's floor, MIN_PCT.
        assertEquals(BrightnessSchedule.MIN_PCT, BrightnessSchedule.safePct(3))
    }
}
