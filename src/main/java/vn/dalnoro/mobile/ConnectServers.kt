package vn.dalnoro.mobile

import org.json.JSONObject

// Which servers to try for a code: production first, then dev.
object ConnectServers {
    const val PRODUCTION = "https://connect.example"
    const val DEV = "https://dev.connect.example"

    private val candidates = listOf(PRODUCTION, DEV)

    // Resolve a code to an entry by probing the candidate servers. Any
    // server that authorizes the code works; the first success wins. On total
    // failure the first server's error is surfaced so a bad code reads clearly.
    fun resolve(code: String): CodeEntry {
        var firstFailure: Exception? = null
        for (server in candidates) {
            try {
                // tenant-info returns the tenant the code belongs to.
                val data = ConnectApi(server, code).post("/api/v1/dock/tenant-info", JSONObject())
                val t = data.optJSONObject("tenant")
                // Missing or JSON-null tenant fields become "" rather than the text "null".
                fun s(key: String) = if (t == null || t.isNull(key)) "" else t.optString(key)
                return CodeEntry(code, server, s("name"), s("id"), s("code"))
            } catch (e: Exception) {
                // Only the first error is kept, so a production rejection is what the user sees.
                if (firstFailure == null) firstFailure = e
            }
        }
        // This is never null here, since the loop either returned or recorded an error.
        throw firstFailure!!
    }
}
