/*
 * Turns images and order items into TSPL label jobs and sends them as raw bytes over a TCP socket
 * to a label printer using 50 x 30 mm stock. Each public method starts its own background thread,
 * builds the command bytes, opens a socket with a 10 s connect timeout, writes, waits a fixed
 * time, closes, and reports the outcome through an optional PrintCallback called on that worker
 * thread. Image content is either decoded from Base64 or drawn on a Canvas from item fields. It is
 * brought to at most 376 x 216 dots and packed to one bit per dot by convertBitmapToTSPL before
 * being placed after a BITMAP header. Progress messages all pass through log, which feeds both
 * logcat and the optional LogCallback.
 */
package com.alrorix.android2.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * TSPLLabelService - tlač na etiketové tlačiarne
 * 
 * Používa TSPL príkazy cez TCP Socket
 * Určené pre etiketový papier 50mm x 30mm
 */
public class TSPLLabelService {

    /**
     * Tag for android.util.Log; messages sent to the LogCallback get a "[TSPL] " prefix instead.
     */
    private static final String TAG = "TSPLLabelService";
    /**
     * Passed to Socket.connect; if the printer does not answer within 10 s the connect throws
     * SocketTimeoutException, which printLabelImage reports with a "Timeout:" message.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int WRITE_TIMEOUT_MS = 60000;

    // Etiketový papier 50mm x 30mm
    private static final double PAPER_WIDTH_MM = 50;
    private static final double PAPER_HEIGHT_MM = 30;

    // Mm → Dots (8 dots/mm)
    private static final int DOTS_PER_MM = 8;

    // Tlačiteľná oblasť (mm)
    private static final double PRINT_WIDTH_MM = 47.0;
    private static final double PRINT_HEIGHT_MM = 27.0;

    // Rozmery tlačiteľného bitmapu v dots
    private static final int PRINT_WIDTH_DOTS = (int)(PRINT_WIDTH_MM * DOTS_PER_MM);   // 376 dots (47mm)
    /**
     * Both printable sizes are cast after multiplying, so a fractional millimetre value would be
     * truncated; 27.0 x 8 gives exactly 216, the row cap used by the scaler and the fixed height
     * of drawn labels.
     */
    private static final int PRINT_HEIGHT_DOTS = (int)(PRINT_HEIGHT_MM * DOTS_PER_MM); // 216 dots (27mm)

    // Margíny (mm)
    private static final double MARGIN_X_MM = 1.5;
    private static final double MARGIN_Y_MM = 1.5;
    /**
     * Used as the BITMAP x and y in printLabelImage only; printLabelsFromItems writes the same
     * 12,12 as literal text, so changing these margins does not move item labels.
     */
    private static final int MARGIN_X_DOTS = (int)(MARGIN_X_MM * DOTS_PER_MM); // 12 dots
    private static final int MARGIN_Y_DOTS = (int)(MARGIN_Y_MM * DOTS_PER_MM); // 12 dots

    // Darkness/Density
    private static final int DENSITY = 10;

    // Speed
    private static final int SPEED = 4;

    // Gap medzi etiketami
    private static final double GAP_MM = 3.0;

    private Context context;
    private LogCallback logCallback;

    /**
     * Receives every message passed to log, already prefixed; calls come from whichever thread is
     * logging, including the print worker threads.
     */
    public interface LogCallback {
        void onLog(String message);
    }

    /**
     * Called from the job's worker thread, not the caller's thread, with success false and a
     * reason when input is empty, decoding fails or an exception is caught.
     */
    public interface PrintCallback {
        void onResult(boolean success, String message);
    }

    /**
     * The log call here runs on the constructing thread, so a LogCallback receives its first
     * message before the constructor returns.
     */
    public TSPLLabelService(Context context, LogCallback callback) {
        this.context = context;
        this.logCallback = callback;
        log("✅ TSPLLabelService initialized (Direct Socket Mode)");
    }

    /**
     * With a null callback, messages still reach logcat at debug level; only the callback copy
     * carries the prefix.
     */
    private void log(String message) {
        if (logCallback != null) {
            logCallback.onLog("[TSPL] " + message);
        }
        Log.d(TAG, message);
    }

    /**
     * Tlačí etiketu z Base64 obrázka pomocou TSPL príkazov
     * 
     * @param ip IP adresa tlačiarne
     * @param port Port tlačiarne
     * @param imageBase64 Base64 zakódovaný obrázok
     * @param shouldCut Rezanie po tlači (nepoužíva sa)
     * @param callback Callback s výsledkom
     */
    public void printLabelImage(String ip, int port, String imageBase64, boolean shouldCut, PrintCallback callback) {
        // Everything below runs on a new thread, so this method returns at once and its result
        // arrives only through callback; concurrent calls open separate sockets with no
        // coordination between them.
        new Thread(() -> {
            Socket socket = null;
            // First 8 characters of a random UUID, used only to tell apart interleaved log lines
            // of different jobs.
            String printId = UUID.randomUUID().toString().substring(0, 8);

            try {
                log("[PRINT-" + printId + "] ========== START TSPL LABEL PRINT ==========");
                log("[PRINT-" + printId + "] Target: " + ip + ":" + port);
                log("[PRINT-" + printId + "] Paper: 50x30mm, Print area: 47x27mm");

                // 1. Získaj bitmap z Base64
                if (imageBase64 == null || imageBase64.isEmpty()) {
                    // Returning inside the try still runs the finally block, where socket is still
                    // null, so nothing is closed.
                    log("[PRINT-" + printId + "] ❌ imageBase64 is null or empty");
                    if (callback != null) callback.onResult(false, "No image data to print");
                    return;
                }

                // Malformed Base64 makes decode throw IllegalArgumentException, which lands in the
                // general catch as a "TSPL error:" result.
                byte[] imageBytes = Base64.decode(imageBase64, Base64.DEFAULT);
                // BitmapFactory returns null rather than throwing for bytes it cannot decode as an
                // image, and the next check turns that into a failure result.
                Bitmap originalBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                if (originalBitmap == null) {
                    log("[PRINT-" + printId + "] ❌ Failed to decode image");
                    if (callback != null) callback.onResult(false, "Failed to decode image");
                    return;
                }

                log("[PRINT-" + printId + "] Original image: " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight());

                // 2. Prispôsob šírku tlačiteľnej oblasti (376 dots = 47mm)
                int targetWidth = PRINT_WIDTH_DOTS;
                int targetHeight = PRINT_HEIGHT_DOTS;
                
                Bitmap scaledBitmap;
                // Rescales unless the image is exactly 376 wide and no taller than 216. The width
                // is always set to 376 and the height scaled by the same factor, then capped. For
                // example, 752 x 600 gives scale 0.5 and height 300, cut to 216, so that image is
                // squeezed vertically, while 200 x 100 is enlarged by 1.88 to 376 x 188.
                if (originalBitmap.getWidth() != targetWidth || originalBitmap.getHeight() > targetHeight) {
                    float scale = (float) targetWidth / originalBitmap.getWidth();
                    int scaledHeight = (int) (originalBitmap.getHeight() * scale);
                    // Obmedz výšku na max targetHeight
                    if (scaledHeight > targetHeight) {
                        scaledHeight = targetHeight;
                    }
                    scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, targetWidth, scaledHeight, true);
                    // The original is freed only here, because in the other branch scaledBitmap is
                    // the same object and is still needed.
                    originalBitmap.recycle();
                } else {
                    // An image already 376 wide and at most 216 rows high is sent as it is.
                    scaledBitmap = originalBitmap;
                }

                log("[PRINT-" + printId + "] Scaled image: " + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());

                // 3. Konvertuj bitmap na TSPL BITMAP dáta (1-bit)
                byte[] bitmapData = convertBitmapToTSPL(scaledBitmap);
                // Because the width is 376 here, this is 47 bytes per row with no padding bits; a
                // height of 216 makes bitmapData 47 x 216 = 10152 bytes.
                int widthBytes = (scaledBitmap.getWidth() + 7) / 8;  // Šírka v bajtoch
                int height = scaledBitmap.getHeight();

                log("[PRINT-" + printId + "] Bitmap data: " + bitmapData.length + " bytes, widthBytes=" + widthBytes + ", height=" + height);

                // 4. Zostav TSPL príkazy
                ByteArrayOutputStream tsplCommand = new ByteArrayOutputStream();
                
                // SIZE - rozmery etikety
                tsplCommand.write("SIZE 50 mm, 30 mm\r\n".getBytes(StandardCharsets.US_ASCII));
                
                // GAP - medzera medzi etiketami
                tsplCommand.write("GAP 3 mm, 0 mm\r\n".getBytes(StandardCharsets.US_ASCII));
                
                // DENSITY - tmavosť
                tsplCommand.write(("DENSITY " + DENSITY + "\r\n").getBytes(StandardCharsets.US_ASCII));
                
                // SPEED - rýchlosť
                tsplCommand.write(("SPEED " + SPEED + "\r\n").getBytes(StandardCharsets.US_ASCII));
                
                // DIRECTION - smer tlače
                tsplCommand.write("DIRECTION 0\r\n".getBytes(StandardCharsets.US_ASCII));
                
                // CLS - vymaž buffer
                tsplCommand.write("CLS\r\n".getBytes(StandardCharsets.US_ASCII));
                
                // BITMAP x, y, šírka v bajtoch, výška, mode, [dáta]
                // x,y = pozícia v dots
                int x = MARGIN_X_DOTS;
                int y = MARGIN_Y_DOTS;
                
                // Fields are x, y, bytes per row, rows and mode 0. The raw bytes follow directly
                // after the final comma with no quoting or length prefix, so widthBytes and height
                // must match the data length exactly, since nothing else marks where the data ends
                // before the CRLF and PRINT line.
                String bitmapHeader = "BITMAP " + x + "," + y + "," + widthBytes + "," + height + ",0,";
                tsplCommand.write(bitmapHeader.getBytes(StandardCharsets.US_ASCII));
                
                // Raw bitmap dáta
                tsplCommand.write(bitmapData);
                
                // Nový riadok po dátach
                tsplCommand.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                
                // PRINT 1 - vytlač 1 etiketu
                tsplCommand.write("PRINT 1\r\n".getBytes(StandardCharsets.US_ASCII));

                // The whole job, from setup through PRINT 1, is built in memory before any
                // connection is made, so a decode or scaling failure never opens a socket.
                byte[] commandData = tsplCommand.toByteArray();
                log("[PRINT-" + printId + "] TSPL command size: " + commandData.length + " bytes");

                // Uvoľni bitmap
                scaledBitmap.recycle();

                // 5. Pripoj sa k tlačiarni
                log("[PRINT-" + printId + "] Connecting to printer...");
                socket = new Socket();
                socket.setTcpNoDelay(true);
                socket.setSoTimeout(WRITE_TIMEOUT_MS);
                // A refused connection raises ConnectException and an unanswered one raises
                // SocketTimeoutException after CONNECT_TIMEOUT_MS; each has its own catch below
                // with its own message prefix.
                socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
                log("[PRINT-" + printId + "] ✅ Connected");

                // 6. Pošli TSPL dáta
                OutputStream out = socket.getOutputStream();
                // Sent in one write and nothing is ever read back, so success below means only
                // that the bytes were handed to the socket without an exception.
                out.write(commandData);
                out.flush();
                log("[PRINT-" + printId + "] ✅ TSPL data sent");

                // Počkaj na dokončenie tlače
                Thread.sleep(2000);

                // Reached after a fixed 2 s sleep taken with the socket still open; the sleep
                // delays both the callback and the close, and an interrupt during it is reported
                // through the general catch as a failure.
                log("[PRINT-" + printId + "] ========== TSPL LABEL PRINT COMPLETED ==========");

                if (callback != null) {
                    callback.onResult(true, "Label printed successfully via TSPL!");
                }

            } catch (SocketTimeoutException e) {
                log("[PRINT-" + printId + "] ❌ Socket timeout: " + e.getMessage());
                if (callback != null) callback.onResult(false, "Timeout: " + e.getMessage());
            } catch (ConnectException e) {
                log("[PRINT-" + printId + "] ❌ Connection failed: " + e.getMessage());
                if (callback != null) callback.onResult(false, "Connection failed: " + e.getMessage());
            } catch (Exception e) {
                // Everything not caught above ends here with a "TSPL error:" message, including
                // bad Base64, scaling errors and InterruptedException; the stack trace goes to
                // logcat only.
                Log.e(TAG, "[PRINT-" + printId + "] ❌ TSPL print error", e);
                log("[PRINT-" + printId + "] ❌ Error: " + e.getMessage());
                if (callback != null) callback.onResult(false, "TSPL error: " + e.getMessage());
            } finally {
                // socket stays null when the job ends before connecting, so only opened sockets
                // are closed; a close failure is logged and never reaches the callback.
                if (socket != null) {
                    try {
                        socket.close();
                        log("[PRINT-" + printId + "] Socket closed");
                    } catch (Exception e) {
                        Log.e(TAG, "Error closing socket", e);
                    }
                }
            }
        }).start();
    }

    /**
     * Konvertuje Android Bitmap na TSPL 1-bit raw dáta
     * 
     * Bity sú balené po 8: MSB prvý
     */
    private byte[] convertBitmapToTSPL(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        // Šírka zaokrúhlená nahor na celé bajty
        int widthBytes = (width + 7) / 8;
        
        // Output is row-major with widthBytes bytes per row and starts all zero, so dark pixels
        // and any padding bits past the last column stay 0; only light pixels set bits.
        byte[] data = new byte[widthBytes * height];
        int threshold = 128;  // Threshold pre binárnu konverziu

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                
                // Konvertuj na grayscale
                int alpha = Color.alpha(pixel);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                // Plain average of the three channels with no weighting: (200, 100, 60) gives 120,
                // below 128, so that pixel counts as dark.
                int gray = (red + green + blue) / 3;
                
                // True = svetlý alebo priehľadný pixel (priehľadné pozadie je prázdny papier)
                boolean isLight = gray >= threshold || alpha < 128;
                
                if (isLight) {
                    // Svetlý pixel = bit 1
                    int byteIndex = y * widthBytes + (x / 8);
                    int bitIndex = 7 - (x % 8);  // MSB prvý
                    data[byteIndex] |= (1 << bitIndex);
                }
            }
        }

        return data;
    }

    /**
     * Tlačí položky objednávky ako etikety - jedna etiketa na každý kus
     * 
     * @param ip IP adresa tlačiarne
     * @param port Port tlačiarne
     * @param items zoznam položiek objednávky (Map s kľúčmi ako kitchenName, selectedOptions, etc.)
     * @param callback Callback s výsledkom
     */
    public void printLabelsFromItems(String ip, int port, List<Map<String, Object>> items, PrintCallback callback) {
        // Same worker-thread pattern as printLabelImage, but one socket is opened for the whole
        // order and kept open across every label.
        new Thread(() -> {
            Socket socket = null;
            String printId = UUID.randomUUID().toString().substring(0, 8);

            try {
                log("[PRINT-" + printId + "] ========== START TSPL MULTI-LABEL PRINT ==========");
                log("[PRINT-" + printId + "] Target: " + ip + ":" + port);
                log("[PRINT-" + printId + "] Items count: " + (items != null ? items.size() : 0));

                if (items == null || items.isEmpty()) {
                    log("[PRINT-" + printId + "] ❌ No items to print");
                    if (callback != null) callback.onResult(false, "No items to print");
                    return;
                }

                // Formátuj dátum/čas
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
                String dateTime = sdf.format(new Date());

                // Pripoj sa k tlačiarni
                log("[PRINT-" + printId + "] Connecting to printer...");
                socket = new Socket();
                socket.setTcpNoDelay(true);
                socket.setSoTimeout(WRITE_TIMEOUT_MS);
                socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
                log("[PRINT-" + printId + "] ✅ Connected");

                OutputStream out = socket.getOutputStream();

                // CLS - vymaž buffer
                out.write("CLS\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);

                // Nastav parametre tlačiarne (bez PRINT)
                ByteArrayOutputStream setupCmd = new ByteArrayOutputStream();
                setupCmd.write("SIZE 50 mm, 30 mm\r\n".getBytes(StandardCharsets.US_ASCII));
                setupCmd.write("GAP 3 mm, 0 mm\r\n".getBytes(StandardCharsets.US_ASCII));
                setupCmd.write(("DENSITY " + DENSITY + "\r\n").getBytes(StandardCharsets.US_ASCII));
                setupCmd.write(("SPEED " + SPEED + "\r\n").getBytes(StandardCharsets.US_ASCII));
                setupCmd.write(("DIRECTION 0\r\n").getBytes(StandardCharsets.US_ASCII));
                // Setup is sent once without PRINT; the per-label blocks below repeat none of
                // these settings, only CLS, BITMAP and PRINT.
                out.write(setupCmd.toByteArray());
                out.flush();
                Thread.sleep(100);

                log("[PRINT-" + printId + "] Setup commands sent (SIZE 50x30mm)");
                log("[PRINT-" + printId + "] 📋 Items to print (" + items.size() + " items):");

                // Vypíš všetky položky do logu
                for (int j = 0; j < items.size(); j++) {
                    Map<String, Object> item = items.get(j);
                    String name = getStringFromMap(item, "kitchenName");
                    if (name == null || name.isEmpty()) name = getStringFromMap(item, "name");
                    Object quantityObj = item.get("quantity");
                    log("[PRINT-" + printId + "]   #" + (j + 1) + ": " + name + " (qty: " + quantityObj + ")");
                }

                int totalLabelsPrinted = 0;
                int itemNumber = 0;

                // Prejdi každú položku a vytlač jej etiketu
                for (Map<String, Object> item : items) {
                    itemNumber++;
                    
                    // Použi kitchenName ak je dostupné, inak name
                    String itemName = getStringFromMap(item, "kitchenName");
                    // kitchenName wins unless null or empty; if name is then null the label reads
                    // "Item", but an empty name stays empty.
                    if (itemName == null || itemName.isEmpty()) {
                        itemName = getStringFromMap(item, "name");
                    }
                    if (itemName == null) itemName = "Item";

                    Object quantityObj = item.get("quantity");
                    // Quantity defaults to 1 when missing or not a Number; a Double 2.7 truncates
                    // to 2, and 0 or a negative value prints no copies of this item, though it is
                    // still logged.
                    int quantity = 1;
                    if (quantityObj instanceof Number) {
                        quantity = ((Number) quantityObj).intValue();
                    }

                    // Extrahuj možnosti (options)
                    List<String> optionsList = new ArrayList<>();
                    Object selectedOptions = item.get("selectedOptions");
                    // Entries that are not maps are skipped; optionName falls back to name only
                    // when null, so an empty optionName drops the option instead of trying name.
                    if (selectedOptions instanceof List) {
                        for (Object opt : (List<?>) selectedOptions) {
                            if (opt instanceof Map) {
                                Map<String, Object> optMap = (Map<String, Object>) opt;
                                String optName = getStringFromMap(optMap, "optionName");
                                if (optName == null) optName = getStringFromMap(optMap, "name");
                                if (optName != null && !optName.isEmpty()) {
                                    optionsList.add("+ " + optName);
                                }
                            }
                        }
                    }

                    // Extrahuj toppingy
                    List<String> toppingsList = new ArrayList<>();
                    Object selectedToppings = item.get("selectedToppings");
                    // Toppings follow the same pattern with the keys tried in the other order,
                    // name then toppingName. A topping quantity above 1 adds a suffix, so quantity
                    // 3 gives "• Cheese x3", while 1, 0 or a missing value adds none.
                    if (selectedToppings instanceof List) {
                        for (Object top : (List<?>) selectedToppings) {
                            if (top instanceof Map) {
                                Map<String, Object> topMap = (Map<String, Object>) top;
                                String topName = getStringFromMap(topMap, "name");
                                if (topName == null) topName = getStringFromMap(topMap, "toppingName");
                                if (topName != null && !topName.isEmpty()) {
                                    int topQty = 1;
                                    Object topQtyObj = topMap.get("quantity");
                                    if (topQtyObj instanceof Number) {
                                        topQty = ((Number) topQtyObj).intValue();
                                    }
                                    if (topQty > 1) {
                                        toppingsList.add("• " + topName + " x" + topQty);
                                    } else {
                                        toppingsList.add("• " + topName);
                                    }
                                }
                            }
                        }
                    }

                    log("[PRINT-" + printId + "] 🔄 Processing item #" + itemNumber + ": " + itemName + " (qty: " + quantity + ")");

                    // Vytlač etiketu pre každý kus položky (podľa quantity)
                    for (int i = 0; i < quantity; i++) {
                        // Vytvor bitmap pre etiketu
                        Bitmap labelBitmap = createLabelBitmap(itemName, optionsList, toppingsList, dateTime);
                        
                        // A null bitmap skips only this copy: it is not counted in
                        // totalLabelsPrinted and the job can still report success.
                        if (labelBitmap == null) {
                            log("[PRINT-" + printId + "] ❌ Failed to create bitmap for: " + itemName);
                            continue;
                        }

                        byte[] bitmapData = convertBitmapToTSPL(labelBitmap);
                        int widthBytes = (labelBitmap.getWidth() + 7) / 8;
                        int height = labelBitmap.getHeight();

                        // Zostav TSPL príkazy pre túto etiketu
                        ByteArrayOutputStream labelCmd = new ByteArrayOutputStream();
                        
                        // CLS - vymaž buffer
                        labelCmd.write("CLS\r\n".getBytes(StandardCharsets.US_ASCII));
                        
                        // BITMAP na pozícii 12,12
                        String bitmapHeader = "BITMAP 12,12," + widthBytes + "," + height + ",0,";
                        // The bitmap is always 376 x 216 here, so widthBytes is 47 and height 216,
                        // and the data length is fixed at 10152 bytes per label.
                        labelCmd.write(bitmapHeader.getBytes(StandardCharsets.US_ASCII));
                        labelCmd.write(bitmapData);
                        labelCmd.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                        
                        // PRINT 1 - vytlač jednu etiketu
                        labelCmd.write("PRINT 1\r\n".getBytes(StandardCharsets.US_ASCII));

                        byte[] labelData = labelCmd.toByteArray();

                        // Each label goes out as soon as it is built; an IOException here aborts
                        // the remaining labels and reports failure even though earlier labels were
                        // already sent.
                        out.write(labelData);
                        out.flush();
                        
                        // Uvoľni bitmap z pamäte
                        labelBitmap.recycle();

                        // Counts labels written to the socket, which is the number reported in the
                        // success message.
                        totalLabelsPrinted++;
                        log("[PRINT-" + printId + "] ✅ Label " + totalLabelsPrinted + " sent: Item#" + itemNumber + " \"" + itemName + "\" (copy " + (i + 1) + "/" + quantity + ")");

                        // Pauza medzi etiketami
                        Thread.sleep(800);  // 800ms per etiketa
                    }
                }

                log("[PRINT-" + printId + "] Total labels printed: " + totalLabelsPrinted);

                // A final 500 ms pause with the socket open before reporting. With 800 ms per
                // label, an order of 5 labels holds the connection for about 0.1 + 0.1 + 5 x 0.8 +
                // 0.5 = 4.7 s, plus drawing and sending time.
                Thread.sleep(500);

                log("[PRINT-" + printId + "] ========== TSPL MULTI-LABEL PRINT COMPLETED ==========");

                if (callback != null) {
                    callback.onResult(true, totalLabelsPrinted + " labels printed successfully!");
                }

            } catch (Exception e) {
                // Unlike printLabelImage, timeouts and refused connections are not told apart
                // here; every failure message starts with "Error:".
                Log.e(TAG, "[PRINT-" + printId + "] ❌ Error", e);
                log("[PRINT-" + printId + "] ❌ Error: " + e.getMessage());
                if (callback != null) callback.onResult(false, "Error: " + e.getMessage());
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                        log("[PRINT-" + printId + "] Socket closed");
                    } catch (Exception e) {
                        Log.e(TAG, "Error closing socket", e);
                    }
                }
            }
        }).start();
    }

    /**
     * Vytvorí Bitmap s obsahom etikety
     * Položka + možnosti + toppingy + dátum/čas
     */
    private Bitmap createLabelBitmap(String itemName, List<String> optionsList, List<String> toppingsList, String dateTime) {
        // Rozmery etikety v dots: 376×216 (47mm×27mm pri 8 dots/mm)
        int labelWidth = PRINT_WIDTH_DOTS;
        int labelHeight = PRINT_HEIGHT_DOTS;
        try {
            // Fixed 376 x 216 canvas, the same size the image path scales to; the white fill makes
            // every pixel opaque, leaving the gray threshold as the only test during conversion.
            Bitmap bitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            // Pozadie - biele
            canvas.drawColor(Color.WHITE);

            Paint paint = new Paint();
            // Anti-aliased edges come out as gray pixels, which the 128 threshold in
            // convertBitmapToTSPL splits into black or white.
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            
            // y marks the top of the next text line; each drawText adds an offset to it to reach
            // the baseline.
            int y = 5;  // Začiatočná pozícia
            int margin = 10;

            // 1. Názov položky (veľký, tučný)
            paint.setTextSize(32);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            
            // Skráť názov ak je príliš dlhý
            String displayName = itemName;
            float textWidth = paint.measureText(displayName);
            // Shortens until the text plus ".." fits in 356 dots (376 less two 10-dot margins) or
            // only 3 characters remain. The first test measures the bare name, so a name that
            // already fits is drawn unchanged with no "..", and a too-wide name of 3 characters or
            // fewer is never cut.
            while (textWidth > labelWidth - margin * 2 && displayName.length() > 3) {
                displayName = displayName.substring(0, displayName.length() - 1);
                textWidth = paint.measureText(displayName + "..");
            }
            if (!displayName.equals(itemName)) displayName += "..";
            
            // Baseline at 35 for the 32-pixel title, after which y moves to 47 for the first
            // option line.
            canvas.drawText(displayName, margin, y + 30, paint);
            y += 42;

            // 2. Možnosti
            paint.setTextSize(20);
            paint.setTypeface(Typeface.DEFAULT);

            for (String option : optionsList) {
                // With y starting at 47 and 24 per line, lines start at 47, 71, 95, 119, 143 and
                // 167; the next y, 191, exceeds 176. Options and toppings together therefore get
                // at most six lines, options first, and extra ones are dropped. Lines are not
                // shortened, so wide text is cut off at the bitmap edge.
                if (y > labelHeight - 40) break;  // Miesto pre dátum/čas
                canvas.drawText(option, margin, y + 18, paint);
                y += 24;
            }

            // 3. Toppingy
            for (String topping : toppingsList) {
                // Shares y with the option loop, so toppings only get whatever lines the options
                // left.
                if (y > labelHeight - 40) break;  // Miesto pre dátum/čas
                canvas.drawText(topping, margin, y + 18, paint);
                y += 24;
            }

            // 4. Dátum/čas v pravom dolnom rohu
            paint.setTextSize(16);
            float dateWidth = paint.measureText(dateTime);
            // Right-aligned with its right edge 10 dots from the bitmap edge on baseline 206; the
            // lowest possible option line has baseline 185, above the 16-pixel date text.
            canvas.drawText(dateTime, labelWidth - dateWidth - margin, labelHeight - 10, paint);

            return bitmap;

        } catch (Exception e) {
            Log.e(TAG, "Error creating label bitmap", e);
            // Exceptions are logged and turned into null, which printLabelsFromItems treats as a
            // skipped copy.
            return null;
        }
    }

    /**
     * Helper - získaj String z Map
     */
    private String getStringFromMap(Map<String, Object> map, String key) {
        // Any non-null value is converted with toString, so an Integer 5 becomes "5"; a null map
        // or a missing key gives null.
        if (map == null) return null;
        Object value = map.get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * Tlačí jednoduchú testovaciu etiketu
     */
    public void printTestLabel(String ip, int port, PrintCallback callback) {
        // Fixed test job: unlike the other two methods, it writes literal DENSITY and SPEED values
        // and draws with TSPL's own BOX, TEXT and BARCODE commands instead of a packed bitmap.
        new Thread(() -> {
            Socket socket = null;
            try {
                log("[TEST] Printing test label to " + ip + ":" + port);
                log("[TEST] Paper size: 50mm x 30mm");
                log("[TEST] Print area: 47mm x 27mm");

                ByteArrayOutputStream tsplCommand = new ByteArrayOutputStream();
                
                // SIZE - 50mm x 30mm
                tsplCommand.write(("SIZE 50 mm, 30 mm\r\n").getBytes(StandardCharsets.US_ASCII));
                
                // GAP - medzera
                tsplCommand.write(("GAP 3 mm, 0 mm\r\n").getBytes(StandardCharsets.US_ASCII));
                
                // DENSITY - tmavosť
                tsplCommand.write(("DENSITY 10\r\n").getBytes(StandardCharsets.US_ASCII));
                
                // SPEED
                tsplCommand.write(("SPEED 4\r\n").getBytes(StandardCharsets.US_ASCII));

                // DIRECTION
                tsplCommand.write("DIRECTION 0\r\n".getBytes(StandardCharsets.US_ASCII));
                
                // CLS
                tsplCommand.write("CLS\r\n".getBytes(StandardCharsets.US_ASCII));
                
                // Rámik okolo etikety
                tsplCommand.write(("BOX 17,17,383,223,2\r\n").getBytes(StandardCharsets.US_ASCII));
                
                // Text - nadpis
                tsplCommand.write(("TEXT 52,42,\"3\",0,1,1,\"ATPOS Label Test\"\r\n").getBytes(StandardCharsets.US_ASCII));
                
                // Text - informácie
                tsplCommand.write(("TEXT 52,87,\"2\",0,1,1,\"Paper: 50x30mm\"\r\n").getBytes(StandardCharsets.US_ASCII));
                // The only variable content of the test label; all other command text is constant.
                tsplCommand.write(("TEXT 52,112,\"2\",0,1,1,\"IP: " + ip + "\"\r\n").getBytes(StandardCharsets.US_ASCII));
                
                // Barcode
                tsplCommand.write(("BARCODE 82,142,\"128\",40,1,0,2,2,\"ATPOS\"\r\n").getBytes(StandardCharsets.US_ASCII));
                
                // PRINT
                tsplCommand.write(("PRINT 1\r\n").getBytes(StandardCharsets.US_ASCII));

                byte[] commandData = tsplCommand.toByteArray();

                // Pripoj sa
                socket = new Socket();
                socket.setTcpNoDelay(true);
                socket.setSoTimeout(WRITE_TIMEOUT_MS);
                socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);

                // Pošli
                OutputStream out = socket.getOutputStream();
                out.write(commandData);
                out.flush();

                // As in printLabelImage, success is reported after a fixed 2 s wait with nothing
                // read back from the printer.
                Thread.sleep(2000);

                log("[TEST] ✅ Test label printed");
                if (callback != null) callback.onResult(true, "Test label printed successfully!");

            } catch (Exception e) {
                // Failures here go only through log at debug level, without a stack trace, and
                // share a single "Error:" message format.
                log("[TEST] ❌ Error: " + e.getMessage());
                if (callback != null) callback.onResult(false, "Error: " + e.getMessage());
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
