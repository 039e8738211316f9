/*
 * Robolectric tests of sign-in, the code dialog and the device list, run against the local HTTP
 * servers that launch starts. The helper extensions type into the same views a user would and then
 * click. waitUntil pumps the main looper while the network work runs on real threads. The file
 * also covers how ConnectApi refuses unusable replies and how DeviceRow reads null fields.
 */
package vn.dalnoro.mobile

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.Job
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private fun MainActivity.signIn(code: String, remember: Boolean) {
        findViewById<EditText>(R.id.loginCode).setText(code)
        findViewById<CheckBox>(R.id.loginRemember).isChecked = remember
        findViewById<View>(R.id.loginButton).performClick()
    }

    private fun MainActivity.search(text: String) {
        findViewById<EditText>(R.id.devicesQuery).setText(text)
        findViewById<View>(R.id.devicesSearch).performClick()
    }

    @Test
    fun signInRemembersCodeAndOpensDevices() {
        val app = launch().get()
        app.signIn("Q1-2024", remember = true)
        waitUntil { app.serials() == listOf("F2LXK0AAHG7F", "G6TYL1BBJC6K") }
        assertEquals(MainActivity.Screen.DEVICES, app.screen)
        // A second activity built afterwards also opens on DEVICES, which shows the code was saved
        // and not only held in memory.
        assertEquals(MainActivity.Screen.DEVICES, Robolectric.buildActivity(MainActivity::class.java).setup().get().screen)
    }

    @Test
    fun signInShowsServerErrorThenFallsBackToDev() {
        val app = launch().get()
        app.signIn("WRONG", remember = false)
        waitUntil { app.text(R.id.loginStatus) == "Không dùng được mã: HTTP 401: Mã Dalnoro Connect không hợp lệ." }
        // The failed sign-in leaves the login screen open, so the second attempt reuses the same
        // fields.
        app.signIn("DEV-7", remember = false)
        waitUntil { app.text(R.id.devicesMessage) == "Chưa có thiết bị nào đăng ký bằng mã Dalnoro Connect này." }
        assertEquals(View.VISIBLE, app.findViewById<View>(R.id.devicesMessage).visibility)
        // Both sign-ins had remember unchecked, so nothing is stored.
        assertNull(CodeStore(app).remembered())
    }

    @Test
    fun savesCodeFromDialogUnlessWrongOrBusy() {
        val app = launch("Q1-2024").get()
        app.findViewById<View>(R.id.codeAdd).performClick()
        val dialog = ShadowDialog.getShownDialogs().single { it.findViewById<View>(R.id.codeSave) != null }
        val error = dialog.findViewById<TextView>(R.id.codeError)
        fun save(code: String) {
            dialog.findViewById<EditText>(R.id.codeInput).setText(code)
            dialog.findViewById<View>(R.id.codeSave).performClick()
        }
        save("WRONG")
        waitUntil { error.text.contains("không hợp lệ") && error.visibility == View.VISIBLE }
        // Any active Job in flow counts as a running iPhone task, and the dialog then refuses to
        // save.
        app.flow = Job()
        save("DEV-7")
        waitUntil { error.text.contains("đang thao tác trên iPhone") }
        app.flow = null
        save("DEV-7")
        waitUntil { !dialog.isShowing }
        // After a successful save the dialog closes and the stored entry points at the dev server.
        assertEquals(ConnectServers.DEV, CodeStore(app).remembered()!!.server)
        assertEquals("Đã lưu mã Dalnoro Connect (dev · https://dev.connect.example).", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun listFiltersBySearchAndShowsEmptyMessage() {
        val app = launch("Q1-2024").get()
        app.search("lan")
        waitUntil { app.serials() == listOf("F2LXK0AAHG7F") }
        app.search("none")
        waitUntil { app.serials().isEmpty() }
        assertEquals(View.VISIBLE, app.findViewById<View>(R.id.devicesMessage).visibility)
        app.search("lan")
        waitUntil { app.serials() == listOf("F2LXK0AAHG7F") }
        // Switching to an entry whose server refuses connections makes the next search fail, and
        // the error message takes the list's place.
        app.useCode(CodeEntry("Q1-2024", "http://127.0.0.1:1", "", "", ""), remember = false)
        app.search("lan")
        waitUntil { app.text(R.id.devicesMessage).startsWith("Không tải được danh sách thiết bị:") }
        assertEquals(View.VISIBLE, app.findViewById<View>(R.id.devicesMessage).visibility)
    }

    @Test
    fun invalidCodeOnListForgetsItAndShowsLogin() {
        // The remembered code GONE is rejected when the list loads at startup; this both forgets
        // it and returns to login.
        val app = launch("GONE").get()
        waitUntil { app.screen == MainActivity.Screen.LOGIN }
        assertNull(CodeStore(app).remembered())
    }

    @Test
    fun connectApiRejectsNonJsonUnsuccessfulAndDatalessReplies() {
        // Each path gives a reply ConnectApi must refuse: non-JSON, success sent as a string
        // instead of a boolean, and success with no data.
        val replies = mapOf("/html" to "<html></html>", "/string" to """{"success":"true"}""", "/nodata" to """{"success":true}""")
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = replies.getValue(ex.requestURI.path).toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val api = ConnectApi("http://127.0.0.1:${server.address.port}/", "c")
        try {
            assertEquals("HTTP 200: Máy chủ không trả dữ liệu API. Hãy thử lại sau.",
                assertThrows(IOException::class.java) { api.get("/html", emptyMap()) }.message)
            // A success that is not a boolean is reported as ConnectApiException with an empty
            // code.
            assertEquals("", assertThrows(ConnectApiException::class.java) { api.get("/string", emptyMap()) }.code)
            assertEquals("Máy chủ thiếu kết quả yêu cầu.",
                assertThrows(IOException::class.java) { api.post("/nodata", JSONObject()) }.message)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun deviceRowBlanksNullAndMissingFields() {
        // Null and missing fields must not fail parsing; the expected row shows which fields come
        // out empty and which become a dash.
        val row = DeviceRow.from(JSONObject("""{"id":null,"name":"iPhone 12","contract_no":null,"created_at":"2026-11-20T14:30:00"}"""))
        assertEquals(DeviceRow("", "—", "iPhone 12", "", "", false, ""), row)
    }
}
