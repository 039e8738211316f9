package vn.dalnoro.mobile

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Lưu mã Dalnoro Connect từ hộp thoại nhập mã: tra máy chủ của mã rồi dùng làm mã hiện tại.
suspend fun MainActivity.saveCode(
    dialog: AlertDialog,
    error: TextView,
    save: Button,
    code: String
) {
    try {
        try {
            val entry = withContext(Dispatchers.IO) { ConnectServers.resolve(code) }
            // Không đổi mã khi đang thao tác trên iPhone.
            if (flow?.isActive == true) throw IllegalStateException("đang thao tác trên iPhone, hãy lưu lại sau.")
            useCode(entry, true)
            dialog.dismiss()
            toast("Đã lưu mã Dalnoro Connect (${entry.environment} · ${entry.server}).")
            if (screen == MainActivity.Screen.DEVICES) loadDevices()
        } catch (e: Exception) {
            error.text = codeError(e)
            error.visibility = View.VISIBLE
        }
    } finally {
        // Runs after success or any error, so the button is always restored.
        save.isEnabled = true
        save.text = "Lưu mã"
    }
}
