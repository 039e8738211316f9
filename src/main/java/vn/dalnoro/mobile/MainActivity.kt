/*
 * Runs the app's only activity, which has three screens. A Screen value picks which child of the
 * screens container is visible. Showing a screen also starts that screen's work: LOGIN refills the
 * unsaved code, DEVICES reloads the list, and REGISTER opens a plugged-in iPhone. The current
 * CodeEntry, either remembered at start or set by sign-in, builds the ConnectApi for every server
 * call, so the device list and enrollment do nothing until one exists. Only one iPhone task runs
 * at a time, as flow. opened holds the claimed USB link from connectIphone until onLinkLost or
 * onDestroy closes it. Coroutines run on MainScope, and network and USB steps move to
 * Dispatchers.IO.
 */
package vn.dalnoro.mobile

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Compared with each attached USB device's vendor id in connectIphone; the first device that
 * matches is the one opened.
 */
private const val APPLE_VENDOR_ID = 1452

// Màn hình của app: đăng nhập bằng mã, danh sách thiết bị và đăng ký iPhone cắm qua USB.
class MainActivity : AppCompatActivity() {
    /**
     * show() uses ordinal as the child index inside R.id.screens, so the order of these values
     * must match the order of the layout's children.
     */
    enum class Screen { LOGIN, DEVICES, REGISTER }

    /**
     * Tests read this to see which screen is showing; in this class only show() assigns it.
     */
    var screen = Screen.LOGIN
    lateinit var usb: UsbManager
    lateinit var codes: CodeStore
    // Mã đang dùng mà không nhớ trên máy; màn đăng nhập điền lại mã này.
    var unsavedCode = ""
    /**
     * Raised by one on each loadDevices call, and the new value is passed with that request to
     * fetchAndShowDevices.
     */
    var devicesRequest = 0
    /**
     * Tapping a row shows the device's model and serial in a toast.
     */
    val devicesAdapter = DevicesAdapter { toast("${it.model} · ${it.serial}") }
    // Thao tác đang chạy trên iPhone: kết nối hoặc đăng ký.
    var flow: Job? = null
    /**
     * The code in use. While it is null, api() returns null, so loadDevices and autoEnroll return
     * without doing anything.
     */
    private var entry: CodeEntry? = null
    /**
     * The claimed USB link paired with the UDID returned for it. It is non-null while an iPhone is
     * ready, and enroller() depends on that through !!.
     */
    private var opened: Pair<UsbIphone, String>? = null
    /**
     * ProductType from preflight; AppleModels turns it into the model name shown in deviceInfo and
     * sent with enrollment.
     */
    private var productType = ""
    /**
     * All coroutines here run on the main thread in this scope; onDestroy cancels it, so pending
     * work does not touch a destroyed activity.
     */
    private val scope = MainScope()
    /**
     * Lazy because findViewById can only find these views after setContentView has run in
     * onCreate.
     */
    private val deviceStatus by lazy { findViewById<TextView>(R.id.deviceStatus) }
    private val logText by lazy { findViewById<TextView>(R.id.logText) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started first so that everything after it is logged. It returns a report of the previous
        // crash, or null, and the report is shown below once the layout exists.
        val crash = AppLog.start(this, BuildConfig.DIAGNOSTICS)
        setContentView(R.layout.activity_main)
        usb = getSystemService(UsbManager::class.java)
        codes = CodeStore(this)
        AppleModels.load(this)
        findViewById<TextView>(R.id.loginVersion).text = "Phiên bản ${BuildConfig.VERSION_NAME}"
        findViewById<Button>(R.id.loginButton).setOnClickListener { signIn(it as Button) }
        findViewById<RecyclerView>(R.id.devicesList).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = devicesAdapter
        }
        findViewById<View>(R.id.devicesSearch).setOnClickListener { loadDevices() }
        findViewById<View>(R.id.devicesAdd).setOnClickListener { show(Screen.REGISTER) }
        findViewById<View>(R.id.codeAdd).setOnClickListener { codeDialog() }
        findViewById<View>(R.id.registerClose).setOnClickListener { show(Screen.DEVICES) }
        findViewById<View>(R.id.primaryButton).setOnClickListener { autoEnroll() }
        initEngine()
        // The self-check runs off the main thread and its result line goes to the log view;
        // IphoneTest expects this line at startup.
        scope.launch { log(withContext(Dispatchers.IO) { runSelfCheck() }) }
        if (crash != null) {
            AlertDialog.Builder(this).setTitle("Lỗi ở lần chạy trước").setMessage(crash)
                .setPositiveButton("Đóng", null).show()
        }
        checkUpdate()
        // A remembered code skips the login screen.
        entry = codes.remembered()
        show(if (entry != null) Screen.DEVICES else Screen.LOGIN)
        // Runs last, so if the launch came from plugging in an iPhone and a code is known, the app
        // goes straight to REGISTER.
        usbAttached(intent)
    }

    /**
     * Attach intents that reach the activity while it is already running arrive here instead of in
     * onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        usbAttached(intent)
    }

    /**
     * Stops logging, cancels the coroutines and then releases the open iPhone link before the
     * activity is torn down.
     */
    override fun onDestroy() {
        AppLog.stop(this)
        scope.cancel()
        opened?.first?.close()
        super.onDestroy()
    }

    /**
     * Example: show(Screen.REGISTER) has ordinal 2, so only the third child becomes VISIBLE, and
     * then connectIphone runs.
     */
    fun show(s: Screen) {
        screen = s
        val screens = findViewById<ViewGroup>(R.id.screens)
        for (i in 0 until screens.childCount) {
            screens.getChildAt(i).visibility = if (i == s.ordinal) View.VISIBLE else View.GONE
        }
        when (s) {
            Screen.LOGIN -> findViewById<EditText>(R.id.loginCode).setText(unsavedCode)
            Screen.DEVICES -> loadDevices()
            Screen.REGISTER -> connectIphone()
        }
    }

    /**
     * A remembered code is saved in CodeStore. Otherwise the code is kept only in unsavedCode, so
     * the login screen can fill it in again.
     */
    fun useCode(entry: CodeEntry, remember: Boolean) {
        this.entry = entry
        if (remember) codes.remember(entry) else unsavedCode = entry.code
    }

    /**
     * Without a code this returns silently. The query is trimmed, so " lan " is sent as
     * search=lan.
     */
    fun loadDevices() {
        val api = api() ?: return
        val request = ++devicesRequest
        val query = findViewById<EditText>(R.id.devicesQuery).text.toString().trim()
        scope.launch { fetchAndShowDevices(request, findViewById(R.id.devicesMessage), api, mapOf("search" to query)) }
    }

    fun codeError(e: Exception) = "Không dùng được mã: ${e.message}"

    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    // Gọi được từ mọi luồng.
    fun log(line: String) {
        // The file write happens on the caller's thread; only the TextView append is posted to the
        // UI thread.
        AppLog.write(line)
        runOnUiThread { logText.append(line + "\n") }
    }

    fun onBridgeLine(line: String) = log(line)

    /**
     * Ignored unless the lost UDID belongs to the opened link. The link is closed first, then any
     * running flow is cancelled so it stops using that connection.
     */
    fun onLinkLost(udid: String) {
        val lost = opened?.takeIf { it.second == udid } ?: return
        lost.first.close()
        opened = null
        flow?.cancel()
        deviceStatus.text = "Mất kết nối với iPhone. Hãy cắm lại."
        log("[!] Mất kết nối với iPhone $udid")
    }

    /**
     * Call this only while an iPhone is opened: the UDID comes from opened and the model name from
     * productType.
     */
    fun enroller(api: ConnectApi) = Enroller(api, opened!!.second, AppleModels.name(productType), ::log)

    /**
     * Builds a new ConnectApi on every call from the current entry's server and code.
     */
    private fun api() = entry?.let { ConnectApi(it.server, it.code) }

    private fun usbAttached(intent: Intent?) {
        // Any other intent, or an attach with no code yet, leaves the current screen unchanged.
        if (intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED && entry != null) show(Screen.REGISTER)
    }

    private fun signIn(button: Button) {
        val status = findViewById<TextView>(R.id.loginStatus)
        val code = findViewById<EditText>(R.id.loginCode).text.toString().trim()
        // The button stays disabled until the check finishes either way, so a second tap cannot
        // start a parallel sign-in.
        button.isEnabled = false
        status.text = "Đang kiểm tra mã…"
        scope.launch {
            try {
                // Resolving the code uses the network, so it runs on IO. Any failure reaches the
                // catch and is shown through codeError, for example "Không dùng được mã: HTTP 401:
                // …" in ConnectTest.
                val entry = withContext(Dispatchers.IO) { ConnectServers.resolve(code) }
                // The remember checkbox is read after the lookup, so its state at that moment
                // decides.
                useCode(entry, findViewById<CheckBox>(R.id.loginRemember).isChecked)
                status.text = ""
                show(Screen.DEVICES)
            } catch (e: Exception) {
                status.text = codeError(e)
            } finally {
                button.isEnabled = true
            }
        }
    }

    private fun codeDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_connect_code, null)
        val dialog = AlertDialog.Builder(this).setView(view).show()
        // Left empty when no code is in use.
        view.findViewById<TextView>(R.id.codeTenant).text = entry?.let { "Đang dùng: ${it.name} (${it.environment})" }
        view.findViewById<View>(R.id.codeClose).setOnClickListener { dialog.dismiss() }
        val save = view.findViewById<Button>(R.id.codeSave)
        save.setOnClickListener {
            // Disabled while the code is checked; saveCode gets the dialog, the error view and
            // this button to report the result.
            save.isEnabled = false
            save.text = "Đang kiểm tra…"
            val code = view.findViewById<EditText>(R.id.codeInput).text.toString().trim()
            scope.launch { saveCode(dialog, view.findViewById(R.id.codeError), save, code) }
        }
    }

    // Mở iPhone Apple đang cắm (nếu có), gắn vào engine rồi kiểm tra ghép cặp.
    private fun connectIphone() {
        // Returns without changing the status when a link is already open or a flow is running, so
        // showing REGISTER again does not open a second connection.
        if (opened != null || flow?.isActive == true) return
        // Takes the first Apple device among those attached; if there is none, only a hint is
        // shown.
        val device = usb.deviceList.values.firstOrNull { it.vendorId == APPLE_VENDOR_ID }
            ?: return run { deviceStatus.text = "Hãy cắm iPhone vào cổng USB." }
        iphoneFlow("Đang kết nối iPhone…", "Không kết nối được iPhone") {
            val o = withContext(Dispatchers.IO) { openAndAttach(device) }
            // Stored before preflight, so onLinkLost can find and close the link if the iPhone is
            // unplugged during that step.
            opened = o
            try {
                productType = withContext(Dispatchers.IO) { preflightOpened(o) }
            } catch (e: Exception) {
                o.first.close()
                opened = null
                throw e
            }
            findViewById<TextView>(R.id.deviceInfo).text = "${AppleModels.name(productType)} · UDID ${o.second}"
            "iPhone đã sẵn sàng để đăng ký."
        }
    }

    private fun autoEnroll() {
        val api = api() ?: return
        // Needs both a code and a ready iPhone, and refuses while another flow runs; with no code
        // it returns without any message.
        if (opened == null || flow?.isActive == true) return run { deviceStatus.text = "Chưa có iPhone sẵn sàng." }
        iphoneFlow("Đang đăng ký iPhone…", "Đăng ký không thành công") {
            // The deviceCheck box is passed on. IphoneTest shows that when it is checked, the
            // preparation step is skipped.
            startAutoEnroll(api, findViewById<CheckBox>(R.id.deviceCheck).isChecked)
            "Đã đăng ký iPhone."
        }
    }

    // Chạy một thao tác trên iPhone làm flow; kết quả hoặc lỗi hiện ở deviceStatus.
    private fun iphoneFlow(busy: String, failed: String, block: suspend () -> String) {
        deviceStatus.text = busy
        // The previous job is replaced without being cancelled; callers check flow?.isActive
        // before getting here.
        flow = scope.launch {
            deviceStatus.text = try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "$failed: ${e.message}"
            }
        }
    }

    private fun checkUpdate() {
        AppUpdate.cleanUp(this)
        scope.launch {
            // A failed check is only logged. A failure and a null result (nothing newer) both end
            // the coroutine without showing a dialog.
            val release = try {
                withContext(Dispatchers.IO) { AppUpdate.newer(BuildConfig.VERSION_NAME) }
            } catch (e: Exception) {
                log("[!] Không kiểm tra được bản cập nhật: ${e.message}")
                null
            } ?: return@launch
            AlertDialog.Builder(this@MainActivity).setTitle("Có phiên bản ${release.version}")
                .setMessage("Tải và cài bản mới?")
                .setPositiveButton("Cập nhật") { _, _ -> update(release) }
                .setNegativeButton("Để sau", null).show()
        }
    }

    private fun update(release: AppUpdate.Release) {
        // Cannot be cancelled, so it stays up for the whole download; finally dismisses it after
        // either success or error.
        val progress = AlertDialog.Builder(this).setTitle("Đang tải bản cập nhật")
            .setMessage("0%").setCancelable(false).show()
        scope.launch {
            try {
                val apk = withContext(Dispatchers.IO) {
                    // Progress is reported on the IO thread, so each percentage is posted to the
                    // UI thread before the message is updated.
                    AppUpdate.download(this@MainActivity, release) { runOnUiThread { progress.setMessage("$it%") } }
                }
                startActivity(AppUpdate.installIntent(this@MainActivity, apk))
            } catch (e: Exception) {
                toast("Không cập nhật được: ${e.message}")
            } finally {
                progress.dismiss()
            }
        }
    }
}
