/*
 * Turns a card click on the selection page into a platform launch; id must be a decimal integer,
 * or toInt throws.
 */
package com.caldenex.securebrowser

import android.webkit.JavascriptInterface

/**
 * JavaScript interface registered as "OUSBridge": the platform cards of the selection page call
 * window.OUSBridge.launch(id, url).
 */
class OusJsBridge(private val activity: MainActivity, apiClient: OusApiClient) {

    @JavascriptInterface
    fun launch(id: String, url: String) {
        // The platform id first: launchPlatform's countdown asks for that platform's schedule.
        activity.setPlatformId(id.toInt())
        activity.launchPlatform(url)
    }
}
