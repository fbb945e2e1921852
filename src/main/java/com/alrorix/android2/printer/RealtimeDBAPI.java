package com.alrorix.android2.printer;

import org.json.JSONArray;

/**
 * Publishes the Bluetooth devices that BluetoothScanner finds; completed by the settings issue.
 */
public class RealtimeDBAPI {
    public static void writeBluetoothDevices(JSONArray devices) {
        throw new UnsupportedOperationException("Bluetooth device publishing is not written yet");
    }
}
