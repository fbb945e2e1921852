/*
 * Copies each JSON object of the array, key by key, into a map and writes the list under
 * "devices", with a server-side timestamp, as one Firestore document named after Build.MODEL.
 * Phones of the same model therefore write to the same document.
 */
package com.alrorix.android2.printer;

import android.os.Build;

import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Publishes the Bluetooth devices that BluetoothScanner finds to the database, one document per
 * device model in "bluetoothDevices", replaced by each scan.
 */
public class RealtimeDBAPI {
    /**
     * An entry that is not a JSON object makes getJSONObject throw JSONException before anything
     * is written.
     */
    public static void writeBluetoothDevices(JSONArray devices) throws JSONException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            Map<String, Object> map = new HashMap<>();
            // Only top-level keys are copied; a nested JSON value goes into the map as it stands.
            for (Iterator<String> keys = device.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, device.get(key));
            }
            list.add(map);
        }
        Map<String, Object> doc = new HashMap<>();
        doc.put("devices", list);
        doc.put("updatedAt", FieldValue.serverTimestamp());
        FirebaseFirestore.getInstance().collection("bluetoothDevices").document(Build.MODEL).set(doc);
    }
}
