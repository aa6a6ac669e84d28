/*
 * Robolectric tests of MainActivity as an exam kiosk: window lockdown and lock task, the selection
 * page built from the portal's data, session start, heartbeat and end, violation logging,
 * navigation blocking, the error and offline screens, and the hidden exit dialog. Tests that use
 * Host.launch share one PortalServer, so they read its sessions list and compare counts rather
 * than assume it is empty. Host.waitUntil is used wherever a result depends on an IO call, which
 * finishes off the main thread.
 */
package com.caldenex.securebrowser

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.JsResult
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.PortalServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val moodle = "https://moodle.local/"

    /** A card's click, then the page's load as the WebView reports it. */
    private fun startSession(activity: MainActivity): PortalServer.Session {
        val webView = Host.webView(activity)
        (shadowOf(webView).getJavascriptInterface("OUSBridge") as OusJsBridge).launch("1", moodle)
        webView.webViewClient.onPageFinished(webView, moodle)
        Host.waitUntil("the session") { activity.sessionId > 0 }
        // single fails unless exactly one recorded session has that id.
        return Host.portal.sessions.single { it.id == activity.sessionId }
    }

    /**
     * Advances the paused main looper's clock, so delayed posts such as timers run, which idle
     * alone would not do.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun flags(activity: MainActivity) = activity.window.attributes.flags

    private fun lockTaskState() = app.getSystemService(ActivityManager::class.java).lockTaskModeState

    @Test
    fun kioskLockdownAsDeviceOwner() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        val admin = ComponentName(app, KioskDeviceAdminReceiver::class.java)
        // Admin and device owner are set before setup, since the lockdown that setup triggers must
        // already see the owner.
        shadowOf(dpm).setActiveAdmin(admin)
        shadowOf(dpm).setDeviceOwner(admin)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(dpm.isLockTaskPermitted(app.packageName))
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState())
        assertTrue(flags(activity) and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun lockdownWithoutDeviceAdmin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState())
        assertTrue(flags(activity) and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(flags(activity) and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val insets = activity.window.decorView.rootWindowInsets
        assertFalse(insets.isVisible(WindowInsets.Type.statusBars()) || insets.isVisible(WindowInsets.Type.navigationBars()))
    }

    @Test
    fun platformSelectionPage() {
        val page = shadowOf(Host.webView(Host.launch().get())).lastLoadDataWithBaseURL

        // The page's base URL is the portal's API base.
        assertEquals(BuildConfig.API_BASE_URL, page.baseUrl)
        assertTrue(page.data.contains("Switch off your phone before you start.<br>No notes or books are allowed."))
        assertTrue(page.data.contains("<img src='https://exam-portal.example/static/logo.png'"))
        // The onclick arguments are HTML-escaped, so each double quote shows as &quot;.
        assertTrue(page.data.contains("window.OUSBridge.launch(&quot;1&quot;, &quot;https://moodle.local/&quot;)"))
        assertTrue(page.data.contains("<h3 style='font-size:17px;font-weight:700;color:#e2e8f0;margin-top:12px;'>Caldenex Assessment</h3>"))
        assertFalse(page.data.contains("No Platforms Available"))
    }

    @Test
    fun platformPageWithoutPlatformsAndWithTextToEscape() {
        val platforms = Host.portal.data.platforms
        // A copy, because the list is shared with every other test through Host.portal; finally
        // puts the platforms back.
        val saved = platforms.toList()
        try {
            platforms.clear()
            // A fresh launch fetches the platform list again, so the cleared list gives the
            // empty-state page.
            assertTrue(shadowOf(Host.webView(Host.launch().get())).lastLoadDataWithBaseURL.data.contains("No Platforms Available"))

            // Text that needs escaping: the name loses its markup as &lt;b&gt;, and the URL a='x"
            // is first JS-escaped to \'x\" and then HTML-escaped to \&#39;x\&quot; for the
            // attribute.
            platforms += PortalServer.Platform(9, "<b>Quiz</b>", "https://q.example/?a='x\"", "q.example", null, null, "1")
            val page = shadowOf(Host.webView(Host.launch().get())).lastLoadDataWithBaseURL.data
            assertTrue(page.contains("&lt;b&gt;Quiz&lt;/b&gt;"))
            assertFalse(page.contains("<b>Quiz"))
            assertTrue(page.contains("launch(&quot;9&quot;, &quot;https://q.example/?a=\\&#39;x\\&quot;&quot;)"))
        } finally {
            platforms.clear()
            platforms += saved
        }
    }

    @Test
    fun launchLoadsPlatformWithCountdown() {
        val webView = Host.webView(Host.launch().get())

        (shadowOf(webView).getJavascriptInterface("OUSBridge") as OusJsBridge).launch("1", moodle)

        // The URL loads at once; the countdown script comes later, after the schedule request, so
        // it is waited for.
        assertEquals(moodle, shadowOf(webView).lastLoadedUrl)
        Host.waitUntil("the countdown") { shadowOf(webView).lastEvaluatedJavascript != null }
        val js = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(js.contains("<strong>📝 Midterm Examination</strong>"))
        // Must be positive: PortalServer gives the full total before the start time and 0 after
        // the end, so this fails if the test runs after platform 1's end time of day.
        assertTrue(Regex("var remaining = (\\d+);").find(js)!!.groupValues[1].toInt() > 0)
    }

    @Test
    fun examSessionStartsBeatsAndEnds() {
        val controller = Host.launch()
        val session = startSession(controller.get())
        assertEquals(1, session.platformId)

        // The first heartbeat is expected within 30 seconds of looper time.
        idleFor(30)
        Host.waitUntil("a heartbeat") { session.heartbeats == 1 }

        // Destroying the activity is what ends the session with exit method normal.
        controller.pause().stop().destroy()
        Host.waitUntil("the end of the session") { session.exitMethod == "normal" }
    }

    @Test
    fun sessionStartsOnceAndOnlyForTheChosenPlatform() {
        val activity = Host.launch().get()
        val before = Host.portal.sessions.size
        val webView = Host.webView(activity)
        val client = webView.webViewClient
        // Pumps the looper for about half a second, so a session started by mistake would reach
        // the portal before the counts are compared.
        fun settle() = repeat(50) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }

        // The selection page, loaded from data, finishes as about:blank.
        client.onPageFinished(webView, "about:blank")
        settle()
        assertEquals(before, Host.portal.sessions.size)

        (shadowOf(webView).getJavascriptInterface("OUSBridge") as OusJsBridge).launch("2", "https://assess.caldenex.example/login")
        client.onPageFinished(webView, "https://elsewhere.example/")
        settle()
        assertEquals(0L, activity.sessionId)
        assertEquals(before, Host.portal.sessions.size)

        // Two pages of the chosen host finish; single asserts that only one session results, and
        // that it belongs to platform 2.
        client.onPageFinished(webView, "https://assess.caldenex.example/login")
        client.onPageFinished(webView, "https://assess.caldenex.example/home")
        Host.waitUntil("the session") { activity.sessionId > 0 }
        settle()
        assertEquals(2, Host.portal.sessions.drop(before).single().platformId)
    }

    @Test
    fun violationsAreLoggedOnTheSession() {
        val controller = Host.launch()
        val activity = controller.get()
        val session = startSession(activity)
        val webView = Host.webView(activity)

        // Four actions give five violations: the back press is logged twice, pause as focus_loss,
        // the intent: URL as url_blocked and the new window as popup_blocked.
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        controller.pause()
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, request("intent://open")))
        assertTrue(shadowOf(webView).webChromeClient!!.onCreateWindow(webView, false, true, null))

        Host.waitUntil("five violations") { session.violations.size == 5 }
        assertEquals(listOf("back_button", "back_button_pressed", "focus_loss", "popup_blocked", "url_blocked"),
            session.violations.map { it.type }.sorted())
        assertEquals("high", session.violations.single { it.type == "focus_loss" }.severity)
    }

    @Test
    fun navigationControl() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = Host.webView(activity)
        val client = webView.webViewClient

        // False means the WebView keeps the load, for plain http as well as https; other schemes
        // are refused with a toast.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://moodle.local/quiz")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://moodle.local/")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        assertEquals("Access to this URL is blocked", ShadowToast.getTextOfLatestToast())

        // Back, home and app switch are all consumed.
        for (key in listOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH)) {
            assertTrue(activity.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key)))
        }

        val chrome = shadowOf(webView).webChromeClient!!
        // Empty results; the check is that alert and confirm are cancelled instead of shown.
        val alert = JsResult {}
        val confirm = JsResult {}
        assertTrue(chrome.onJsAlert(webView, moodle, "hi", alert))
        assertTrue(chrome.onJsConfirm(webView, moodle, "ok?", confirm))
        assertTrue(shadowOf(alert).wasCancelled() && shadowOf(confirm).wasCancelled())
    }

    @Test
    fun networkErrorPage() {
        val webView = Host.webView(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val client = webView.webViewClient

        // A timeout replaces nothing, while a failed host lookup loads the error page.
        client.onReceivedError(webView, request(moodle), error(WebViewClient.ERROR_TIMEOUT))
        assertNull(shadowOf(webView).lastLoadDataWithBaseURL)

        client.onReceivedError(webView, request(moodle), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("<h2>Network Error</h2>"))
    }

    @Test
    fun networkMonitorOverlay() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The WebView's parent is the layout that NetworkMonitor covers.
        val root = Host.webView(activity).parent as ViewGroup
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        @Suppress("DEPRECATION")
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo

        connectivity.setActiveNetworkInfo(null)
        // Two seconds of looper time let the periodic check run.
        idleFor(2)
        assertEquals(2, root.childCount)
        assertTrue((root.getChildAt(1) as TextView).text.startsWith("Connection Lost"))

        connectivity.setActiveNetworkInfo(online)
        idleFor(2)
        assertEquals(1, root.childCount)
    }

    @Test
    fun adminExitWithTheCode() {
        val activity = Host.launch().get()
        val session = startSession(activity)
        val dialog = openExitDialog(activity)
        val input = dialog.findViewById<EditText>(R.id.exit_code_input)!!
        val submit = dialog.findViewById<Button>(R.id.btn_submit)!!

        // An empty code leaves the dialog open.
        submit.performClick()
        assertTrue(dialog.isShowing)

        // A wrong code puts an error on the field, logs exit_code_failed and keeps the dialog
        // open.
        input.setText("0000")
        submit.performClick()
        Host.waitUntil("the refusal") { input.error != null }
        assertEquals("Invalid exit code", input.error.toString())
        assertTrue(dialog.isShowing)
        Host.waitUntil("the violation") { session.violations.any { it.type == "exit_code_failed" } }

        // Platform 1's code from the data file finishes the activity and ends the session with
        // exit method code.
        input.setText("4711")
        submit.performClick()
        Host.waitUntil("the exit") { activity.isFinishing }
        assertFalse(dialog.isShowing)
        Host.waitUntil("the end of the session") { session.exitMethod == "code" }
    }

    @Test
    fun longPressesMustFollowWithinThreeSeconds() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = Host.webView(activity)

        // Four presses, a pause longer than three seconds, then four more must not open the
        // dialog: the count restarts after the gap, so five presses within three seconds are
        // needed.
        repeat(4) { longPress(webView) }
        Thread.sleep(3100)
        repeat(4) { longPress(webView) }
        assertNull(ShadowDialog.getLatestDialog())

        // One press is enough here, because the four just before it still count toward the five.
        val dialog = openExitDialog(activity, presses = 1)
        dialog.findViewById<Button>(R.id.btn_cancel)!!.performClick()
        assertFalse(dialog.isShowing)
    }

    /**
     * Five long presses open the exit dialog by default; the cast throws if no dialog was shown.
     */
    private fun openExitDialog(activity: MainActivity, presses: Int = 5): AlertDialog {
        repeat(presses) { longPress(Host.webView(activity)) }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        return dialog
    }

    /** Robolectric's WebView leaves long presses to the View: its listener is what a press reaches. */
    private fun longPress(webView: WebView) = shadowOf(webView).onLongClickListener.onLongClick(webView)

    /**
     * A minimal main-frame GET, so the WebViewClient can be called directly.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Only the code matters to MainActivity's handling in these tests; the description is fixed
     * text.
     */
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }
}
