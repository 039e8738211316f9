/*
 * Robolectric tests of connecting and enrolling an iPhone. Each test builds a UsbDevice by hand
 * with a usbmux-style interface. The device is added to the shadow UsbManager with permission
 * granted and announced with an attach intent. The serial given to each device shows up as its
 * UDID, so every test uses its own serial and checks it in the status, device info and log. The
 * cases cover a good connection, the self-check at startup, and a repeated enrollment that the
 * server refuses. They also cover a device without usbmux and unplugging.
 */
package vn.dalnoro.mobile

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Parcelable
import android.view.View
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IphoneTest {
    /**
     * The class, subclass and protocol match what UsbIphone.open looks for, with one bulk endpoint
     * in each direction.
     */
    private val usbmux = UsbInterface(0, 0, "usbmux", 255, 254, 2).apply {
        setEndpoints(arrayOf<Parcelable>(UsbEndpoint(0x81, USB_ENDPOINT_XFER_BULK, 512, 0), UsbEndpoint(0x02, USB_ENDPOINT_XFER_BULK, 512, 0)))
    }

    // A simulated iPhone 13 on USB: the engine stand-in reads the serial as the UDID.
    private fun iphone(udid: String, usbInterface: UsbInterface = usbmux): UsbDevice {
        val config = UsbConfiguration(1, "", 0, 250).apply { setInterfaces(arrayOf<Parcelable>(usbInterface)) }
        // Vendor 1452 passes MainActivity's Apple check; the product name iPhone14,5 is expected
        // to appear as "iPhone 13".
        return UsbDevice.Builder("/dev/bus/usb/001/$udid", 1452, 0x12a8, 0, 0, 0, "Apple Inc.", "iPhone14,5", "1.0",
            arrayOf(config), udid, false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = udid })
    }

    // Signed in with the dev code, the iPhone is plugged in with permission and its attach intent delivered.
    private fun connect(device: UsbDevice): MainActivity {
        val controller = launch("DEV-7", ConnectServers.DEV)
        val app = controller.get()
        // true grants the USB permission that UsbIphone.open checks first.
        shadowOf(app.usb).addOrUpdateUsbDevice(device, true)
        controller.newIntent(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        // Waits until the busy text starting with "Đang" has been replaced by a result or an
        // error.
        waitUntil { !app.text(R.id.deviceStatus).startsWith("Đang") }
        return app
    }

    @Test
    fun connectsAttachedIphone() {
        val app = connect(iphone("00008110-A1"))
        assertEquals("iPhone đã sẵn sàng để đăng ký.", app.text(R.id.deviceStatus))
        assertEquals("iPhone 13 · UDID 00008110-A1", app.text(R.id.deviceInfo))
    }

    @Test
    fun selfCheckIsLoggedAtStart() {
        val app = launch().get()
        waitUntil { app.text(R.id.logText).contains("[engine] Tự kiểm tra") }
    }

    @Test
    fun autoEnrollShowsInListAndRefusesTwice() {
        val app = connect(iphone("00008110-B2"))
        app.findViewById<View>(R.id.primaryButton).performClick()
        waitUntil { app.text(R.id.deviceStatus) == "Đã đăng ký iPhone." }
        // The first run does not skip preparation, so the preparation line appears in the log.
        assertTrue(app.text(R.id.logText).contains("[engine] Đã chuẩn bị 00008110-B2"))
        // Closing REGISTER shows DEVICES, which reloads the list; the enrolled serial now appears
        // there.
        app.findViewById<View>(R.id.registerClose).performClick()
        waitUntil { app.serials() == listOf("00008110-B2") }
        // Opening REGISTER again finds the link still open, so connectIphone returns at once and
        // the same ready iPhone is used.
        app.findViewById<View>(R.id.devicesAdd).performClick()
        app.findViewById<CheckBox>(R.id.deviceCheck).isChecked = true
        // Only log text written after this point is checked for the second run.
        val before = app.text(R.id.logText).length
        app.findViewById<View>(R.id.primaryButton).performClick()
        // The server refuses the repeat with HTTP 409, which is shown after the
        // registration-failed prefix.
        waitUntil { app.text(R.id.deviceStatus) == "Đăng ký không thành công: HTTP 409: iPhone này đã được đăng ký." }
        val second = app.text(R.id.logText).substring(before)
        assertTrue(second.contains("Bỏ qua bước chuẩn bị"))
        assertFalse(second.contains("[engine] Đã chuẩn bị"))
    }

    @Test
    fun deviceWithoutUsbmuxIsRefused() {
        val app = connect(iphone("00008110-C3", UsbInterface(0, 0, "ptp", 6, 1, 1)))
        assertEquals("Không kết nối được iPhone: Thiết bị không có giao diện usbmux của iPhone.", app.text(R.id.deviceStatus))
    }

    @Test
    fun detachedIphoneLosesLink() {
        val device = iphone("00008110-D4")
        val app = connect(device)
        // A detach broadcast for the same device leads to onLinkLost, which closes the link and
        // updates the status and log.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        waitUntil { app.text(R.id.deviceStatus) == "Mất kết nối với iPhone. Hãy cắm lại." }
        assertTrue(app.text(R.id.logText).contains("[!] Mất kết nối với iPhone 00008110-D4"))
    }
}
