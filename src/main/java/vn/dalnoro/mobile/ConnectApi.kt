/*
 * Sends JSON requests to one server base URL, attaching the code to each: post adds it to the JSON
 * body and get adds it to the query string. Both go through call, which returns the reply's "data"
 * object only on a 2xx status with "success" true. Any other reply throws ConnectApiException or
 * IOException.
 */
package vn.dalnoro.mobile

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

// HTTP client for the Connect API. Every request carries the user's code;
// failures surface as the server's own {error:{code,message}} so the UI can show it verbatim.
class ConnectApi(server: String, val code: String) {
    val server = server.trim().trimEnd('/')

    // JSONObject may be empty for endpoints that take no input.
    fun post(path: String, body: JSONObject): JSONObject =
        call("POST", server + path, body.put("code", code))

    fun get(path: String, query: Map<String, String>): JSONObject {
        // Only values are URL-encoded, so "a b" becomes a+b. A "code" entry in query overrides the
        // user's code because map plus keeps the right-hand value.
        val q = (mapOf("code" to code) + query)
            .entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        return call("GET", "$server$path?$q", null)
    }

    private fun call(method: String, url: String, body: JSONObject?): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 120_000
                setRequestProperty("Accept", "application/json")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val status = conn.responseCode
            // Status 400 and above must be read from errorStream, which may be null, so the reply
            // text falls back to empty.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            val json = try {
                JSONObject(text)
            } catch (e: JSONException) {
                // An empty or HTML-looking body gets a fixed message; any other text is cut to 240
                // characters.
                val short = text.trim().let { if (it.isEmpty() || it.startsWith("<")) "Máy chủ không trả dữ liệu API. Hãy thử lại sau." else it.take(240) }
                throw IOException("HTTP $status: $short")
            }
            // Only a boolean true counts; a missing flag or the string "true" fails even on a 2xx
            // status.
            if (status !in 200..299 || json.opt("success") != true) {
                val err = json.optJSONObject("error")
                throw ConnectApiException(
                    code = err?.optString("code").orEmpty(),
                    message = err?.optString("message")?.ifEmpty { null } ?: "Yêu cầu chưa hoàn tất. Hãy kiểm tra trạng thái rồi thử lại.",
                    status = status,
                )
            }
            return json.optJSONObject("data") ?: throw IOException("Máy chủ thiếu kết quả yêu cầu.")
        } finally {
            conn.disconnect()
        }
    }
}
