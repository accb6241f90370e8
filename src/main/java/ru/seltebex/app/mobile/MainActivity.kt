package ru.seltebex.app.mobile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    private var webView: WebView? = null

    // Allow only the desk host and its subdomains inside the WebView;
    // anything else goes to the system browser.
    private fun isVrrhHost(host: String?): Boolean {
        val h = host ?: return false
        // The leading dot in the suffix check means a name that merely ends in the same letters,
        // such as "xdeskhost.example", is not treated as the desk host.
        return h == "deskhost.example" || h.endsWith(".deskhost.example")
    }

    // Routes a popup target:
    //   on-host URL  → load in the main view
    //   off-host URL → open in the system browser
    //   no host      → ignored
    fun openPopupOrExternal(parent: WebView, target: Uri) {
        // URIs without a host, such as about:blank, are dropped without opening anything.
        val host = target.host ?: return
        if (isVrrhHost(host)) {
            parent.loadUrl(target.toString())
        } else {
            startActivity(Intent(Intent.ACTION_VIEW, target))
        }
    }

    // Pending WebView permission grant — non-null while the user
    // taps the system "Allow microphone?" dialog. Cleared as soon
    // as the system answers, whatever they answered.
    private var pendingPermissionRequest: PermissionRequest? = null

    /**
     * Registered as a property initializer, so it is in place before the activity starts, as the
     * result API requires.
     */
    private val requestMic = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val req = pendingPermissionRequest ?: return@registerForActivityResult
        // Cleared before granting or denying, so a repeated callback finds nothing and returns.
        pendingPermissionRequest = null
        if (granted) req.grant(req.resources) else req.deny()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Android 13+ runtime permission for notifications.
        maybeAskNotifications()

        val wv = WebView(this).apply {
            setBackgroundColor(0xFF050505.toInt())
            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                // Let the page start media playback without a user gesture.
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                cacheMode = WebSettings.LOAD_DEFAULT
                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = true
                // Wide viewport without overview mode; zoom disabled.
                useWideViewPort = true
                loadWithOverviewMode = false
                setSupportZoom(false)
                userAgentString = "$userAgentString DeskAppAndroid/${BuildConfig.VERSION_NAME}"
            }
            // When the app version changes, drop the cached SPA assets.
            val prefs = getSharedPreferences("vrrh_desk", MODE_PRIVATE)
            // A missing key reads as "", which never equals the version, so a fresh install also
            // clears the cache.
            if (prefs.getString("spa_ver", "") != BuildConfig.VERSION_NAME) {
                // Passing true also removes the on-disk cache files, not just the in-memory ones.
                clearCache(true)
                prefs.edit().putString("spa_ver", BuildConfig.VERSION_NAME).apply()
            }
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    val uri = request.url
                    // Host-less URLs such as data: or about: stay inside the WebView.
                    val h = uri.host ?: return false
                    return if (isVrrhHost(h)) {
                        false
                    } else {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                        true
                    }
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(
                    view: WebView,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message,
                ): Boolean {
                    // A user's tap, whose hit-test result carries a concrete URL.
                    val direct = view.hitTestResult.extra
                    // Else (no URL, or one left from an earlier tap) handling falls through to
                    // the throwaway-view path below.
                    if (isUserGesture && !direct.isNullOrBlank()) {
                        openPopupOrExternal(view, Uri.parse(direct))
                        // Returning false without sending resultMsg tells WebView no window was
                        // created.
                        return false // we never attach a child view
                    }

                    // No URL known yet. Hand the popup a dummy
                    // WebView that passes its first navigation back to us,
                    // then decide main view vs external.
                    val transport = resultMsg.obj as WebView.WebViewTransport
                    val sink = WebView(view.context)
                    sink.webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            sv: WebView,
                            req: WebResourceRequest,
                        ): Boolean {
                            // The navigation is routed using the parent view, not sv, so the
                            // throwaway never shows content.
                            openPopupOrExternal(view, req.url)
                            view.post { sv.destroy() }
                            // Don't let the throwaway load anything;
                            // the navigation was moved onto the main
                            // WebView (or the browser).
                            return true
                        }
                    }
                    transport.webView = sink
                    // Send only after the transport's webView is set, or the popup has no view to
                    // load into.
                    resultMsg.sendToTarget()
                    return true
                }

                override fun onPermissionRequest(request: PermissionRequest) {
                    if (!isVrrhHost(request.origin.host)) {
                        request.deny()
                        return
                    }
                    val needAudio = request.resources.any {
                        it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    }
                    if (!needAudio) {
                        // Non-audio resources are granted to the desk as requested.
                        request.grant(request.resources)
                        return
                    }

                    val granted = ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.RECORD_AUDIO,
                    ) == PackageManager.PERMISSION_GRANTED

                    if (granted) {
                        request.grant(request.resources)
                    } else {
                        // Only one request is held: a later one is denied while the dialog is up.
                        if (pendingPermissionRequest != null) {
                            request.deny()
                            return
                        }
                        pendingPermissionRequest = request
                        requestMic.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
            }
            loadUrl("https://deskhost.example/desk-app/?v=0.6.11")
        }
        webView = wv
        setContentView(wv)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val wv = webView
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (wv != null && wv.canGoBack()) {
            wv.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Destroyed before super.onDestroy(), while the activity is still a valid context.
        webView?.destroy()
        super.onDestroy()
    }

    private fun maybeAskNotifications() {
        // POST_NOTIFICATIONS exists only from API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }
    }
}
