/*
 * Checks isAllowedWebUrl: only https URLs whose host is the given host or one of its subdomains
 * pass, compared without regard to case, and null fails.
 */
package com.evvirix.adnavplayer.ui.widgets

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebPageRulesTest {

    @Test
    fun webWidgetNavigatesOnlyOverHttpsOnItsHostAndSubdomains() {
        val urls = listOf(
            "https://example.com/a", "https://news.Example.com/b", "http://example.com/a",
            "https://badexample.com/", "https://example.com.evil.net/", "about:blank",
        )
        // news.Example.com passes despite its case. http fails, as does badexample.com, whose name
        // only ends with the host and is not a subdomain. example.com.evil.net, whose host only
        // starts with it, and about:blank also fail.
        assertEquals(listOf(true, true, false, false, false, false), urls.map { isAllowedWebUrl(Uri.parse(it), "example.com") })
        assertEquals(false, isAllowedWebUrl(null, "example.com"))
    }
}
