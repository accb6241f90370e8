/*
 * Exercises MainActivity through Robolectric. It covers the URL and settings the desk is loaded
 * with, the cache clear tied to the stored SPA version and the notification request. It also
 * covers how links, popups and page permission requests are routed, back navigation and the
 * WebView's teardown. The activity is built lazily on first use, so a test can change permissions
 * before the activity starts. Navigation checks call the WebView client with a proxied request,
 * and popups go through onCreateWindow with a message that carries a WebViewTransport.
 */
package ru.seltebex.app.mobile

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller by lazy { start() }
    private val activity get() = controller.get()
    private val webView get() = webViewOf(activity)
    private val chrome get() = shadowOf(webView).webChromeClient

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun hitTest(url: String) = shadowOf(webView).setHitTestResult(
        ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url),
    )

    /**
     * Assumes the WebView is the first child of the content view.
     */
    private fun webViewOf(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    // Only getUrl() is called on a navigation request.
    private fun stays(view: WebView, url: String) = !shadowOf(view).webViewClient.shouldOverrideUrlLoading(
        view,
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ ->
            Uri.parse(url)
        } as WebResourceRequest,
    )

    /**
     * nextStartedActivity takes the oldest started intent off the queue, so each call checks a
     * different intent.
     */
    private fun assertBrowserOpened(url: String) {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
    }

    /**
     * The result of onCreateWindow tells whether a new window was handed back through the
     * transport.
     */
    private fun popup(transport: WebView.WebViewTransport, gesture: Boolean = true) =
        chrome.onCreateWindow(webView, false, gesture, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))

    /**
     * Fake request that records what the chrome client grants or denies; its origin defaults to
     * the desk host.
     */
    class Request(private val resources: Array<String>, private val from: String = "https://deskhost.example/") :
        PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = resources
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun opensTheDesk() {
        assertTrue(app is VrrhApplication)
        assertEquals("https://deskhost.example/desk-app/?v=0.6.11", shadowOf(webView).lastLoadedUrl)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertTrue(userAgentString.endsWith(" DeskAppAndroid/0.6.12"))
        }
    }

    @Test
    fun clearsTheSpaCacheOnlyOnANewVersion() {
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles())
        assertEquals("0.6.12", app.getSharedPreferences("vrrh_desk", 0).getString("spa_ver", null))
        // A second activity in the same test finds spa_ver already set to 0.6.12 and must not
        // clear the cache.
        assertFalse(shadowOf(webViewOf(start().get())).wasClearCacheCalled())
    }

    @Test
    fun asksForNotifications() {
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, asked.requestCode)
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), asked.requestedPermissions)
    }

    @Test
    fun routesLinks() {
        // A subdomain of the desk host and a data: URL stay in the WebView. xdeskhost.example only
        // shares a suffix with the host, so it goes to the browser.
        assertTrue(stays(webView, "https://deskhost.example/desk-app/x"))
        assertTrue(stays(webView, "https://cdn.deskhost.example/a.js"))
        assertTrue(stays(webView, "data:text/html,hi"))
        assertFalse(stays(webView, "https://xdeskhost.example/"))
        assertBrowserOpened("https://xdeskhost.example/")
    }

    @Test
    fun routesPopupsWithAKnownUrl() {
        // With a user gesture and an anchor URL under the finger, no window is created and the URL
        // loads in the main WebView.
        hitTest("https://deskhost.example/p")
        assertFalse(popup(webView.WebViewTransport()))
        assertEquals("https://deskhost.example/p", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun routesTheFirstNavigationOfAPopupWithoutUrl() {
        hitTest("https://deskhost.example/old")
        val transport = webView.WebViewTransport()
        // Without a gesture the hit-test URL is not used. A window is created, and its first
        // navigation is routed like any link.
        assertTrue(popup(transport, gesture = false))
        assertFalse(stays(transport.webView!!, "https://other.example/q"))
        assertBrowserOpened("https://other.example/q")
    }

    @Test
    fun grantsPagePermissions() {
        val video = Request(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(video)
        assertArrayEquals(video.resources, video.granted)
        // The same resources requested from another origin are denied.
        val framed = Request(video.resources, "https://ads.example/")
        chrome.onPermissionRequest(framed)
        assertTrue(framed.denied)
        // Audio is granted at once only because RECORD_AUDIO is already held.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val audio = Request(arrayOf(RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(audio)
        assertArrayEquals(audio.resources, audio.granted)
    }

    @Test
    fun audioFollowsTheSystemDialog() {
        // Granted before the activity starts, so the dialog taken below is the one for audio.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        for (answer in listOf(PERMISSION_GRANTED, PERMISSION_DENIED)) {
            val audio = Request(arrayOf(RESOURCE_AUDIO_CAPTURE))
            chrome.onPermissionRequest(audio)
            // The request stays open until the dialog result arrives.
            assertNull(audio.granted)
            val dialog = shadowOf(activity).nextStartedActivityForResult
            // These extras are how the system permission dialog returns the permission names and
            // their results.
            shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(RECORD_AUDIO))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(answer)))
            assertEquals(answer == PERMISSION_GRANTED, audio.granted != null)
            assertEquals(answer == PERMISSION_DENIED, audio.denied)
        }
    }

    @Test
    fun backWalksTheHistoryThenLeaves() {
        shadowOf(webView).pushEntryToHistory("https://deskhost.example/desk-app/a")
        shadowOf(webView).pushEntryToHistory("https://deskhost.example/desk-app/b")
        // Two history entries allow one step back; the next press has no history left and finishes
        // the activity.
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destroysTheWebView() {
        // Kept before destroy, since webView looks the view up through the activity each time.
        val view = webView
        controller.pause().stop().destroy()
        assertTrue(shadowOf(view).wasDestroyCalled())
    }
}
