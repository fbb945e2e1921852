/*
 * Exercises the printer package's APIs one at a time, with FakePrinter and StatusPrinter as local
 * socket servers and Firestore documents as the observed state. PrinterService prints by job type
 * or to a given address. FirestoreQueueManager, PrintJobListener, PrintJobQueue and
 * PrinterBasedQueue are driven by processor lambdas that report through a callback, and the tests
 * check what each one writes back to printJobsV2 or printJobs. ConnectionPoolManager is checked
 * for socket reuse and idle closing, and TSPLLabelService for item labels and a test label. Queues
 * are obtained by restaurant id, and each test uses its own id.
 */
package com.alrorix.android2.printer

import android.content.Context
import android.os.Looper
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.waitUntil
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** The printing APIs printer/ offers callers besides the service: direct print, the queue managers, pooling, TSPL items. */
@RunWith(RobolectricTestRunner::class)
class PrinterApisTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = FirebaseFirestore.getInstance()
    private val printer = FakePrinter()
    /**
     * Collects callback outcomes as "<ok> <message>" strings; a CopyOnWriteArrayList lets the
     * callbacks and the polling test thread share it.
     */
    private val results = CopyOnWriteArrayList<String>()

    @After
    fun tearDown() = printer.close()

    /**
     * Later fields replace the defaults in mapOf, so passing createdAt overrides the server
     * timestamp, which the queue manager test uses to set the job order.
     */
    private fun v2Job(rid: String, vararg fields: Pair<String, Any>): DocumentReference = db.collection(FirestorePaths.printJobsV2Path(rid))
        .add(mapOf("status" to "pending", "createdAt" to FieldValue.serverTimestamp(), *fields)).result

    /**
     * Fetches the document again on each call, so polling sees the latest write.
     */
    private fun DocumentReference.field(name: String) = get().result.get(name)

    @Test
    fun printerServicePrintSendsRasterWithBuzzerToTheTypesLanPrinter() {
        app.getSharedPreferences("printer_settings", Context.MODE_PRIVATE).edit()
            .putString("kitchenIP", "127.0.0.1").putInt("kitchenPort", printer.port).commit()
        // Only kitchen has an IP, so the bill call fails and only one payload arrives; results are
        // sorted because the two callbacks can finish in either order.
        PrinterService(app, null).print(JSONObject().put("type", "kitchen").put("imageBase64", png(24, 5)).put("shouldCut", false)) { ok, msg -> results += "$ok $msg" }
        PrinterService(app, null).print(JSONObject().put("type", "bill").put("imageBase64", png(8, 1))) { ok, msg -> results += "$ok $msg" }
        waitUntil(10000) { results.size == 2 && printer.received.size == 1 }
        assertEquals(listOf("false Printer IP not configured", "true In thanh cong qua LAN!"), results.sorted())
        val bytes = printer.received.single()
        // The 24x5 image gives 3 bytes per row and 5 rows; a 0x07 byte comes just before the beep
        // bytes, and shouldCut=false leaves the cut out.
        assertEquals(3 to 5, bytes.raster())
        assertTrue(bytes.has(0x07, 0x1B, 0x42, 0x03, 0x03))
        assertFalse(bytes.has(0x1D, 0x56, 0x01))
    }

    @Test
    fun printerServiceChecksPaperBeforeAndStatusAfterPrintingAndDoesNotWaitOnASilentPrinter() {
        // paperOut answers status queries with the bytes in its map and silent answers none, so
        // the first print reports "Paper out" while the silent printer still ends in success
        // instead of hanging.
        StatusPrinter(mapOf(1 to 0x12, 2 to 0x12, 4 to 0x72)).use { paperOut -> StatusPrinter(emptyMap()).use { silent ->
            PrinterService(app, null).printImageRaster("127.0.0.1", paperOut.port, png(8, 1)) { ok, msg -> results += "$ok $msg" }
            PrinterService(app, null).printImageRaster("127.0.0.1", silent.port, png(8, 1)) { ok, msg -> results += "$ok $msg" }
            waitUntil(15000) { results.size == 2 }
        } }
        assertEquals(listOf("false Printer error: Paper out", "true In thanh cong qua LAN!"), results.sorted())
    }

    @Test
    fun firestoreQueueManagerClaimsInOrderMarksSuccessRetriesConnectionErrorsFailsOthersAndRecoversStuckJobs() {
        val rid = "api-fqm"
        // ago(s) is a timestamp s seconds in the past; for example, ago(300) marks a job left
        // printing five minutes ago.
        val ago = { s: Int -> Timestamp(Timestamp.now().seconds - s, 0) }
        val stuck = v2Job(rid, "status" to "printing", "processingStartedAt" to ago(300))
        // Order by createdAt, oldest first: nulls (4 s), ok (3 s), bad (2 s), refused (1 s).
        val refused = v2Job(rid, "type" to "kitchen", "imageBase64" to png(8, 2), "createdAt" to ago(1))
        val ok = v2Job(rid, "type" to "bill", "imageBase64" to png(8, 2), "createdAt" to ago(3))
        val bad = v2Job(rid, "type" to "bill", "createdAt" to ago(2))
        // data and retryCount are overwritten with null, and the job is still failed for its
        // missing image.
        val nulls = v2Job(rid, "type" to "bill", "createdAt" to ago(4)).also { it.update("data", null, "retryCount", null) }
        val manager = FirestoreQueueManager.getInstance(rid)
        val service = PrinterService(app, null)
        // Kitchen jobs go to a refused port, and only a message starting with "Connection failed"
        // is passed on as retryable through the third argument.
        manager.setProcessor { job, callback ->
            val port = if (job.type == "kitchen") FakePrinter.refusedPort() else printer.port
            service.printImageRaster("127.0.0.1", port, job.imageBase64) { success, msg ->
                if (success) callback.onSuccess(job.jobId) else callback.onError(job.jobId, msg, msg.startsWith("Connection failed"))
            }
        }
        try {
            // The refused job is the newest, so by the time it shows its first retry out of five,
            // the older jobs have been handled.
            waitUntil(20000) { refused.field("lastError") == "RETRYING: Connection error, retry 1/5" }
            assertEquals("success", ok.field("status"))
            // Only the ok job has both an image and a reachable port, so exactly one payload
            // arrives.
            assertEquals(1, printer.received.size)
            assertEquals("failed", bad.field("status"))
            assertEquals("PRINT_ERROR: No image data to print", bad.field("lastError"))
            assertEquals(1L, refused.field("retryCount"))
            assertEquals("STUCK_PRINTING: Recovered by Android app after timeout", stuck.field("lastError"))
            assertEquals("PRINT_ERROR: No image data to print", nulls.field("lastError"))
        } finally {
            // Runs in finally, so the manager stops even when an assertion fails.
            manager.stop()
        }
    }

    @Test
    fun firestoreQueueManagerPrintsAJobWhoseClaimCommitsAfterTheTimeout() {
        // The job has no image; the processor below marks it done without printing anything.
        val ref = v2Job("api-fqm-slow", "type" to "bill")
        val manager = FirestoreQueueManager.getInstance("api-fqm-slow")
        val found = AtomicBoolean()
        val retrying = CountDownLatch(1)
        // A log line starting with 📥 means the job was found, and one starting with 🔄 [CLAIM]
        // means the claim is being retried.
        manager.setLogCallback { if (it.startsWith("📥")) found.set(true) else if (it.startsWith("🔄 [CLAIM]")) retrying.countDown() }
        manager.setProcessor { job, callback -> callback.onSuccess(job.jobId) }
        try {
            // Main-thread callbacks run only until the query's, so the claim's answer comes after its 15 s timeout
            val end = System.currentTimeMillis() + 15000
            // Runs queued main-looper tasks one at a time until the job is found, then stops;
            // check fails the test if 15 s pass first.
            while (!found.get()) { check(System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).runOneTask(); Thread.sleep(10) }
            // After the claim times out it is retried, and the job still ends as success.
            assertTrue(retrying.await(30, TimeUnit.SECONDS))
            waitUntil(10000) { ref.field("status") == "success" }
        } finally {
            manager.stop()
        }
    }

    @Test
    fun printJobListenerClaimsNewPendingJobsOnlyAndMarksThem() {
        val rid = "api-listener"
        // Created a minute before listening starts, so the listener skips it and it stays pending.
        val old = v2Job(rid, "type" to "bill", "createdAt" to Timestamp(Timestamp.now().seconds - 60, 0))
        val listener = PrintJobListener(rid, "device-1")
        val got = CopyOnWriteArrayList<PrintJobListener.PrintJobData>()
        listener.startListening(object : PrintJobListener.PrintJobCallback {
            override fun onNewPrintJob(jobId: String, jobData: PrintJobListener.PrintJobData) { got += jobData }
            override fun onError(error: String) { results += error }
            override fun onDebugLog(message: String) {}
        })
        // Added after startListening, this is the new job the listener claims; it sets no
        // shouldCut and arrives with shouldCut false.
        val fresh = v2Job(rid, "type" to "label", "imageBase64" to "x", "chunkCount" to 2)
        waitUntil { got.size == 1 }
        listener.stopListening()
        with(got.single()) { assertEquals(listOf(fresh.id, "label", false, 2), listOf(jobId, type, shouldCut, chunkCount)) }
        // The claim writes the printing status and the claiming device into the document.
        assertEquals(listOf("printing", "device-1"), listOf(fresh.field("status"), fresh.field("claimedBy")))
        assertEquals("pending", old.field("status"))
        listener.markJobAsCompleted(fresh.id, "device-1")
        // Marking a job failed that was never claimed still sets the status, the message and a
        // retryCount of 1.
        listener.markJobAsFailed(old.id, "Paper out")
        waitUntil { old.field("status") == "failed" }
        assertEquals(listOf("completed", "Paper out", 1L), listOf(fresh.field("status"), old.field("lastError"), old.field("retryCount")))
        // No onError was raised at any point.
        assertTrue(results.isEmpty())
    }

    @Test
    fun printJobQueueRunsJobsInArrivalOrderOnceAndMarksFailuresInPrintJobs() {
        val rid = "api-fifo"
        // Only j2 has a document, created in printing state, so its change to failed can be
        // observed.
        val failed = db.document("restaurants/$rid/printJobs/j2").also { it.set(mapOf("status" to "printing")) }
        val queue = PrintJobQueue.getInstance(rid)
        // j1 is added twice but runs once; the processor is set after all jobs are added, and the
        // jobs still run in arrival order.
        listOf("j1", "j2", "j3", "j1").forEach { queue.addJob(PrintJobQueue.PrintJobItem(it, "bill", png(8, 1), null, JSONObject())) }
        queue.setProcessor { item, callback -> results += item.jobId; if (item.jobId == "j2") callback.onError(item.jobId, "Paper out") else callback.onSuccess(item.jobId) }
        waitUntil { failed.field("status") == "failed" && results.size == 3 }
        assertEquals(listOf("j1", "j2", "j3"), results)
        assertEquals("Paper out", failed.field("lastError"))
    }

    @Test
    fun printerBasedQueueLocksEachPrinterRetriesConnectionErrorsAfterADelayAndCountsMetrics() {
        val rid = "api-per-printer"
        val bad = db.document("restaurants/$rid/printJobs/bad").also { it.set(mapOf("status" to "printing")) }
        // getInstance hands back the same metrics object each time, so it is reset before
        // counting.
        PrintMetrics.getInstance().reset()
        val attempts = ConcurrentHashMap<String, Long>()
        val queue = PrinterBasedQueue.getInstance(rid)
        queue.setProcessor { job, callback ->
            val tries = attempts.merge(job.jobId, 1L, Long::plus)!!
            attempts["${job.jobId}@$tries"] = System.currentTimeMillis()
            when {
                job.jobId == "flaky" && tries == 1L -> callback.onError(job.jobId, "Connection failed: refused")
                job.jobId == "bad" -> callback.onError(job.jobId, "JSON parse error")
                else -> callback.onSuccess(job.jobId)
            }
        }
        val lock = PrinterLockManager.getInstance()
        // The test holds the lock for LAN:b, so the job on that printer has to wait.
        assertTrue(lock.acquireLock("LAN:b"))
        fun item(id: String) = PrinterBasedQueue.PrintJobItem(id, "bill", png(8, 1), null, JSONObject())
        // flaky and bad share printer LAN:a, while held is alone on LAN:b.
        queue.addJob(item("flaky"), "LAN:a"); queue.addJob(item("bad"), "LAN:a"); queue.addJob(item("held"), "LAN:b")
        waitUntil { bad.field("status") == "failed" }
        // A short grace period in which held would have run if the lock did not block it.
        Thread.sleep(300)
        assertNull(attempts["held"])
        lock.releaseLock("LAN:b")
        waitUntil(10000) { attempts["flaky"] == 2L && attempts["held"] == 1L }
        // The connection error is retried at least 2000 ms after the first try, but the parse
        // error is not retried, so bad runs only once.
        assertTrue(attempts["flaky@2"]!! - attempts["flaky@1"]!! >= 2000)
        assertEquals(listOf("JSON parse error", 1L), listOf(bad.field("lastError"), attempts["bad"]))
        val summary = PrintMetrics.getInstance().metricsSummary
        // Four attempts in all: flaky twice, and bad and held once each, with one of them counted
        // as a retry.
        assertTrue(summary, summary.contains("Total: 4\n") && summary.contains("Retries: 1\n"))
    }

    @Test
    fun connectionPoolReusesAReleasedSocketForItsPrinterAndClosesIdleOnes() {
        val pool = ConnectionPoolManager.getInstance()
        // Nothing has been released for this key yet.
        assertNull(pool.acquireConnection("LAN:pool"))
        val socket = Socket("127.0.0.1", printer.port)
        pool.releaseConnection("LAN:pool", socket)
        // The released socket comes back as the same instance, and while it is out a second
        // acquire finds none.
        assertSame(socket, pool.acquireConnection("LAN:pool"))
        assertNull(pool.acquireConnection("LAN:pool"))
        // A second caller's own socket is closed at release and leaves the held one in use.
        val own = Socket("127.0.0.1", printer.port)
        pool.releaseConnection("LAN:pool", own)
        assertTrue(own.isClosed)
        // A job that holds its socket past the keep-alive still has it.
        Thread.sleep(6500)
        assertNull(pool.acquireConnection("LAN:pool"))
        assertFalse(socket.isClosed)
        socket.getOutputStream().write("ping".toByteArray())
        pool.releaseConnection("LAN:pool", socket)
        // Once released and idle, the socket is closed; the fake printer records one entry per
        // connection, empty for the second caller's socket and "ping" for the pooled one.
        waitUntil(10000) { socket.isClosed && printer.received.size == 2 }
        assertEquals(listOf("", "ping"), printer.received.map { it.text() })
        // The closed socket is no longer handed out.
        assertNull(pool.acquireConnection("LAN:pool"))
    }

    @Test
    fun tsplLabelsFromItemsOnePerPieceAndTestLabel() {
        val tspl = TSPLLabelService(app, null)
        // The first item has quantity 2 and the second has no quantity, so 2 + 1 = 3 labels, one
        // per piece.
        val items = listOf(
            mapOf("name" to "Trà sữa", "quantity" to 2, "selectedOptions" to listOf(mapOf("optionName" to "Size L")),
                "selectedToppings" to listOf(mapOf("name" to "Trân châu", "quantity" to 2))),
            mapOf("kitchenName" to "Cà phê"))
        tspl.printLabelsFromItems("127.0.0.1", printer.port, items) { ok, msg -> results += "$ok $msg" }
        // The test label sent to a refused port fails without reaching the fake printer.
        tspl.printTestLabel("127.0.0.1", FakePrinter.refusedPort()) { ok, _ -> results += "$ok test" }
        waitUntil(15000) { results.size == 2 && printer.received.size == 1 }
        assertEquals(listOf("false test", "true 3 labels printed successfully!"), results.sorted())
        val text = printer.received.single().text()
        // The item batch starts with CLS, then repeats a 47-byte by 216-row bitmap and a print
        // command for each label.
        assertTrue(text.startsWith("CLS\r\nSIZE 50 mm, 30 mm\r\nGAP 3 mm, 0 mm\r\n"))
        assertEquals(3, Regex("BITMAP 12,12,47,216,0,").findAll(text).count())
        assertEquals(3, Regex("PRINT 1\r\n").findAll(text).count())
        tspl.printTestLabel("127.0.0.1", printer.port) { ok, _ -> results += "$ok test" }
        waitUntil(10000) { printer.received.size == 2 }
        val test = printer.received[1].text()
        assertTrue(test.startsWith("SIZE 50 mm, 30 mm\r\n") && test.endsWith("PRINT 1\r\n"))
        // The test label prints the target IP as text and includes a barcode.
        assertTrue("TEXT 52,112,\"2\",0,1,1,\"IP: 127.0.0.1\"" in test && "BARCODE" in test)
    }
}
