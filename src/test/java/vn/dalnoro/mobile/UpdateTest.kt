/*
 * Tests the update and crash-report paths: the update offered at launch, downloading it and
 * handing it to the package installer, and reporting a previous native crash only once. They also
 * cover version comparison and the checks that reject a release from another host, one with a bad
 * digest, or a downloaded file that does not match.
 */
package vn.dalnoro.mobile

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun offersDownloadsAndOpensInstaller() {
        val app = launch().get()
        // The update dialog is expected to be the dialog shown at this launch, so its positive
        // button starts the download.
        waitUntil { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        // The APK is handed over as a content URI, with the package-archive MIME type that the
        // installer opens.
        assertEquals("content://vn.dalnoro.mobile.update/update/dalnoro-connect.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun previousCrashIsReportedOnceAndDiagnosticsOffClearsFiles() {
        // A first start with diagnostics on, then a crash file is written, so the next start has
        // something to report.
        AppLog.start(context, true)
        AppLog.pythonCrashFile(context).writeText("--- sync\nFatal Python error: Segmentation fault")
        val report = AppLog.start(context, true)!!
        assertTrue(report.startsWith("Lần trước app bị dừng đột ngột.\nCrash native khi chạy: sync\nFatal Python error"))
        AppLog.stop(context)
        // After stop, the next start returns no report, so each crash is reported only once, while
        // the log file remains.
        assertNull(AppLog.start(context, true))
        assertTrue(File(context.filesDir, "app-log.txt").exists())
        // Starting with diagnostics off deletes both the app log and the crash file.
        AppLog.start(context, false)
        assertFalse(File(context.filesDir, "app-log.txt").exists())
        assertFalse(AppLog.pythonCrashFile(context).exists())
    }

    @Test
    fun onlyStrictlyNewerTrustedReleasesAreOffered() {
        assertTrue(AppUpdate.compareVersions("3.10", "3.9") > 0)
        // Parts compare as numbers, so 3.10 is newer than 3.9, and 3.2 equals 3.2.0.
        assertEquals(0, AppUpdate.compareVersions("3.2", "3.2.0"))
        StubServer.start()
        // 0.1.13 gets no offer while 0.1.12 gets one below, so an installed version that is not
        // older is left alone.
        assertNull(AppUpdate.newer("0.1.13"))
        val android = StubServer.listing.getJSONObject("android")
        val url = android.getString("url")
        val sha256 = android.getString("sha256")
        try {
            // A URL on another host, or a sha256 that is one character short, makes newer() return
            // null.
            android.put("url", "https://elsewhere.example/dalnoro-connect.apk")
            assertNull(AppUpdate.newer("0.1.12"))
            android.put("url", url).put("sha256", sha256.drop(1))
            assertNull(AppUpdate.newer("0.1.12"))
        } finally {
            // Restores the shared listing so later tests see it unchanged.
            android.put("url", url).put("sha256", sha256)
        }
    }

    @Test
    fun downloadNotMatchingSha256IsDeleted() {
        StubServer.start()
        val release = AppUpdate.newer("0.1.12")!!
        // The same release with a different sha256, so the downloaded file fails verification and
        // must be deleted.
        val wrong = AppUpdate.Release(release.version, release.url, "0".repeat(64), release.size)
        val e = assertThrows(IOException::class.java) { AppUpdate.download(context, wrong) {} }
        assertEquals("File tải về không khớp SHA-256.", e.message)
        assertFalse(File(context.cacheDir, "update/dalnoro-connect.apk").exists())
    }
}
