package vn.dalnoro.mobile

import android.hardware.usb.UsbDevice

// Mở iPhone qua USB rồi gắn vào engine; nếu gắn lỗi thì đóng kết nối vừa mở.
fun MainActivity.openAndAttach(device: UsbDevice): Pair<UsbIphone, String> {
    val conn = UsbIphone.open(usb, device)
    log("[i] Đã chiếm giao diện usbmux; bắt tay với iPhone…")
    try {
        return conn to Engine.attach(conn)
    } catch (e: Exception) {
        // A failed attach closes the opened connection before rethrowing.
        conn.close()
        throw e
    }
}
