/*
 * Shows device rows in a RecyclerView: submit replaces the adapter's own list and redraws every
 * item, binding fills each row's texts and enrolled badge, and a tap hands that row to onClick.
 */
package vn.dalnoro.mobile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class DevicesAdapter(private val onClick: (DeviceRow) -> Unit) :
    RecyclerView.Adapter<DevicesAdapter.Holder>() {

    private val rows = mutableListOf<DeviceRow>()

    fun submit(items: List<DeviceRow>) {
        rows.clear()
        rows.addAll(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false))

    override fun getItemCount() = rows.size

    override fun onBindViewHolder(h: Holder, position: Int) {
        val d = rows[position]
        val ctx = h.itemView.context
        h.serial.text = d.serial
        h.model.text = d.model
        // The contract placeholder keeps this part non-empty, so branch "A" with no contract shows
        // "A • Gán hồ sơ", and an empty branch shows just the contract.
        h.meta.text = listOf(d.branch, d.contract.ifEmpty { "Gán hồ sơ" })
            .filter(String::isNotEmpty).joinToString(" • ")
        h.date.text = d.createdAt
        h.badge.text = if (d.enrolled) "Đã enroll" else "Chưa enroll"
        // Background and text color are set in both branches because recycled views keep the
        // previous row's styling.
        h.badge.setBackgroundResource(
            if (d.enrolled) R.drawable.bg_badge_green else R.drawable.bg_badge_gray
        )
        h.badge.setTextColor(
            ctx.getColor(if (d.enrolled) R.color.badge_green_text else R.color.badge_gray_text)
        )
        // The listener is replaced on each bind so a reused view reports its current row.
        h.itemView.setOnClickListener { onClick(d) }
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val serial: TextView = v.findViewById(R.id.deviceSerial)
        val badge: TextView = v.findViewById(R.id.deviceBadge)
        val model: TextView = v.findViewById(R.id.deviceModel)
        val meta: TextView = v.findViewById(R.id.deviceMeta)
        val date: TextView = v.findViewById(R.id.deviceDate)
    }
}
