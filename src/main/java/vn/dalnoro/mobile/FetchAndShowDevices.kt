package vn.dalnoro.mobile

import android.view.View
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Tải và hiện danh sách thiết bị theo mã Dalnoro Connect đang dùng.
suspend fun MainActivity.fetchAndShowDevices(
    request: Int,
    message: TextView,
    api: ConnectApi,
    query: Map<String, String>
) {
    try {
        val response = withContext(Dispatchers.IO) { api.get("/v1/devices", query) }
        // Drop the result if a newer request started while this one was loading.
        if (request != devicesRequest) return
        val items = response.optJSONArray("items")
        val devices = (0 until (items?.length() ?: 0)).map { DeviceRow.from(items!!.getJSONObject(it)) }
        devicesAdapter.submit(devices)
        message.text = "Chưa có thiết bị nào đăng ký bằng mã Dalnoro Connect này."
        // The empty message shows only when no devices came back; a missing "items" array counts
        // as empty.
        message.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
    } catch (e: Exception) {
        // Errors from an outdated request are also ignored.
        if (request != devicesRequest) return
        if ((e as? ConnectApiException)?.code == "INVALID_CODE") {
            // Mã không còn hợp lệ: quên mã và đưa về màn đăng nhập.
            codes.forget(api.code)
            unsavedCode = ""
            show(MainActivity.Screen.LOGIN)
        } else {
            message.text = "Không tải được danh sách thiết bị: ${e.message}"
            message.visibility = View.VISIBLE
        }
    }
}
