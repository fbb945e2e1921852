/*
 * Runs a foreground service that receives print jobs from a SimplePrintJobHandler, prints each
 * one, and returns a PrintResult. The handler is built with a processor that calls
 * processPrintJob. For each job, processPrintJob may first render structured data into a base64
 * PNG. It then picks the printer settings for the job type from SharedPreferences, waits if the
 * same printer printed moments ago, and sends the job over Bluetooth (ESC/POS bytes) or LAN
 * (ESC/POS raster, or TSPL for labels). Each send is asynchronous, and the job thread blocks on a
 * per-job lock until the callback fires or a timeout passes. onCreate must start foreground and
 * the locks before the handler starts. The static per-printer timestamp map is shared by all
 * instances, while the counters belong to one instance. onDestroy and onTaskRemoved start the
 * service again, so the handler keeps running after the app is closed.
 */
package com.alrorix.android2.printer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrorix.android2.R;
import com.alrorix.android2.data.CartItemModel;
import com.alrorix.android2.data.OrderModel;
import com.alrorix.android2.data.RestaurantInfo;
import com.alrorix.android2.print.BillRenderer;
import com.alrorix.android2.print.KitchenRenderer;
import com.alrorix.android2.print.ReceiptRenderer;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrinterForegroundService extends Service {

    private static final String TAG = "PrinterForegroundService";
    private static final String CHANNEL_ID = "PrinterServiceChannel";
    /**
     * One id is used by startForeground and updateNotification, so every status update replaces
     * the foreground notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 1001;
    
    /**
     * In-process receivers register for this action and read the text from EXTRA_LOG_MESSAGE;
     * broadcastLog is the only sender shown.
     */
    public static final String ACTION_LOG_UPDATE = "com.alrorix.android2.printer.LOG_UPDATE";
    public static final String EXTRA_LOG_MESSAGE = "log_message";
    
    // Throttle/delay khi in cùng máy in (LAN IP hoặc Bluetooth MAC)
    private static final long DELAY_SAME_PRINTER_MS = 500;
    /**
     * Static, so the timestamps survive a service restart and are shared by every job thread. Keys
     * come from toPrinterKey, and values are System.currentTimeMillis() of the last successful
     * print to that printer.
     */
    private static final Map<String, Long> lastPrintTimeByPrinter = new ConcurrentHashMap<>();
    
    /**
     * Replaced as a whole by startPrintJobHandler; at most one instance is meant to be running,
     * which the static singleton checks enforce.
     */
    private SimplePrintJobHandler printJobHandler;
    private String restaurantId;
    private String deviceId; // Device ID passed to the print job handler
    private PrinterService printerService;
    private TSPLLabelService tsplLabelService;
    private android.os.PowerManager.WakeLock wakeLock;
    private android.net.wifi.WifiManager.WifiLock wifiLock;
    /**
     * Both counters start at zero for each new service instance and only ever grow; they feed the
     * notification text.
     */
    private int printedJobsCount = 0;
    private int failedJobsCount = 0;
    /**
     * Kept so onDestroy can remove the same listener object it added.
     */
    private FirebaseAuth.IdTokenListener idTokenListener;
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "🚀 Service onCreate - STARTING");
        
        // Falls back to "default-restaurant" when nothing is stored; a restaurantId extra in
        // onStartCommand may replace it afterwards.
        android.content.SharedPreferences prefs = getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE);
        restaurantId = prefs.getString("restaurantId", "default-restaurant");
        
        deviceId = android.provider.Settings.Secure.getString(
                getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        
        Log.d(TAG, "📍 Loaded restaurantId: " + restaurantId);
        Log.d(TAG, "📱 Device ID: " + deviceId);
        
        // These two services log only to logcat, while the job handler logs through broadcastLog,
        // which also reaches the UI.
        printerService = new PrinterService(this, msg -> Log.d(TAG, "[PrinterService] " + msg));
        tsplLabelService = new TSPLLabelService(this, msg -> Log.d(TAG, "[TSPL] " + msg));
        
        Log.d(TAG, "✅ PrinterService and TSPLLabelService initialized");
        
        // The wake lock is acquired only here and has a 10 minute timeout, so it keeps the CPU
        // awake only for the first ten minutes of this instance.
        acquireWakeLock();
        createWifiLock();
        // On Android O and later the channel must exist before startForeground posts a
        // notification on it, so the order of these two calls matters.
        createNotificationChannel();
        // Called in onCreate, before any polling starts, so a start through startForegroundService
        // meets the platform's deadline for promoting the service to the foreground.
        startForeground(NOTIFICATION_ID, buildNotification("Đang khởi động..."));
        
        Log.d(TAG, "✅ Notification created, starting print job handler...");
        
        Log.d(TAG, "🔧 [SERVICE] Using SimplePrintJobHandler (NEW MECHANISM)");
        // Starts with the restaurantId loaded from preferences; onStartCommand rebuilds the
        // handler if an intent brings a different id.
        startPrintJobHandler();
        
        // Log Firebase ID token refreshes.
        idTokenListener = auth -> Log.d(TAG, "🔑 [AUTH] Firebase ID token refreshed automatically");
        // The listener only logs; it does not change how jobs are fetched.
        FirebaseAuth.getInstance().addIdTokenListener(idTokenListener);
        
        Log.d(TAG, "🚀 Service onCreate - COMPLETED");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "📱 Service onStartCommand CALLED");
        // With START_STICKY the system may restart the service with a null intent, so in that case
        // the id loaded in onCreate is kept.
        if (intent != null && intent.hasExtra("restaurantId")) {
            String newRestaurantId = intent.getStringExtra("restaurantId");
            Log.d(TAG, "📥 Received restaurantId from intent: " + newRestaurantId);
            // An unchanged id does nothing, so the repeated starts from onDestroy and
            // onTaskRemoved do not rebuild a running handler.
            if (newRestaurantId != null && !newRestaurantId.equals(restaurantId)) {
                Log.d(TAG, "🔄 Updating restaurantId from " + restaurantId + " to " + newRestaurantId);
                restaurantId = newRestaurantId;
                if (printJobHandler != null) {
                    printJobHandler.stop();
                }
                startPrintJobHandler();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
    
    /**
     * Tears down any running handler first, then builds a new one. It checks the class-wide active
     * handler, which may belong to another service instance, and then this instance's own
     * reference. This runs on the thread that calls onCreate and onStartCommand (the main thread
     * for a Service), so the 500 ms sleep blocks that thread. If construction throws,
     * printJobHandler stays null and the notification shows the error.
     */
    private void startPrintJobHandler() {
        // ✅ CRITICAL: Stop existing handler if any (singleton enforced)
        if (SimplePrintJobHandler.isAnyHandlerActive()) {
            broadcastLog("🛑 [SERVICE] Stopping existing active handler (singleton)");
            SimplePrintJobHandler.stopActiveHandler();
            try {
                // Gives the stopped handler time to finish before a new one starts; if
                // interrupted, the interrupt flag is restored and startup goes on at once.
                Thread.sleep(500); // Wait for handler to stop
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        
        // ✅ CRITICAL: Stop local handler reference if exists
        if (printJobHandler != null) {
            broadcastLog("🛑 Stopping local handler reference");
            printJobHandler.stop();
            printJobHandler = null;
        }
        
        // ✅ Create new handler
        broadcastLog("🎧 [SERVICE] Starting SimplePrintJobHandler (singleton)");
        broadcastLog("📍 Restaurant: " + restaurantId);
        
        try {
            // The anonymous processor only forwards to processPrintJob, which blocks while it
            // waits for a print callback (up to 15 s on Bluetooth, 60 s per LAN send). Log lines
            // from the handler go through broadcastLog, so they reach the UI as well.
            printJobHandler = new SimplePrintJobHandler(
                restaurantId,
                deviceId,
                new SimplePrintJobHandler.PrintJobProcessor() {
                    @Override
                    public SimplePrintJobHandler.PrintResult process(String jobId, SimplePrintJobHandler.PrintJobData jobData) {
                        return processPrintJob(jobId, jobData);
                    }
                },
                PrinterForegroundService.this::broadcastLog
            );
            
            printJobHandler.start();
            
            broadcastLog("✅ [SERVICE] Handler started - Polling every 2s (singleton enforced)");
            updateNotification("✅ Sẵn sàng nhận lệnh in (Restaurant: " + restaurantId + ")");
        } catch (Exception e) {
            broadcastLog("❌ [SERVICE] Error: " + e.getMessage());
            updateNotification("❌ Lỗi khởi động handler");
        }
    }
    
    /**
     * Prints one job and never throws. Any failure becomes PrintResult(false, message), and
     * printedJobsCount or failedJobsCount is updated along the way. In order, it renders the data,
     * checks the image, plays the sound, loads the settings, throttles, sends over Bluetooth or
     * LAN, records the time, kicks the drawer on a failed cash print, and updates the
     * notification.
     */
    private SimplePrintJobHandler.PrintResult processPrintJob(String jobId, SimplePrintJobHandler.PrintJobData jobData) {
        try {
        Log.d(TAG, String.format("🖨️ [PRINT] Processing job: %s - Type: %s", jobId, jobData.type));
        
        // Shows the number of successful prints plus one. After three successes and two failures,
        // for example, the next job shows "#4".
        updateNotification("Đang in: " + jobData.type + " #" + (printedJobsCount + 1));
        
        // Render job data into bitmap if format is "data" and printData is provided
        if ("data".equals(jobData.format) && jobData.printData != null) {
            // Rendering uses the job's paper size, else the one configured for the printer that
            // prints it (kitchen, or bill for the other rendered types), so both match.
            String paperSize = jobData.paperSize != null && !jobData.paperSize.isEmpty() ? jobData.paperSize
                    : getSharedPreferences("printer_settings", Context.MODE_PRIVATE).getString("kitchen".equalsIgnoreCase(jobData.type) ? "kitchenPaperSize" : "billPaperSize", "80mm");
            // This paperSize lives only in this block; the one declared further down uses the same
            // source order, so the rendered width matches the paper that is printed.
            Bitmap rendered = renderFromData(jobData.type, jobData.printData, paperSize);
            if (rendered != null) {
                Log.d(TAG, "✅ [PRINT] Rendered bitmap from structured data for type: " + jobData.type);
                // The rendered image replaces any imageBase64 the job brought, so rendered data
                // always wins over the fallback. The bitmap is recycled because only the encoded
                // string is used after this.
                jobData.imageBase64 = bitmapToBase64(rendered);
                rendered.recycle();
            } else if (jobData.imageBase64 == null || jobData.imageBase64.trim().isEmpty()) {
                Log.e(TAG, "❌ [PRINT] Job " + jobId + ": renderFromData failed and no imageBase64 fallback");
                return new SimplePrintJobHandler.PrintResult(false, "renderFromData failed, no fallback image");
            } else {
                Log.w(TAG, "⚠️ [PRINT] renderFromData failed, using imageBase64 fallback");
            }
        }
        
        // Label can be sent as imageBase64 (single) or images (multi).
        boolean hasImage = jobData.imageBase64 != null && !jobData.imageBase64.trim().isEmpty();
        boolean hasLabelList = jobData.labelImages != null && !jobData.labelImages.isEmpty();
        // Label jobs may carry only labelImages; every other type requires imageBase64.
        if ("label".equalsIgnoreCase(jobData.type)) {
            if (!hasImage && !hasLabelList) {
                Log.e(TAG, "❌ [PRINT] Job " + jobId + ": No image data (imageBase64 or images[] required for label)");
                return new SimplePrintJobHandler.PrintResult(false, "No image data in job (label)");
            }
        } else if (!hasImage) {
            Log.e(TAG, "❌ [PRINT] Job " + jobId + ": No image data (imageBase64 required)");
            return new SimplePrintJobHandler.PrintResult(false, "No image data in job");
        }

        // Play new order sound
        playNewOrderSound();

        android.content.SharedPreferences prefs = getSharedPreferences("printer_settings", Context.MODE_PRIVATE);

        String printerIP;
        int printerPort;
        String bluetoothAddress;
        String connectionType;
        String paperSize;
        // Type matching ignores case. Any type other than kitchen, label or kiosk, such as bill,
        // vat-invoice or shift-report, uses the bill printer keys. Missing keys default to port
        // 9100, LAN and 80mm.
        if ("kitchen".equalsIgnoreCase(jobData.type)) {
            printerIP = prefs.getString("kitchenIP", "");
            printerPort = prefs.getInt("kitchenPort", 9100);
            bluetoothAddress = prefs.getString("kitchenBluetoothAddress", "");
            connectionType = prefs.getString("kitchenConnectionType", "LAN");
            paperSize = prefs.getString("kitchenPaperSize", "80mm");
        } else if ("label".equalsIgnoreCase(jobData.type)) {
            printerIP = prefs.getString("labelIP", "");
            printerPort = prefs.getInt("labelPort", 9100);
            bluetoothAddress = prefs.getString("labelBluetoothAddress", "");
            connectionType = prefs.getString("labelConnectionType", "LAN");
            paperSize = prefs.getString("labelPaperSize", "80mm");
        } else if ("kiosk".equalsIgnoreCase(jobData.type)) {
            printerIP = prefs.getString("kioskIP", "");
            printerPort = prefs.getInt("kioskPort", 9100);
            bluetoothAddress = prefs.getString("kioskBluetoothAddress", "");
            connectionType = prefs.getString("kioskConnectionType", "LAN");
            paperSize = prefs.getString("kioskPaperSize", "80mm");
        } else {
            printerIP = prefs.getString("billIP", "");
            printerPort = prefs.getInt("billPort", 9100);
            bluetoothAddress = prefs.getString("billBluetoothAddress", "");
            connectionType = prefs.getString("billConnectionType", "LAN");
            paperSize = prefs.getString("billPaperSize", "80mm");
        }
        
        // Use job paper size if provided, otherwise use config
        if (jobData.paperSize != null && !jobData.paperSize.isEmpty()) {
            paperSize = jobData.paperSize;
        }
        
        // Only the exact string "Bluetooth" selects Bluetooth; every other value, including "LAN"
        // or a different case, takes the LAN path and needs an IP.
        if (!"Bluetooth".equals(connectionType)) {
            if (printerIP == null || printerIP.trim().isEmpty()) {
                Log.e(TAG, "❌ [PRINT] Printer IP not configured for type: " + jobData.type);
                return new SimplePrintJobHandler.PrintResult(false, "Chưa cấu hình IP máy in " + jobData.type);
            }
        } else {
            // Bluetooth: Check if address is configured
            if (bluetoothAddress == null || bluetoothAddress.trim().isEmpty()) {
                Log.e(TAG, "❌ [PRINT] Bluetooth not configured for type: " + jobData.type);
                return new SimplePrintJobHandler.PrintResult(false, "Chưa cấu hình Bluetooth cho máy in " + jobData.type);
            }
        }

        // Throttle khi cùng máy in (cùng IP hoặc cùng MAC Bluetooth)
        String printerKey = toPrinterKey(connectionType, printerIP, bluetoothAddress);
        // May block this job thread for up to DELAY_SAME_PRINTER_MS before sending.
        throttleSamePrinter(printerKey);

        boolean printSuccess = false;
        String errorMessage = null;

        if ("Bluetooth".equals(connectionType)) {
            // BLUETOOTH PRINTING PATH
            try {
                // A label job that carries only labelImages reaches this check and fails on
                // Bluetooth, because this path sends one image.
                if (jobData.imageBase64 == null || jobData.imageBase64.trim().isEmpty()) {
                    return new SimplePrintJobHandler.PrintResult(false, "No image data for Bluetooth print");
                }
                
                byte[] imageBytes = Base64.decode(jobData.imageBase64, Base64.DEFAULT);
                // The PNG bytes become one ESC/POS payload that includes the cut command when
                // shouldCut is set, sized for the chosen paper.
                byte[] payload = printerService.convertPngToEscPosRaster(imageBytes, false, jobData.shouldCut, paperSize);
                // Cash payment: the drawer kick follows the print, as on the LAN path.
                if (jobData.openDrawer) {
                    // The kick bytes go after the image in the same write. For a 1000-byte payload
                    // and a kick of k bytes, the array grows to 1000 + k and the kick is copied in
                    // at offset 1000.
                    payload = java.util.Arrays.copyOf(payload, payload.length + PrinterService.DRAWER_KICK.length);
                    System.arraycopy(PrinterService.DRAWER_KICK, 0, payload, payload.length - PrinterService.DRAWER_KICK.length, PrinterService.DRAWER_KICK.length);
                }
                
                // A fresh lock and one-element arrays for each job let the callback write its
                // result from another thread; the flags are read only while holding the lock, so
                // the values are seen across threads.
                final Object lock = new Object();
                final boolean[] success = {false};
                final String[] error = {null};
                
                BluetoothPrinterService.print(bluetoothAddress, payload, new BluetoothPrinterService.BluetoothPrintCallback() {
                    @Override
                    public void onSuccess(String msg) {
                        synchronized (lock) {
                            success[0] = true;
                            lock.notify();
                        }
                    }
                    @Override
                    public void onError(String msg) {
                        synchronized (lock) {
                            error[0] = msg;
                            lock.notify();
                        }
                    }
                });
                
                synchronized (lock) {
                    // The callbacks only set the flags and notify. The result is read from the
                    // flags after the wait, so a callback that comes after the 15 s wait leaves
                    // success false and the job reports "BLUETOOTH_TIMEOUT". A callback that came
                    // before the wait has set a flag already, and nothing is waited for.
                    if (!success[0] && error[0] == null) lock.wait(15000);
                }
                
                if (success[0]) {
                    printSuccess = true;
                } else {
                    if (error[0] != null) errorMessage = error[0];
                    else errorMessage = "BLUETOOTH_TIMEOUT";
                }
            } catch (Exception e) {
                // Any exception, such as an invalid Base64 string or an interrupted wait, becomes
                // the job's error text with this prefix.
                errorMessage = "BLUETOOTH_ERROR: " + e.getMessage();
            }
        } else {
            // LAN PRINTING PATH (SYNCHRONOUS WAIT)
            acquirePrintLocks();
            try {
                // Send print command to PrinterService with callback
                // We use a synchronized lock to make the background thread wait for the print result
                final Object lock = new Object();
                final boolean[] success = {false};
                final String[] errorMsg = {null};
                
                // ✅ Routing: 'label' → TSPLLabelService, còn lại dùng PrinterService
                if ("label".equalsIgnoreCase(jobData.type) && tsplLabelService != null) {
                    // Multi-label: print each image in sequence (each with its own cut)
                    if (jobData.labelImages != null && !jobData.labelImages.isEmpty()) {
                        boolean allOk = true;
                        for (String labelImg : jobData.labelImages) {
                            // Clears the flags from the previous label; otherwise a success left
                            // over from it would skip the wait and count this label as printed.
                            synchronized (lock) {
                                success[0] = false;
                                errorMsg[0] = null;
                            }
                            tsplLabelService.printLabelImage(printerIP, printerPort, labelImg, jobData.shouldCut, (ok, msg) -> {
                                synchronized (lock) {
                                    success[0] = ok;
                                    errorMsg[0] = ok ? null : msg;
                                    lock.notify();
                                }
                            });
                            synchronized (lock) {
                                // Each label gets up to 60 s, so n labels can block the job for up
                                // to n × 60 s.
                                if (!success[0] && errorMsg[0] == null) lock.wait(60000);
                            }
                            // The first failure stops the loop. With three labels where the second
                            // fails, the first stays printed, the third is never sent, and the
                            // whole job is reported as failed.
                            if (!success[0]) {
                                allOk = false;
                                // For several labels a timeout is reported as LABEL_PRINT_FAIL;
                                // the single-label branch reports it as LAN_TIMEOUT.
                                errorMsg[0] = errorMsg[0] != null ? errorMsg[0] : "LABEL_PRINT_FAIL";
                                break;
                            }
                        }
                        printSuccess = allOk;
                        errorMessage = printSuccess ? null : (errorMsg[0] != null ? errorMsg[0] : "LAN_TIMEOUT");
                    } else {
                        tsplLabelService.printLabelImage(printerIP, printerPort, jobData.imageBase64, jobData.shouldCut, (ok, msg) -> {
                            synchronized (lock) {
                                success[0] = ok;
                                errorMsg[0] = ok ? null : msg;
                                lock.notify();
                            }
                        });
                        synchronized (lock) {
                            if (!success[0] && errorMsg[0] == null) lock.wait(60000);
                        }
                        printSuccess = success[0];
                        if (!printSuccess) {
                            errorMessage = errorMsg[0] != null ? errorMsg[0] : "LAN_TIMEOUT";
                        } else {
                            errorMessage = null;
                        }
                    }
                } else {
                    // ✅ KITCHEN/BILL/KIOSK: buzzer follows the printBeep setting (never for labels)
                    boolean buzzerEnabled = getSharedPreferences("printer_settings", Context.MODE_PRIVATE).getBoolean("printBeep", true);
                    // The printBeep preference also controls the order sound; this comparison is
                    // case-sensitive, unlike the type checks above.
                    boolean buzzer = buzzerEnabled && !"label".equals(jobData.type);
                    boolean openDrawer = jobData.openDrawer;
                    // The buzzer and drawer flags are handed to PrinterService, so on LAN the
                    // drawer kick is part of this print request.
                    printerService.printImageRaster(printerIP, printerPort, jobData.imageBase64, jobData.shouldCut, paperSize, buzzer, openDrawer, (ok, msg) -> {
                    synchronized (lock) {
                        success[0] = ok;
                        errorMsg[0] = ok ? null : msg;
                        lock.notify();
                    }
                });
                
                // Wait for print to complete (up to 60 seconds)
                synchronized (lock) {
                    // The wait is skipped if the callback has already run; otherwise it ends on
                    // notify or after 60 s, and the flags decide the result.
                    if (!success[0] && errorMsg[0] == null) lock.wait(60000);
                }
                
                    if (success[0]) {
                        printSuccess = true;
                    } else if (errorMsg[0] != null) {
                        errorMessage = errorMsg[0];
                    } else {
                        errorMessage = "LAN_TIMEOUT";
                    }
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the handler's thread can see it.
                Thread.currentThread().interrupt();
                errorMessage = "LAN_INTERRUPTED: " + e.getMessage();
            } catch (Exception e) {
                errorMessage = "LAN_ERROR: " + e.getMessage();
            } finally {
                releasePrintLocks();
            }
        }

        // Ghi nhận thời điểm in thành công của máy in này (LAN IP hoặc BT MAC) để lần sau dùng throttle
        if (printSuccess) {
            // Only successful prints are recorded, so a failed attempt does not delay a retry to
            // the same printer.
            lastPrintTimeByPrinter.put(printerKey, System.currentTimeMillis());
        }

        // Open cash drawer ONLY if print failed AND it's a cash payment
        if (jobData.openDrawer && printerIP != null && !printerIP.isEmpty() && !printSuccess) {
            Log.d(TAG, "💰 [DRAWER] Opening cash drawer (print failed but cash payment)");
            printerService.kickDrawer(printerIP, printerPort);
        }
        
        if (printSuccess) {
            printedJobsCount++;
            Log.d(TAG, "✅ [SERVICE] Job " + jobId + " printed successfully");
            updateNotification(String.format("✅ In thành công (%d)", printedJobsCount));
            return new SimplePrintJobHandler.PrintResult(true, null);
        } else {
            failedJobsCount++;
            Log.e(TAG, "❌ [SERVICE] Job " + jobId + " failed: " + errorMessage);
            updateNotification(String.format("❌ Lỗi (%d)", failedJobsCount));
            return new SimplePrintJobHandler.PrintResult(false, errorMessage);
        }
        
        } catch (Exception e) {
            Log.e(TAG, "❌ [SERVICE] Error processing job: " + jobId, e);
            failedJobsCount++;
            return new SimplePrintJobHandler.PrintResult(false, "Processing error: " + e.getMessage());
        }
    }
    
    @Override
    public void onDestroy() {
        // Stops the handler, removes the token listener and releases both locks. It then starts
        // the service again if a non-empty email is still stored, which is the signal used here
        // for logged in.
        super.onDestroy();
        Log.d(TAG, "🛑 Service onDestroy - Cleaning up and restarting...");
        
        if (printJobHandler != null) {
            Log.d(TAG, "🛑 Stopping print job handler...");
            printJobHandler.stop();
            printJobHandler = null;
        }
        if (idTokenListener != null) {
            FirebaseAuth.getInstance().removeIdTokenListener(idTokenListener);
            idTokenListener = null;
        }
        
        releaseWakeLock();
        releasePrintLocks();
        // With the lock reference cleared, any later acquirePrintLocks or releasePrintLocks call
        // on this instance does nothing.
        wifiLock = null;
        
        // Check if user is still logged in (not logout)
        android.content.SharedPreferences prefs = getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE);
        String email = prefs.getString("email", null);
        boolean isLoggedIn = email != null && !email.isEmpty();
        
        // Restart service if onDestroy() was called (only if user is still logged in)
        if (isLoggedIn) {
            Intent restartIntent = new Intent(this, PrinterForegroundService.class);
            // The current restaurantId goes along with the intent, so the new instance's
            // onStartCommand keeps it even if preferences hold a different one.
            restartIntent.putExtra("restaurantId", restaurantId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 12 a background app may be refused this start; that must not crash it.
                try {
                    // startForegroundService requires the new instance to call startForeground
                    // soon; onCreate does this.
                    startForegroundService(restartIntent);
                } catch (IllegalStateException e) {
                    Log.w(TAG, "⚠️ Service restart refused: " + e.getMessage());
                }
            } else {
                startService(restartIntent);
            }
            Log.d(TAG, "🔄 Service restart initiated (user logged in)");
        } else {
            Log.d(TAG, "🛑 Service NOT restarting (user logged out)");
        }
    }
    
    /**
     * Handle task removal (user kills app from recent apps)
     * This ensures service restarts even if user swipes app from recent apps
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Unlike onDestroy, this starts the service again without checking login. If the instance
        // is still alive, onStartCommand only sees the same restaurantId and leaves the handler
        // running.
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "🛑 onTaskRemoved - App swiped away, restarting service...");
        
        // Restart service immediately when user swipes app from recent apps
        Intent restartIntent = new Intent(this, PrinterForegroundService.class);
        restartIntent.putExtra("restaurantId", restaurantId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 12 a background app may be refused this start; that must not crash it.
            try {
                startForegroundService(restartIntent);
            } catch (IllegalStateException e) {
                Log.w(TAG, "⚠️ Service restart refused: " + e.getMessage());
            }
        } else {
            startService(restartIntent);
        }
        Log.d(TAG, "🔄 Service restart initiated after task removal");
    }
    
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only by being started.
        return null;
    }
    
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the ongoing status without sound. Creating a channel with an
            // existing id does not make a duplicate.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Printer Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Channel for printer service notifications");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }
    
    /**
     * Acquire WakeLock to keep service alive when screen is off
     * Uses timeout to prevent battery drain
     */
    private void acquireWakeLock() {
        try {
            android.os.PowerManager powerManager = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // PARTIAL_WAKE_LOCK keeps CPU on but allows screen to turn off
                wakeLock = powerManager.newWakeLock(
                    android.os.PowerManager.PARTIAL_WAKE_LOCK,
                    "ATPOS:PrinterServiceWakeLock"
                );
                // Set to not be reference counted to avoid issues
                wakeLock.setReferenceCounted(false);
                // Use timeout to prevent battery drain
                long timeout = 10 * 60 * 1000; // 10 minutes
                // 10 × 60 × 1000 = 600000 ms, which the log shows as 600 s; after that the system
                // drops the lock, and the code shown never acquires it again.
                wakeLock.acquire(timeout);
                Log.d(TAG, "✅ WakeLock acquired (timeout " + (timeout / 1000) + "s)");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Error acquiring WakeLock", e);
        }
    }
    
    /**
     * Create high-performance WifiLock used while printing over LAN.
     * Call acquirePrintLocks() when starting a LAN print, releasePrintLocks() when done.
     */
    private void createWifiLock() {
        try {
            android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // Created once and left unheld; acquirePrintLocks and releasePrintLocks hold it
                // only around each LAN send.
                wifiLock = wm.createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ATPOS:PrinterWifiLock");
                wifiLock.setReferenceCounted(false);
                Log.d(TAG, "✅ WifiLock created");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Error creating WifiLock", e);
        }
    }
    
    /** Acquire WifiLock during LAN print so WiFi stays in high-performance mode. */
    private void acquirePrintLocks() {
        try {
            // The isHeld check, together with a lock that is not reference-counted, makes repeated
            // acquire and release calls harmless.
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
                Log.d(TAG, "✅ WifiLock acquired for print");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error acquiring print locks", e);
        }
    }
    
    /** Release WifiLock after LAN print. */
    private void releasePrintLocks() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                Log.d(TAG, "✅ WifiLock released");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error releasing print locks", e);
        }
    }
    
    /**
     * Release WakeLock
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "✅ WakeLock released");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Error releasing WakeLock", e);
        }
    }
    
    // Key theo máy in (BT:MAC hoặc LAN:IP) để throttle cùng một máy
    private static String toPrinterKey(String connectionType, String printerIP, String bluetoothAddress) {
        if ("Bluetooth".equals(connectionType) && bluetoothAddress != null && !bluetoothAddress.isEmpty()) {
            return "BT:" + bluetoothAddress.trim().toUpperCase();
        }
        if (printerIP != null && !printerIP.isEmpty()) {
            return "LAN:" + printerIP.trim();
        }
        return "unknown";
    }

    // Delay tối thiểu giữa 2 lệnh in tới cùng một máy (theo IP hoặc MAC BT)
    private static void throttleSamePrinter(String printerKey) {
        // With no earlier successful print to this key, the method returns at once.
        Long last = lastPrintTimeByPrinter.get(printerKey);
        if (last == null) return;
        long now = System.currentTimeMillis();
        // For example, if the last print was at t=1000 ms and now is 1200 ms, elapsed is 200, so
        // the job sleeps 300 ms. An elapsed time of 500 ms or more means no wait.
        long elapsed = now - last;
        if (elapsed < DELAY_SAME_PRINTER_MS) {
            long sleepMs = DELAY_SAME_PRINTER_MS - elapsed;
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.w(TAG, "Throttle sleep interrupted");
            }
        }
    }

    
    /**
     * Write log message to logcat and broadcast it to the UI
     */
    private void broadcastLog(String message) {
        // Save to logcat
        Log.d(TAG, message);
        
        // Broadcast to UI if activity is visible
        try {
            // LocalBroadcastManager delivers only inside this app's process, so the log reaches a
            // UI only while one has registered a receiver.
            Intent intent = new Intent(ACTION_LOG_UPDATE);
            intent.putExtra(EXTRA_LOG_MESSAGE, message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error broadcasting log", e);
        }
    }
    
    private Notification buildNotification(String contentText) {
        Intent notificationIntent = new Intent(this, PrinterMainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for every rebuilt notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        // setOngoing keeps the status from being swiped away; each call builds a full new
        // notification around the given text.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("ATPOS Printer")
                .setContentText(contentText)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }
    
    private void updateNotification(String contentText) {
        NotificationManager notificationManager = 
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Reusing NOTIFICATION_ID replaces the foreground notification in place.
            notificationManager.notify(NOTIFICATION_ID, buildNotification(contentText));
        }
    }

    /**
     * Play new order sound
     */
    private void playNewOrderSound() {
        android.content.SharedPreferences prefs = getSharedPreferences("printer_settings", Context.MODE_PRIVATE);
        boolean playSound = prefs.getBoolean("printBeep", true);  // Reuse printBeep setting
        
        if (!playSound) {
            Log.d(TAG, "🔇 New order sound is disabled in settings");
            return;
        }
        
        new Thread(() -> {
            MediaPlayer mp = null;
            try {
                mp = MediaPlayer.create(this, R.raw.order);
                if (mp != null) {
                    mp.setVolume(1.0f, 1.0f); // Set max volume
                    mp.start();
                    // Wait for sound to finish playing
                    while (mp.isPlaying()) {
                        Thread.sleep(100);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error playing new order sound", e);
            } finally {
                if (mp != null) {
                    try {
                        mp.release();
                    } catch (Exception e) {
                        Log.e(TAG, "Error releasing MediaPlayer", e);
                    }
                }
            }
        }).start();
    }
    
    /**
     * Play print beep/chime
     */
    private void playPrintBeep() {
        // Check if beep is enabled in settings
        android.content.SharedPreferences prefs = getSharedPreferences("printer_settings", Context.MODE_PRIVATE);
        boolean playBeep = prefs.getBoolean("printBeep", true);
        
        if (!playBeep) {
            Log.d(TAG, "🔇 Print beep is disabled in settings");
            return;
        }
        
        new Thread(() -> {
            MediaPlayer mp = null;
            try {
                mp = MediaPlayer.create(this, R.raw.order);
                if (mp != null) {
                    mp.setVolume(1.0f, 1.0f); // Set max volume
                    mp.start();
                    // Wait for sound to finish playing
                    while (mp.isPlaying()) {
                        Thread.sleep(100);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error playing print beep", e);
            } finally {
                if (mp != null) {
                    try {
                        mp.release();
                    } catch (Exception e) {
                        Log.e(TAG, "Error releasing MediaPlayer", e);
                    }
                }
            }
        }).start();
    }
    
    /**
     * Render bitmap from structured JSON data (bill, kitchen, vat-invoice, shift-report).
     * Uses OrderModel.fromMap() and CartItemModel.fromMap() for type-safe parsing,
     * then delegates to the appropriate Renderer.
     */
    @SuppressWarnings("unchecked")
    private Bitmap renderFromData(String type, Map<String, Object> printData, String paperSize) {
        if (type == null) return null;
        
        try {
            switch (type.toLowerCase()) {
                case "bill": {
                    Map<String, Object> orderMap = (Map<String, Object>) printData.get("order");
                    Map<String, Object> infoMap = (Map<String, Object>) printData.get("restaurantInfo");
                    if (orderMap == null) return null;
                    
                    OrderModel order = OrderModel.Companion.fromMap(orderMap);
                    RestaurantInfo restaurantInfo = infoMap != null 
                        ? RestaurantInfo.Companion.fromMap(infoMap) 
                        : new RestaurantInfo("ATPOS Restaurant", "", "", "");
                    
                    Boolean forceFinal = (Boolean) printData.get("forceFinalReceipt");
                    // Read as Number because decoded numbers may be Long or Double. intValue
                    // truncates, so 90.0 becomes 90, and an absent value stays null for the
                    // renderer.
                    Number pgFirstMin = (Number) printData.get("perGuestFirstBlockMinutes");
                    Number pgFirstPrice = (Number) printData.get("perGuestFirstBlockPrice");
                    Number pgNextMin = (Number) printData.get("perGuestNextBlockMinutes");
                    Number pgNextPrice = (Number) printData.get("perGuestNextBlockPrice");
                    return BillRenderer.INSTANCE.render(
                        order, 
                        restaurantInfo, 
                        forceFinal != null && forceFinal, 
                        paperSize,
                        pgFirstMin != null ? pgFirstMin.intValue() : null,
                        pgFirstPrice != null ? pgFirstPrice.doubleValue() : null,
                        pgNextMin != null ? pgNextMin.intValue() : null,
                        pgNextPrice != null ? pgNextPrice.doubleValue() : null
                    );
                }
                case "kitchen": {
                    String orderCode = (String) printData.get("orderCode");
                    String tableName = (String) printData.get("tableName");
                    List<Map<String, Object>> itemMaps = (List<Map<String, Object>>) printData.get("items");
                    // A kitchen ticket needs both orderCode and items; the other fields default to
                    // empty text, false, or 0 for takeoutCounter.
                    if (orderCode == null || itemMaps == null) return null;
                    
                    List<CartItemModel> items = new ArrayList<>();
                    for (Map<String, Object> im : itemMaps) {
                        // Each item map is parsed in order, and a map that fromMap cannot parse
                        // makes the whole render fail through the catch below.
                        items.add(CartItemModel.Companion.fromMap(im));
                    }
                    
                    Boolean isTakeout = (Boolean) printData.get("isTakeout");
                    Number takeoutCounter = (Number) printData.get("takeoutCounter");
                    String takeoutSource = (String) printData.get("takeoutSource");
                    String orderNotes = (String) printData.get("orderNotes");
                    
                    return KitchenRenderer.INSTANCE.render(
                        orderCode, 
                        tableName != null ? tableName : "", 
                        items, 
                        paperSize,
                        isTakeout != null && isTakeout,
                        takeoutCounter != null ? takeoutCounter.intValue() : 0,
                        takeoutSource != null ? takeoutSource : "",
                        orderNotes != null ? orderNotes : ""
                    );
                }
                case "vat-invoice": {
                    Map<String, Object> orderMap = (Map<String, Object>) printData.get("order");
                    Map<String, Object> infoMap = (Map<String, Object>) printData.get("restaurantInfo");
                    if (orderMap == null) return null;
                    OrderModel order = OrderModel.Companion.fromMap(orderMap);
                    RestaurantInfo restaurantInfo = infoMap != null 
                        ? RestaurantInfo.Companion.fromMap(infoMap) 
                        : new RestaurantInfo("ATPOS Restaurant", "", "", "");
                    
                    // A VAT invoice uses only the order, restaurant info and paper size, with none
                    // of the bill's extra options.
                    return ReceiptRenderer.INSTANCE.render(order, restaurantInfo, paperSize);
                }
                case "shift-report": {
                    Map<String, Object> reportMap = (Map<String, Object>) printData.get("report");
                    Map<String, Object> infoMap = (Map<String, Object>) printData.get("restaurantInfo");
                    if (reportMap == null) return null;
                    // The report map is parsed by the renderer's own ReportData type; a missing
                    // report gives null, and the caller falls back to imageBase64.
                    com.alrorix.android2.print.ShiftReportRenderer.ReportData report = com.alrorix.android2.print.ShiftReportRenderer.ReportData.Companion.fromMap(reportMap);
                    RestaurantInfo restaurantInfo = infoMap != null 
                        ? RestaurantInfo.Companion.fromMap(infoMap) 
                        : new RestaurantInfo("ATPOS Restaurant", "", "", "");
                    
                    return com.alrorix.android2.print.ShiftReportRenderer.INSTANCE.render(report, restaurantInfo, paperSize);
                }
                default:
                    Log.w(TAG, "renderFromData: unsupported type: " + type);
                    return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "renderFromData failed for type=" + type, e);
            return null;
        }
    }
    
    private String bitmapToBase64(Bitmap bitmap) {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect. NO_WRAP keeps the string on one
        // line, in the same form the decode calls above read back.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }
    
}
