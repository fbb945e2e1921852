package com.alrorix.android2.printer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

import com.alrorix.android2.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM Service for receiving push messages about print jobs and print errors
 */
public class PrinterFCMService extends FirebaseMessagingService {
    private static final String TAG = "PrinterFCMService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Messages without a data payload are only logged.
        Log.d(TAG, "\ud83d\udce8 FCM message received from: " + remoteMessage.getFrom());

        // Check if message contains data payload
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "\ud83d\udce6 Message data payload: " + remoteMessage.getData());

            // stop_error_sound is checked before the jobId check, so it is handled even when jobId
            // is absent.
            String jobId = remoteMessage.getData().get("jobId");
            String type = remoteMessage.getData().get("type");
            
            // Handle stop error sound command first
            if ("stop_error_sound".equals(type)) {
                Log.d(TAG, "\ud83d\udd07 [FCM] Received stop_error_sound message");
                handleStopErrorSound(remoteMessage.getData());
                return; // Don't process further
            }
            
            // Any other message without a jobId is ignored.
            if (jobId != null) {
                // Check if it's an error notification
                if ("print_error".equals(type)) {
                    Log.d(TAG, "\ud83d\udea8 Print error notification via FCM: " + jobId);
                    handlePrintError(remoteMessage.getData());
                } else {
                    // It's a new print job notification
                    Log.d(TAG, "\ud83c\udd95 New print job via FCM: " + jobId + " (type: " + type + ")");
                    
                    // Any type other than print_error, including a missing type, is treated as a
                    // new print job.
                    notifyMainActivity(jobId);
                }
            }
        }

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Each token refresh subscribes again to the restaurant topic.
        Log.d(TAG, "\ud83d\udd11 FCM token refreshed: " + token);

        // Subscribe to restaurant topic for this device
        subscribeToRestaurantTopic();
    }

    /**
     * Subscribe to FCM topic for restaurant
     */
    private void subscribeToRestaurantTopic() {
        try {
            android.content.SharedPreferences prefs =
                    getSharedPreferences("AtposPrefs", MODE_PRIVATE);
            // "default" is the fallback for a missing key and means no restaurant is stored; no
            // topic is subscribed then.
            String restaurantId = prefs.getString("restaurantId", "default");

            if (!"default".equals(restaurantId)) {
                // Topic name is "restaurant-" plus the id, for example restaurant-42 for id 42.
                String topic = "restaurant-" + restaurantId;
                FirebaseMessaging.getInstance().subscribeToTopic(topic)
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "\u2705 Subscribed to topic: " + topic);
                            } else {
                                Log.e(TAG, "\u274c Failed to subscribe to topic: " + topic,
                                        task.getException());
                            }
                        });
            } else {
                Log.w(TAG, "\u26a0\ufe0f Cannot subscribe to topic - no valid restaurantId");
            }
        } catch (Exception e) {
            Log.e(TAG, "\u274c Error subscribing to restaurant topic", e);
        }
    }

    /**
     * Notify MainActivity about new print job
     */
    private void notifyMainActivity(String jobId) {
        // Send broadcast to MainActivity
        Intent intent = new Intent(
                "com.alrorix.android2.printer.FCM_PRINT_JOB");
        // The action string must match the receiver's IntentFilter for the broadcast to arrive.
        // Only this app receives it.
        intent.setPackage(getPackageName());
        intent.putExtra("jobId", jobId);
        sendBroadcast(intent);

        Log.d(TAG, "\ud83d\udce2 Broadcast sent to MainActivity for job: " + jobId);
    }
    
    /**
     * Handle print error notification
     */
    private void handlePrintError(Map<String, String> data) {
        String jobId = data.get("jobId");
        String errorMessage = data.get("errorMessage");
        String timestamp = data.get("timestamp");
        String restaurantId = data.get("restaurantId");
        String orderCode = data.get("orderCode");
        String tableName = data.get("tableName");
        String printType = data.get("printType");
        
        Log.d(TAG, "\ud83d\udea8 Handling print error - Job: " + jobId + ", Error: " + errorMessage);
        
        // Send broadcast to MainActivity with the error details
        Intent intent = new Intent(
                "com.alrorix.android2.printer.FCM_PRINT_ERROR");
        // Fields are forwarded unchanged; any key missing from the payload becomes a null extra.
        // Only this app receives it.
        intent.setPackage(getPackageName());
        intent.putExtra("jobId", jobId);
        intent.putExtra("errorMessage", errorMessage);
        intent.putExtra("timestamp", timestamp);
        intent.putExtra("restaurantId", restaurantId);
        intent.putExtra("orderCode", orderCode);
        intent.putExtra("tableName", tableName);
        intent.putExtra("printType", printType);
        sendBroadcast(intent);
        
        Log.d(TAG, "\ud83d\udce2 Error broadcast sent to MainActivity for job: " + jobId);
    }
    
    /**
     * Play new order arrival sound
     */
    private void playNewOrderSound() {
        try {
            Log.d(TAG, "\ud83d\udd0a Playing new order sound...");
            
            // Play in background thread to avoid blocking
            new Thread(() -> {
                MediaPlayer mediaPlayer = null;
                try {
                    // create() returns null when the player cannot be built, which is handled
                    // below.
                    mediaPlayer = MediaPlayer.create(PrinterFCMService.this, R.raw.order);
                    if (mediaPlayer != null) {
                        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                        // The loop polls every 100 ms so the thread, and with it the finally
                        // block, lasts until playback ends.
                        mediaPlayer.start();
                        
                        // Keep thread alive while playing
                        while (mediaPlayer.isPlaying()) {
                            Thread.sleep(100);
                        }
                        Log.d(TAG, "\u2705 New order sound completed");
                    } else {
                        Log.e(TAG, "\u274c Failed to create MediaPlayer - file may be missing");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "\u274c Error playing new order sound: " + e.getMessage(), e);
                } finally {
                    if (mediaPlayer != null) {
                        try {
                            mediaPlayer.release();
                        } catch (Exception e) {
                            Log.e(TAG, "Error releasing MediaPlayer", e);
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, "\u274c Error in playNewOrderSound: " + e.getMessage(), e);
        }
    }
    
    /**
     * Handle stop error sound command from Firebase
     */
    private void handleStopErrorSound(Map<String, String> data) {
        try {
            String jobId = data.get("jobId");
            String action = data.get("action");
            
            Log.d(TAG, "\ud83d\udd07 [FCM DIRECT] Stop error sound request - Job: " + jobId + ", Action: " + action);
            
            // The request is only logged; no sound is controlled here
            Log.d(TAG, "\ud83d\udd07 [FCM DIRECT] Stop error sound request received but ignored - Job: " + jobId + ", Action: " + action);
            
        } catch (Exception e) {
            Log.e(TAG, "\u274c [FCM DIRECT] Error handling stop error sound", e);
        }
    }
}
