/*
 * Lists the devices already bonded with the phone's Bluetooth adapter, flags each one that looks
 * like a printer, and delivers them as a JSON array. scanBluetoothDevices checks permissions on
 * the caller's thread, then does the adapter checks and builds the list on a new background
 * thread. Each device becomes an object with name, address, type and isPrinter. The array is
 * passed to RealtimeDBAPI.writeBluetoothDevices before the callback receives it. No discovery scan
 * is started, so unpaired printers never appear.
 */
package com.alrorix.android2.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BluetoothScanner {

    private static final String TAG = "BluetoothScanner";
    /**
     * Compared case-insensitively with each device's cached service UUID strings to mark
     * serial-port devices as printers.
     */
    private static final String UUID_SPP = "00001101-0000-1000-8000-00805F9B34FB";

    public interface ScannerCallback {
        /**
         * Receives every bonded device that converted without error, printers and non-printers
         * alike, on the background thread.
         */
        void onDevicesFound(JSONArray devices);
        void onError(String error);
    }

    /**
     * Scan paired Bluetooth devices
     * @param context Android context (required for permissions)
     * @param callback Callback when devices found
     */
    public static void scanBluetoothDevices(Context context, ScannerCallback callback) {
        // Check permissions
        if (!checkBluetoothPermission(context)) {
            Log.e(TAG, "\u274c Bluetooth permission not granted");
            // This error is reported on the caller's thread before any thread starts, unlike the
            // other errors, which come from the worker thread.
            callback.onError("Bluetooth permission not granted");
            return;
        }

        new Thread(() -> {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (bluetoothAdapter == null) {
                    Log.e(TAG, "\u274c Bluetooth not supported on this device");
                    callback.onError("Bluetooth not supported");
                    return;
                }

                if (!bluetoothAdapter.isEnabled()) {
                    Log.e(TAG, "\u274c Bluetooth is not enabled");
                    callback.onError("Bluetooth is not enabled. Please turn on Bluetooth.");
                    return;
                }

                // Get paired devices
                Set<BluetoothDevice> pairedDevices;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pairedDevices = bluetoothAdapter.getBondedDevices();
                } else {
                    pairedDevices = bluetoothAdapter.getBondedDevices();
                }

                Log.d(TAG, "\ud83d\udce1 Scanning paired devices...");

                ArrayList<JSONObject> deviceList = new ArrayList<>();

                // getBondedDevices returns an empty set when nothing is paired, which gives an
                // empty array that is still sent and delivered.
                for (BluetoothDevice device : pairedDevices) {
                    try {
                        String name = device.getName();
                        String address = device.getAddress();
                        int type = device.getType();

                        // Check if device looks like a printer
                        boolean isPrinter = false;
                        // Matching is a substring test on the upper-cased name; for example,
                        // "Xprinter XP-58" becomes "XPRINTER XP-58" and matches on PRINTER. A null
                        // name skips this test and leaves only the UUID check.
                        if (name != null) {
                            String nameUpper = name.toUpperCase();
                            isPrinter = nameUpper.contains("PRINTER") ||
                                    nameUpper.contains("PRINT") ||
                                    nameUpper.contains("XP-") ||
                                    nameUpper.contains("RP") ||
                                    nameUpper.contains("TSP") ||
                                    nameUpper.contains("SP-") ||
                                    nameUpper.contains("QP") ||
                                    nameUpper.contains("LP") ||
                                    nameUpper.contains("AP-");
                        }

                        // Check UUIDs if available (Android 12+)
                        if (!isPrinter && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            try {
                                // getUuids returns the UUIDs cached from the last service
                                // discovery, or null when none are cached, so a device never
                                // queried can only be flagged by its name.
                                ParcelUuid[] uuids = device.getUuids();
                                if (uuids != null) {
                                    for (ParcelUuid uuid : uuids) {
                                        // ParcelUuid.toString yields lowercase hex, which is why
                                        // the comparison ignores case against the upper-case
                                        // constant.
                                        if (uuid.toString().equalsIgnoreCase(UUID_SPP)) {
                                            isPrinter = true;
                                            break;
                                        }
                                    }
                                }
                            } catch (SecurityException e) {
                                // BLUETOOTH_CONNECT permission not granted
                            }
                        }

                        JSONObject deviceJson = new JSONObject();
                        // A null name is stored as a placeholder so that every entry carries a
                        // string name; address and type are stored as read.
                        deviceJson.put("name", name != null ? name : "Unknown Device");
                        deviceJson.put("address", address);
                        deviceJson.put("type", type);
                        deviceJson.put("isPrinter", isPrinter);

                        deviceList.add(deviceJson);

                        Log.d(TAG, "\ud83d\udcf1 Device found: " + name + " (" + address + ") - Is Printer: " + isPrinter);
                    } catch (Exception e) {
                        // A failure on one device drops only that device, and the loop goes on
                        // with the rest.
                        Log.e(TAG, "Error processing device: " + e.getMessage());
                    }
                }

                // Entry order follows the iteration order of the bonded set.
                JSONArray devicesArray = new JSONArray(deviceList);

                Log.d(TAG, "\u2705 Found " + deviceList.size() + " devices");

                // Send to Firebase
                sendToFirebase(devicesArray, context);

                // Callback
                callback.onDevicesFound(devicesArray);

            } catch (Exception e) {
                Log.e(TAG, "\u274c Error scanning Bluetooth: " + e.getMessage());
                // getMessage can be null, in which case onError receives null.
                callback.onError(e.getMessage());
            }
        }).start();
    }

    /**
     * Any exception thrown by the write is logged and swallowed, so onDevicesFound still runs
     * after a failed upload.
     */
    private static void sendToFirebase(JSONArray devices, Context context) {
        try {
            Log.d(TAG, "\ud83d\udce4 Sending devices to Firebase...");
            Log.d(TAG, "Devices JSON: " + devices.toString());

            // Send to Firebase using RealtimeDBAPI
            RealtimeDBAPI.writeBluetoothDevices(devices);

            Log.d(TAG, "\u2705 Devices sent to Firebase");
        } catch (Exception e) {
            Log.e(TAG, "\u274c Failed to send to Firebase: " + e.getMessage());
        }
    }

    /**
     * From Android 12 (API level S), BLUETOOTH_CONNECT and BLUETOOTH_SCAN replace the legacy
     * BLUETOOTH and BLUETOOTH_ADMIN pair. Both permissions of the pair for the running version
     * must be granted, and any denied one makes the scan fail at once.
     */
    private static boolean checkBluetoothPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ requires BLUETOOTH_CONNECT
            return context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                   context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        } else {
            return context.checkSelfPermission(android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                   context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
        }
    }
}
