/*
 * Runs one update check per call on its own thread and returns that thread, so a caller can join
 * it. The manifest URL and the APK URL are both resolved relative to a base. The APK goes to a
 * fixed cache file, and the installer reads it through a content URI with a read grant.
 */
package ru.seltebex.app.mobile

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

// Self-update check: reads update.json beside the desk URL and, when it names a newer version
// code, downloads that APK and opens the system installer on it.
object DeskUpdate {
    fun onAppStart(context: Context): Thread {
        val app = context.applicationContext
        // The "desk_url" setting points the check at another server, such as a local one.
        val desk = app.getSharedPreferences("vrrh_desk", Context.MODE_PRIVATE)
            .getString("desk_url", null) ?: BuildConfig.VRRH_DESK_URL
        // Runs in the background so the start is never held up; any failure is only logged.
        return thread(name = "DeskUpdate") {
            try {
                val manifestUrl = URL(URL(desk), "update.json")
                // {"versionCode": 8, "apk": "desk-0.6.13.apk"}; apk is resolved against the manifest.
                val manifest = JSONObject(manifestUrl.readText())
                // A missing or non-numeric versionCode throws, and the exception is only logged;
                // an equal code counts as not newer.
                if (manifest.getInt("versionCode") <= BuildConfig.VERSION_CODE) return@thread
                val apk = File(app.cacheDir, "updates/desk.apk")
                apk.parentFile!!.mkdirs()
                // Each download overwrites the same cache file, and the APK name is resolved
                // against the manifest's URL.
                URL(manifestUrl, manifest.getString("apk")).openStream().use { input ->
                    apk.outputStream().use { input.copyTo(it) }
                }
                val uri = FileProvider.getUriForFile(app, "ru.seltebex.app.mobile.deskupdate", apk)
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an activity.
                app.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            } catch (e: Exception) {
                Log.w("DeskUpdate", "Update check failed", e)
            }
        }
    }
}
