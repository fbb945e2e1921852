/*
 * Sends raw ESC/POS bytes to a paired Bluetooth printer, or only checks that the printer accepts a
 * connection, each on a new background thread. Both methods follow the same path: get the default
 * adapter, stop early if it is missing or off, resolve the device from its address, open an RFCOMM
 * socket on the serial-port UUID, cancel discovery, then connect. Results reach the caller only
 * through the callback, and a null callback means nothing is reported. No state is kept between
 * calls, and each call opens and closes its own socket.
 */
package com.alrorix.android2.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth Printer Service
 * Handles printing ESC/POS data directly to Bluetooth printers via RFCOMM
 */
public class BluetoothPrinterService {

    private static final String TAG = "BluetoothPrinterService";
    
    // Standard UUID for Serial Port Profile (SPP) - Thermal printers
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Callback interface for Bluetooth print operations
     */
    public interface BluetoothPrintCallback {
        /**
         * Both callback methods are invoked on the worker thread, not the caller's thread, so an
         * implementation that updates UI must switch threads itself.
         */
        void onError(String error);
        void onSuccess(String message);
    }

    /**
     * Print ESC/POS data to Bluetooth printer
     * Runs in background thread to avoid blocking UI
     *
     * @param deviceAddress Bluetooth device address (MAC format)
     * @param escPosData ESC/POS command data
     * @param callback Result callback
     */
    public static void print(String deviceAddress, byte[] escPosData, BluetoothPrintCallback callback) {
        // The whole job runs on a new thread, so print returns before any connection is tried, and
        // the outcome is known only through the callback.
        new Thread(() -> {
            // Declared outside the try so the finally block can close the socket on every exit
            // after it was created.
            BluetoothSocket socket = null;
            
            try {
                Log.d(TAG, "Connecting to Bluetooth device: " + deviceAddress);
                
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null) {
                    if (callback != null) callback.onError("Bluetooth not supported on this device");
                    return;
                }

                if (!bluetoothAdapter.isEnabled()) {
                    if (callback != null) callback.onError("Bluetooth is disabled. Please enable Bluetooth.");
                    return;
                }

                // Get Bluetooth device
                BluetoothDevice device;
                try {
                    // getRemoteDevice only builds a device object from the address and does not
                    // contact the printer; a malformed address throws IllegalArgumentException,
                    // which falls to the outer catch and is reported as a print error.
                    device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                } catch (SecurityException e) {
                    if (callback != null) callback.onError("Need BLUETOOTH permission: " + e.getMessage());
                    return;
                }

                if (device == null) {
                    if (callback != null) callback.onError("Bluetooth device not found: " + deviceAddress);
                    return;
                }

                // Create RFCOMM socket connection
                Log.d(TAG, "Creating RFCOMM socket...");
                try {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Discovery is cancelled before connecting because an active scan slows RFCOMM
                    // connection setup.
                    bluetoothAdapter.cancelDiscovery();
                } catch (SecurityException e) {
                    if (callback != null) callback.onError("Need BLUETOOTH_ADMIN permission: " + e.getMessage());
                    return;
                }

                // Connect to device
                Log.d(TAG, "Connecting to device...");
                // connect blocks until the link is up or throws an IOException, which the outer
                // catch reports; the isConnected check below is a second guard.
                socket.connect();

                if (!socket.isConnected()) {
                    if (callback != null) callback.onError("Failed to connect to Bluetooth device");
                    return;
                }

                Log.d(TAG, "Connected successfully. Sending data...");

                // Send ESC/POS data
                OutputStream outputStream = socket.getOutputStream();
                // The whole buffer is written in one call; a null escPosData throws here and is
                // reported through onError.
                outputStream.write(escPosData);
                // flush pushes any buffered bytes out before the pause and the close that follow.
                outputStream.flush();

                // Give printer time to process
                Thread.sleep(500);

                Log.d(TAG, "Print completed successfully via Bluetooth");
                
                // Close immediately after print completion
                if (socket != null) {
                    try {
                        // Closing here rather than only in finally means the socket is already
                        // closed by the time onSuccess runs.
                        socket.close();
                        Log.d(TAG, "\u2705 Bluetooth socket closed immediately after print completion");
                    } catch (Exception e) {
                        Log.e(TAG, "Error closing Bluetooth socket", e);
                    }
                    socket = null; // Prevent double close in finally
                }
                
                if (callback != null) callback.onSuccess("In thanh cong qua Bluetooth!");

            } catch (Exception e) {
                Log.e(TAG, "Error printing via Bluetooth", e);
                // Every exception thrown after the early checks ends here, including an
                // IOException from connect or write and an InterruptedException from the sleep,
                // with its message appended to the error text.
                if (callback != null) callback.onError("Loi in Bluetooth: " + e.getMessage());
            } finally {
                // Close connection
                if (socket != null) {
                    try {
                        socket.close();
                        Log.d(TAG, "Bluetooth socket closed in finally block");
                    } catch (Exception e) {
                        Log.e(TAG, "Error closing Bluetooth socket in finally", e);
                    }
                }
            }
        }).start();
    }

    /**
     * Check if Bluetooth printer is reachable
     */
    public static void testConnection(String deviceAddress, BluetoothPrintCallback callback) {
        new Thread(() -> {
            BluetoothSocket socket = null;
            try {
                Log.d(TAG, "Testing Bluetooth connection to: " + deviceAddress);
                
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null) {
                    if (callback != null) callback.onError("Bluetooth not supported");
                    return;
                }

                if (!bluetoothAdapter.isEnabled()) {
                    if (callback != null) callback.onError("Bluetooth is disabled");
                    return;
                }

                // Unlike print, a SecurityException from these calls is not caught separately and
                // reaches the generic catch below.
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                bluetoothAdapter.cancelDiscovery();
                
                // Only the connection step is tested; no bytes are sent, and the finally block
                // closes the socket straight afterwards.
                socket.connect();
                
                if (socket.isConnected()) {
                    Log.d(TAG, "Bluetooth connection test successful");
                    if (callback != null) callback.onSuccess("Ket noi Bluetooth thanh cong!");
                } else {
                    if (callback != null) callback.onError("Failed to connect");
                }

            } catch (Exception e) {
                Log.e(TAG, "Bluetooth connection test failed", e);
                if (callback != null) callback.onError("Test that bai: " + e.getMessage());
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        Log.e(TAG, "Error closing socket", e);
                    }
                }
            }
        }).start();
    }
}
