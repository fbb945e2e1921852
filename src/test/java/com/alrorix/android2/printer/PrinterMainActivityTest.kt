/*
 * Robolectric tests that drive PrinterMainActivity through its buttons and dialogs. They check the
 * results in two preference files: "AtposPrefs" holds the login and "printer_settings" holds the
 * printers and switches. They also check the service start and stop intents queued on the
 * application shadow, and the text of the log view. Each test first calls open(), which writes the
 * login and first-run flags before the activity is built. Asynchronous work such as Firebase
 * sign-in, socket printing, the Bluetooth scan and broadcasts is awaited with waitUntil before
 * anything is asserted.
 */
package com.alrorix.android2.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alrorix.android2.R
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.waitUntil
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PrinterMainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Login state is the "email" and "restaurantId" keys: open() writes them, login is expected to
     * write them and logout to remove both.
     */
    private val atpos = app.getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE)
    private val printerPrefs = app.getSharedPreferences("printer_settings", Context.MODE_PRIVATE)
    /**
     * Captured when the test instance is built, so restoreLocale can undo the Locale.setDefault
     * done by the language test.
     */
    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    /**
     * The login keys are written with commit() so they are on disk before setup() runs the
     * activity lifecycle; firstRun sets showLanguageSelector so the language dialog appears on
     * open.
     */
    private fun open(loggedIn: Boolean = true, firstRun: Boolean = false): PrinterMainActivity {
        if (loggedIn) atpos.edit().putString("email", "staff@example.com").putString("restaurantId", "pm-r0").commit()
        PrefsRepository(app).showLanguageSelector = firstRun
        return Robolectric.buildActivity(PrinterMainActivity::class.java).setup().get()
    }

    private fun <T : View> PrinterMainActivity.v(id: Int) = findViewById<T>(id)
    /**
     * Casts the most recently shown dialog, so it fails if no dialog has been shown or the latest
     * one is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Looks the id up inside the latest dialog; the !! fails the test at once if that dialog lacks
     * the view.
     */
    private fun <T : View> d(id: Int) = dialog().findViewById<T>(id)!!
    /**
     * Each call pops one intent from the shadow's queue of started services and returns null when
     * the queue is empty.
     */
    private fun startedService() = shadowOf(app).nextStartedService

    @Test
    fun loginPanelRefusesBlanksThenSavesAtposPrefsAndStartsPrinterService() {
        // Clears any signed-in Firebase user so the activity shows its login panel.
        FirebaseAuth.getInstance().signOut()
        val a = open(loggedIn = false)
        assertEquals(View.VISIBLE, a.v<View>(R.id.loginPanel).visibility)
        // With both fields blank the click must not start the printer service.
        a.v<View>(R.id.btnLogin).performClick()
        assertNull(startedService())

        a.v<EditText>(R.id.editEmail).setText("staff@example.com")
        a.v<EditText>(R.id.editPassword).setText("staff1234")
        a.v<View>(R.id.btnLogin).performClick()
        // Sign-in completes asynchronously; the login panel hides only once it succeeds.
        waitUntil { a.v<View>(R.id.loginPanel).visibility == View.GONE }
        assertEquals(View.GONE, a.v<View>(R.id.restaurantPanel).visibility)
        assertEquals("staff@example.com", atpos.getString("email", null))
        // The restaurant comes from the account itself, since the restaurant picker never becomes
        // visible.
        assertEquals("demo-restaurant", atpos.getString("restaurantId", null))
        val service = startedService()
        assertEquals(PrinterForegroundService::class.java.name, service.component?.className)
        assertEquals("demo-restaurant", service.getStringExtra("restaurantId"))
    }

    @Test
    fun accountWithoutClaimPicksItsRestaurantInThePanel() {
        // Seeds a restaurant document so the picker can list it by its name.
        FirebaseFirestore.getInstance().collection("restaurants").document("pm-r1").set(mapOf("name" to "Quán PM"))
        val a = open(loggedIn = false)
        a.v<EditText>(R.id.editEmail).setText("picker@example.com")
        a.v<EditText>(R.id.editPassword).setText("picker1234")
        a.v<View>(R.id.btnLogin).performClick()
        val list = a.v<ListView>(R.id.restaurantListView)
        // The panel and its adapter appear after the async sign-in and restaurant lookup, so both
        // are awaited.
        waitUntil { a.v<View>(R.id.restaurantPanel).visibility == View.VISIBLE && list.adapter != null }
        // Finds the row whose item equals the restaurant name and checks it; first() throws if
        // that name is not listed.
        list.setItemChecked((0 until list.count).first { list.getItemAtPosition(it) == "Quán PM" }, true)
        a.v<View>(R.id.btnConfirm).performClick()

        assertEquals("pm-r1", atpos.getString("restaurantId", null))
        assertEquals("pm-r1", startedService().getStringExtra("restaurantId"))
        assertEquals(View.GONE, a.v<View>(R.id.restaurantPanel).visibility)
    }

    @Test
    fun logoutStopsPrinterServiceAndShowsLogin() {
        val a = open()
        assertEquals(View.GONE, a.v<View>(R.id.loginPanel).visibility)
        a.v<View>(R.id.btnLogout).performClick()
        // The stop request is read from the shadow's queue of stopped services.
        assertEquals(PrinterForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertNull(atpos.getString("email", null))
        assertNull(atpos.getString("restaurantId", null))
        assertEquals(View.VISIBLE, a.v<View>(R.id.loginPanel).visibility)
    }

    @Test
    fun printerTileSavesLanPrinterAndTestPrintReachesIt() {
        // use() closes the fake printer's server socket when the block ends, even if an assertion
        // fails.
        FakePrinter().use { printer ->
            val a = open()
            a.v<View>(R.id.kitchenPrinterLayout).performClick()
            // Host and port go into one field; the save is expected to split them into kitchenIP
            // and kitchenPort.
            d<EditText>(R.id.editIP).setText("127.0.0.1:${printer.port}")
            d<View>(R.id.btnSave).performClick()
            assertEquals("LAN", printerPrefs.getString("kitchenConnectionType", null))
            assertEquals("127.0.0.1", printerPrefs.getString("kitchenIP", null))
            assertEquals(printer.port, printerPrefs.getInt("kitchenPort", 0))
            assertEquals("127.0.0.1:${printer.port}", a.v<TextView>(R.id.textKitchenIP).text.toString())

            // Selecting 58mm paper before the test print sets the raster width checked below.
            a.v<View>(R.id.kitchenPaper58).performClick()
            a.v<View>(R.id.btnTestKitchenPrint).performClick()
            waitUntil(15000) { printer.received.isNotEmpty() }
            // single() also proves exactly one connection arrived; a width of 48 bytes is 48 × 8 =
            // 384 dots per raster line.
            assertEquals(48, printer.received.single().raster()!!.first)
            // The success line reaches the log only after the print job finishes, hence the long
            // timeout.
            waitUntil(15000) { "✅ In thử Máy in bếp thành công" in a.v<TextView>(R.id.textLog).text }

            // A printer switched off is saved as not configured.
            a.v<View>(R.id.btnKitchenSettings).performClick()
            // Toggling the enabled switch off before saving must remove the saved IP, so the tile
            // falls back to the "not set" text.
            d<View>(R.id.switchEnabled).performClick()
            d<View>(R.id.btnSave).performClick()
            assertFalse(printerPrefs.contains("kitchenIP"))
            assertEquals(a.getString(R.string.ip_not_set), a.v<TextView>(R.id.textKitchenIP).text.toString())
        }
    }

    @Test
    fun printerDialogTakesTheBluetoothDeviceTheScannerFinds() {
        // Both Bluetooth permissions are granted up front so the scan is not refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // One paired device with a name, so the chooser list has exactly one row.
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("00:11:22:33:44:66").also { shadowOf(it).setName("TSP100") }))
        val a = open()
        a.v<View>(R.id.btnLabelSettings).performClick()
        val settings = dialog()
        d<View>(R.id.radioBluetooth).performClick()
        assertEquals(View.VISIBLE, d<View>(R.id.layoutBluetooth).visibility)
        d<View>(R.id.btnSelectBluetooth).performClick()
        // The device chooser opens as a new dialog; the settings dialog is kept in settings
        // because dialog() now returns the chooser.
        waitUntil { dialog() !== settings }
        dialog().listView.performItemClick(null, 0, 0)
        // The picked device is shown as "name (address)" in the settings dialog.
        assertEquals("TSP100 (00:11:22:33:44:66)", settings.findViewById<TextView>(R.id.textBluetoothDevice)!!.text.toString())
        settings.findViewById<View>(R.id.btnSave)!!.performClick()
        assertEquals("Bluetooth", printerPrefs.getString("labelConnectionType", null))
        assertEquals("00:11:22:33:44:66", printerPrefs.getString("labelBluetoothAddress", null))
        assertEquals("Bluetooth: 00:11:22:33:44:66", a.v<TextView>(R.id.textLabelIP).text.toString())
    }

    @Test
    fun switchesPaperKioskAndLanguageAreSavedWhereTheAppReadsThem() {
        // firstRun makes the language selector dialog show on open.
        val a = open(firstRun = true)
        val repo = PrefsRepository(app)
        // One click must save "ja", clear the first-run flag and change the JVM default locale.
        d<View>(R.id.radioJapanese).performClick()
        assertEquals("ja", repo.appLanguage)
        assertFalse(repo.showLanguageSelector)
        assertEquals("ja", Locale.getDefault().language)
        a.v<View>(R.id.langEn).performClick()
        assertEquals("en", repo.appLanguage)
        // Opens a second activity with the first-run flag set again; a still refers to the first
        // activity.
        open(firstRun = true)
        d<View>(R.id.radioEnglish).performClick()
        assertFalse(dialog().isShowing)
        assertFalse(repo.showLanguageSelector)

        // Each control is clicked once; the asserts below show the state each click leaves: beep
        // off, reverse on, table cleaning off, bill paper 58mm.
        listOf(R.id.switchPrintBeep, R.id.switchReversePrint, R.id.switchTableCleaning, R.id.billPaper58).forEach { a.v<View>(it).performClick() }
        // The default of true means this passes only if false was actually written.
        assertFalse(printerPrefs.getBoolean("printBeep", true))
        assertTrue(repo.reversePrintDirection)
        assertFalse(repo.showTableCleaningStatus)
        assertEquals("58mm", repo.billPaperSize)
        assertEquals("58mm", printerPrefs.getString("billPaperSize", null))
        // The kiosk printer tile stays hidden until kiosk mode is switched on.
        assertEquals(View.GONE, a.v<View>(R.id.kioskPrinterLayout).visibility)
        a.v<View>(R.id.switchKioskMode).performClick()
        assertEquals(View.VISIBLE, a.v<View>(R.id.kioskPrinterLayout).visibility)
    }

    @Test
    fun logShowsServiceLogAndFcmBroadcastsAndCopies() {
        val a = open()
        // A local broadcast carrying a service log line must be appended to the log view.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(PrinterForegroundService.ACTION_LOG_UPDATE)
            .putExtra(PrinterForegroundService.EXTRA_LOG_MESSAGE, "✅ In thành công (1)"))
        val fcm = Robolectric.buildService(PrinterFCMService::class.java).create().get()
        fun message(vararg data: Pair<String, String>) = RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build()
        fcm.onMessageReceived(message("jobId" to "job-7", "type" to "kitchen"))
        // An error message with a job, error text and table name must show all three in the log.
        fcm.onMessageReceived(message("jobId" to "job-8", "type" to "print_error", "errorMessage" to "Hết giấy", "tableName" to "B3"))
        // An error with no jobId is sent as well; the line count below shows it adds no log line.
        fcm.onMessageReceived(message("type" to "print_error"))
        val log = a.v<TextView>(R.id.textLog)
        waitUntil { "job-8" in log.text }
        listOf("✅ In thành công (1)", "FCM: lệnh in mới job-7", "job-8", "B3", "Hết giấy").forEach { assertTrue(it, it in log.text) }
        // Three non-empty lines: the broadcast line, job-7 and job-8.
        assertEquals(3, log.text.lines().count { it.isNotEmpty() })
        // Exactly two broadcasts have FCM_PRINT in their action, and each is limited to this app's
        // package.
        assertEquals(listOf(app.packageName, app.packageName), shadowOf(app).broadcastIntents.filter { "FCM_PRINT" in it.action!! }.map { it.`package` })

        a.v<View>(R.id.btnCopyLog).performClick()
        // The copy button must put the whole log text into the clipboard's first item.
        assertEquals(log.text.toString(), app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun permissionsDialogAsksForWhatTheBluetoothScannerChecks() {
        val a = open()
        a.v<View>(R.id.btnPermissions).performClick()
        // Before any grant, both permissions are listed as denied.
        assertEquals("❌ BLUETOOTH_CONNECT\n❌ BLUETOOTH_SCAN", d<TextView>(R.id.textPermissionsList).text.toString())
        // Opening the dialog also requests exactly these two permissions, in this order.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // Refresh re-reads the grants, so both now show as granted.
        d<View>(R.id.btnRefresh).performClick()
        assertEquals("✅ BLUETOOTH_CONNECT\n✅ BLUETOOTH_SCAN", d<TextView>(R.id.textPermissionsList).text.toString())
    }
}
