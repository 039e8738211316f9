package vn.dalnoro.mobile

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Tự cập nhật: đọc file mô tả bản phát hành trên máy chủ (url, sha256 và
 * size của APK), tải APK về cache và kiểm tra SHA-256 trước khi cài.
 */
object AppUpdate {
    private const val SERVER = "https://app-updates.example"
    private const val LISTING = "$SERVER/download/connect.json"

    class Release(
        val version: String,
        val url: String,
        val sha256: String,
        val size: Long,
    )

    private fun apkFile(ctx: Context) = File(ctx.cacheDir, "update/dalnoro-connect.apk")

    private fun connection(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
            useCaches = false
        }

    /** Bản mới hơn installed được publish, không thì null. Gọi trên luồng nền. */
    fun newer(installed: String): Release? {
        val conn = connection(LISTING)
        val body = try {
            // Non-200 throws, and finally still disconnects. A malformed body makes JSONObject
            // throw below.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}")
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
        // A listing without an "android" object means no update.
        val android = JSONObject(body).optJSONObject("android") ?: return null
        val release = Release(
            version = android.optString("version"),
            url = android.optString("url"),
            sha256 = android.optString("sha256").lowercase(),
            size = android.optLong("size"),
        )
        // Chỉ tin url từ máy chủ của mình, và sha256 phải đủ 64 ký tự để
        // kiểm tra file khi tải.
        if (!release.url.startsWith("$SERVER/")) return null
        // A missing sha256 becomes an empty string and fails this check.
        if (release.sha256.length != 64) return null
        // Only a strictly newer version is returned. An equal version gives null.
        return release.takeIf { compareVersions(it.version, installed) > 0 }
    }

    /** Tải APK, khớp SHA-256 thì trả file, không thì xóa và ném lỗi. */
    fun download(context: Context, release: Release, progress: (Int) -> Unit): File {
        val file = apkFile(context)
        file.parentFile?.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256")
        val conn = connection(release.url)
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}")
            conn.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        total += read
                        // With size 0 (missing), no progress is reported.
                        if (release.size > 0) {
                            // Called once per buffer on the download thread. For example,
                            // 5_000_000 of 20_000_000 bytes gives 25. minOf caps it at 100 if more
                            // bytes arrive than size.
                            progress(minOf((total * 100 / release.size).toInt(), 100))
                        }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
        // Two lowercase hex characters per byte give 64 characters for SHA-256.
        val got = digest.digest().joinToString("") { "%02x".format(it) }
        if (got != release.sha256) {
            file.delete()
            throw IOException("File tải về không khớp SHA-256.")
        }
        return file
    }

    /** Intent mở trình cài đặt cho APK đã tải. */
    fun installIntent(context: Context, apk: File): Intent =
        Intent(Intent.ACTION_VIEW).setDataAndType(
            FileProvider.getUriForFile(context, "${context.packageName}.update", apk),
            "application/vnd.android.package-archive",
        ).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )

    /** Dọn APK đã tải trong cache. */
    fun cleanUp(context: Context) {
        apkFile(context).delete()
    }

    /** So 2 dạng "3.2" / "3.10": so từng cụm số, "3.10" > "3.9". */
    fun compareVersions(a: String, b: String): Int {
        // Non-numeric or missing parts count as 0. "3.2" equals "3.2.0", and "3.10" beats "3.9"
        // because 10 > 9.
        val av = a.split('.').map { it.toIntOrNull() ?: 0 }
        val bv = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(av.size, bv.size)) {
            val cmp = av.getOrElse(i) { 0 }.compareTo(bv.getOrElse(i) { 0 })
            if (cmp != 0) return cmp
        }
        return 0
    }
}
