package vn.dalnoro.mobile

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Starts the stand-in servers and MainActivity, with a code remembered beforehand when given.
fun launch(code: String? = null, server: String = ConnectServers.PRODUCTION): ActivityController<MainActivity> {
    StubServer.start()
    if (code != null) CodeStore(RuntimeEnvironment.getApplication()).remember(CodeEntry(code, server, "", "", ""))
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

// Runs the main looper until the condition holds; IO work runs on real threads meanwhile.
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun MainActivity.serials(): List<String> {
    val list = findViewById<RecyclerView>(R.id.devicesList)
    return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.deviceSerial).text.toString() }
}
