/*
 * Drives BluetoothScanner.scanBluetoothDevices against Robolectric's shadow Bluetooth adapter and
 * permission state, and collects its single callback result through the scan helper. The first
 * test pairs two named devices. It checks the printer flag for each name and the Firestore
 * document the scan writes under the device model. The second test checks the two refusal
 * messages, permission first and adapter state second.
 */
package com.alrorix.android2.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Build
import com.alrorix.android2.waitUntil
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothScannerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    /**
     * Blocks until the scanner answers with either a device list or an error, then returns both
     * slots, and the slot that was not used stays null.
     */
    private fun scan(): Pair<JSONArray?, String?> {
        var found: JSONArray? = null
        var error: String? = null
        BluetoothScanner.scanBluetoothDevices(app, object : BluetoothScanner.ScannerCallback {
            override fun onDevicesFound(devices: JSONArray) { found = devices }
            override fun onError(e: String) { error = e }
        })
        waitUntil { found != null || error != null }
        return found to error
    }

    @Test
    fun scanListsPairedDevicesMarksPrintersAndPublishesThem() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        val devices = mapOf("00:11:22:33:44:01" to "XP-58 Printer", "00:11:22:33:44:02" to "Headset")
            .map { (address, name) -> adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) } }
        shadowOf(adapter).setBondedDevices(devices.toSet())

        // The two bonded devices come back keyed by name: "XP-58 Printer" is flagged as a printer
        // and "Headset" is not.
        val found = scan().first!!
        val byName = (0 until found.length()).associate { found.getJSONObject(it).let { d -> d.getString("name") to d.getBoolean("isPrinter") } }
        assertEquals(mapOf("XP-58 Printer" to true, "Headset" to false), byName)
        // The scan also stores the list in bluetoothDevices/{Build.MODEL}; only the addresses are
        // compared, as a set, so their order doesn't matter.
        val published = FirebaseFirestore.getInstance().collection("bluetoothDevices").document(Build.MODEL).get().result.get("devices") as List<*>
        assertEquals(setOf("00:11:22:33:44:01", "00:11:22:33:44:02"), published.map { (it as Map<*, *>)["address"] }.toSet())
    }

    @Test
    fun scanIsRefusedWithoutPermissionAndWithBluetoothOff() {
        // With nothing granted, the permission check fails first; once permissions are granted, a
        // disabled adapter gives its own message.
        assertEquals("Bluetooth permission not granted", scan().second)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(false)
        assertEquals("Bluetooth is not enabled. Please turn on Bluetooth.", scan().second)
    }
}
