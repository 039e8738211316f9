package vn.dalnoro.mobile

import android.content.Context
import org.json.JSONObject

/** Tên hiển thị của thiết bị Apple theo mã ProductType. */
object AppleModels {
    private var names: Map<String, String> = emptyMap()

    /** Nạp bảng mã máy từ asset apple-models.json (chỉ một lần). */
    fun load(context: Context) {
        // After a failed load names stays empty, so the next call tries again.
        if (names.isNotEmpty()) return
        names = try {
            val json = context.assets.open("apple-models.json").bufferedReader().use { it.readText() }
            val obj = JSONObject(json)
            buildMap { obj.keys().forEach { put(it, obj.getString(it)) } }
        } catch (_: Exception) { emptyMap() }
    }

    /**
     * An unknown code is shown as-is. Only an empty code gets the generic label.
     */
    fun name(productType: String): String =
        names[productType] ?: productType.ifEmpty { "Thiết bị Apple" }
}
