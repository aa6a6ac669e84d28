/*
 * Runs the app once under Robolectric and prints the selection page as plain text lines.
 */
package com.caldenex.securebrowser

import android.text.Html
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: Robolectric is the app's host here. Starts the stubs/ server, starts
 * MainActivity from its launcher entry, waits for the platform selection page and prints what it
 * shows. Its name keeps it out of the ordinary test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        val page = shadowOf(Host.webView(Host.launch().get())).lastLoadDataWithBaseURL.data
        // Style blocks are cut first, or their CSS would print as lines; (?s) lets .*? span line
        // breaks.
        val text = Html.fromHtml(page.replace(Regex("(?s)<style>.*?</style>"), ""), Html.FROM_HTML_MODE_LEGACY)
        // Each line is trimmed and blank lines are dropped.
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach(::println)
    }
}
