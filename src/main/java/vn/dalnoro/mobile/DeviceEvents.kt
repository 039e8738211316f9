package vn.dalnoro.mobile

// Forwards "device gone" notifications to the given callback.
class DeviceEvents(private val onGone: (udid: String) -> Unit) {

    /**
     * The callback runs on the caller's thread.
     */
    fun gone(udid: String) = onGone(udid)
}
