/*
 * Checks that FeedParser.parse reads a feed JSON object into its weather, currency and news
 * sections and drops entries it cannot use. Whole input that is not a JSON object gives null,
 * while an empty object gives a snapshot with every section absent.
 */
package com.evvirix.adnavplayer.playback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FeedParserTest {

    @Test
    fun feedSectionsAreReadAndIncompleteEntriesDropped() {
        val snapshot = FeedParser.parse(
            """{"weather": {"city": "Oslo",
                  "now": {"temp_c": "-2.5", "condition": "SNOW", "humidity": 90},
                  "hours": [{"label": "10:00", "condition": "fog", "temp_c": 1}, {"label": "11:00", "condition": "hail", "temp_c": 1}],
                  "days": [{"date": "2025-01-02", "condition": "clear", "min_c": -8}]},
                "currency": {"rates": [{"code": "usd", "rate": 91.5, "nominal": 0}, {"code": "EUR"}]},
                "news": [{"title": "  One "}, {"title": ""}, {}]}""",
            fetchedAt = 42L,
        )!!
        val weather = snapshot.weather!!
        // The string "-2.5" is read as a number, and "SNOW" is matched regardless of case.
        assertEquals(WeatherNow(-2.5, null, WeatherCondition.SNOW, null, 90), weather.now)
        // The hail hour is dropped and only the fog hour is kept.
        assertEquals(listOf(WeatherData.Hour("10:00", WeatherCondition.FOG, 1.0)), weather.hours)
        // The only day entry is dropped, which leaves an empty list rather than null.
        assertEquals(emptyList<WeatherData.Day>(), weather.days)
        // "usd" is upper-cased and a nominal of 0 becomes 1; EUR has no rate and is dropped.
        assertEquals(listOf(CurrencyData.Rate("USD", 91.5, null, 1)), snapshot.currency!!.rates)
        // Titles are trimmed, and empty or missing titles are dropped.
        assertEquals(listOf(NewsItem("One")), snapshot.news)
        // Weather tags are the lower-cased current condition.
        assertEquals(setOf("snow"), snapshot.weatherTags())
        assertEquals(42L, snapshot.fetchedAt)

        val empty = FeedParser.parse("{}", 1L)!!
        assertNull(empty.weather)
        assertNull(empty.weatherTags())
        assertNull(FeedParser.parse("not json", 1L))
        // A JSON array is refused just like text that is not JSON at all.
        assertNull(FeedParser.parse("[]", 1L))
    }
}
