/*
 * Checks that IdlePromo.from reads the idle promo JSON section: text is trimmed, colours become
 * ARGB ints, font and flags are mapped, and absent fields take defaults. A null element, a
 * non-object element, or a section without a usable headline and phone gives null.
 */
package com.evvirix.adnavplayer.playback

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class IdlePromoTest {

    @Test
    fun validSectionParses() {
        val promo = IdlePromo.from(
            JsonParser.parseString(
                """{"headline":" Your ad here ","phone":"+7 900 000-00-00","background":"#102030",
                   "phone_color":"#80FF0000","font":"serif","bold":true,"show_logo":false}"""
            )
        )!!
        assertEquals("Your ad here", promo.headline)
        assertEquals("+7 900 000-00-00", promo.phone)
        assertNull(promo.note)
        // A six-digit colour is given full alpha, so #102030 becomes 0xFF102030.
        assertEquals(0xFF102030.toInt(), promo.backgroundArgb)
        // An eight-digit colour keeps its own alpha of 0x80.
        assertEquals(0x80FF0000.toInt(), promo.phoneArgb)
        // text_color is absent, so DEFAULT_TEXT is used.
        assertEquals(IdlePromo.DEFAULT_TEXT, promo.textArgb)
        assertEquals(IdlePromo.Font.SERIF, promo.font)
        assertEquals(true, promo.bold)
        assertEquals(false, promo.showLogo)
    }

    @Test
    fun absentOrIncompleteSectionGivesNull() {
        assertNull(IdlePromo.from(null))
        assertNull(IdlePromo.from(JsonParser.parseString("[]")))
        // A phone number that is only whitespace counts as missing, so even with a headline the
        // result is null.
        assertNull(IdlePromo.from(JsonParser.parseString("""{"headline":"Ad","phone":"  "}""")))
    }
}
