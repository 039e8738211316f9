package vn.dalnoro.mobile

// Khởi tạo engine: dòng log chuyển cho onBridgeLine, mất kết nối thì báo onLinkLost trên thread chính.
fun MainActivity.initEngine() {
    // The link-loss callback is re-posted onto the UI thread.
    Engine.init(applicationContext, ::onBridgeLine) { udid ->
        runOnUiThread { onLinkLost(udid) }
    }
}
