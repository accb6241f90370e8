/*
 * Drives the update check against a local HTTP server, and each test can change that server's
 * status and manifest body. One test starts the app, then waits for the installer intent and the
 * downloaded file. The other calls the check directly for cases that must start nothing and leave
 * no file, and checks whether a warning was logged.
 */
package ru.seltebex.app.mobile

import android.content.Intent
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

// A loopback server stands in for the update server; the desk_url setting points the app at it.
@RunWith(RobolectricTestRunner::class)
class DeskUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = byteArrayOf(0x50, 0x4b, 3, 4, 7, 8)
    private val download = File(app.cacheDir, "updates/desk.apk")
    /**
     * Volatile because the server handler reads these on its own thread while the test writes
     * them.
     */
    @Volatile private var status = 200
    @Volatile private var manifest = """{"versionCode": 8, "apk": "desk-0.6.13.apk"}"""

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Every path under /desk/ lands here: the APK name gets the bytes above, and any other
        // path gets the current manifest body.
        createContext("/desk/") { exchange ->
            val body = if (exchange.requestURI.path.endsWith("/desk-0.6.13.apk")) apk else manifest.toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
        // commit() writes at once, so the setting is in place before any check reads it.
        app.getSharedPreferences("vrrh_desk", 0).edit()
            .putString("desk_url", "http://127.0.0.1:${address.port}/desk/?v=0.6.11").commit()
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun newerVersionOpensTheInstallerAtStart() {
        app.onCreate()
        // The check runs on its own thread, so this polls for up to ten seconds until an activity
        // is started.
        val deadline = System.currentTimeMillis() + 10_000
        var intent: Intent? = null
        while (intent == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            intent = shadowOf(app).nextStartedActivity
        }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://ru.seltebex.app.mobile.deskupdate/updates/desk.apk", intent.dataString)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        assertEquals(flags, intent.flags and flags)
        assertArrayEquals(apk, download.readBytes())
    }

    @Test
    fun sameVersionServerErrorOrOtherBodyChangeNothing() {
        // Version 7 is no newer, so the check returns without a log. A 500 status makes the read
        // throw and a non-JSON body makes parsing throw, and both of these are logged.
        val cases = listOf(
            Triple(200, """{"versionCode": 7, "apk": "desk-0.6.13.apk"}""", false),
            Triple(500, "down", true),
            Triple(200, "<html>desk</html>", true),
        )
        for ((code, body, logged) in cases) {
            status = code
            manifest = body
            ShadowLog.clear()
            val check = DeskUpdate.onAppStart(app)
            check.join(10_000)
            assertFalse(check.isAlive)
            assertNull(shadowOf(app).nextStartedActivity)
            assertFalse(download.exists())
            assertEquals(logged, ShadowLog.getLogsForTag("DeskUpdate").isNotEmpty())
        }
    }
}
