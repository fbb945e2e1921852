/*
 * Runs PrinterForegroundService against Firestore and a FakePrinter socket server. It queues
 * printJobsV2 documents and checks the bytes the printer receives, each job's final status or
 * deletion, the beeps, the drawer kicks and the notification. Printers are chosen through the
 * printer_settings preferences written by settings and lan, and those writes must come before
 * start. A successful job is deleted, which gone detects, while a failed one stays with status,
 * lastError and retryCount. One test drives SimplePrintJobHandler directly with a throwing
 * processor, and the label tests cover TSPL over LAN and ESC/POS over a shadow Bluetooth socket.
 */
package com.alrorix.android2.printer

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import com.alrorix.android2.R
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.waitUntil
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** PrinterForegroundService + SimplePrintJobHandler draining restaurants/{rid}/printJobsV2 to the printers in "printer_settings". */
@RunWith(RobolectricTestRunner::class)
class PrintQueueTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = FirebaseFirestore.getInstance()
    /**
     * One fake LAN printer serves every configured type in a test; received collects what each
     * connection sent, and acceptedAt and closedAt record when connections opened and closed.
     */
    private val printer = FakePrinter()
    /**
     * Stays null until start runs, so tearDown only destroys a service that was actually created.
     */
    private var service: ServiceController<PrinterForegroundService>? = null
    private val players = CopyOnWriteArrayList<ShadowMediaPlayer>()

    /**
     * The create listener records every MediaPlayer the code under test builds, so a played sound
     * shows up as an entry and a silent run leaves the list empty.
     */
    init { ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow } }

    @After
    fun tearDown() { service?.destroy(); printer.close() }

    /**
     * Int and Boolean values go to their typed putters and anything else is cast to String; commit
     * is synchronous, so the values are stored before the service is created.
     */
    private fun settings(vararg kv: Pair<String, Any>) = app.getSharedPreferences("printer_settings", Context.MODE_PRIVATE).edit().apply {
        kv.forEach { (k, v) -> when (v) { is Int -> putInt(k, v); is Boolean -> putBoolean(k, v); else -> putString(k, v as String) } }
    }.commit()

    private fun lan(type: String, port: Int = printer.port) = settings("${type}IP" to "127.0.0.1", "${type}Port" to port)

    /**
     * Adds a pending job stamped with a server createdAt; the extra fields come last in mapOf, so
     * on a duplicate key they replace the defaults.
     */
    private fun job(rid: String, vararg fields: Pair<String, Any>): DocumentReference = db.collection(FirestorePaths.printJobsV2Path(rid))
        .add(mapOf("status" to "pending", "createdAt" to FieldValue.serverTimestamp(), *fields)).result

    /**
     * A printed job is deleted, so a missing document counts as success here.
     */
    private fun gone(ref: DocumentReference) = !ref.get().result.exists()

    private fun start(rid: String) {
        // The restaurantId extra picks which printJobsV2 collection the service drains.
        service = Robolectric.buildService(PrinterForegroundService::class.java, Intent().putExtra("restaurantId", rid)).create().startCommand(0, 1)
    }

    /**
     * single() requires exactly one active notification, the foreground one.
     */
    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java).activeNotifications.single().notification).contentText

    @Test
    fun serviceClaimsKitchenImageJobPrintsRasterAtItsPaperWidthWithCutAndBeepThenDeletesIt() {
        // A 768 px wide image on 58 mm paper gives a raster 48 bytes (384 dots) wide, and the
        // height shrinks by the same half, from 20 rows to 10.
        lan("kitchen"); settings("kitchenPaperSize" to "58mm")
        val ref = job("pq-kitchen", "type" to "kitchen", "imageBase64" to png(768, 20))
        start("pq-kitchen")
        assertEquals("ATPOS Printer", shadowOf(shadowOf(service!!.get()).lastForegroundNotification).contentTitle)
        waitUntil(15000) { gone(ref) && printer.received.size == 1 }
        val bytes = printer.received.single()
        // The payload opens with the 0x1B 0x40 sequence at offset 0, then carries the cut (0x1D
        // 0x56 0x01) and the beep (0x1B 0x42 0x03 0x03), but no drawer kick, because the job did
        // not ask for one.
        assertEquals(0, bytes.find(0x1B, 0x40))
        assertEquals(48 to 10, bytes.raster())
        assertTrue(bytes.has(0x1D, 0x56, 0x01))
        assertTrue(bytes.has(0x1B, 0x42, 0x03, 0x03))
        assertFalse(bytes.has(0x1B, 0x70, 0x00, 0x19, 0x19))
        // Besides the beep bytes, the order sound is played through a MediaPlayer.
        assertEquals(R.raw.order, players.first().sourceResId)
        // After the one successful print, the notification text carries the count (1).
        assertEquals("✅ In thành công (1)", notificationText())
    }

    @Test
    fun billJobWithOpenDrawerKicksDrawerAndPrintBeepOffStaysSilent() {
        // printBeep=false drops both the beep bytes and the sound, while openDrawer=true adds the
        // drawer kick sequence.
        lan("bill"); settings("printBeep" to false)
        val ref = job("pq-bill", "type" to "bill", "imageBase64" to png(8, 4), "openDrawer" to true)
        start("pq-bill")
        waitUntil(15000) { gone(ref) && printer.received.size == 1 }
        val bytes = printer.received.single()
        assertTrue(bytes.has(0x1B, 0x70, 0x00, 0x19, 0x19))
        assertFalse(bytes.has(0x1B, 0x42, 0x03, 0x03))
        assertTrue(players.isEmpty())
    }

    @Test
    fun refusedConnectionAndUnconfiguredPrinterMarkJobsFailedWithTheirError() {
        // The bill printer points at a port that refuses connections and no kitchen IP is set, so
        // the two jobs fail for different reasons.
        lan("bill", FakePrinter.refusedPort())
        val refused = job("pq-fail", "type" to "bill", "imageBase64" to png(8, 4))
        val noIp = job("pq-fail", "type" to "kitchen", "imageBase64" to png(8, 4))
        start("pq-fail")
        waitUntil(15000) { listOf(refused, noIp).all { it.get().result.getString("status") == "failed" } }
        val doc = refused.get().result
        // A refused connection is reported with a "Connection failed" prefix and counted once in
        // retryCount, and the claim timestamp stays on the document.
        assertTrue(doc.getString("lastError")!!, doc.getString("lastError")!!.startsWith("Connection failed"))
        assertEquals(1L, doc.getLong("retryCount"))
        assertNotNull(doc.getTimestamp("claimedAt"))
        assertEquals("Chưa cấu hình IP máy in kitchen", noIp.get().result.getString("lastError"))
    }

    @Test
    fun chunkGroupPrintsInChunkOrderSpaced500msOnTheSamePrinter() {
        lan("kitchen")
        val chunk = arrayOf("type" to "kitchen", "chunkGroupId" to "g1", "chunkCount" to 2)
        job("pq-chunks", *chunk, "chunkIndex" to 1, "imageBase64" to png(8, 2))
        job("pq-chunks", *chunk, "chunkIndex" to 0, "imageBase64" to png(8, 1), "shouldCut" to false)
        // Group g2's chunk 0 has no image, so the whole group fails and its valid chunk 1 is never
        // printed; the printer holds only the two g1 payloads.
        val broken = arrayOf("type" to "kitchen", "chunkGroupId" to "g2", "chunkCount" to 2)
        val g2 = listOf(job("pq-chunks", *broken, "chunkIndex" to 0), job("pq-chunks", *broken, "chunkIndex" to 1, "imageBase64" to png(8, 3)))
        start("pq-chunks")
        waitUntil(20000) { printer.received.size == 2 }
        assertEquals(listOf(1, 2), printer.received.map { it.raster()!!.second })
        assertEquals(listOf(false, true), printer.received.map { it.has(0x1D, 0x56, 0x01) })
        // The second chunk's connection opens at least 300 ms after the first one closed.
        assertTrue(printer.acceptedAt[1] - printer.closedAt[0] >= 300)
        waitUntil { g2.all { it.get().result.getString("status") == "failed" } }
    }

    @Test
    fun aChunkWhoseProcessorThrowsIsMarkedFailedWithTheRestOfItsGroup() {
        val chunk = arrayOf("type" to "kitchen", "chunkGroupId" to "g", "chunkCount" to 2)
        val refs = listOf(job("pq-throw", *chunk, "chunkIndex" to 0), job("pq-throw", *chunk, "chunkIndex" to 1))
        // The handler is built directly with a processor that always throws, so the exception path
        // alone decides the job states.
        val handler = SimplePrintJobHandler("pq-throw", "device-1", { _, _ -> throw IllegalStateException("Paper jam") }, null)
        handler.start()
        try {
            waitUntil(10000) { refs.all { it.get().result.getString("status") == "failed" } }
            // The second chunk carries the thrown message behind a "Processing error" prefix and
            // fails together with its group.
            assertEquals("Processing error: Paper jam", refs[1].get().result.getString("lastError"))
        } finally { handler.stop() }
    }

    @Test
    fun dataJobsAreRenderedOnTheDeviceThenPrinted() {
        // Only bill and kitchen are configured here, yet all four job types below, including
        // vat-invoice and shift-report, reach the fake printer.
        lan("bill"); lan("kitchen")
        val rid = "pq-data"
        val order = mapOf("id" to "o1", "orderCode" to "A001", "tableName" to "T1", "subtotal" to 2000, "total" to 2000, "status" to "completed",
            "items" to listOf(mapOf("name" to "Phở bò", "price" to 1000, "quantity" to 2, "totalPrice" to 2000)))
        val info = mapOf("name" to "ATPOS", "address" to "Tokyo", "phone" to "03", "taxNumber" to "T1")
        val refs = listOf(
            job(rid, "type" to "bill", "format" to "data", "printData" to mapOf("order" to order, "restaurantInfo" to info)),
            job(rid, "type" to "kitchen", "format" to "data", "paperSize" to "58mm",
                "printData" to mapOf("orderCode" to "A001", "tableName" to "T1", "items" to listOf(mapOf("name" to "Phở bò", "quantity" to 2)))),
            job(rid, "type" to "vat-invoice", "format" to "data", "printData" to mapOf("order" to order, "restaurantInfo" to info)),
            job(rid, "type" to "shift-report", "format" to "data",
                "printData" to mapOf("report" to mapOf("shiftId" to "s1", "totalRevenue" to 2000, "totalOrders" to 1), "restaurantInfo" to info)))
        start(rid)
        waitUntil(40000) { refs.all { gone(it) } && printer.received.size == 4 }
        // Sorted widths: the 58 mm kitchen ticket is 48 bytes wide and the other three are 72;
        // every image rendered on the device is more than 100 rows tall.
        assertEquals(listOf(48, 72, 72, 72), printer.received.map { it.raster()!!.first }.sorted())
        assertTrue(printer.received.all { it.raster()!!.second > 100 })
    }

    @Test
    fun labelJobsOfOneAndSeveralImagesGoAsTspl() {
        // Three jobs yield four TSPL payloads, because the job with an images list sends one
        // payload per image.
        lan("label")
        val one = job("pq-label", "type" to "label", "imageBase64" to png(400, 240))
        val several = job("pq-label", "type" to "label", "images" to listOf(png(376, 100), png(188, 50)))
        val clear = job("pq-label", "type" to "label", "imageBase64" to png(376, 8, BufferedImage.TYPE_INT_ARGB))
        start("pq-label")
        waitUntil(30000) { gone(one) && gone(several) && gone(clear) && printer.received.size == 4 }
        val texts = printer.received.map { it.text() }
        assertTrue(texts.all { it.startsWith("SIZE 50 mm, 30 mm\r\nGAP 3 mm, 0 mm\r\n") && it.endsWith("PRINT 1\r\n") })
        // Sorted rows per BITMAP: 8 for the transparent label, 100 for the 376x100 image, 100 for
        // the 188x50 image scaled up to the 47-byte width, and 216 for the 400x240 image.
        assertEquals(listOf(8, 100, 100, 216), texts.map { Regex("BITMAP 12,12,47,(\\d+),0,").find(it)!!.groupValues[1].toInt() }.sorted())
        // A transparent background is blank paper: every bit 1.
        assertTrue(texts.single { "47,8,0," in it }.substringAfter("47,8,0,").take(47 * 8).all { it == '\u00FF' })
    }

    @Test
    fun labelJobToABluetoothPrinterGoesAsEscPosOverSppWithItsDrawerKick() {
        // With labelConnectionType set to Bluetooth, the label job goes out as an ESC/POS raster
        // instead of TSPL.
        val address = "00:11:22:33:44:55"
        settings("labelConnectionType" to "Bluetooth", "labelBluetoothAddress" to address)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.randomUUID())
        val written = ByteArrayOutputStream()
        // The shadow socket exposes the bytes written to it through outputStreamSink; the reader
        // thread copies them until the stream ends, and an IOException on close just ends the
        // copy.
        val reader = thread { try { shadowOf(socket).outputStreamSink.copyTo(written) } catch (e: IOException) { } }
        val ref = job("pq-bt", "type" to "label", "imageBase64" to png(16, 3), "openDrawer" to true)
        start("pq-bt")
        waitUntil(15000) { gone(ref) }
        reader.join(5000)
        val bytes = written.toByteArray()
        // The 16x3 image gives 2 bytes per row and 3 rows; no cut is sent, but the drawer kick is.
        assertEquals(2 to 3, bytes.raster())
        assertFalse(bytes.text().contains("SIZE"))
        assertFalse(bytes.has(0x1D, 0x56, 0x01))
        assertTrue(bytes.has(0x1B, 0x70, 0x00, 0x19, 0x19))
    }
}
