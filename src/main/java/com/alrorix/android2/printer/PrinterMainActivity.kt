/*
 * Each printer's connection is kept in "printer_settings" under keys made of a type prefix plus a
 * suffix. Every tile label and log entry is rebuilt from those keys through describe, so the
 * screen shows what the print paths will read. Login goes through Firebase Auth, and the
 * restaurant comes either from a token claim or from the Firestore list; saving it starts
 * PrinterForegroundService, and after each step showPanels uses "AtposPrefs" to decide which panel
 * is visible. A receiver registered in onCreate and removed in onDestroy feeds service and FCM
 * broadcasts into the on-screen log.
 */
package com.alrorix.android2.printer

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alrorix.android2.R
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.databinding.ActivityPrinterMainBinding
import com.alrorix.android2.databinding.DialogLanguageSelectorBinding
import com.alrorix.android2.databinding.DialogPermissionsBinding
import com.alrorix.android2.databinding.DialogPrinterSettingsBinding
import com.alrorix.android2.databinding.PanelPrinterLoginBinding
import com.alrorix.android2.databinding.PanelPrinterRestaurantBinding
import com.alrorix.android2.print.BillRenderer
import com.alrorix.android2.util.LocaleHelper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Printer and app settings: the four printers ("printer_settings", read by PrinterService and
 * PrinterForegroundService), paper sizes, beep, reverse print, table cleaning and language
 * (PrefsRepository), the printer login and restaurant ("AtposPrefs", read by the printer service
 * and PrinterFCMService) that start PrinterForegroundService, and the log of the service and of FCM.
 */
class PrinterMainActivity : AppCompatActivity() {
    /**
     * Set in onCreate before any lazy map or listener reads it; the two panel bindings are
     * inflated into containers inside it.
     */
    private lateinit var b: ActivityPrinterMainBinding
    private lateinit var login: PanelPrinterLoginBinding
    private lateinit var restaurant: PanelPrinterRestaurantBinding
    private lateinit var printerPrefs: SharedPreferences
    private lateinit var atposPrefs: SharedPreferences
    private lateinit var repo: PrefsRepository
    /**
     * Firestore document ids in the same order as the rows of the restaurant list, so a checked
     * position indexes straight into it; empty until loadRestaurants succeeds.
     */
    private var restaurantIds: List<String> = emptyList()
    /**
     * Held only while the permissions dialog is open, so that a permission result can redraw it;
     * while it is null, renderPermissions does nothing.
     */
    private var permissionsView: DialogPermissionsBinding? = null

    /** key prefix in "printer_settings" to (tile text, title) */
    private val printers by lazy {
        // Insertion order matters: onCreate zips these keys with its tile list by position, so
        // kitchen, bill, label, kiosk must match the row order there.
        linkedMapOf(
            "kitchen" to (b.textKitchenIP to getString(R.string.kitchen_printer)),
            "bill" to (b.textBillIP to getString(R.string.bill_printer)),
            "label" to (b.textLabelIP to "Máy in tem"),
            "kiosk" to (b.textKioskIP to getString(R.string.kiosk_printer)),
        )
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val jobId = intent.getStringExtra("jobId")
            when (intent.action) {
                PrinterForegroundService.ACTION_LOG_UPDATE -> appendLog(intent.getStringExtra(PrinterForegroundService.EXTRA_LOG_MESSAGE) ?: "")
                ACTION_FCM_PRINT_JOB -> appendLog("📥 FCM: lệnh in mới $jobId")
                // The label part shows tableName, or orderCode when no table is given, or nothing.
                ACTION_FCM_PRINT_ERROR -> appendLog("🚨 FCM: lỗi in $jobId (${intent.getStringExtra("printType") ?: ""} " +
                        "${intent.getStringExtra("tableName") ?: intent.getStringExtra("orderCode") ?: ""}): ${intent.getStringExtra("errorMessage")}")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPrinterMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        printerPrefs = getSharedPreferences("printer_settings", Context.MODE_PRIVATE)
        atposPrefs = getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE)
        repo = PrefsRepository(this)
        // Attaching to the parent puts each panel inside its container, so showing or hiding the
        // container shows or hides the panel.
        login = PanelPrinterLoginBinding.inflate(layoutInflater, b.loginPanel, true)
        restaurant = PanelPrinterRestaurantBinding.inflate(layoutInflater, b.restaurantPanel, true)
        b.toolbar.setNavigationOnClickListener { finish() }
        b.textVersion.text = "v" + packageManager.getPackageInfo(packageName, 0).versionName

        val tiles = listOf(
            Triple(b.kitchenPrinterLayout, b.btnKitchenSettings, b.btnTestKitchenPrint),
            Triple(b.billPrinterLayout, b.btnBillSettings, b.btnTestBillPrint),
            Triple(b.labelPrinterLayout, b.btnLabelSettings, b.btnTestLabelPrint),
            Triple(b.kioskPrinterLayout, b.btnKioskSettings, b.btnTestKioskPrint),
        )
        // zip pairs by position and stops at the shorter list, so a printer key without a tile row
        // would get no listeners.
        printers.keys.zip(tiles).forEach { (type, views) ->
            views.first.setOnClickListener { showPrinterDialog(type) }
            views.second.setOnClickListener { showPrinterDialog(type) }
            views.third.setOnClickListener { testPrint(type) }
        }
        refreshTiles()

        // Paper size is written both to PrefsRepository and to printer_settings, where testPrint
        // reads it back as "${type}PaperSize".
        bindPaper(b.radioKitchenPaperSize, b.kitchenPaper58.id, repo.kitchenPaperSize) { repo.kitchenPaperSize = it; savePrinter("kitchenPaperSize" to it) }
        bindPaper(b.radioBillPaperSize, b.billPaper58.id, repo.billPaperSize) { repo.billPaperSize = it; savePrinter("billPaperSize" to it) }
        // Beep defaults to on when it was never saved.
        b.switchPrintBeep.isChecked = printerPrefs.getBoolean("printBeep", true)
        b.switchPrintBeep.setOnCheckedChangeListener { _, on -> printerPrefs.edit().putBoolean("printBeep", on).apply() }
        b.switchReversePrint.isChecked = repo.reversePrintDirection
        b.switchReversePrint.setOnCheckedChangeListener { _, on -> repo.reversePrintDirection = on }
        b.switchTableCleaning.isChecked = repo.showTableCleaningStatus
        b.switchTableCleaning.setOnCheckedChangeListener { _, on -> repo.showTableCleaningStatus = on }
        // Kiosk mode shows the kiosk printer; it is on while a kiosk printer is configured.
        b.switchKioskMode.isChecked = describe("kiosk") != null
        // The switch only shows or hides the tile and saves nothing, so on the next start it again
        // follows whether a kiosk printer is configured.
        b.kioskPrinterLayout.isVisible = b.switchKioskMode.isChecked
        b.switchKioskMode.setOnCheckedChangeListener { _, on -> b.kioskPrinterLayout.isVisible = on }
        // The stored language is checked before the listener is attached, so restoring it does not
        // call setLanguage; an unknown value falls back to the Vietnamese button.
        b.radioLanguage.check(languageIds.entries.firstOrNull { it.value == repo.appLanguage }?.key ?: b.langVi.id)
        b.radioLanguage.setOnCheckedChangeListener { _, id -> languageIds[id]?.let { setLanguage(it) } }

        b.btnPermissions.setOnClickListener { showPermissionsDialog() }
        b.btnLogout.setOnClickListener { logout() }
        b.btnCopyLog.setOnClickListener {
            getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("printer log", b.textLog.text))
            Toast.makeText(this, "Đã sao chép nhật ký", Toast.LENGTH_SHORT).show()
        }
        login.btnLogin.setOnClickListener { signIn() }
        restaurant.btnConfirm.setOnClickListener {
            // checkedItemPosition stays INVALID_POSITION until a row is chosen, including while
            // the list is still loading.
            val pos = restaurant.restaurantListView.checkedItemPosition
            if (pos == ListView.INVALID_POSITION) Toast.makeText(this, getString(R.string.select_restaurant), Toast.LENGTH_SHORT).show()
            else saveRestaurant(restaurantIds[pos])
        }
        showPanels()

        // The service log arrives as a local broadcast and the FCM actions as normal broadcasts,
        // so one receiver is registered twice; RECEIVER_NOT_EXPORTED keeps other apps from sending
        // the FCM actions to it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter(PrinterForegroundService.ACTION_LOG_UPDATE))
        ContextCompat.registerReceiver(this, receiver, IntentFilter(ACTION_FCM_PRINT_JOB).apply { addAction(ACTION_FCM_PRINT_ERROR) },
            ContextCompat.RECEIVER_NOT_EXPORTED)
        // showLanguageSelector stays true until setLanguage clears it, so this dialog returns on
        // every start until a language is picked.
        if (repo.showLanguageSelector) showLanguageDialog()
    }

    override fun onDestroy() {
        // Both registrations made in onCreate are undone here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    private fun appendLog(message: String) {
        // Each entry is prefixed with the local time, e.g. "[14:05:09] message".
        b.textLog.append("[${SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())}] $message\n")
        // Posted, so the scroll runs after the TextView has laid out the new line.
        b.scrollView.post { b.scrollView.fullScroll(View.FOCUS_DOWN) }
    }

    private fun savePrinter(vararg kv: Pair<String, Any>) = printerPrefs.edit().apply {
        // Int values go through putInt; anything else is cast to String, so a value of any other
        // type would throw ClassCastException.
        kv.forEach { (k, v) -> if (v is Int) putInt(k, v) else putString(k, v as String) }
    }.apply()

    private fun bindPaper(group: RadioGroup, id58: Int, current: String, save: (String) -> Unit) {
        // The group's second child is taken as the 80mm button, so any stored value other than
        // "58mm" checks it.
        group.check(if (current == "58mm") id58 else group.getChildAt(1).id)
        group.setOnCheckedChangeListener { _, id -> save(if (id == id58) "58mm" else "80mm") }
    }

    /** What the print paths will use for this printer, or null when it is not configured. */
    private fun describe(type: String): String? {
        val address = printerPrefs.getString("${type}BluetoothAddress", "").orEmpty()
        val ip = printerPrefs.getString("${type}IP", "").orEmpty()
        return when {
            // The connection type defaults to LAN; a Bluetooth printer with no address counts as
            // unconfigured, even if an IP is still stored.
            printerPrefs.getString("${type}ConnectionType", "LAN") == "Bluetooth" -> address.ifEmpty { null }?.let { "Bluetooth: $it" }
            // For IP h with no saved port, this gives "h:9100".
            ip.isNotEmpty() -> "$ip:${printerPrefs.getInt("${type}Port", 9100)}"
            else -> null
        }
    }

    private fun refreshTiles() = printers.forEach { (type, v) -> v.first.text = describe(type) ?: getString(R.string.ip_not_set) }

    private fun showPrinterDialog(type: String) {
        val d = DialogPrinterSettingsBinding.inflate(layoutInflater)
        d.dialogTitle.text = printers.getValue(type).second
        var address = printerPrefs.getString("${type}BluetoothAddress", "").orEmpty()
        val ip = printerPrefs.getString("${type}IP", "").orEmpty()
        val port = printerPrefs.getInt("${type}Port", 9100)
        // The default port is hidden in the field, so IP h with port 9100 shows "h" and with port
        // 9101 shows "h:9101"; Save parses both forms back.
        d.editIP.setText(if (ip.isEmpty() || port == 9100) ip else "$ip:$port")
        if (address.isNotEmpty()) d.textBluetoothDevice.text = address
        // The switch always opens as enabled; turning it off and saving is the way to clear a
        // printer's settings.
        d.switchEnabled.isChecked = true
        // Attached before the initial check below, so that check also sets which of the LAN and
        // Bluetooth sections is visible.
        d.radioConnectionType.setOnCheckedChangeListener { _, id ->
            d.layoutLAN.isVisible = id == d.radioLAN.id
            d.layoutBluetooth.isVisible = id == d.radioBluetooth.id
        }
        d.radioConnectionType.check(if (printerPrefs.getString("${type}ConnectionType", "LAN") == "Bluetooth") d.radioBluetooth.id else d.radioLAN.id)
        val dialog = AlertDialog.Builder(this).setView(d.root).show()
        d.btnSelectBluetooth.setOnClickListener {
            // The picked address replaces the captured variable that Save reads; cancelling the
            // dialog drops it without writing anything.
            chooseBluetoothDevice { name, picked -> address = picked; d.textBluetoothDevice.text = "$name ($picked)" }
        }
        d.btnCancel.setOnClickListener { dialog.dismiss() }
        d.btnSave.setOnClickListener {
            val edit = printerPrefs.edit()
            if (!d.switchEnabled.isChecked) {
                // A disabled printer is an unconfigured one for every print path.
                listOf("IP", "Port", "BluetoothAddress", "ConnectionType").forEach { edit.remove(type + it) }
            } else if (d.radioBluetooth.isChecked) {
                // A Bluetooth save is refused until a device address is known, and the dialog
                // stays open.
                if (address.isEmpty()) { Toast.makeText(this, getString(R.string.bt_not_selected), Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                edit.putString("${type}ConnectionType", "Bluetooth").putString("${type}BluetoothAddress", address)
            } else {
                val text = d.editIP.text?.toString()?.trim().orEmpty()
                val host = text.substringBefore(':')
                // Text without a colon means port 9100; a non-numeric port such as "h:abc" gives
                // null and is rejected below, as is the empty host of ":9100".
                val newPort = if (':' in text) text.substringAfter(':').toIntOrNull() else 9100
                if (host.isEmpty() || newPort == null) { d.editIP.error = getString(R.string.ip_address); return@setOnClickListener }
                edit.putString("${type}ConnectionType", "LAN").putString("${type}IP", host).putInt("${type}Port", newPort)
            }
            // apply writes asynchronously but updates the in-memory values at once, so
            // refreshTiles and describe below already see the new settings.
            edit.apply()
            refreshTiles()
            appendLog("💾 ${printers.getValue(type).second}: ${describe(type) ?: getString(R.string.ip_not_set)}")
            dialog.dismiss()
        }
    }

    /** Lists the paired devices BluetoothScanner finds, likely printers first, and hands on the one picked. */
    private fun chooseBluetoothDevice(onPick: (String, String) -> Unit) {
        BluetoothScanner.scanBluetoothDevices(this, object : BluetoothScanner.ScannerCallback {
            // Both scanner callbacks switch to the UI thread before touching views or showing
            // dialogs.
            override fun onDevicesFound(devices: JSONArray) = runOnUiThread {
                // Sorting descending on the isPrinter flag puts printers first; the sort is
                // stable, so devices keep their order within each group.
                val list = (0 until devices.length()).map { devices.getJSONObject(it) }.sortedByDescending { it.optBoolean("isPrinter") }
                if (list.isEmpty()) {
                    Toast.makeText(this@PrinterMainActivity, "Không có thiết bị Bluetooth đã ghép nối", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                AlertDialog.Builder(this@PrinterMainActivity).setTitle(R.string.select_bluetooth)
                    .setItems(list.map { (if (it.optBoolean("isPrinter")) "🖨 " else "") + it.optString("name") + "\n" + it.optString("address") }.toTypedArray()) { _, i ->
                        onPick(list[i].optString("name"), list[i].optString("address"))
                    }.show()
            }

            override fun onError(error: String) = runOnUiThread {
                appendLog("❌ Bluetooth: $error")
                Toast.makeText(this@PrinterMainActivity, error, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun testPrint(type: String) {
        val title = printers.getValue(type).second
        // done switches to the UI thread because appendLog writes to views; msg is shown only on
        // failure.
        fun done(ok: Boolean, msg: String?) = runOnUiThread { appendLog(if (ok) "✅ In thử $title thành công" else "❌ In thử $title lỗi: $msg") }
        appendLog("🖨 In thử $title: ${describe(type) ?: getString(R.string.ip_not_set)}")
        // A LAN label printer speaks TSPL; every other printer gets an ESC/POS raster of a test image.
        if (type == "label" && printerPrefs.getString("labelConnectionType", "LAN") != "Bluetooth") {
            val ip = printerPrefs.getString("labelIP", "").orEmpty()
            // An empty label IP ends the test at once with a failure entry instead of trying to
            // connect.
            if (ip.isEmpty()) done(false, getString(R.string.ip_not_set))
            else TSPLLabelService(this) { Log.d(TAG, it) }.printTestLabel(ip, printerPrefs.getInt("labelPort", 9100)) { ok, msg -> done(ok, msg) }
            // Returning here keeps the label test from also sending the image job below.
            return
        }
        // Reads the value bindPaper saved; when none is saved, 80mm is used.
        val paper = printerPrefs.getString("${type}PaperSize", "80mm")
        // 58mm paper gets a test image 384 px wide; any other value gets 576 px.
        val image = BillRenderer.bitmapToBase64(testImage(if (paper == "58mm") 384 else 576, title))
        PrinterService(this) { Log.d(TAG, it) }.print(JSONObject().put("type", type).put("imageBase64", image)) { ok, msg -> done(ok, msg) }
    }

    private fun testImage(width: Int, title: String): Bitmap {
        // 160 px tall, which fits the three text lines drawn at baselines 50, 95 and 140.
        val bitmap = Bitmap.createBitmap(width, 160, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 28f }
        canvas.drawText("IN THỬ / TEST PRINT", 16f, 50f, paint)
        canvas.drawText(title, 16f, 95f, paint)
        canvas.drawText(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()), 16f, 140f, paint)
        return bitmap
    }

    private fun setLanguage(language: String) {
        // Cleared before the early return, so confirming the language already in use also stops
        // the first-run dialog.
        repo.showLanguageSelector = false
        if (language == repo.appLanguage) return
        repo.appLanguage = language
        LocaleHelper.apply(applicationContext, language)
        LocaleHelper.apply(this, language)
        // Keeps the settings radio in step when the change came from the dialog; if this check
        // fires the radio listener, setLanguage returns early because the language is already
        // stored. Callers only pass vi, ja or en, so first always finds a match.
        languageIds.entries.first { it.value == language }.key.let { if (b.radioLanguage.checkedRadioButtonId != it) b.radioLanguage.check(it) }
    }

    /**
     * Lazy because the radio ids come from b, which exists only after onCreate inflates it.
     */
    private val languageIds by lazy { mapOf(b.langVi.id to "vi", b.langJa.id to "ja", b.langEn.id to "en") }

    private fun showLanguageDialog() {
        val d = DialogLanguageSelectorBinding.inflate(layoutInflater)
        val ids = mapOf(d.radioVietnamese.id to "vi", d.radioJapanese.id to "ja", d.radioEnglish.id to "en")
        // Pre-checks the current language when it is one of the three.
        ids.entries.firstOrNull { it.value == repo.appLanguage }?.let { d.radioGroupLanguage.check(it.key) }
        val dialog = AlertDialog.Builder(this).setView(d.root).show()
        // A click, not a change of the check, so that choosing the pre-checked language closes the dialog too.
        ids.forEach { (id, language) -> d.root.findViewById<View>(id).setOnClickListener { dialog.dismiss(); setLanguage(language) } }
    }

    /** The permissions BluetoothScanner checks before it lists devices. */
    private val bluetoothPermissions =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        else arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)

    private fun showPermissionsDialog() {
        val d = DialogPermissionsBinding.inflate(layoutInflater)
        permissionsView = d
        // The dismiss listener drops permissionsView, so a later permission result does not write
        // to a closed dialog.
        val dialog = AlertDialog.Builder(this).setView(d.root).setOnDismissListener { permissionsView = null }.show()
        d.btnRefresh.setOnClickListener { renderPermissions() }
        // Opens this app's system settings page, where permissions that can no longer be requested
        // in-app can still be granted.
        d.btnOpenSettings.setOnClickListener {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
        d.btnClose.setOnClickListener { dialog.dismiss() }
        renderPermissions()
        val missing = bluetoothPermissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // Only missing permissions are requested; the answer returns through
        // onRequestPermissionsResult under REQUEST_PERMISSIONS.
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQUEST_PERMISSIONS)
    }

    private fun renderPermissions() {
        permissionsView?.textPermissionsList?.text = bluetoothPermissions.joinToString("\n") {
            (if (ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED) "✅ " else "❌ ") + it.substringAfterLast('.')
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSIONS) renderPermissions()
    }

    private fun showPanels() {
        val email = atposPrefs.getString("email", null)
        val restaurantId = atposPrefs.getString("restaurantId", null)
        // The login panel shows when no email is stored, the restaurant panel only after login
        // while no restaurant is saved, and neither once both exist.
        b.loginPanel.isVisible = email.isNullOrEmpty()
        b.restaurantPanel.isVisible = !b.loginPanel.isVisible && restaurantId.isNullOrEmpty()
        // The list is fetched again each time the restaurant panel appears.
        if (b.restaurantPanel.isVisible) loadRestaurants()
    }

    private fun signIn() {
        val email = login.editEmail.text.toString().trim()
        val password = login.editPassword.text.toString()
        if (email.isBlank() || password.isBlank()) {
            Toast.makeText(this, getString(R.string.error) + ": Email và mật khẩu không được để trống", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled while sign-in runs so it cannot be started twice; the finally block re-enables
        // it after success or failure.
        login.btnLogin.isEnabled = false
        lifecycleScope.launch {
            try {
                val user = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password).await().user
                    ?: throw IllegalStateException("Đăng nhập thất bại")
                // getIdToken(true) forces a refresh so the restaurantId claim is current; a
                // missing or non-string claim gives null.
                val rid = user.getIdToken(true).await().claims["restaurantId"] as? String
                atposPrefs.edit().putString("email", email).apply()
                appendLog("🔑 Đăng nhập: $email")
                // With a claim, the restaurant is saved and the service started at once; without
                // one, showPanels brings up the restaurant list.
                if (!rid.isNullOrBlank()) saveRestaurant(rid) else showPanels()
            } catch (e: Exception) {
                Toast.makeText(this@PrinterMainActivity, e.message ?: "Đăng nhập lỗi", Toast.LENGTH_SHORT).show()
            } finally {
                login.btnLogin.isEnabled = true
            }
        }
    }

    private fun loadRestaurants() {
        lifecycleScope.launch {
            try {
                val docs = FirebaseFirestore.getInstance().collection("restaurants").get().await().documents
                // Ids and names come from the same document list, so row i names restaurantIds[i];
                // a document without a name shows its id.
                restaurantIds = docs.map { it.id }
                restaurant.restaurantListView.adapter = ArrayAdapter(this@PrinterMainActivity, android.R.layout.simple_list_item_single_choice,
                    docs.map { it.getString("name") ?: it.id })
            } catch (e: Exception) {
                Toast.makeText(this@PrinterMainActivity, e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Saves the restaurant the printer service drains and starts the service for it. */
    private fun saveRestaurant(restaurantId: String) {
        // Saved before the service starts, and also passed to it as an intent extra.
        atposPrefs.edit().putString("restaurantId", restaurantId).apply()
        ContextCompat.startForegroundService(this, Intent(this, PrinterForegroundService::class.java).putExtra("restaurantId", restaurantId))
        appendLog("🚀 Dịch vụ in: $restaurantId")
        showPanels()
    }

    private fun logout() {
        // The email goes first: the service restarts itself on destroy while an email is stored.
        atposPrefs.edit().remove("email").remove("restaurantId").commit()
        stopService(Intent(this, PrinterForegroundService::class.java))
        FirebaseAuth.getInstance().signOut()
        appendLog("🛑 Đăng xuất, dịch vụ in đã dừng")
        // With both keys removed, this shows the login panel again.
        showPanels()
    }

    companion object {
        const val ACTION_FCM_PRINT_JOB = "com.alrorix.android2.printer.FCM_PRINT_JOB"
        const val ACTION_FCM_PRINT_ERROR = "com.alrorix.android2.printer.FCM_PRINT_ERROR"
        private const val TAG = "PrinterMainActivity"
        /**
         * Request code matched in onRequestPermissionsResult to redraw the permission list.
         */
        private const val REQUEST_PERMISSIONS = 41
    }
}
