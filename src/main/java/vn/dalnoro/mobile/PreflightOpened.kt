package vn.dalnoro.mobile

// Kiểm tra ghép cặp với iPhone đã gắn vào engine.
fun preflightOpened(opened: Pair<UsbIphone, String>): String = Engine.preflight(opened.second)
