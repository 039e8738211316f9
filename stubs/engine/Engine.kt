// STAND-IN, not the real engine. The app embeds a Python engine that speaks usbmux and lockdown
// to the iPhone over the claimed USB interface; it can't run here. This plain stand-in keeps the
// calls the app makes: the UDID is the USB serial number, the ProductType the USB product name,
// and preparing or installing a profile only checks the iPhone is attached and says so in a line.
package vn.dalnoro.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import java.io.IOException

object Engine {
    private var onLine: (String) -> Unit = {}
    private val attached = mutableMapOf<String, UsbIphone>()
    private var events = DeviceEvents {}
    private var context: Context? = null

    // A second init (a new activity) replaces the callbacks; the receiver stays registered once.
    fun init(context: Context, onLine: (String) -> Unit, onLost: (String) -> Unit) {
        this.onLine = onLine
        events = DeviceEvents(onLost)
        if (this.context === context) return
        this.context = context
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                val udid = attached.entries.firstOrNull { it.value.device == device }?.key ?: return
                attached.remove(udid)
                events.gone(udid)
            }
        }, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED), Context.RECEIVER_EXPORTED)
    }

    fun attach(conn: UsbIphone): String {
        val udid = conn.device.serialNumber ?: throw IOException("iPhone không báo UDID.")
        attached[udid] = conn
        onLine("[engine] usbmux: đã gắn $udid")
        return udid
    }

    fun preflight(udid: String): String {
        val productType = iphone(udid).device.productName.orEmpty()
        onLine("[engine] lockdown: $udid đã ghép cặp, ProductType $productType")
        return productType
    }

    fun selfCheck() = "[engine] Tự kiểm tra: engine thay thế, ${attached.size} iPhone đang gắn."

    fun prepare(udid: String) {
        iphone(udid)
        onLine("[engine] Đã chuẩn bị $udid")
    }

    fun installProfile(udid: String, profile: String) {
        iphone(udid)
        if (profile.isEmpty()) throw IOException("Hồ sơ trống.")
        onLine("[engine] Đã cài hồ sơ (${profile.length} ký tự) lên $udid")
    }

    private fun iphone(udid: String) = attached[udid] ?: throw IOException("iPhone $udid chưa gắn vào engine.")
}
