package vn.dalnoro.mobile

import android.content.Context
import org.json.JSONObject

// Mã Dalnoro Connect được nhớ trên máy (SharedPreferences).
class CodeStore(context: Context) {
    private val prefs = context.getSharedPreferences("codes", Context.MODE_PRIVATE)

    fun remembered(): CodeEntry? = prefs.getString("entry", null)?.let { JSONObject(it) }?.run {
        CodeEntry(getString("code"), getString("server"), optString("name"), optString("id"), optString("tenantCode"))
    }

    fun remember(e: CodeEntry) {
        val json = JSONObject().put("code", e.code).put("server", e.server).put("name", e.name)
            .put("id", e.id).put("tenantCode", e.tenantCode)
        prefs.edit().putString("entry", json.toString()).apply()
    }

    // Quên mã nếu đó là mã đang được nhớ.
    fun forget(code: String) {
        if (remembered()?.code == code) prefs.edit().remove("entry").apply()
    }
}
