/*
 * Turns one device JSON object into a display-ready row: literal "null" values become empty, an
 * empty serial or model gets a fallback, and created_at is reformatted.
 */
package vn.dalnoro.mobile

import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import org.json.JSONObject

data class DeviceRow(
    val id: String,
    val serial: String,
    val model: String,
    val branch: String,
    val contract: String,
    val enrolled: Boolean,
    val createdAt: String,
) {
    companion object {
        // Backend returns ISO timestamps; render them in a compact form.
        private val display = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US)

        fun from(item: JSONObject): DeviceRow {
            // A JSON null reads as the text "null", which becomes empty here; missing keys already
            // give empty.
            fun s(k: String) = item.optString(k).takeIf { it != "null" }.orEmpty()
            val created = try {
                // Parsing needs an offset in the timestamp; any failure, including a missing
                // value, leaves the date empty.
                display.format(Date.from(OffsetDateTime.parse(s("created_at")).toInstant()))
            } catch (e: Exception) {
                ""
            }
            return DeviceRow(
                id = s("id"),
                serial = s("serial_number").ifEmpty { "—" },
                model = s("model").ifEmpty { s("name") }, // model column may be empty; fall back to device name
                branch = s("branch_name"),
                contract = s("contract_no"),
                enrolled = item.optBoolean("is_enrolled"),
                createdAt = created,
            )
        }
    }
}
