package vn.dalnoro.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Tự động đăng ký iPhone đã gắn: chuẩn bị máy, xin hồ sơ từ Dalnoro Connect rồi cài hồ sơ.
class Enroller(
    private val api: ConnectApi,
    private val udid: String,
    private val model: String,
    private val log: (String) -> Unit,
) {
    suspend fun run(skipPrepare: Boolean) = withContext(Dispatchers.IO) {
        if (skipPrepare) {
            log("[i] Bỏ qua bước chuẩn bị iPhone.")
        } else {
            log("[i] Chuẩn bị iPhone…")
            Engine.prepare(udid)
        }
        log("[i] Gửi yêu cầu đăng ký lên ${api.server}…")
        val data = api.post("/api/v1/dock/enroll", JSONObject().put("udid", udid).put("model", model))
        log("[i] Cài hồ sơ quản lý…")
        Engine.installProfile(udid, data.getString("profile"))
        log("[✓] Đã đăng ký iPhone $udid.")
    }
}
