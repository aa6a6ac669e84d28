/*
 * Runs a locked-down exam browser: it hides the system bars, blocks screenshots, and enters
 * lock-task mode when the app is an active device admin, then hosts a single WebView. At start it
 * fetches branding, then the platform list, from OusApiClient and renders an HTML picker. Each
 * card calls the OUSBridge JavaScript interface, which reaches setPlatformId and launchPlatform.
 * After a platform is set, the first finished page load starts a server session. Its sessionId (0
 * means none) gates heartbeats, violation logging and session ending. The only way out is a hidden
 * repeated long-press gesture followed by an exit code that the server verifies.
 */
package com.caldenex.securebrowser

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.provider.Settings
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.Locale

class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "OUS-Browser"
        /**
         * Largest gap in milliseconds allowed between two consecutive long presses; a longer gap
         * restarts the count.
         */
        private const val ADMIN_EXIT_TIME_WINDOW = 3000L
        /**
         * Number of long presses within the window needed to open the exit dialog.
         */
        private const val ADMIN_EXIT_TAP_THRESHOLD = 5
        /**
         * Milliseconds between heartbeats; the first beat is sent only after one full interval.
         */
        private const val HEARTBEAT_INTERVAL = 30_000L
    }

    private lateinit var devicePolicyManager: DevicePolicyManager
    private lateinit var adminComponent: ComponentName
    private lateinit var webView: WebView
    private lateinit var apiClient: OusApiClient

    /**
     * 0 means no session. Only initializeSession sets it. Other classes in the module can read it
     * but cannot write it.
     */
    internal var sessionId: Long = 0
        private set
    /**
     * 0 means no platform chosen yet. It is set by setPlatformId and then replaced by the server's
     * id in initializeSession. It is read when verifying the exit code and fetching the schedule.
     */
    private var platformId: Int = 0
    private var heartbeatJob: Job? = null
    /**
     * Kept so onPageFinished can see that a session start is already in flight and not launch a
     * second one.
     */
    private var sessionJob: Job? = null
    private var networkMonitor: NetworkMonitor? = null

    /**
     * Gesture state shared by successive calls to handleAdminExitGesture.
     */
    private var tapCount = 0
    private var lastTapTime = 0L
    /**
     * True only after lock-task packages were set and startLockTask returned without a
     * SecurityException; exitKioskMode stops lock task only when it is true.
     */
    private var isKioskEnabled = false
    /**
     * Filled by fetchAdminBranding and read by renderBootstrapHtml; null or empty selects the
     * built-in letter badge.
     */
    private var adminLogoUrl: String? = null
    private var adminNotices: String = ""
    /**
     * Host used for platform authentication when the loaded URL has no parsable host.
     */
    private var platformDomain: String = "moodle.local"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The policy manager and admin component must exist before setupKioskMode runs. apiClient
        // must exist before setupWebView, because the JavaScript bridge is constructed with it.
        devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        adminComponent = ComponentName(this, KioskDeviceAdminReceiver::class.java)

        // Initialize API client
        apiClient = OusApiClient(BuildConfig.API_BASE_URL)

        // Setup kiosk mode
        setupKioskMode()

        // Setup WebView
        setupWebView()

        // Setup network monitor overlay on the root layout
        val rootLayout = FrameLayout(this)
        // The WebView sits inside a FrameLayout so NetworkMonitor can add its overlay to the same
        // root, on top of the page.
        rootLayout.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        setContentView(rootLayout)

        // Built after setContentView so the monitor receives the root that is already on screen.
        networkMonitor = NetworkMonitor(this, rootLayout)
        startNetworkMonitor()

        // Fetch admin-configured platforms and show the selection UI
        loadAdminBootstrap()
    }

    /**
     * Configure kiosk/lockdown mode
     */
    private fun setupKioskMode() {
        // Remove status bar and navigation bar
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The compat controller hides both bars; a swipe from the edge brings them back only
        // briefly.
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Full screen - API 30+ and below
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above the platform controller is applied as well. Older releases fall
            // back to the legacy immersive-sticky flags in the else branch.
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            )
        }

        // Prevent screenshots
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Dismiss the keyguard
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)

        // Apply Device Admin controls if app is admin
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            // setLockTaskPackages throws SecurityException when the app is an active admin but not
            // the device owner. That lands in the catch, so both the flag and startLockTask are
            // skipped.
            try {
                devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED)
                // Listing only this package lets startLockTask pin the app without a user
                // confirmation prompt.
                devicePolicyManager.setLockTaskPackages(adminComponent, arrayOf(packageName))
                isKioskEnabled = true

                // Enable kiosk mode in the app
                startLockTask()
            } catch (e: SecurityException) {
                // Without lock task the browser still runs fullscreen, with FLAG_SECURE, but the
                // user can switch tasks.
                isKioskEnabled = false
            }
        }
    }

    /**
     * Setup the WebView with all security features
     */
    private fun setupWebView() {
        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.WHITE)

            // JavaScript and DOM storage are needed by the picker cards and the platform pages.
            // File and content URLs are disabled, and HTTP content is never mixed into HTTPS
            // pages.
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                databaseEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                builtInZoomControls = false
                displayZoomControls = false
                setSupportZoom(false)
                setSavePassword(false)
                saveFormData = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                safeBrowsingEnabled = true
            }

            // Add JS bridge for OUS communication
            addJavascriptInterface(OusJsBridge(this@MainActivity, apiClient), "OUSBridge")

            // WebViewClient for navigation control
            webViewClient = OusWebViewClient()

            // WebChromeClient for JS dialogs
            webChromeClient = OusWebChromeClient()
        }

        // Setup hidden gesture for admin exit
        webView.setOnLongClickListener {
            // Every long press on the page counts toward the exit gesture.
            handleAdminExitGesture()
            // Returning true also stops the WebView's own long-press handling, such as text
            // selection.
            true // consume the event so WebView behavior doesn't interfere
        }
    }

    /**
     * Handle hidden gesture (repeated long presses) for admin exit code
     */
    private fun handleAdminExitGesture() {
        // The window is measured between consecutive presses, not from the first one. For example,
        // presses at 0, 2.5, 5, 7.5 and 10 seconds all stay within 3000 ms of the previous press,
        // so the fifth opens the dialog.
        val now = System.currentTimeMillis()
        // A gap over 3000 ms resets the count to 0 before the current press is counted, so that
        // press becomes 1.
        if (now - lastTapTime > ADMIN_EXIT_TIME_WINDOW) {
            tapCount = 0
        }
        tapCount++
        lastTapTime = now

        if (tapCount >= ADMIN_EXIT_TAP_THRESHOLD) {
            // Resetting before showing means the next dialog again needs five fresh presses.
            tapCount = 0
            showAdminExitDialog()
        }
    }

    /**
     * Show admin exit code dialog
     */
    internal fun showAdminExitDialog() {
        // Inflated with no parent because the view is handed to the dialog through setView.
        val dialogView = layoutInflater.inflate(R.layout.dialog_exit_code, null)
        val codeInput = dialogView.findViewById<EditText>(R.id.exit_code_input)
        val btnSubmit = dialogView.findViewById<Button>(R.id.btn_submit)
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)

        // Not cancelable, so back or an outside tap cannot dismiss it; only Cancel or a valid code
        // closes it.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Admin Exit - Enter Passcode")
            .setMessage("Enter the administrator exit code to close the browser")
            .setView(dialogView)
            .setCancelable(false)
            .create()

        btnSubmit.setOnClickListener {
            val code = codeInput.text.toString().trim()
            // An empty or whitespace-only entry does nothing and makes no server call.
            if (code.isNotEmpty()) {
                // The result is applied through runOnUiThread, so dialog and field updates happen
                // on the main thread whichever thread the callback arrives on.
                verifyExitCode(code) { valid ->
                    runOnUiThread {
                        if (valid) {
                            dialog.dismiss()
                            exitKioskMode()
                        } else {
                            codeInput.error = "Invalid exit code"
                            // A failed attempt is reported to the server only when a session
                            // exists, as logViolation requires.
                            logViolation("exit_code_failed", "Invalid exit code attempt")
                        }
                    }
                }
            }
        }

        btnCancel.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    /**
     * Verify exit code with backend
     */
    private fun verifyExitCode(code: String, callback: (Boolean) -> Unit) {
        // Any exception, including a network failure, is reported as an invalid code, so the
        // browser stays locked when the server cannot be reached.
        lifecycleScope.launch {
            try {
                val valid = apiClient.verifyExitCode(platformId, code)
                callback(valid)
            } catch (e: Exception) {
                callback(false)
            }
        }
    }

    /**
     * The heartbeat stops first so no beat follows the session end. Then lock task is released and
     * the task is finished and removed from recents.
     */
    private fun exitKioskMode() {
        // End session
        heartbeatJob?.cancel()
        if (sessionId > 0) {
            lifecycleScope.launch {
                try {
                    apiClient.endSession(sessionId, "code")
                } catch (_: Exception) {}
            }
        }

        // Stop lock task
        if (isKioskEnabled) {
            try {
                stopLockTask()
            } catch (_: Exception) {}
        }

        // Cleared just before finishing, since onResume sets it again on every resume.
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        finishAffinity()
        finishAndRemoveTask()
    }

    /**
     * Prevent back button in kiosk mode
     */
    override fun onBackPressed() {
        // Always block back press in kiosk mode
        logViolation("back_button_pressed", "User pressed back button")
        // Super is never called, so back never navigates or closes the activity. Both entries are
        // sent only when a session exists.
        logViolation("back_button", "Back button blocked")
    }

    /**
     * Handle key events
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the key. Volume keys and all other keys keep their default
        // handling through super.
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> true  // Block back
            KeyEvent.KEYCODE_HOME -> true  // Block home
            KeyEvent.KEYCODE_APP_SWITCH -> true  // Block recents
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> super.onKeyDown(keyCode, event)
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Load admin bootstrap page: fetches platform list from server and shows
     * an HTML page with platform cards. Admin notice is shown above the cards.
     */
    private fun loadAdminBootstrap() {
        // First, fetch branding and notice from admin panel
        val branding = fetchAdminBranding()

        // Show the page once the branding is in
        lifecycleScope.launch {
            // join waits for the branding fetch even when it failed, since that job swallows its
            // exceptions. The picker then renders with whatever branding values are set.
            branding.join()
            runOnUiThread { showBootstrapHtml() }
        }
    }

    /** Fetch admin logo URL and notice from the browser content API. */
    private fun fetchAdminBranding(): Job {
        // Returns the Job so loadAdminBootstrap can wait on it; the content is requested for
        // language "en".
        return lifecycleScope.launch {
            try {
                val content = apiClient.getBrowserContent("en")
                adminLogoUrl = content.appLogo
                // A null notice becomes the empty string, which hides the notice block.
                adminNotices = content.notice ?: ""
            } catch (_: Exception) {}
        }
    }

    private fun showBootstrapHtml() {
        lifecycleScope.launch {
            val platforms = apiClient.getPlatforms()
            runOnUiThread { renderBootstrapHtml(platforms) }
        }
    }

    private fun renderBootstrapHtml(platforms: List<OusApiClient.PlatformItem>) {
        // The notice is HTML-encoded before newlines become <br>. Encoding after the replacement
        // would escape the <br> tags into visible text.
        val noticeHtml = if (adminNotices.isNotEmpty())
            "<div style='background:rgba(255,255,255,0.03);border:1px solid rgba(255,255,255,0.08);border-radius:14px;padding:20px 24px;margin-bottom:20px;text-align:left;'>" +
            "<h4 style='color:#818cf8;font-size:13px;text-transform:uppercase;letter-spacing:.5px;margin-bottom:10px;'>&#128226; Examination Instructions & Notices</h4>" +
            "<div style='color:#cbd5e1;font-size:14px;line-height:1.8;'>" + TextUtils.htmlEncode(adminNotices).replace("\n", "<br>") + "</div></div>"
        else ""

        // The logo URL is HTML-encoded because it sits inside a single-quoted src attribute.
        val logoHtml = if (!adminLogoUrl.isNullOrEmpty())
            "<img src='${TextUtils.htmlEncode(adminLogoUrl)}' style='width:64px;height:64px;object-fit:contain;margin:0 auto 12px;' />"
        else
            "<div style='width:52px;height:52px;margin:0 auto 12px;background:linear-gradient(135deg,#667eea,#764ba2);border-radius:14px;display:flex;align-items:center;justify-content:center;font-size:24px;font-weight:800;color:white;'>O</div>"

        // An empty list yields a single placeholder card instead of cards.
        val cardsHtml = if (platforms.isEmpty()) {
            "<div style='background:rgba(255,255,255,0.05);border:1px solid rgba(255,255,255,0.1);border-radius:20px;padding:40px;text-align:center;'>" +
            "<div style='font-size:48px;margin-bottom:12px;'>&#127979;</div>" +
            "<h2 style='color:#e2e8f0;font-size:20px;margin-bottom:8px;'>No Platforms Available</h2>" +
            "<p style='color:#94a3b8;font-size:13px;'>No examination platforms have been configured yet.<br>Please contact your system administrator.</p></div>"
        } else {
            platforms.joinToString("") { p ->
                val inst = p.institution?.let { TextUtils.htmlEncode(it) } ?: "&nbsp;"
                val domain = TextUtils.htmlEncode(p.domain ?: p.url.replace("https://", "").replace("http://", "").trimEnd('/'))
                val name = TextUtils.htmlEncode(p.name)
                // Escaped twice. Each value is escaped for a double-quoted JavaScript literal,
                // then the whole call is HTML-encoded for the single-quoted onclick attribute. For
                // id 7 and a URL containing a double quote, the call reads launch("7",
                // "...\"..."), and its quotes become &quot; in the attribute. The browser decodes
                // the entities before running the handler.
                val launchJs = "window.OUSBridge.launch(\"" + jsEscape("${p.id}") + "\", \"" + jsEscape(p.url) + "\")"
                val pLogo = if (!p.logo.isNullOrEmpty())
                    "<img src='${TextUtils.htmlEncode(p.logo)}' style='width:56px;height:56px;object-fit:contain;' />"
                else {
                    // An empty name falls back to "?". The first character is uppercased in the
                    // root locale, so "biology" gives "B" on any device language.
                    val initial = TextUtils.htmlEncode((p.name.ifEmpty { "?" }).substring(0, 1).uppercase(Locale.ROOT))
                    "<div style='width:52px;height:52px;border-radius:14px;background:linear-gradient(135deg,rgba(255,255,255,0.1),rgba(255,255,255,0.05));border:1px solid rgba(255,255,255,0.08);display:flex;align-items:center;justify-content:center;font-size:24px;font-weight:800;color:white;'>$initial</div>"
                }
                """
                <div onclick='${TextUtils.htmlEncode(launchJs)}'
                     style='background:rgba(255,255,255,0.04);border:1px solid rgba(255,255,255,0.1);border-radius:16px;padding:24px 20px;margin-bottom:12px;cursor:pointer;transition:all .2s;text-align:center;'
                     onmouseover='this.style.background="rgba(255,255,255,0.08)";this.style.transform="translateY(-2px)"'
                     onmouseout='this.style.background="rgba(255,255,255,0.04)";this.style.transform="translateY(0)"'>
                    <div style='display:flex;flex-direction:column;align-items:center;'>
                        $pLogo
                        <h3 style='font-size:17px;font-weight:700;color:#e2e8f0;margin-top:12px;'>$name</h3>
                        <p style='font-size:13px;color:#94a3b8;margin-top:4px;'>$inst</p>
                        <div style='font-size:11px;color:#64748b;background:rgba(255,255,255,0.04);padding:5px 12px;border-radius:16px;margin-top:10px;font-family:monospace;max-width:100%;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;'>$domain</div>
                        <div style='margin-top:14px;padding:9px 24px;border-radius:10px;background:rgba(255,255,255,0.06);border:1px solid rgba(255,255,255,0.1);color:#cbd5e1;font-size:13px;font-weight:600;'>Launch &#9656;</div>
                    </div>
                </div>
                """
            }
        }

        // The notice, logo and card fragments are already encoded, so they are inserted into the
        // template as they are.
        val html = """
            <!DOCTYPE html><html><head><meta charset="UTF-8">
            <style>
            *{margin:0;padding:0;box-sizing:border-box}body{font-family:'Segoe UI',system-ui,sans-serif;background:#0b1120;min-height:100vh;padding:40px 20px;}
            .container{max-width:560px;margin:0 auto;text-align:center;}
            h1{font-size:26px;font-weight:800;color:#f1f5f9;margin-bottom:6px;}p{font-size:14px;color:#94a3b8;margin-bottom:24px;}
            </style></head><body><div class="container">
            $logoHtml<h1>OUS Secure Browser</h1><p>Select your examination platform to begin</p>
            $noticeHtml
            $cardsHtml
            <div style='margin-top:32px;color:#475569;font-size:11px;'>OUS Secure Browser &middot; Secure Examination Platform</div>
            </div></body></html>
        """.trimIndent()

        // The API base URL becomes the page's origin, so the page runs under that origin rather
        // than a blank one.
        webView.loadDataWithBaseURL(BuildConfig.API_BASE_URL, html, "text/html", "UTF-8", null)
    }

    private fun jsEscape(value: String): String {
        val sb = StringBuilder(value.length)
        for (c in value) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\'' -> sb.append("\\'")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '<', '>', '\u2028', '\u2029' -> sb.append(String.format(Locale.ROOT, "\\u%04x", c.code))
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    /** Load the selected platform URL and start the exam countdown. */
    internal fun launchPlatform(url: String) {
        // WebView calls must run on the main thread, so the work is posted there whatever thread
        // calls this.
        runOnUiThread {
            webView.loadUrl(url)
            startExamCountdown()
        }
    }

    /** Fetch exam schedule from backend and inject a countdown overlay into the WebView. */
    private fun startExamCountdown() {
        lifecycleScope.launch {
            // A null schedule, or one without a schedule, leaves the page without the countdown
            // bar.
            val schedule = apiClient.getExamSchedule(platformId)
            if (schedule == null || !schedule.hasSchedule) return@launch

            // These values go into innerHTML inside a single-quoted script literal. So they are
            // HTML-encoded first and then escaped for JavaScript.
            val name = jsEscape(TextUtils.htmlEncode(schedule.sessionName ?: "Exam"))
            val startTime = jsEscape(TextUtils.htmlEncode(schedule.startTime ?: ""))
            // The timer formats seconds as hh:mm:ss; for example, 3725 gives h=1, m=2, s=5, shown
            // as "01:02:05". While started is true it drops by one each second and stops at 0.
            val remaining = schedule.remainingSeconds
            val started = schedule.started

            // The bar is fixed above the page at a high z-index, and the body gets 40px top
            // padding so the page's own header is not hidden behind it.
            val js = """
                (function(){
                    var bar = document.createElement('div');
                    bar.id = 'ous_exam_bar';
                    bar.style.cssText = 'position:fixed;top:0;left:0;right:0;z-index:99999;background:rgba(15,23,42,.97);color:#f1f5f9;padding:10px 16px;font-family:Inter,sans-serif;font-size:13px;display:flex;justify-content:space-between;align-items:center;border-bottom:1px solid rgba(255,255,255,.1);';
                    bar.innerHTML = '<div><strong>📝 ${name}</strong> &nbsp; <span style="color:#94a3b8">Start: ${startTime}</span></div><div id="ous_timer" style="font-weight:700;color:#4ade80;font-size:16px">${if (started) "⏱ ${remaining}s" else "⏳ Not started"}</div>';
                    document.body.appendChild(bar);
                    document.body.style.paddingTop = '40px';
                    var remaining = $remaining;
                    var started = ${if (started) "true" else "false"};
                    setInterval(function(){
                        if(started) { remaining--; if(remaining<0) remaining=0; }
                        var h=Math.floor(remaining/3600), m=Math.floor((remaining%3600)/60), s=remaining%60;
                        var t=document.getElementById('ous_timer');
                        if(t) t.textContent = '⏱ ' + (h<10?'0':'')+h+':'+(m<10?'0':'')+m+':'+(s<10?'0':'')+s;
                    },1000);
                })();
            """.trimIndent()

            runOnUiThread {
                webView.evaluateJavascript(js, null)
            }
        }
    }

    /**
     * A nonzero id here is what later lets onPageFinished start a session.
     */
    internal fun setPlatformId(newId: Int) {
        platformId = newId
    }

    /** Show a simple error page in the WebView. */
    private fun showErrorPage(title: String, message: String) {
        // Runs on the main thread and replaces whatever page is showing; a null base URL gives the
        // page no web origin.
        runOnUiThread {
            val html = """
                <!DOCTYPE html><html><head><meta charset="UTF-8">
                <style>
                *{margin:0;padding:0;box-sizing:border-box}body{font-family:'Segoe UI',sans-serif;background:#0b1120;min-height:100vh;display:flex;align-items:center;justify-content:center;padding:20px;}
                .card{background:rgba(255,255,255,0.05);border:1px solid rgba(255,255,255,0.1);border-radius:20px;padding:48px;text-align:center;max-width:400px;}
                h2{color:#e2e8f0;font-size:22px;margin-bottom:8px;}p{color:#94a3b8;font-size:14px;line-height:1.6;}
                </style></head><body><div class="card">
                <div style="font-size:48px;margin-bottom:16px;">⚠️</div>
                <h2>$title</h2><p>$message</p>
                </div></body></html>
            """.trimIndent()
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }
    }

    /**
     * Initialize or restore session
     */
    private fun initializeSession(url: String) {
        sessionJob = lifecycleScope.launch {
            try {
                val domain = try {
                    java.net.URI(url).host ?: platformDomain
                } catch (_: Exception) { platformDomain }

                // Authenticate the platform by its domain
                val platformData = apiClient.authPlatform(domain) ?: return@launch
                // The server's id replaces the one set from the picker and is used for all later
                // calls.
                platformId = platformData.id

                // Start a session for this device
                val deviceInfo = mapOf(
                    "model" to Build.MODEL,
                    "manufacturer" to Build.MANUFACTURER,
                    "os_version" to Build.VERSION.RELEASE,
                    "sdk" to Build.VERSION.SDK_INT.toString(),
                    "app_version" to BuildConfig.VERSION_NAME
                )
                val session = apiClient.startSession(
                    platformId,
                    "",
                    getAndroidDeviceId(),
                    deviceInfo,
                    "android",
                    BuildConfig.VERSION_NAME
                ) ?: return@launch
                // Once nonzero, this enables violation logging and the heartbeat loop, and lets
                // exitKioskMode and onDestroy end the session.
                sessionId = session.sessionId
                startHeartbeat()
            } catch (e: Exception) {
                // Failures are only printed. sessionId stays 0, so a later page load can retry
                // once this job has finished.
                e.printStackTrace()
            }
        }
    }

    /**
     * Monitor network connectivity
     */
    private fun startNetworkMonitor() {
        // Polls every 2 seconds for as long as lifecycleScope is alive.
        lifecycleScope.launch {
            while (isActive) {
                networkMonitor?.checkConnection()
                delay(2000)
            }
        }
    }

    /**
     * Start heartbeat loop
     */
    private fun startHeartbeat() {
        heartbeatJob = lifecycleScope.launch {
            // The loop delays before each send, so the first beat comes 30 seconds after the
            // session starts. It ends when the job is cancelled or sessionId is no longer
            // positive.
            while (isActive && sessionId > 0) {
                delay(HEARTBEAT_INTERVAL)
                try {
                    apiClient.sendHeartbeat(sessionId)
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Log a violation
     */
    internal fun logViolation(type: String, description: String, severity: String = "medium") {
        // Without a session the violation is dropped. Send failures are ignored, and severity
        // defaults to "medium".
        if (sessionId > 0) {
            lifecycleScope.launch {
                try {
                    apiClient.logViolation(sessionId, type, description, severity)
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Get Android device ID
     */
    private fun getAndroidDeviceId(): String {
        return try {
            // A null ID or any exception yields "unknown", so startSession always receives a
            // non-null device id.
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        } catch (_: Exception) {
            "unknown"
        }
    }

    /**
     * Handle activity lifecycle
     */
    override fun onPause() {
        super.onPause()
        // App went to background - log violation
        logViolation("focus_loss", "App lost focus", "high")
    }

    override fun onResume() {
        super.onResume()
        // Reapply screenshot protection
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onDestroy() {
        heartbeatJob?.cancel()
        if (sessionId > 0) {
            // The id is copied so the coroutine sends the value current at destroy time.
            val sid = sessionId
            // lifecycleScope is already cancelled here, so the end is sent outside it.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    apiClient.endSession(sid, "normal")
                } catch (_: Exception) {}
            }
        }
        super.onDestroy()
    }

    /**
     * Custom WebViewClient for navigation control
     */
    inner class OusWebViewClient : WebViewClient() {

        /**
         * Returning true cancels the navigation and false lets the WebView load it. Loads started
         * by the activity itself through loadUrl or loadDataWithBaseURL do not pass through here.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()

            // Block disallowed URLs
            if (!isUrlAllowed(url)) {
                // The blocked URL is logged in full before the user sees the toast.
                logViolation("url_blocked", "Blocked URL: $url")
                showBlockedUrlToast()
                return true  // Block navigation
            }

            return false  // Allow navigation
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            // Start one session, on the first page of the chosen platform
            if (sessionId == 0L && platformId != 0 && sessionJob?.isActive != true) {
                initializeSession(url)
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            // Only DNS lookup and connection failures replace the page with the error screen;
            // other error codes are left to the WebView.
            if (error.errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                error.errorCode == WebViewClient.ERROR_CONNECT) {
                showErrorPage("Network Error", "Unable to connect to the server. Please check your internet connection.")
            }
        }

        /**
         * Allow only http(s) URLs that don't start with a blocked scheme
         */
        private fun isUrlAllowed(url: String): Boolean {
            // Basic security checks
            if (!url.startsWith("http://") && !url.startsWith("https://")) return false
            // The prefixes are compared against the lowercased URL, so scheme case does not
            // matter.
            if (listOf("javascript:", "file://", "content://", "data:text/html", "chrome://")
                    .any { url.lowercase(Locale.ROOT).startsWith(it) }) return false

            return true
        }

        private fun showBlockedUrlToast() {
            Toast.makeText(this@MainActivity, "Access to this URL is blocked", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Custom WebChromeClient for JS dialogs
     */
    inner class OusWebChromeClient : WebChromeClient() {

        /**
         * cancel() resolves the alert as dismissed so page script continues. Returning true tells
         * the WebView not to show its own dialog.
         */
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            // Suppress JS alerts in kiosk mode
            result.cancel()
            return true
        }

        /**
         * cancel() makes confirm() return false to the page, so every confirmation is treated as
         * declined.
         */
        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            // Suppress JS confirms in kiosk mode
            result.cancel()
            return true
        }

        /**
         * No WebView is ever supplied through resultMsg, so the requested window is not created,
         * and the attempt is logged when a session exists.
         */
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            // Prevent new windows
            logViolation("popup_blocked", "Popup attempt blocked")
            return true
        }
    }
}
