package vn.dalnoro.mobile

// Mã Dalnoro Connect đã tra được: máy chủ nhận mã và tenant của nó.
class CodeEntry(
    val code: String,
    val server: String,
    val name: String,
    val id: String,
    val tenantCode: String,
) {
    val environment get() = if (server == ConnectServers.DEV) "dev" else "production"
}
