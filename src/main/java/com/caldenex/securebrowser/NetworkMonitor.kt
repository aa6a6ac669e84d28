/*
 * Shows a full-screen notice over the root layout while the active network is missing or not
 * connected, and removes it once a connection returns. checkConnection compares the current state
 * with overlay, its only state, so it must be called again for the screen to change, and repeated
 * calls never stack a second overlay.
 */
package com.caldenex.securebrowser

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Covers the root layout with an overlay while the device has no network connection.
 */
class NetworkMonitor(private val context: Context, private val rootLayout: FrameLayout) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var overlay: TextView? = null

    fun checkConnection() {
        @Suppress("DEPRECATION")
        val connected = connectivityManager.activeNetworkInfo?.isConnected == true
        if (!connected && overlay == null) {
            overlay = TextView(context).apply {
                text = "Connection Lost\nPlease check your internet connection."
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.parseColor("#F20B1120"))
                gravity = Gravity.CENTER
                textSize = 18f
                isClickable = true // keeps touches off the page below
            }
            // Added last, so the FrameLayout draws it above the page.
            rootLayout.addView(overlay, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        } else if (connected && overlay != null) {
            rootLayout.removeView(overlay)
            overlay = null
        }
    }
}
