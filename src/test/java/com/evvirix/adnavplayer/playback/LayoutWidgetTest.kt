/*
 * Checks that LayoutWidget.parse reads a layout's widgets array into typed widgets. The box falls
 * back to full screen and coordinates are clamped; image paths are resolved through the layout's
 * content-version map. Entries it cannot draw are left out. It also checks LayoutWidget.color on a
 * colour without '#' and on one with a bad length.
 */
package com.evvirix.adnavplayer.playback

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LayoutWidgetTest {

    @Test
    fun layoutWidgetsAreReadWithDefaultsAndTheUndrawableAreLeftOut() {
        val spec = JsonParser.parseString(
            """{"widgets": [
              {"kind": " Weather ", "x": 0.5, "y": 2, "w": 0.5, "h": 0.25, "mode": "hours", "text_color": "#80FF0000"},
              {"kind": "image", "content_version_id": "cv-img", "fit": "cover"},
              {"kind": "image", "content_version_id": "cv-gone"},
              {"kind": "web", "url": "https://Pages.Example.com/a?b=1", "refresh_min": 5},
              {"kind": "road_sign", "theme": "brown", "rows": [
                {"direction": "u_turn", "icon": "wifi", "text": "Wi-Fi", "distance_m": 90},
                {"icon": "no-such-icon", "text": "dropped"}]},
              {"kind": "board", "columns": ["A"], "rows": []},
              {"kind": "stream"},
              {"kind": "clock"}
            ]}""",
        )
        val widgets = LayoutWidget.parse(ContentLayout(spec, mapOf("cv-img" to "/files/img.png")))

        val weather = widgets[0] as LayoutWidget.Weather
        // y of 2 is clamped to 1, and the kind " Weather " is matched after trimming and ignoring
        // case.
        assertEquals(LayoutWidget.Box(0.5f, 1f, 0.5f, 0.25f), weather.box)
        assertEquals(WeatherMode.HOURS, weather.mode)
        assertEquals(0x80FF0000.toInt(), weather.textArgb)
        // With no box given, the image fills 0,0 to 1,1. Its expected id, w1, matches its index 1
        // in the array, and its path comes from the cv-img entry in the map.
        assertEquals(LayoutWidget.Image("w1", LayoutWidget.Box(0f, 0f, 1f, 1f), "cv-img", "/files/img.png", ImageFit.COVER), widgets[1])
        assertEquals(ImageFit.CONTAIN, (widgets[2] as LayoutWidget.Image).fit)
        // cv-gone is not in the map, so its path is null and its fit falls back to CONTAIN.
        assertNull((widgets[2] as LayoutWidget.Image).localPath)
        // The host is lower-cased from Pages.Example.com.
        assertEquals("pages.example.com", (widgets[3] as LayoutWidget.Web).host)
        val sign = widgets[4] as LayoutWidget.RoadSign
        assertEquals(RoadSignTheme.BROWN, sign.theme)
        // The row with an unknown icon is dropped and the u_turn row keeps its 90 metres.
        assertEquals(listOf(LayoutWidget.RoadSign.Row(RoadDirection.U_TURN, RoadIcon.WIFI, "Wi-Fi", 90)), sign.rows)
        // A board without rows, a stream without a URL and an unknown kind have nothing to draw.
        assertEquals(5, widgets.size)
        // A colour without '#' is accepted and given full alpha.
        assertEquals(0xFF00FF00.toInt(), LayoutWidget.color("00ff00"))
        // Five hex digits is neither a six- nor an eight-digit colour, so it gives null.
        assertNull(LayoutWidget.color("#12345"))
    }
}
