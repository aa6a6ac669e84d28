/*
 * Shared harness for the Robolectric tests: one PortalServer started on first use, a launch that
 * starts MainActivity from its launcher entry, and a wait loop that idles the main looper so
 * results posted from IO calls run while the test thread waits.
 */
package com.caldenex.securebrowser

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.PortalServer

/**
 * What the tests and the start need of the host: the stubs/ server at BuildConfig.API_BASE_URL,
 * and a main looper that runs while the IO calls finish.
 */
object Host {
    val portal: PortalServer by lazy {
        // Started when first touched; later uses get the same server, so its sessions and platform
        // list carry across tests.
        PortalServer(File("stubs/portal.json")).also { it.start(BuildConfig.API_BASE_URL) }
    }

    /** Starts MainActivity from its launcher entry and waits for the platform selection page. */
    fun launch(): ActivityController<MainActivity> {
        portal
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<MainActivity>
        val controller = Robolectric.buildActivity(launcher, intent).setup()
        val webView = webView(controller.get())
        // The selection page comes through loadDataWithBaseURL, so a non-null last load means
        // startup is done.
        waitUntil("the platform page") { shadowOf(webView).lastLoadDataWithBaseURL != null }
        return controller
    }

    /**
     * Expects the WebView as first child of the content view's first child; another layout throws
     * ClassCastException.
     */
    fun webView(activity: MainActivity): WebView =
        (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    /** Runs the main looper while the IO calls finish, until [condition] holds. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
