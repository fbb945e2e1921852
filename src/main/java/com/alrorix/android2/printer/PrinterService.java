package com.alrorix.android2.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alrorix.android2.data.PrefsRepository;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Sends raster receipts over raw TCP, or over Bluetooth in print(). Every LAN job opens its own
 * socket on a new thread, and its PrintCallback runs on that thread, not the caller's.
 */
public class PrinterService {
    private static final String TAG = "PrinterService";

    // ESC/POS byte constants
    private static final byte GS = 0x1D; // GS
    private static final byte DLE = 0x10; // DLE
    private static final byte EOT = 0x04; // EOT
    private static final byte ESC = 0x1B; // ESC

    // Printer status bit masks
    private static final int STATUS_ERROR = 0x40;
    private static final int STATUS_PAPER_OUT = 0x20;
    private static final int STATUS_PAPER_PRESENT = 0x04; // 0 = paper near end
    private static final int STATUS_OFFLINE = 0x08; // Set while the printer is busy

    // Timeout constants
    private static final int CONNECT_TIMEOUT_MS = 10000; // 10s
    private static final int COMPLETION_TIMEOUT_MS = 60000; // 60s
    private static final int STATUS_REPLY_TIMEOUT_MS = 3000; // 3s for the first status reply
    private static final int STATUS_QUERY_DELAY_MS = 200;

    private Context context;
    private LogCallback logCallback;

    // ESC/POS Commands
    private static final byte[] INIT = { ESC, 0x40 };

    // Cut command variations for different printer models
    private static final byte[] CUT_PAPER_FULL_1 = { 0x1D, 0x56, 0x41, 0x00 }; // GS V A 0
    private static final byte[] CUT_PAPER_FULL_2 = { 0x1D, 0x56, 0x01 }; // GS V 1
    private static final byte[] CUT_PAPER_FULL_3 = { 0x1D, 0x56, 0x42, 0x00 }; // GS V B 0
    private static final byte[] CUT_PAPER_FULL_4 = { 0x1D, 0x56, 0x00 }; // GS V 0

    private static final byte[] CUT_PAPER_PARTIAL = { 0x1D, 0x56, 0x00 }; // GS V 0
    private static final byte[] LINE_FEED = { 0x0A };

    // Cash drawer kick (ESC/POS: ESC p m t1 t2)
    // m=0 (Drawer 1), t1=25, t2=25
    static final byte[] DRAWER_KICK = { 0x1B, 0x70, 0x00, 0x19, 0x19 };

    // Several buzzer command formats, sent together for compatibility
    private static final byte[][] BUZZER_COMMANDS = {
            { 0x07 }, // Bell character
            { 0x1B, 0x42, 0x03, 0x03 }, // ESC B
            { 0x1B, 0x28, 0x41, 0x03, 0x00, 0x30, 0x01, 0x01 }, // ESC ( A
            { 0x1B, 0x43, 0x02 }, // ESC C
            { 0x1B, 0x07 } // ESC BEL
    };

    // ESC/POS status query commands
    // Note: DLE EOT may not be supported by all thermal printers
    // If not supported, printer will send no response or ignore the command
    private static final byte[] QUERY_PAPER_STATUS = { DLE, EOT, 0x04 }; // Roll paper sensor status
    private static final byte[] QUERY_OFFLINE_STATUS = { DLE, EOT, 0x02 }; // Offline status

    public interface LogCallback {
        void onLog(String message);
    }

    public interface PrintCallback {
        void onResult(boolean success, String message);
    }

    public PrinterService(Context context, LogCallback logCallback) {
        this.context = context;
        this.logCallback = logCallback;
        Log.d(TAG, "PrinterService v2.0 initialized (Enhanced Reliability)");
    }

    /**
     * Only messages passed through here reach logCallback; the rest of the class logs to Logcat
     * only.
     */
    public void log(String message) {
        if (logCallback != null) {
            logCallback.onLog(message);
        }
        Log.d(TAG, message);
    }

    /**
     * Convert PNG image bytes to ESC/POS raster format
     * This ensures printer's embedded fonts are not used
     * 
     * @param imageBytes PNG image bytes
     * @param inverted   True to invert black and white pixels
     * @param shouldCut  True to add paper cut command at the end
     */
    public byte[] convertPngToEscPosRaster(byte[] imageBytes, boolean inverted, boolean shouldCut,
            String paperSize) {
        return convertPngToEscPosRasterInternal(imageBytes, inverted, shouldCut, paperSize);
    }

    // Overload without paper size
    public byte[] convertPngToEscPosRaster(byte[] imageBytes, boolean inverted, boolean shouldCut) {
        return convertPngToEscPosRasterInternal(imageBytes, inverted, shouldCut, null);
    }

    private byte[] convertPngToEscPosRasterInternal(byte[] imageBytes, boolean inverted, boolean shouldCut,
            String paperSize) {
        try {
            // Decode PNG
            Bitmap originalBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (originalBitmap == null) {
                Log.e(TAG, "Failed to decode image");
                // Returns an empty array when the bytes are not a decodable image.
                return new byte[0];
            }

            // Scale image to fit paper width if too wide
            int width = originalBitmap.getWidth();
            int height = originalBitmap.getHeight();
            // Adjust target width based on paper size
            int targetWidth = "58mm".equals(paperSize) ? 384 : 576;

            if (width > targetWidth) {
                float ratio = (float) targetWidth / width;
                // The aspect ratio is kept. Example: 800x1200 on 80 mm gives a ratio of 0.72, so
                // 576x864.
                int newHeight = (int) (height * ratio);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, targetWidth, newHeight, true);
                // Width always changes here, so the scaled bitmap is a separate object and
                // recycling the source leaves it intact.
                originalBitmap.recycle();
                originalBitmap = scaledBitmap;
                width = targetWidth;
                height = newHeight;
            }

            // Check if reverse print direction is enabled (from user settings)
            PrefsRepository prefs = new PrefsRepository(context);
            boolean reversePrintEnabled = prefs.getReversePrintDirection();

            if (reversePrintEnabled) {
                // Add blank space above the image; after rotation it ends up at the end
                int blankLines = 80;
                // The canvas is 80 rows taller, with the image drawn at y = 80. Example: 576x1000
                // becomes 576x1080, and the blank band prints last once rotated.
                Bitmap tempBitmap = Bitmap.createBitmap(width, height + blankLines, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(tempBitmap);
                canvas.drawColor(0xFFFFFFFF); // White background
                canvas.drawBitmap(originalBitmap, 0, blankLines, null); // Draw original below the blank space

                // Only after drawBitmap has copied the pixels; recycling earlier would leave
                // nothing to draw.
                originalBitmap.recycle(); // Free memory

                // Rotate 180°
                Matrix reverseMatrix = new Matrix();
                reverseMatrix.postRotate(180);
                Bitmap rotatedBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,
                        tempBitmap.getWidth(), tempBitmap.getHeight(), reverseMatrix, true);
                // The rotation produced a new bitmap, so the padded source can be released.
                tempBitmap.recycle(); // Free memory
                originalBitmap = rotatedBitmap;
                width = originalBitmap.getWidth();
                height = originalBitmap.getHeight();
            }

            // Calculate width in bytes
            int widthBytes = (width + 7) / 8;

            Log.d(TAG, "Image size: " + width + "x" + height + ", Width bytes: " + widthBytes);

            // Convert bitmap to monochrome bitmap data
            byte[] bitmapData = new byte[widthBytes * height];

            // Row-major, widthBytes bytes per row. Padding bits past the real width stay 0 and
            // print white. Example: width 570 gives 72 bytes per row with 6 padding bits.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = originalBitmap.getPixel(x, y);
                    int r = Color.red(pixel);
                    int g = Color.green(pixel);
                    int b = Color.blue(pixel);
                    // Alpha is ignored; only the RGB average counts. Gray 0..127 becomes a black
                    // dot.
                    int gray = (r + g + b) / 3;

                    boolean isBlack = gray < 128;

                    if (inverted) {
                        isBlack = !isBlack;
                    }

                    if (isBlack) {
                        // Bits are packed most significant first, so the leftmost pixel of each
                        // group of 8 is bit 7. Example: x = 10 sets bit 5 of byte 1 in its row.
                        int byteIndex = y * widthBytes + (x / 8);
                        int bitIndex = 7 - (x % 8);
                        bitmapData[byteIndex] |= (1 << bitIndex);
                    }
                }
            }

            // Clean up
            originalBitmap.recycle();

            // Build ESC/POS command sequence
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            // 1. Initialize printer
            output.write(INIT);

            // 2. Set line spacing to 0 to remove extra blank lines between raster images
            output.write(ESC);
            // ESC 3 0 sets line spacing to 0 dots so the raster starts without an extra gap. It is
            // set back to 30 dots after the image.
            output.write(0x33);
            output.write(0x00);

            // GS v 0: Print raster bit image
            // Format: GS v 0 m xL xH yL yH d1...dk
            output.write(GS);
            output.write(0x76); // v
            output.write(0x30); // 0
            output.write(0x00); // Normal density (mode 0)

            // Xp: Width in bytes (low byte, high byte)
            output.write(widthBytes & 0xFF);
            // Little-endian 16-bit fields. Example: 72 bytes wide gives 0x48 0x00, and 1,080 rows
            // give 0x38 0x04. Two bytes carry heights up to 65,535 dots.
            output.write((widthBytes >> 8) & 0xFF);

            // Yp: Height in dots (low byte, high byte)
            output.write(height & 0xFF);
            output.write((height >> 8) & 0xFF);

            // Append bitmap data
            output.write(bitmapData);

            // 3. Reset line spacing after the image
            output.write(ESC);
            output.write(0x33);
            output.write(30);

            // 4. Append cut command if requested (optional for multi-page receipts)
            if (shouldCut) {
                // Feed paper before cutting to avoid cutting text
                output.write(LINE_FEED);
                output.write(LINE_FEED);
                output.write(LINE_FEED);
                output.write(LINE_FEED);
                output.write(LINE_FEED);

                output.write(CUT_PAPER_FULL_2); // GS V 1

                // Reset printer state after cut
                output.write(INIT);
                Log.d(TAG, "Added paper cut command: GS V 1 (full cut) + reset");
            } else {
                Log.d(TAG, "Skipped paper cut (shouldCut=false)");
            }

            byte[] result = output.toByteArray();
            Log.d(TAG, "ESC/POS raster generated: " + result.length + " bytes (image: " + bitmapData.length
                    + " bytes, shouldCut: " + shouldCut + ")");

            return result;

        } catch (Exception e) {
            Log.e(TAG, "Error converting to ESC/POS raster", e);
            // Any failure, decode included, yields an empty array rather than null. The LAN path
            // treats length 0 as a conversion failure.
            return new byte[0];
        }
    }

    // Default: not inverted, with cut
    public byte[] convertPngToEscPosRaster(byte[] imageBytes) {
        return convertPngToEscPosRaster(imageBytes, false, true);
    }

    /**
     * Query printer status using DLE EOT command
     * 
     * @return status byte, or -1 if unable to query
     */
    private int queryPrinterStatus(Socket socket, byte[] command) {
        try {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();

            // Send status query command
            out.write(command);
            out.flush();

            // Note: DLE EOT may not be supported by all printers
            // If not supported, read() will timeout or return -1
            int statusByte = in.read();

            // read() returns 0..255 for a reply, so -1 cannot clash with a real status. A read
            // that times out throws and also becomes -1 in the catch below.
            if (statusByte == -1) {
                Log.w(TAG, "No response from printer status query");
                return -1;
            }

            Log.d(TAG, "Printer status byte: 0x" + Integer.toHexString(statusByte & 0xFF));
            return statusByte;

        } catch (Exception e) {
            Log.e(TAG, "Error querying printer status", e);
            return -1;
        }
    }

    /**
     * Check printer error bits (CRITICAL ERRORS ONLY)
     * 
     * @return error message if critical error detected, null if printing should
     *         continue
     */
    private String checkPrinterErrors(int statusByte) {
        // -1 (no reply, timeout or query failure) is deliberately not an error, so printers
        // without DLE EOT support can still print.
        if (statusByte == -1) {
            Log.w(TAG, "⚠️ No status response from printer (may not support DLE EOT)");
            return null; // Not an error - just no feedback
        }

        // 1. CRITICAL: Paper Runout (the paper sensor reply sets 0x20 and 0x40 for paper end)
        if ((statusByte & STATUS_PAPER_OUT) != 0) {
            return "Paper out";
        }

        // 1. CRITICAL: Hardware Errors
        if ((statusByte & STATUS_ERROR) != 0) {
            return "Printer error (mechanical)";
        }

        // ⚠️ 2. WARNING ONLY: Paper Near End
        // Log a warning but don't stop printing
        if ((statusByte & STATUS_PAPER_PRESENT) == 0) {
            Log.w(TAG, "⚠️ Paper near end (warning only - printer can still print)");
            return null; // Not an error - let printer finish the job
        }

        return null; // No critical errors
    }

    /**
     * Completion check result class
     */
    private static class CompletionCheckResult {
        /**
         * Both flags false means the outcome is unknown but treated as success. Both are never
         * true together.
         */
        boolean confirmedComplete; // True if printer confirmed completion via status
        boolean hasActualError; // True if real printer error detected
        String errorMessage; // Error message if hasActualError is true

        CompletionCheckResult(boolean confirmedComplete, boolean hasActualError, String errorMessage) {
            this.confirmedComplete = confirmedComplete;
            this.hasActualError = hasActualError;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Wait for printer to complete printing job
     * 
     * @param estimatedTimeMs Estimated print time in milliseconds
     * @return CompletionCheckResult indicating if complete or has error
     */
    private CompletionCheckResult waitForPrinterCompletion(Socket socket, int estimatedTimeMs) {
        try {
            // Calculate wait time (40% of estimated time)
            // capped at 2000ms to avoid waiting too long
            int calculatedWait = (int) (estimatedTimeMs * 0.4);
            int maxIntermediateWait = 2000; // Max 2s

            // Example: 1,000 ms estimated gives a 400 ms wait, and 10,000 ms is capped at 2,000.
            // Any job of 1,150 bytes or more reaches the cap, because its estimate is at least
            // 5,000 ms.
            int intermediateWaitMs = Math.min(calculatedWait, maxIntermediateWait);

            Thread.sleep(intermediateWaitMs);

            // Check if printer is still busy or error occurred
            // We use OFFLINE status to check for Busy (0x08) or Error (0x40)

            int retryCount = 5;
            int checkInterval = 500; // Check every 500ms

            // At most five polls, with a 500 ms sleep after every busy reply, including the last.
            // Worst case: 2,000 ms initial wait plus 2,500 ms of sleeps, plus the time spent in
            // the reads.
            for (int i = 0; i < retryCount; i++) {
                int statusByte = queryPrinterStatus(socket, QUERY_OFFLINE_STATUS);

                // A missing or failed reply counts as success, not error. A printer that never
                // answers DLE EOT therefore always reaches the success callback once the data is
                // written.
                if (statusByte == -1) {
                    // No status feedback, assume success
                    Log.w(TAG, "⚠️ Status query failed (printer may not support DLE EOT) - assuming success");
                    return new CompletionCheckResult(false, false, null);
                }

                // Check for actual errors
                String error = checkPrinterErrors(statusByte);
                if (error != null) {
                    Log.e(TAG, "❌ Printer error detected: " + error);
                    return new CompletionCheckResult(false, true, error);
                }

                // If bit 0x08 is SET, the printer is busy/printing.
                boolean isBusy = (statusByte & STATUS_OFFLINE) != 0;

                // Bit 0x08 (STATUS_OFFLINE) is read as busy. It is checked only after
                // checkPrinterErrors has passed, so a busy printer that also reports an error
                // still ends as an error.
                if (!isBusy) {
                    // Printer reports IDLE
                    Log.d(TAG, "✅ Printer is idle (confirmed complete)");
                    return new CompletionCheckResult(true, false, null);
                }

                Log.d(TAG, "⏳ Printer still busy, waiting... (attempt " + (i + 1) + "/" + retryCount + ")");
                Thread.sleep(checkInterval); // Wait 500ms between checks
            }

            // Printer still reports busy after all retries:
            // assume it is done, but return confirmedComplete = false.
            Log.w(TAG,
                    "⚠️ Completion check timeout - assuming success (printer may still be printing)");
            // Busy after every retry is still reported as no error. Only confirmedComplete stays
            // false, and the caller treats both outcomes as success.
            return new CompletionCheckResult(false, false, null);

        } catch (InterruptedException e) {
            Log.e(TAG, "Completion check interrupted", e);
            Thread.currentThread().interrupt();
            return new CompletionCheckResult(false, false, null);
        } catch (Exception e) {
            Log.e(TAG, "Error during completion check: " + e.getMessage());
            return new CompletionCheckResult(false, false, null);
        }
    }

    /**
     * Send image to thermal printer via raw TCP socket
     * Enhanced with fast reliability check and post-print confirmation
     * 
     * @param ip          Printer IP
     * @param port        Printer port
     * @param imageBase64 Image in base64
     * @param shouldCut   Whether to add paper cut command
     * @param callback    Result callback
     */
    public void printImageRaster(String ip, int port, String imageBase64, boolean shouldCut, PrintCallback callback) {
        printImageRasterInternal(ip, port, imageBase64, shouldCut, null, false, false, callback);
    }

    public void printImageRaster(String ip, int port, String imageBase64, boolean shouldCut, String paperSize, PrintCallback callback) {
        printImageRasterInternal(ip, port, imageBase64, shouldCut, paperSize, false, false, callback);
    }

    public void printImageRaster(String ip, int port, String imageBase64, boolean shouldCut, String paperSize, boolean buzzer, boolean openDrawer, PrintCallback callback) {
        printImageRasterInternal(ip, port, imageBase64, shouldCut, paperSize, buzzer, openDrawer, callback);
    }

    // Default to cut enabled
    public void printImageRaster(String ip, int port, String imageBase64, PrintCallback callback) {
        printImageRaster(ip, port, imageBase64, true, callback);
    }

    private void printImageRasterInternal(String ip, int port, String imageBase64, boolean shouldCut, String paperSize, boolean buzzer, boolean openDrawer, PrintCallback callback) {
        new Thread(() -> {
            Socket socket = null;
            // An 8-character id only to tie together the log lines of one job.
            String printId = UUID.randomUUID().toString().substring(0, 8);
            // A one-element array so the lambda can change the flag. Every exit path checks and
            // sets it, so each job gets at most one callback, even when an exception follows a
            // result.
            final boolean[] callbackCalled = { false };

            try {
                Log.d(TAG, "[PRINT-" + printId + "] ========== START ENHANCED PRINT ==========");
                Log.d(TAG, "[PRINT-" + printId + "] Target: " + ip + ":" + port + " paperSize: " + paperSize);
                Log.d(TAG, "[PRINT-" + printId + "] Should cut: " + shouldCut + ", buzzer: " + buzzer + ", openDrawer: " + openDrawer);

                if (imageBase64 == null || imageBase64.isEmpty()) {
                    Log.e(TAG, "[PRINT-" + printId + "] ❌ imageBase64 is null or empty");
                    if (callback != null && !callbackCalled[0]) {
                        callbackCalled[0] = true;
                        callback.onResult(false, "No image data to print");
                    }
                    return;
                }

                // Decode and convert image
                byte[] imageBytes = Base64.decode(imageBase64, Base64.DEFAULT);
                Log.d(TAG, "[PRINT-" + printId + "] Decoded image: " + imageBytes.length + " bytes");

                // Convert with shouldCut parameter
                Log.d(TAG, "[PRINT-" + printId + "] Converting to ESC/POS with shouldCut: " + shouldCut);
                // Printed output is never inverted on this path.
                byte[] escPosData = convertPngToEscPosRaster(imageBytes, false, shouldCut, paperSize);
                Log.d(TAG, "[PRINT-" + printId + "] ESC/POS data length: " + escPosData.length + " bytes");

                if (escPosData.length == 0) {
                    if (callback != null && !callbackCalled[0]) {
                        callbackCalled[0] = true;
                        callback.onResult(false, "Failed to convert image to ESC/POS format");
                    }
                    return;
                }

                Log.d(TAG, "[PRINT-" + printId + "] ESC/POS data: " + escPosData.length + " bytes");

                // Estimate print time for completion check
                int estimatedPrintTime = Math.max(1000, (escPosData.length * 1000) / 230);
                Log.d(TAG, "[PRINT-" + printId + "] Estimated print time: " + estimatedPrintTime + "ms");

                // === PHASE 1: Connection (always a new connection) ===
                Log.d(TAG, "[PRINT-" + printId + "] Phase 1: Connecting to printer...");

                socket = new Socket();
                socket.setKeepAlive(false);
                socket.setTcpNoDelay(true);
                // SO_TIMEOUT bounds only blocking reads, so this limit applies to the status
                // replies read in queryPrinterStatus, not to out.write. A printer that ignores DLE
                // EOT holds the quick check here for at most 3s.
                socket.setSoTimeout(STATUS_REPLY_TIMEOUT_MS);
                socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);

                Log.d(TAG, "[PRINT-" + printId + "] ✅ Connected (new connection, pooling disabled)");

                // === PHASE 2: Write Data ===
                OutputStream out = socket.getOutputStream();

                Log.d(TAG, "[PRINT-" + printId + "] Sending " + escPosData.length + " bytes to printer...");
                out.write(escPosData);
                out.flush();
                Log.d(TAG, "[PRINT-" + printId + "] ✅ Data sent and flushed");

                // === PHASE 2.5: Wait for Cut Command Completion ===
                // Give the cutter time to finish before sending status queries (DLE EOT)
                if (shouldCut) {
                    int cutWaitTime = 200;
                    Log.d(TAG, "[PRINT-" + printId + "] Waiting " + cutWaitTime
                            + "ms for cut command to complete...");
                    Thread.sleep(cutWaitTime);
                }

                // === PHASE 3: Quick Paper-Only Check ===
                Log.d(TAG, "[PRINT-" + printId + "] Phase 2: Quick status check...");
                Thread.sleep(200);

                int quickStatus = queryPrinterStatus(socket, QUERY_PAPER_STATUS);
                String quickError = checkPrinterErrors(quickStatus);

                if (quickError != null) {
                    // Critical error: paper out or hardware error
                    Log.e(TAG, "[PRINT-" + printId + "] ❌ Quick check failed: " + quickError);
                    if (callback != null && !callbackCalled[0]) {
                        callbackCalled[0] = true;
                        callback.onResult(false, "Printer error: " + quickError);
                    }
                    return;
                }

                Log.d(TAG, "[PRINT-" + printId + "] ✅ Quick check passed (paper OK, no errors)");

                // === PHASE 4: Completion Check (OPTIMISTIC) ===
                Log.d(TAG, "[PRINT-" + printId + "] Phase 3: Completion check (optimistic)...");
                // From here on each status read may block up to 60s. A printer that gave no reply
                // to the quick check does not answer DLE EOT, so it is not asked again.
                socket.setSoTimeout(COMPLETION_TIMEOUT_MS);

                CompletionCheckResult completionResult = quickStatus == -1
                        ? new CompletionCheckResult(false, false, null)
                        : waitForPrinterCompletion(socket, estimatedPrintTime);

                // Returning on an error skips the buzzer and drawer, so neither fires after a
                // failed print.
                if (completionResult.hasActualError) {
                    // Real printer error detected
                    Log.e(TAG, "[PRINT-" + printId + "] ❌ Actual printer error: " + completionResult.errorMessage);
                    if (callback != null && !callbackCalled[0]) {
                        callbackCalled[0] = true;
                        callback.onResult(false, completionResult.errorMessage);
                    }
                    return;
                }

                if (completionResult.confirmedComplete) {
                    Log.d(TAG, "[PRINT-" + printId + "] ✅ Completion confirmed by printer (idle status)");
                } else {
                    Log.d(TAG, "[PRINT-" + printId + "] ✅ Completion assumed (data sent, no errors detected)");
                }

                // === PHASE 4.5: Send Buzzer/Drawer Commands (SAME CONNECTION) ===
                try {
                    OutputStream postOut = socket.getOutputStream();

                    // 1. Buzzer (if requested)
                    if (buzzer) {
                        for (byte[] cmd : BUZZER_COMMANDS) {
                            postOut.write(cmd);
                        }
                        postOut.flush();
                        Log.d(TAG, "[PRINT-" + printId + "] 🔔 Buzzer sent via same connection");
                    }

                    // 2. Open Drawer (if requested)
                    if (openDrawer) {
                        postOut.write(DRAWER_KICK);
                        postOut.flush();
                        Log.d(TAG, "[PRINT-" + printId + "] 💰 Cash drawer kicked via same connection");
                    }
                } catch (Exception postCmdError) {
                    Log.w(TAG, "[PRINT-" + printId + "] ⚠️ Post-print command failed (non-critical): "
                            + postCmdError.getMessage());
                    // Don't fail the whole print for this
                }

                Log.d(TAG, "[PRINT-" + printId + "] ========== PRINT COMPLETED SUCCESSFULLY ==========");
                if (callback != null && !callbackCalled[0]) {
                    callbackCalled[0] = true;
                    callback.onResult(true, "In thanh cong qua LAN!");
                }

            } catch (SocketTimeoutException e) {
                Log.e(TAG, "[PRINT-" + printId + "] ❌ Socket timeout", e);

                if (callback != null && !callbackCalled[0]) {
                    callbackCalled[0] = true;
                    String errorMsg = e.getMessage();
                    callback.onResult(false, "Timeout: " + (errorMsg != null ? errorMsg : "Connection timed out"));
                }

            } catch (ConnectException e) {
                Log.e(TAG, "[PRINT-" + printId + "] ❌ Connection failed", e);

                if (callback != null && !callbackCalled[0]) {
                    callbackCalled[0] = true;
                    String errorMsg = e.getMessage();
                    callback.onResult(false,
                            "Connection failed: " + (errorMsg != null ? errorMsg : "Cannot connect to printer"));
                }
            } catch (Exception e) {
                Log.e(TAG, "[PRINT-" + printId + "] ❌ Print error", e);

                if (callback != null && !callbackCalled[0]) {
                    callbackCalled[0] = true;
                    String msg = e.getMessage();
                    callback.onResult(false, "Loi in LAN: " + (msg != null ? msg : e.getClass().getSimpleName()));
                }
            } finally {
                // Connection pooling disabled - always close socket after print
                if (socket != null) {
                    try {
                        socket.close();
                        Log.d(TAG, "[PRINT-" + printId + "] Socket closed (connection pooling disabled)");
                    } catch (Exception e) {
                        Log.e(TAG, "[PRINT-" + printId + "] Error closing socket", e);
                    }
                }
            }
        }).start();
    }

    /**
     * Send direct buzzer command using standard ESC/POS
     */
    public void sendBuzzer(String ip, int port) {
        new Thread(() -> {
            Socket socket = null;
            try {
                // Waits 300 ms before connecting. No callback is given; failures are only logged.
                Thread.sleep(300);
                socket = new Socket();
                socket.setTcpNoDelay(true);
                socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
                OutputStream out = socket.getOutputStream();
                for (byte[] cmd : BUZZER_COMMANDS) {
                    out.write(cmd);
                }
                out.flush();
                Log.d(TAG, "🔔 Buzzer sent (" + BUZZER_COMMANDS.length + " formats): " + ip + ":" + port);
            } catch (Exception e) {
                Log.e(TAG, "❌ Failed to send buzzer: " + e.getMessage());
            } finally {
                if (socket != null)
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
            }
        }).start();
    }

    /**
     * Send direct kickDrawer command (ESC p 0 25 25)
     */
    public void kickDrawer(String ip, int port) {
        new Thread(() -> {
            Socket socket = null;
            try {
                socket = new Socket();
                socket.setTcpNoDelay(true);
                socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
                OutputStream out = socket.getOutputStream();
                out.write(DRAWER_KICK);
                out.flush();
                Log.d(TAG, "✅ Cash drawer kicked: " + ip + ":" + port);
            } catch (Exception e) {
                Log.e(TAG, "❌ Failed to kick drawer: " + e.getMessage());
            } finally {
                if (socket != null)
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
            }
        }).start();
    }

    /**
     * Print order - routes to correct printer based on type
     * Uses raster image mode to avoid printer's embedded fonts
     */
    public void print(JSONObject orderData, PrintCallback callback) {
        try {
            String type = orderData.optString("type", "bill");
            Log.d(TAG, "Printing order type: " + type);

            // Get image
            if (!orderData.has("imageBase64")) {
                if (callback != null)
                    callback.onResult(false, "No image data in order");
                return;
            }

            String imageBase64 = orderData.getString("imageBase64");

            // Get printer config from SharedPreferences
            SharedPreferences prefs = context.getSharedPreferences("printer_settings", Context.MODE_PRIVATE);

            String ip;
            int port;
            String connectionType;
            String bluetoothAddress;
            String paperSize;

            // Matching is case-insensitive, and any unknown type uses the bill printer settings.
            if ("kitchen".equalsIgnoreCase(type)) {
                connectionType = prefs.getString("kitchenConnectionType", "LAN");
                ip = prefs.getString("kitchenIP", "");
                port = prefs.getInt("kitchenPort", 9100);
                bluetoothAddress = prefs.getString("kitchenBluetoothAddress", "");
                paperSize = prefs.getString("kitchenPaperSize", "80mm");
            } else if ("label".equalsIgnoreCase(type)) {
                connectionType = prefs.getString("labelConnectionType", "LAN");
                ip = prefs.getString("labelIP", "");
                port = prefs.getInt("labelPort", 9100);
                bluetoothAddress = prefs.getString("labelBluetoothAddress", "");
                paperSize = prefs.getString("labelPaperSize", "80mm");
            } else if ("kiosk".equalsIgnoreCase(type)) {
                connectionType = prefs.getString("kioskConnectionType", "LAN");
                ip = prefs.getString("kioskIP", "");
                port = prefs.getInt("kioskPort", 9100);
                bluetoothAddress = prefs.getString("kioskBluetoothAddress", "");
                paperSize = prefs.getString("kioskPaperSize", "80mm");
            } else {
                connectionType = prefs.getString("billConnectionType", "LAN");
                ip = prefs.getString("billIP", "");
                port = prefs.getInt("billPort", 9100);
                bluetoothAddress = prefs.getString("billBluetoothAddress", "");
                paperSize = prefs.getString("billPaperSize", "80mm");
            }

            // Get shouldCut flag
            boolean shouldCut = orderData.optBoolean("shouldCut", true);

            Log.d(TAG, String.format("[PRINT] Type: %s, ConnectionType: %s, IP: %s, BT: %s", type, connectionType, ip, bluetoothAddress));

            // Case-sensitive: only the exact string "Bluetooth" selects Bluetooth; any other value
            // goes to LAN. This path converts on the caller's thread and sends no buzzer.
            if ("Bluetooth".equals(connectionType)) { // Check for "Bluetooth" string
                if (TextUtils.isEmpty(bluetoothAddress)) {
                    if (callback != null)
                        callback.onResult(false, "Bluetooth address not configured");
                    return;
                }

                try {
                    // Decode and convert image
                    byte[] imageBytes = Base64.decode(imageBase64, Base64.DEFAULT);
                    byte[] escPosData = convertPngToEscPosRaster(imageBytes, false, shouldCut, paperSize);

                    // Print via Bluetooth
                    BluetoothPrinterService.print(bluetoothAddress, escPosData,
                            new BluetoothPrinterService.BluetoothPrintCallback() {
                                @Override
                                public void onSuccess(String msg) {
                                    Log.d(TAG, "Bluetooth print success: " + msg);
                                    if (callback != null)
                                        callback.onResult(true, msg);
                                }

                                @Override
                                public void onError(String error) {
                                    Log.e(TAG, "Bluetooth print error: " + error);
                                    if (callback != null)
                                        callback.onResult(false, "Bluetooth error: " + error);
                                }
                            });
                } catch (Exception e) {
                    Log.e(TAG, "Bluetooth print exception", e);
                    if (callback != null)
                        callback.onResult(false, "Bluetooth exception: " + e.getMessage());
                }
            } else {
                // Default to LAN
                if (ip.isEmpty()) {
                    if (callback != null)
                        callback.onResult(false, "Printer IP not configured");
                    return;
                }
                // Use raster mode with shouldCut flag; buzz for all but label printers
                boolean shouldBuzz = !"label".equalsIgnoreCase(type);
                printImageRaster(ip, port, imageBase64, shouldCut, paperSize, shouldBuzz, false, callback);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error printing order", e);
            if (callback != null)
                callback.onResult(false, "Error: " + e.getMessage());
        }
    }
}
