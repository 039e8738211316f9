/*
 * Finds and claims the iPhone's usbmux interface so the engine can reach the phone over USB. open
 * checks the permission and picks the interface by class, subclass and protocol. It then requires
 * one bulk IN and one bulk OUT endpoint, and finally opens the device and claims the interface.
 * Every failure is thrown as an IOException whose message ends up in the app's status line. close
 * undoes the claim and the connection.
 */
package vn.dalnoro.mobile

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.IOException

// iPhone mở qua USB: giao diện usbmux đã chiếm và hai endpoint bulk của nó.
class UsbIphone private constructor(
    val device: UsbDevice,
    val connection: UsbDeviceConnection,
    val usbmux: UsbInterface,
    val input: UsbEndpoint,
    val output: UsbEndpoint,
) {
    /**
     * The interface is released while the connection is still open, and only then is the
     * connection closed.
     */
    fun close() {
        connection.releaseInterface(usbmux)
        connection.close()
    }

    companion object {
        fun open(usb: UsbManager, device: UsbDevice): UsbIphone {
            // Checked first, so a missing permission fails before any interface is scanned.
            if (!usb.hasPermission(device)) throw IOException("Chưa được cấp quyền USB cho iPhone.")
            // The first matching interface wins. A device with only other interfaces, such as the
            // ptp one in IphoneTest, fails here.
            val usbmux = (0 until device.interfaceCount).map(device::getInterface).firstOrNull {
                it.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC && it.interfaceSubclass == 254 && it.interfaceProtocol == 2
            } ?: throw IOException("Thiết bị không có giao diện usbmux của iPhone.")
            val bulk = (0 until usbmux.endpointCount).map(usbmux::getEndpoint)
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            val input = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
            val output = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
            if (input == null || output == null) throw IOException("Giao diện usbmux thiếu endpoint bulk.")
            val connection = usb.openDevice(device) ?: throw IOException("Không mở được iPhone qua USB.")
            // The claim is forced. If it is refused, the connection is closed here because no
            // UsbIphone exists yet that could close it.
            if (!connection.claimInterface(usbmux, true)) {
                connection.close()
                throw IOException("Không chiếm được giao diện usbmux.")
            }
            return UsbIphone(device, connection, usbmux, input, output)
        }
    }
}
