package vn.dalnoro.mobile

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Nhật ký chẩn đoán (chỉ ghi khi bật).
 *  Khi TẮT: app KHÔNG ghi gì, KHÔNG cài handler.
 *  Crash native được đọc từ crash-python.txt (đoạn bắt đầu bằng "Fatal Python error").
 */
object AppLog {
    private lateinit var file: File
    /**
     * Used only inside the synchronized write(), which keeps this non-thread-safe SimpleDateFormat
     * from being shared across threads.
     */
    private val time = SimpleDateFormat("HH:mm:ss", Locale.US)
    private const val MAX_BYTES = 1_000_000L
    private var enabled = false

    fun pythonCrashFile(context: Context) = File(context.filesDir, "crash-python.txt")
    private fun javaCrashFile(ctx: Context) = File(ctx.filesDir, "crash-java.txt")
    private fun runningFlag(ctx: Context) = File(ctx.filesDir, "running.flag")

    /** Bật/tắt nhật ký; khi bật chẩn đoán thì trả dấu vết lỗi của lần trước (nếu có) và cài handler. */
    @Synchronized
    fun start(context: Context, diagnostics: Boolean): String? {
        enabled = diagnostics
        file = File(context.filesDir, "app-log.txt")
        if (!enabled) {
            // Chế độ THƯỜNG: không ghi tiếp. Dọn sạch vết cũ để lần sau bật lại
            // không hiện crash của phiên dùng bình thường.
            listOf(file, File(context.filesDir, "app-log.prev.txt"),
                pythonCrashFile(context), javaCrashFile(context), runningFlag(context)).forEach { it.delete() }
            return null
        }
        // Must run before the log rotates and before this session's flag is written. It reads the
        // old log's tail and checks whether the last session's flag survived.
        val previous = previousCrash(context)
        // Xoay vòng khi nhật ký quá lớn.
        if (file.length() > MAX_BYTES) file.renameTo(File(context.filesDir, "app-log.prev.txt"))
        // stop() deletes this flag. If it still exists at the next start, the process ended
        // without stop().
        runningFlag(context).writeText(System.currentTimeMillis().toString())
        // The previous handler is kept and called last, so the usual crash handling still runs
        // after the trace is saved.
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                javaCrashFile(context).writeText("Luồng ${thread.name}\n$sw")
                write("[!] Crash Kotlin: $e")
            } catch (_: Exception) {}
            default?.uncaughtException(thread, e)
        }
        write("=== Mở app ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())} ===")
        return previous
    }

    /** Đóng êm: xóa cờ đang chạy. Không dọn crash Python: nó được dọn ở lần
     *  start kế tiếp. Không làm gì nếu chế độ thường. */
    fun stop(context: Context) {
        if (!enabled) return
        runningFlag(context).delete()
    }

    @Synchronized
    fun write(line: String) {
        // Before start() sets file, or with diagnostics off, writing is a no-op.
        if (!enabled || !::file.isInitialized) return
        try {
            file.appendText("${time.format(Date())} $line\n")
        } catch (_: Exception) {}
    }

    /** Nội dung nhật ký phiên hiện tại. */
    fun text(): String =
        if (::file.isInitialized && file.exists()) file.readText() else ""

    /** Gom mọi dấu vết lỗi của phiên trước thành văn bản xem được, rồi dọn đi. */
    private fun previousCrash(ctx: Context): String? {
        val parts = mutableListOf<String>()
        val java = javaCrashFile(ctx)
        if (java.exists() && java.length() > 0) {
            parts.add("Lỗi Kotlin:\n" + java.readText().take(4_000))
        }
        val py = pythonCrashFile(ctx)
        if (py.exists()) {
            val raw = py.readText()
            fun cut(marker: String): String? {
                // lastIndexOf reports only the most recent fatal error when the file holds
                // several.
                val i = raw.lastIndexOf(marker)
                if (i < 0) return null
                // The label is the last "--- " line before the marker, or "?" if none. For
                // example, "--- sync\nFatal Python error" gives "sync".
                val header = raw.substring(0, i)
                    .lines().lastOrNull { it.startsWith("--- ") }
                    ?.removePrefix("--- ") ?: "?"
                return "Crash native khi chạy: $header\n" + raw.substring(i).take(6_000)
            }
            cut("Fatal Python error")?.let { parts.add(it) }
        }
        // Cờ còn đó nghĩa là phiên trước không dừng êm → dù có crash rõ ràng
        // hay không, ghi kèm phần cuối nhật ký để biết phiên trước đã làm gì.
        val killed = runningFlag(ctx).exists()
        // The 40-line tail is attached only when there is something to report.
        if (parts.isNotEmpty() || killed) {
            val prevLog = if (file.exists())
                file.readLines().takeLast(40).joinToString("\n") else ""
            if (prevLog.isNotEmpty()) {
                parts.add("40 dòng nhật ký cuối của lần trước:\n$prevLog")
            }
        }
        // Traces are cleared once read so each crash is reported only once. The Python file is
        // emptied, not deleted.
        java.delete()
        py.writeText("")
        if (parts.isEmpty()) return null
        val header = if (killed) "Lần trước app bị dừng đột ngột."
                     else "Lần trước app gặp lỗi."
        return header + "\n" + parts.joinToString("\n\n")
    }
}
