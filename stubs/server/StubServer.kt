// STAND-IN servers, for the tests and the start command: the Connect API of connect.example and
// dev.connect.example and the update server app-updates.example, which can't be had here. One
// HTTPS server on 127.0.0.1:443 (the JVM hosts file stubs/hosts points the names here; the
// certificate is target/stub.p12) tells the hosts apart by the Host header. Codes, tenants and
// devices come from stubs/connect.json; the release is the one file in stubs/release.
package vn.dalnoro.mobile

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves every request from one handler. The update host gets either the listing built at start or
 * a release file. Any other host is looked up in the loaded JSON, where the request's code picks a
 * tenant. The path then picks tenant info, a case-insensitive device search, or an enrollment that
 * appends a device row and returns a profile string. start runs its setup only once, because its
 * flag is set under the lock. answer is also synchronized, so enrollments added to the shared data
 * never interleave.
 */
object StubServer {
    /** The update listing, computed from the release file at start. */
    val listing = JSONObject()
    private val data = JSONObject(File("stubs/connect.json").readText())
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        val release = File("stubs/release").listFiles()!!.single()
        val bytes = release.readBytes()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        listing.put("android", JSONObject().put("version", release.name.substringAfterLast('-').removeSuffix(".apk"))
            .put("url", "https://app-updates.example/download/${release.name}").put("sha256", sha256).put("size", bytes.size))
        val pass = "stubpass".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/stub.p12").inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(keys, pass) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { ex ->
            val (status, out) = try { answer(ex) } catch (e: Exception) { 500 to e.toString().toByteArray() }
            ex.sendResponseHeaders(status, if (out.isEmpty()) -1 else out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        started = true
    }

    @Synchronized
    private fun answer(ex: HttpExchange): Pair<Int, ByteArray> {
        val host = ex.requestHeaders.getFirst("Host").substringBefore(':')
        val path = ex.requestURI.path
        if (host == "app-updates.example") {
            val file = File("stubs/release", path.removePrefix("/download/"))
            return when {
                path == "/download/connect.json" -> 200 to listing.toString().toByteArray()
                path.startsWith("/download/") && file.isFile -> 200 to file.readBytes()
                else -> 404 to ByteArray(0)
            }
        }
        val tenants = data.optJSONArray(host) ?: return 404 to ByteArray(0)
        val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().decodeToString())
            else JSONObject(ex.requestURI.rawQuery.orEmpty().split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            })
        val tenant = (0 until tenants.length()).map(tenants::getJSONObject)
            .firstOrNull { it.getString("code") == body.optString("code") }
            ?: return error(401, "INVALID_CODE", "Mã Dalnoro Connect không hợp lệ.")
        val devices = tenant.getJSONArray("devices")
        val rows = (0 until devices.length()).map(devices::getJSONObject)
        return when (path) {
            "/api/v1/dock/tenant-info" -> ok(JSONObject().put("tenant", tenant.getJSONObject("tenant")))
            "/v1/devices" -> {
                val search = body.optString("search")
                ok(JSONObject().put("items", JSONArray(rows.filter { row ->
                    listOf("serial_number", "model", "name").any { row.optString(it).contains(search, true) }
                })))
            }
            "/api/v1/dock/enroll" -> {
                val udid = body.getString("udid")
                if (rows.any { it.optString("serial_number") == udid }) {
                    return error(409, "ALREADY_ENROLLED", "iPhone này đã được đăng ký.")
                }
                devices.put(JSONObject().put("id", "d${rows.size + 1}").put("serial_number", udid)
                    .put("model", body.optString("model")).put("is_enrolled", true)
                    .put("created_at", OffsetDateTime.now().toString()))
                ok(JSONObject().put("profile", "mdm:${tenant.getJSONObject("tenant").getString("code")}:$udid"))
            }
            else -> 404 to ByteArray(0)
        }
    }

    private fun ok(data: JSONObject) = 200 to JSONObject().put("success", true).put("data", data).toString().toByteArray()

    private fun error(status: Int, code: String, message: String) = status to JSONObject().put("success", false)
        .put("error", JSONObject().put("code", code).put("message", message)).toString().toByteArray()
}
