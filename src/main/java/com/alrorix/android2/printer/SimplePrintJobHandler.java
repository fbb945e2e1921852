package com.alrorix.android2.printer;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 🎯 Simple Print Job Handler
 *
 * ✅ Polls pending jobs every 800ms and claims them atomically (transaction)
 * ✅ Chunk groups run sequentially per group, groups and single jobs run in parallel
 * ✅ TRACKING: Firebase status (pending → printing → deleted on success / failed)
 *
 * Firebase Schema:
 * restaurants/{restaurantId}/printJobsV2/{jobId}
 *   - status: "pending" | "printing" | "failed"
 *   - claimedBy: string (deviceId)
 *   - claimedAt: Timestamp
 *   - processingStartedAt: Timestamp
 *   - createdAt: Timestamp
 *   - retryCount: number
 *   - lastError: string
 *   - lastAttemptAt: Timestamp
 *   - updatedAt: Timestamp
 */
public class SimplePrintJobHandler {
    private static final String TAG = "SimplePrintJobHandler";

    // 🛡️ SINGLETON ENFORCEMENT: Prevent multiple instances from running
    private static final Object INSTANCE_LOCK = new Object();
    private static SimplePrintJobHandler activeInstance = null;
    private static Thread activeWorkerThread = null;

    private String restaurantId;
    private String deviceId;
    private PrintJobProcessor processor;
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private AtomicBoolean isProcessing = new AtomicBoolean(false);
    private FirebaseFirestore db;
    private Thread workerThread;
    private LogCallback logCallback;
    
    // 📋 Log deduplication
    private String lastLogMessage = "";
    private long lastLogTime = 0;

    private static final long LOG_DEDUP_INTERVAL_MS = 100;

    // 💓 Worker alive heartbeat log interval (30s) – polling is silent, only log state changes
    private long lastAliveLogMs = 0;

    /**
     * 🎯 Egyszerű job callback interface
     */
    public interface PrintJobProcessor {
        /**
         * Process print job
         * @param jobId Job document ID
         * @param jobData Job data from Firebase
         * @return PrintResult with success status and message
         */
        PrintResult process(String jobId, PrintJobData jobData);
    }

    /**
     * Log callback interface
     */
    public interface LogCallback {
        void onLog(String message);
    }

    /**
     * Print result
     */
    public static class PrintResult {
        public boolean success;
        public String errorMessage;

        public PrintResult(boolean success, String errorMessage) {
            this.success = success;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Print job data from Firebase
     */
    public static class PrintJobData {
        public String type; // e.g. "label"
        public String imageBase64;
        public List<String> labelImages; // For multi-label jobs
        public String paperSize;
        public String priority;
        public String tableName; // For logging
        public String orderCode; // For logging
        
        // Chunking fields
        public int chunkIndex = 0;
        /**
         * This default matches parseJobData, where a missing chunkCount also gives 1.
         */
        public int chunkCount = 1;
        public String chunkGroupId;
        
        // Print control fields
        public boolean shouldCut = true;
        public boolean openDrawer = false;
        
        // Format fields
        public String format;
        public Map<String, Object> printData; // Structured print data
    }

    public SimplePrintJobHandler(String restaurantId, String deviceId, PrintJobProcessor processor, LogCallback logCallback) {
        this.restaurantId = restaurantId;
        this.deviceId = deviceId;
        this.processor = processor;
        this.logCallback = logCallback;
        // The shared Firestore instance needs Firebase to be initialized before this constructor
        // runs.
        this.db = FirebaseFirestore.getInstance();
        log("SimplePrintJobHandler created for restaurant: " + restaurantId);
    }
    
    /**
     * Check if any handler instance is currently active
     * Useful for preventing duplicate handlers across reinitializations
     */
    public static boolean isAnyHandlerActive() {
        synchronized (INSTANCE_LOCK) {
            // An instance counts as active only while its isRunning flag is set, even if it still
            // sits in the static slot.
            return activeInstance != null && activeInstance.isRunning.get();
        }
    }
    /**
     * Stop any active handler instance (force cleanup)
     * Useful before creating new handlers during restaurant changes
     */
    public static void stopActiveHandler() {
        synchronized (INSTANCE_LOCK) {
            if (activeInstance != null) {
                Log.d(TAG, "🛑 Force stopping active handler instance");
                // Stopping under INSTANCE_LOCK means no start can replace the instance until this
                // stop returns.
                activeInstance.stop();
            }
        }
    }

    /**
     * Log with callback support and deduplication
     */
    private void log(String message) {
        long now = System.currentTimeMillis();
        
        // Skip duplicate messages within DEDUP_INTERVAL
        if (message.equals(lastLogMessage) && (now - lastLogTime) < LOG_DEDUP_INTERVAL_MS) {
            // Example: the same message at 1000 ms and again at 1050 ms is dropped, but at 1100 ms
            // it is logged, since the gap must be under 100 ms to skip.
            return;
        }
        
        lastLogMessage = message;
        lastLogTime = now;
        
        Log.d(TAG, message);
        // A throwing callback is only logged, so a logging failure never breaks polling or
        // printing.
        if (logCallback != null) {
            try {
                logCallback.onLog(message);
            } catch (Exception e) {
                Log.e(TAG, "Error in log callback", e);
            }
        }
    }

    /**
     * Start polling for print jobs
     * ✅ Singleton enforcement - prevents multiple handler instances
     * ✅ Stop existing handler if active
     */
    public void start() {
        synchronized (INSTANCE_LOCK) {
            if (isRunning.get()) {
                log("⚠️ This handler already running");
                return;
            }
            
            // 🛡️ SINGLETON CHECK: If another instance is active, wait for it to stop first
            if (activeInstance != null && activeInstance != this && activeInstance.isRunning.get()) {
                log("⚠️ Another handler instance already active - stopping it first");
                activeInstance.stop();
                
                // Wait for worker thread to actually terminate before proceeding
                if (activeWorkerThread != null && activeWorkerThread.isAlive()) {
                    try {
                        log("⏳ Waiting for old worker thread to terminate...");
                        // activeInstance.stop() already joins its own worker for up to 5 s. This
                        // second wait gives it up to another 5 s, then interrupts it.
                        activeWorkerThread.join(5000); // 5 second timeout
                        if (activeWorkerThread.isAlive()) {
                            log("⚠️ Old worker thread still alive after 5s, interrupting...");
                            activeWorkerThread.interrupt();
                        }
                    } catch (InterruptedException e) {
                        log("⚠️ Interrupted while waiting for old worker thread");
                        Thread.currentThread().interrupt();
                    }
                }
            }
            
            // isRunning is set before the thread starts; otherwise the loop condition could be
            // false on its first check and the worker would exit at once.
            isRunning.set(true);
            workerThread = new Thread(this::workerLoop);
            workerThread.setName("SimplePrintJobHandler-Worker");
            workerThread.start();
            
            // 🛡️ Mark this instance as active
            activeInstance = this;
            // activeInstance and activeWorkerThread are only written under INSTANCE_LOCK, which
            // start and stop both hold for their whole body.
            activeWorkerThread = workerThread;
            
            log("✅ Handler started - Polling every 800ms (singleton enforced)");
        }
    }

    /**
     * Stop polling
     */
    public void stop() {
        synchronized (INSTANCE_LOCK) {
            // Calling stop again is a no-op, so stop may be called repeatedly.
            if (!isRunning.get()) {
                return;
            }
            
            isRunning.set(false);
            if (workerThread != null) {
                // The interrupt wakes the worker from sleep or latch.await, so the join below
                // usually returns well before 5 s.
                workerThread.interrupt();
                try {
                    // This join runs while INSTANCE_LOCK is held, so start, stop and
                    // isAnyHandlerActive on other threads block for up to 5 s.
                    workerThread.join(5000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error waiting for worker thread", e);
                }
            }
            
            // 🛡️ Clear singleton if this is the active instance
            if (activeInstance == this) {
                // The static slot is cleared only if this instance owns it, so stopping an older
                // instance does not clear a newer one.
                activeInstance = null;
                activeWorkerThread = null;
            }
            
            log("🛑 Handler stopped (singleton cleared)");
        }
    }

    /**
     * Main worker loop - CHUNKED PARALLEL PROCESSING
     * ✅ Chunks of a group are processed sequentially, groups run in parallel
     * ✅ Single non-chunk jobs process immediately, each in its own thread
     * ✅ Up to 5 pending jobs fetched per poll
     */
    private void workerLoop() {
        log("🚀 Worker thread started (chunk-aware: sequential per group, parallel across groups)");

        // The loop ends on stop or on interrupt. Every catch below restores the interrupt flag
        // before breaking.
        while (isRunning.get() && !Thread.currentThread().isInterrupted()) {
            try {
                // 💓 Heartbeat log every 30s
                long loopNow = System.currentTimeMillis();
                // lastAliveLogMs starts at 0, so the first iteration always logs; after that it
                // logs at most once every 30 s.
                if (loopNow - lastAliveLogMs > 30000) {
                    Log.d(TAG, "💓 Worker alive - polling for jobs (restaurant: " + restaurantId + ")");
                    lastAliveLogMs = loopNow;
                }

                // 1. Find up to 5 pending jobs (loaded together for chunking decision)
                List<DocumentSnapshot> pendingJobs = findPendingJobs(5);
                
                // Null means either an empty queue or a failed query, so both wait 800 ms before
                // the next poll.
                if (pendingJobs == null || pendingJobs.isEmpty()) {
                    Thread.sleep(800); // No jobs, wait 800ms
                    continue;
                }
                
                // 2. Claim all jobs we found
                List<DocumentSnapshot> claimedJobs = new ArrayList<>();
                for (DocumentSnapshot jobDoc : pendingJobs) {
                    String jobId = jobDoc.getId();
                    // A job is processed only if this device's transaction moved it from "pending"
                    // to "printing". An error counts as not claimed; a slow claim is waited for.
                    if (claimJob(jobId)) {
                        claimedJobs.add(jobDoc);
                    } else {
                        // Example: a 20-character ID logs its first 8 characters, while "abc" logs
                        // whole because of the Math.min bound.
                        Log.d(TAG, "⏭️ Job already claimed: " + jobId.substring(0, Math.min(8, jobId.length())));
                    }
                }
                
                if (claimedJobs.isEmpty()) {
                    Thread.sleep(800); // All jobs claimed by others, wait 800ms
                    continue;
                }
                
                // 3. Group by chunkGroupId (or null for non-chunk jobs)
                Map<String, List<DocumentSnapshot>> chunkGroups = new HashMap<>();
                List<DocumentSnapshot> nonChunkJobs = new ArrayList<>();
                
                for (DocumentSnapshot jobDoc : claimedJobs) {
                    // Only chunks fetched and claimed in this poll form a group. A group larger
                    // than the limit of 5 is split across polls, and each part waits for the
                    // previous batch's latch before it is fetched.
                    String chunkGroupId = jobDoc.getString("chunkGroupId");
                    
                    if (chunkGroupId != null && !chunkGroupId.isEmpty()) {
                        // Chunk job - add to group
                        if (!chunkGroups.containsKey(chunkGroupId)) {
                            chunkGroups.put(chunkGroupId, new ArrayList<>());
                        }
                        chunkGroups.get(chunkGroupId).add(jobDoc);
                    } else {
                        // Non-chunk job - process immediately
                        nonChunkJobs.add(jobDoc);
                    }
                }
                
                // 4. Sort each chunk group by chunkIndex
                for (List<DocumentSnapshot> group : chunkGroups.values()) {
                    // Chunks without a chunkIndex count as 0 and sort first; List.sort is stable,
                    // so equal indexes keep their query order. Example: indexes 2, null, 1 print
                    // as null, 1, 2.
                    group.sort((a, b) -> {
                        Long aIndex = a.getLong("chunkIndex");
                        Long bIndex = b.getLong("chunkIndex");
                        int aVal = aIndex != null ? aIndex.intValue() : 0;
                        int bVal = bIndex != null ? bIndex.intValue() : 0;
                        return Integer.compare(aVal, bVal);
                    });
                }
                
                // 5. Process each chunk group sequentially, all groups in parallel
                int totalExpectedThreads = chunkGroups.size() + nonChunkJobs.size();
                // There is one count per spawned thread, one per chunk group and one per single
                // job. Example: 2 groups and 3 single jobs give a latch of 5.
                CountDownLatch latch = new CountDownLatch(totalExpectedThreads);

                // 5a. Process chunk groups — each group sequential, groups run in parallel
                for (Map.Entry<String, List<DocumentSnapshot>> entry : chunkGroups.entrySet()) {
                    final String groupId = entry.getKey();
                    final List<DocumentSnapshot> groupJobs = entry.getValue();
                    
                    new Thread(() -> {
                        // Chunks still claimed but not yet printed or marked; after a failed or
                        // throwing chunk they are marked failed below, so none stays "printing".
                        List<DocumentSnapshot> unprinted = new ArrayList<>(groupJobs);
                        String groupError = null;
                        try {
                            Log.d(TAG, "📦 Processing chunk group: " + groupId + " (" + groupJobs.size() + " chunks)");
                            
                            // Process chunks sequentially within this group
                            for (DocumentSnapshot jobDoc : groupJobs) {
                                String jobId = jobDoc.getId();
                                String shortId = jobId.substring(0, Math.min(8, jobId.length()));
                                String jobType = jobDoc.getString("type") != null ? jobDoc.getString("type") : "?";
                                
                                PrintJobData jobData = parseJobData(jobDoc);
                                PrintResult result = processor.process(jobId, jobData);
                                
                                if (result.success) {
                                    markJobAsCompleted(jobId);
                                    unprinted.remove(jobDoc);
                                    log(shortId + " (" + jobType + " chunk " + jobData.chunkIndex + "/" + jobData.chunkCount + "): ✅");
                                } else {
                                    markJobAsFailed(jobId, result.errorMessage);
                                    unprinted.remove(jobDoc);
                                    groupError = result.errorMessage;
                                    log(shortId + " (" + jobType + " chunk " + jobData.chunkIndex + "/" + jobData.chunkCount + "): ❌ " + result.errorMessage);
                                    // A failed chunk ends the group's loop, so later chunks of the
                                    // same group claimed in this pass are not printed but marked
                                    // failed with the same error.
                                    break; // Stop processing remaining chunks on failure
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "❌ Chunk group error: " + groupId, e);
                            groupError = "Processing error: " + e.getMessage();
                        } finally {
                            for (DocumentSnapshot rest : unprinted) {
                                markJobAsFailed(rest.getId(), groupError);
                            }
                            // This must run on every path. A missing countDown would hold the
                            // worker loop for the full 120 s wait.
                            latch.countDown();
                        }
                    }, "ChunkGroup-" + groupId.substring(0, Math.min(8, groupId.length()))).start();
                }
                
                // 5b. Process non-chunk jobs immediately
                for (DocumentSnapshot jobDoc : nonChunkJobs) {
                    String jobId = jobDoc.getId();
                    String shortId = jobId.substring(0, Math.min(8, jobId.length()));
                    String jobType = jobDoc.getString("type") != null ? jobDoc.getString("type") : "?";
                    
                    // The job is parsed on the worker thread so that jobId, jobData, shortId and
                    // jobType are fixed values that the print thread can capture.
                    PrintJobData jobData = parseJobData(jobDoc);
                    
                    new Thread(() -> {
                        try {
                            PrintResult result = processor.process(jobId, jobData);
                            if (result.success) {
                                markJobAsCompleted(jobId);
                                log(shortId + " (" + jobType + "): ✅");
                            } else {
                                markJobAsFailed(jobId, result.errorMessage);
                                log(shortId + " (" + jobType + "): ❌ " + result.errorMessage);
                            }
                        } catch (Exception e) {
                            // Single jobs are marked failed on an exception, like the chunks of a
                            // group above.
                            markJobAsFailed(jobId, "Processing error: " + e.getMessage());
                            log(shortId + " (" + jobType + "): ❌ " + e.getMessage());
                        } finally {
                            latch.countDown();
                        }
                    }, "Print-" + shortId).start();
                }
                
                // 6. Wait for all print threads to complete (max 120s)
                try {
                    // The return value is ignored. After 120 s the loop moves on even if print
                    // threads are still running; their jobs already hold status "printing", so the
                    // pending query does not return them again.
                    latch.await(120, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // The interrupt flag is restored so the outer while condition also sees it.
                    break;
                }
                
                // 7. Brief pause after batch
                Thread.sleep(800);

            } catch (InterruptedException e) {
                Log.d(TAG, "Worker thread interrupted");
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Errors other than interrupts keep the worker running after a 5 s pause instead
                // of the usual 800 ms.
                log("❌ Worker error: " + e.getMessage());
                try {
                    Thread.sleep(5000); // Error backoff: 5s
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        log("🛑 Worker thread stopped");
    }

    /**
     * Find multiple pending jobs for parallel processing
     * ✅ Tries orderBy(createdAt ASC), then fallback without orderBy if index missing
     * ✅ Logs errors (e.g. FAILED_PRECONDITION → need Firestore index)
     *
     * @param maxResults Maximum number of jobs to retrieve
     * @return List of pending job documents, or null if none or on error
     */
    private List<DocumentSnapshot> findPendingJobs(int maxResults) {
        try {
            Query query = db.collection("restaurants")
                    .document(restaurantId)
                    .collection("printJobsV2")
                    .whereEqualTo("status", "pending")
                    .orderBy("createdAt", Query.Direction.ASCENDING)
                    .limit(maxResults);

            // SERVER skips the local cache, so pending jobs are read fresh. When offline the query
            // fails and the method returns null.
            Task<QuerySnapshot> task = query.get(com.google.firebase.firestore.Source.SERVER);

            QuerySnapshot snapshot = Tasks.await(task, 10, TimeUnit.SECONDS);

            if (snapshot != null && !snapshot.isEmpty()) {
                List<DocumentSnapshot> jobs = new ArrayList<>();
                for (DocumentSnapshot doc : snapshot.getDocuments()) {
                    jobs.add(doc);
                }
                return jobs;
            }
            // Empty result is normal (no pending jobs) - caller logs periodically
        } catch (TimeoutException e) {
            Log.w(TAG, "⏰ [QUERY] Timeout finding pending jobs", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            String msg = cause != null ? cause.getMessage() : "";
            Log.e(TAG, "❌ [QUERY ERROR] Error finding pending jobs", e);
            // Firebase often returns FAILED_PRECONDITION when composite index is missing
            if (msg != null && (msg.contains("index") || msg.contains("FAILED_PRECONDITION"))) {
                Log.e(TAG, "🔗 [INDEX] Firestore composite index required: status + createdAt. Fallback: query without orderBy.");
                // The fallback is chosen only when the cause message mentions "index" or
                // "FAILED_PRECONDITION". Any other error returns null and the loop waits 800 ms.
                return findPendingJobsWithoutOrderBy(maxResults);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "❌ [QUERY] Interrupted", e);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e(TAG, "❌ [QUERY] Exception: " + e.getMessage(), e);
        }

        // Null covers both "no jobs" and any query error, and the worker treats both the same way.
        return null;
    }

    /**
     * Fallback: get pending jobs WITHOUT orderBy (no composite index required).
     * Used when Firestore returns FAILED_PRECONDITION for status+createdAt.
     */
    private List<DocumentSnapshot> findPendingJobsWithoutOrderBy(int maxResults) {
        try {
            // Without orderBy, Firestore returns documents in document ID order, so jobs may print
            // out of creation order.
            Query query = db.collection("restaurants")
                    .document(restaurantId)
                    .collection("printJobsV2")
                    .whereEqualTo("status", "pending")
                    .limit(maxResults);

            Task<QuerySnapshot> task = query.get(com.google.firebase.firestore.Source.SERVER);

            QuerySnapshot snapshot = Tasks.await(task, 10, TimeUnit.SECONDS);

            if (snapshot != null && !snapshot.isEmpty()) {
                List<DocumentSnapshot> jobs = new ArrayList<>(snapshot.getDocuments());
                log("📋 Found " + jobs.size() + " job(s) (no orderBy - add Firestore index for order)");
                return jobs;
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ [QUERY] Fallback query failed: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Find oldest pending job
     * ✅ Logging to detect Firebase index issues
     */
    private DocumentSnapshot findOldestPendingJob() {
        try {
            String collectionPath = "restaurants/" + restaurantId + "/printJobsV2";
            Log.d(TAG, "🔍 [QUERY] Searching for pending jobs in: " + collectionPath);
            
            Query query = db.collection("restaurants")
                    .document(restaurantId)
                    .collection("printJobsV2")
                    .whereEqualTo("status", "pending")
                    .orderBy("createdAt", Query.Direction.ASCENDING)
                    .limit(1);

            Task<QuerySnapshot> task = query.get();
            
            // Block until the query completes (max 10s)
            try {
                QuerySnapshot result = Tasks.await(task, 10, TimeUnit.SECONDS);
                
                if (result != null && !result.isEmpty()) {
                    Log.d(TAG, "✅ [QUERY] Found " + result.size() + " pending job(s)");
                    return result.getDocuments().get(0);
                } else {
                    Log.d(TAG, "📭 [QUERY] No pending jobs found");
                }
            } catch (TimeoutException e) {
                Log.w(TAG, "⏰ [QUERY] Timeout finding pending job", e);
            } catch (ExecutionException e) {
                Log.e(TAG, "❌❌❌ [QUERY ERROR] Error finding pending job", e);
                Log.e(TAG, "❌❌❌ [QUERY ERROR] Cause: " + (e.getCause() != null ? e.getCause().getMessage() : "unknown"));
                
                // ✅ Detect missing index
                if (e.getCause() != null && e.getCause().getMessage() != null) {
                    String errorMsg = e.getCause().getMessage();
                    if (errorMsg.contains("index")) {
                        Log.e(TAG, "🔗🔗🔗 [INDEX REQUIRED] Firebase requires composite index!");
                        Log.e(TAG, "🔗🔗🔗 [INDEX LINK] Check the error message above for the link to create index");
                        Log.e(TAG, "🔗🔗🔗 Full error: " + errorMsg);
                    }
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "❌ [QUERY] Interrupted finding pending job", e);
                Thread.currentThread().interrupt();
            }
        } catch (Exception e) {
            Log.e(TAG, "❌❌❌ [QUERY EXCEPTION] Error finding pending job: " + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Claim job atomically
     * ✅ Only one handler can claim a job
     * ✅ Uses Firestore transaction to prevent duplicate claiming
     * ✅ Returns true if this handler successfully claimed it
     */
    private boolean claimJob(String jobId) {
        DocumentReference jobRef = db.collection("restaurants")
                .document(restaurantId)
                .collection("printJobsV2")
                .document(jobId);

        try {
            // ✅ Transaction ensures atomic claiming (no race condition)
            Task<Boolean> task = db.runTransaction(transaction -> {
                // Firestore may rerun this function when the document changes under it, so it only
                // reads and stages the update and keeps no side effects outside the transaction.
                DocumentSnapshot snapshot = transaction.get(jobRef);

                if (!snapshot.exists()) {
                    return false; // Job doesn't exist
                }

                String status = snapshot.getString("status");
                
                // ✅ Only claim if status is "pending"
                if ("pending".equals(status)) {
                    // A transaction commits this update only if the document still matched the
                    // read, so at most one device wins the "pending" to "printing" change.
                    Map<String, Object> updates = new HashMap<>();
                    updates.put("status", "printing");
                    updates.put("claimedBy", deviceId);
                    updates.put("claimedAt", Timestamp.now());
                    updates.put("processingStartedAt", Timestamp.now());

                    transaction.update(jobRef, updates);
                    return true;
                }

                // A missing document also returns false here, and the job is skipped just like one
                // claimed elsewhere.
                return false; // Already claimed by another handler
            });

            // ✅ Wait for transaction result
            try {
                Boolean result = Tasks.await(task, 5, TimeUnit.SECONDS);
                return result != null && result;
            } catch (TimeoutException e) {
                Log.w(TAG, "Timeout claiming job: " + jobId, e);
                // The transaction may still commit and set "printing", so wait for its outcome
                // rather than leave a job claimed but never processed.
                Boolean result = Tasks.await(task);
                return result != null && result;
            } catch (ExecutionException e) {
                Log.e(TAG, "Error claiming job: " + jobId, e);
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error claiming job: " + jobId, e);
        }

        return false;
    }

    /**
     * Parse job data from Firebase document
     * ✅ Handles imageBase64 and images array
     * ✅ Handles chunking fields (chunkIndex, chunkCount, chunkGroupId)
     * ✅ Handles print control fields (shouldCut, openDrawer)
     * ✅ Handles format and printData
     */
    @SuppressWarnings("unchecked")
    private PrintJobData parseJobData(DocumentSnapshot doc) {
        PrintJobData jobData = new PrintJobData();

        // === Basic fields ===
        jobData.type = doc.getString("type");

        // === Image handling (imageBase64 or images array) ===
        jobData.imageBase64 = doc.getString("imageBase64");
        // Only string entries are kept and other types are dropped. Example: ["a", 5, "b"] gives
        // ["a", "b"].
        Object images = doc.get("images");
        if (images instanceof List) {
            List<?> imageList = (List<?>) images;
            jobData.labelImages = new ArrayList<>();
            for (Object img : imageList) {
                if (img instanceof String) {
                    jobData.labelImages.add((String) img);
                }
            }
            // An array with no string entries becomes null, so consumers only need a null check,
            // not an empty check.
            if (jobData.labelImages.isEmpty()) {
                jobData.labelImages = null;
            }
        }

        // === Paper size ===
        jobData.paperSize = doc.getString("paperSize");

        // === Priority and metadata ===
        jobData.priority = doc.getString("priority");

        // === Logging fields ===
        jobData.tableName = doc.getString("tableName");
        jobData.orderCode = doc.getString("orderCode");
        
        // === Chunking fields ===
        Long chunkIndex = doc.getLong("chunkIndex");
        // intValue keeps the low 32 bits, so stored values beyond int range come through changed.
        jobData.chunkIndex = chunkIndex != null ? chunkIndex.intValue() : 0;
        
        Long chunkCount = doc.getLong("chunkCount");
        jobData.chunkCount = chunkCount != null ? chunkCount.intValue() : 1;
        
        jobData.chunkGroupId = doc.getString("chunkGroupId");
        
        // === Print control fields ===
        Boolean shouldCut = doc.getBoolean("shouldCut");
        // With no shouldCut field, type "label" does not cut and every other type cuts, including
        // a missing type.
        if (shouldCut == null) {
            // Fallback: labels don't cut, everything else does
            jobData.shouldCut = !"label".equals(jobData.type);
        } else {
            jobData.shouldCut = shouldCut;
        }
        
        // === Format fields ===
        jobData.format = doc.getString("format");
        Object printDataObj = doc.get("printData");
        // The map is passed as read with no copy; its values are not type-checked.
        if (printDataObj instanceof Map) {
            jobData.printData = (Map<String, Object>) printDataObj;
        }
        
        // === Cash drawer ===
        Boolean openDrawer = doc.getBoolean("openDrawer");
        // A missing or null openDrawer field never opens the drawer.
        jobData.openDrawer = openDrawer != null && openDrawer;

        return jobData;
    }

    /**
     * Mark job as completed and DELETE it from Firestore
     * ✅ AFTER print success, remove from queue
     */
    private void markJobAsCompleted(String jobId) {
        // The delete is asynchronous and this method returns before it finishes; a failed delete
        // is only logged and the document stays "printing".
        DocumentReference jobRef = db.collection("restaurants")
                .document(restaurantId)
                .collection("printJobsV2")
                .document(jobId);

        // ✅ DELETE the job - it's done, no need to keep in Firestore
        jobRef.delete()
                .addOnSuccessListener(aVoid -> Log.d(TAG, "✅ Job deleted (completed): " + jobId))
                .addOnFailureListener(e -> Log.e(TAG, "❌ Failed to delete job: " + jobId, e));
    }

    /**
     * Mark job as failed
     */
    private void markJobAsFailed(String jobId, String errorMessage) {
        DocumentReference jobRef = db.collection("restaurants")
                .document(restaurantId)
                .collection("printJobsV2")
                .document(jobId);

        // Get current retry count
        jobRef.get().addOnSuccessListener(doc -> {
            // A job already deleted gets no update, so a failure never re-creates a document.
            if (doc.exists()) {
                Long retryCount = doc.getLong("retryCount");
                // A missing retryCount counts as 0. Example: null gives 1, and 2 gives 3.
                int newRetryCount = (retryCount != null ? retryCount.intValue() : 0) + 1;

                Map<String, Object> updates = new HashMap<>();
                updates.put("status", "failed");
                updates.put("lastError", errorMessage);
                updates.put("retryCount", newRetryCount);
                updates.put("lastAttemptAt", Timestamp.now());
                updates.put("updatedAt", Timestamp.now());

                jobRef.update(updates)
                        .addOnSuccessListener(aVoid -> Log.d(TAG, "✅ Job marked as failed: " + jobId + ", Error: " + errorMessage))
                        .addOnFailureListener(e -> Log.e(TAG, "❌ Failed to mark job as failed: " + jobId, e));
            }
        }).addOnFailureListener(e -> Log.e(TAG, "❌ Failed to get job for failure update: " + jobId, e));
    }
}
