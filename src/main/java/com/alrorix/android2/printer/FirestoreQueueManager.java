/*
 * Runs one background worker that takes print jobs for one restaurant from the printJobsV2
 * Firestore collection, oldest pending first, and hands them one at a time to a pluggable
 * processor. The worker picks a candidate with a blocking query and claims it with a transaction
 * that changes its status from pending to printing. It then waits on a callback whose outcome sets
 * the document to success, back to pending with a higher retryCount, or failed. A health-check
 * thread, started by the constructor, restarts the worker when it dies or stalls. Call
 * getInstance(restaurantId) first, then setProcessor, which starts the worker; stop() ends both
 * threads.
 */
package com.alrorix.android2.printer;

import android.util.Log;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton manager that processes all print jobs from Firestore printJobsV2 collection sequentially.
 * Uses Firestore transactions to atomically claim jobs and prevent duplicate printing.
 * 
 * Flow:
 * 1. Query for status = "pending" (oldest first)
 * 2. Use transaction to atomically claim job (status = "printing")
 * 3. If claimed successfully, process the job
 * 4. If claim fails (another device got it), move to next job
 * 5. On success: status = "success"
 * 6. On connection error: status = "pending", retryCount++ (max 5 retries)
 * 7. On retry exhaustion: status = "failed", lastError = detailed error
 */
public class FirestoreQueueManager {
    private static final String TAG = "FirestoreQueueManager";
    
    // Configuration constants
    private static final int MAX_RETRY_ATTEMPTS = 5; // Maximum 5 retries
    /**
     * Slept after a connection error, before the job is set back to pending; during this pause the
     * document still says printing.
     */
    private static final long RETRY_DELAY_MS = 2000; // 2 seconds between retries
    /**
     * Slept after every processed job, whatever its outcome, before the worker looks for the next
     * one.
     */
    private static final long PRINT_DELAY_MS = 500; // Small delay after each print
    /**
     * Claim attempts for one candidate. The wait between attempts is 2^attempt seconds, so 1 s and
     * then 2 s, and a third failure gives up on that candidate.
     */
    private static final int CLAIM_RETRY_ATTEMPTS = 3; // Retry claim only a few times if transaction fails
    /**
     * Age of processingStartedAt after which recoverStuckPrintingJobs treats a printing job as
     * abandoned; that check runs only when a worker thread starts.
     */
    private static final long STUCK_JOB_TIMEOUT_MS = 120000; // 2 minutes - consider job stuck if in "printing" for this long
    /**
     * Compared by the health check against lastJobProcessedTime, which changes only around
     * processed jobs.
     */
    private static final long WORKER_STALL_TIMEOUT_MS = 600000; // 10 minutes - restart worker if no activity
    private static final long HEALTH_CHECK_INTERVAL_MS = 60000; // 1 minute - check health every minute
    
    // Firestore query/transaction timeouts
    private static final long QUERY_TIMEOUT_SECONDS = 10;
    /**
     * Bounds each claim attempt's wait, as QUERY_TIMEOUT_SECONDS bounds the query. Giving up on a
     * latch does not cancel the Firestore operation, which may still complete later.
     */
    private static final long TRANSACTION_TIMEOUT_SECONDS = 15;
    
    /**
     * Written only inside the synchronized getInstance(String); the no-argument getInstance reads
     * it without that lock.
     */
    private static FirestoreQueueManager instance;
    
    /**
     * Fixed for the life of the instance. It selects restaurants/{restaurantId}/printJobsV2 for
     * every query and write, and getInstance compares it to decide whether to rebuild.
     */
    private String restaurantId;
    private FirebaseFirestore db;
    /**
     * Null until setProcessor is called; startWorker and the health check start nothing while it
     * is null.
     */
    private FirestoreJobProcessor processor;
    /**
     * Set true by startWorker before the thread starts and cleared when the worker loop exits or
     * just before a health-check restart. While a worker runs, it stays true between jobs as well
     * as during one.
     */
    private AtomicBoolean isProcessing = new AtomicBoolean(false);
    /**
     * Set by stop(). setProcessor and the health check both refuse to start a worker once it is
     * true, although startWorker itself resets it.
     */
    private AtomicBoolean shouldStop = new AtomicBoolean(false);
    /**
     * Replaced on each restart; the health check, stop() and isWorkerRunning read whichever thread
     * is current.
     */
    private Thread workerThread;
    private Thread healthCheckThread; // Health check thread to monitor worker
    
    // Logging callback for real-time app logs
    private LogCallback logCallback;
    
    /**
     * Receives the same text that log() sends to logcat. It can be called from the worker, from
     * the health-check thread or from Firestore listener threads.
     */
    public interface LogCallback {
        void onLog(String message);
    }
    
    // Interface for job processing
    public interface FirestoreJobProcessor {
        /**
         * The implementation must eventually call onSuccess or onError for the job, because
         * processJobWithRetry waits with no overall limit. The first call decides the outcome and
         * later calls are ignored.
         */
        void processJob(FirestoreJobItem job, FirestoreJobCallback callback);
    }
    
    // Job data structure
    public static class FirestoreJobItem {
        /**
         * Firestore document id, used as the key for every status and retry-count write.
         */
        public String jobId;
        public String type;
        public String imageBase64;
        /**
         * Text form of the document's data field as produced by toString(); it is not guaranteed
         * to be valid JSON.
         */
        public String dataJson;
        /**
         * Copied from the document's config map; it is empty, never null, when the field is
         * missing or is not a map.
         */
        public org.json.JSONObject config;
        public Timestamp createdAt;
        /**
         * Value read before the claim. processJobWithRetry compares it with MAX_RETRY_ATTEMPTS and
         * writes retryCount + 1 back on a connection error.
         */
        public int retryCount = 0;
        
        /**
         * retryCount is not a parameter; parseJobFromDocument sets it after construction.
         */
        public FirestoreJobItem(String jobId, String type, String imageBase64, 
                               String dataJson, org.json.JSONObject config, Timestamp createdAt) {
            this.jobId = jobId;
            this.type = type;
            this.imageBase64 = imageBase64;
            this.dataJson = dataJson;
            this.config = config;
            this.createdAt = createdAt;
        }
    }
    
    // Callback for job completion
    public interface FirestoreJobCallback {
        void onSuccess(String jobId);
        /**
         * isConnectionError true returns the job to pending while retryCount is below
         * MAX_RETRY_ATTEMPTS; false fails it at once with a PRINT_ERROR lastError.
         */
        void onError(String jobId, String error, boolean isConnectionError);
    }
    
    /**
     * Private, so instances come only from getInstance(String).
     */
    private FirestoreQueueManager(String restaurantId) {
        this.restaurantId = restaurantId;
        this.db = FirebaseFirestore.getInstance();
        // Resetting the activity clock at creation gives the health check a full
        // WORKER_STALL_TIMEOUT_MS before a stall can be seen. The field's own initializer has
        // already run before this body.
        this.lastJobProcessedTime = System.currentTimeMillis(); // Initialize last activity time
        
        // The health-check thread starts here, before any processor exists. Until one is set, each
        // check finds no worker and starts nothing.
        startHealthCheck(); // Monitor worker thread health
        
        Log.d(TAG, "✅ FirestoreQueueManager initialized for restaurant: " + restaurantId);
    }
    
    public static synchronized FirestoreQueueManager getInstance(String restaurantId) {
        // A different restaurantId stops the old instance and replaces it. The same id returns the
        // existing instance, even one that was stopped.
        if (instance == null || !instance.restaurantId.equals(restaurantId)) {
            if (instance != null) {
                Log.w(TAG, "⚠️ Restaurant ID changed, recreating manager");
                // stop() only sets a flag and interrupts. The old worker can still finish its
                // current step while the new instance starts.
                instance.stop();
            }
            instance = new FirestoreQueueManager(restaurantId);
        }
        return instance;
    }
    
    /**
     * Returns the current instance without creating one; it throws until getInstance(restaurantId)
     * has run.
     */
    public static FirestoreQueueManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirestoreQueueManager not initialized. Call getInstance(restaurantId) first.");
        }
        return instance;
    }
    
    /**
     * processJobWithRetry reads this field for each job, so a replacement takes effect at the
     * running worker's next job.
     */
    public void setProcessor(FirestoreJobProcessor processor) {
        this.processor = processor;
        Log.d(TAG, "✅ Processor set");
        
        // On an instance that has been stopped, the processor is stored but no worker starts.
        if (!isProcessing.get() && !shouldStop.get()) {
            startWorker();
        }
    }
    
    public void setLogCallback(LogCallback callback) {
        this.logCallback = callback;
        Log.d(TAG, "✅ Log callback set");
    }
    
    /**
     * Log message to both logcat and app logs
     */
    private void log(String message) {
        Log.d(TAG, message);
        if (logCallback != null) {
            // The callback can be invoked from the worker or from a Firestore listener, so its
            // exceptions are swallowed here rather than ending either thread.
            try {
                logCallback.onLog(message);
            } catch (Exception e) {
                Log.e(TAG, "Error in log callback", e);
            }
        }
    }
    
    /**
     * Start worker thread that processes jobs sequentially
     */
    private synchronized void startWorker() {
        // A true isProcessing means a worker was started and has not left its loop. The health
        // check clears it before asking for a restart.
        if (isProcessing.get() || processor == null) {
            return;
        }
        
        // This catches a thread that is still alive after isProcessing was cleared, such as an
        // interrupted worker blocked in a wait. No second worker starts, and isProcessing stays
        // false until a later check.
        if (workerThread != null && workerThread.isAlive()) {
            Log.d(TAG, "✅ Worker thread already running");
            return;
        }
        
        // Cleared so that the new loop runs. Both callers check shouldStop first, so stop() is not
        // undone through them.
        shouldStop.set(false);
        isProcessing.set(true);
        
    workerThread = new Thread(() -> {
        log("🚀 Worker thread started - processing Firestore queue sequentially");
        
        // Recover stuck jobs first
        try {
            log("🔧 [RECOVER] Recovering stuck printing jobs...");
            // This only issues the query. Stuck jobs are marked failed later in its listener, so
            // the completion log below does not mean they are updated, and the first claim may run
            // before that.
            recoverStuckPrintingJobs();
            log("✅ [RECOVER] Recovery completed");
        } catch (Exception e) {
            Log.e(TAG, "❌ Error recovering stuck jobs", e);
            log("❌ [RECOVER] Error: " + e.getMessage());
        }
        
        // The interrupt status is checked as well because stop() and the health check stop this
        // thread by interrupting it.
        while (!shouldStop.get() && !Thread.currentThread().isInterrupted()) {
            try {
                // Atomically claim the next pending job using a transaction
                FirestoreJobItem job = claimNextPendingJob();
                
                // Null stands for no pending job, a timeout, a lost claim race, a transaction
                // error or a parse failure alike; each case waits one second and queries again.
                if (job == null) {
                    Thread.sleep(1000);
                    continue;
                }

                // Only the first eight characters of the id go into log lines; shorter ids are
                // logged whole.
                String jobIdShort = job.jobId.length() > 8 ? job.jobId.substring(0, 8) : job.jobId;
                log("🖨️ [QUEUE] Processing job: " + jobIdShort + " (type: " + job.type + ", retry: " + job.retryCount + ")");

                // Stamped before and after each job, and nowhere else, so an empty queue ages this
                // value the same way a stalled worker does.
                lastJobProcessedTime = System.currentTimeMillis();
                processJobWithRetry(job);
                lastJobProcessedTime = System.currentTimeMillis();

                Thread.sleep(PRINT_DELAY_MS);
            } catch (InterruptedException e) {
                log("⚠️ Worker thread interrupted");
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Any other exception is logged and the loop resumes after two seconds, so one bad
                // iteration does not end the worker.
                Log.e(TAG, "❌ Error in worker thread", e);
                log("❌ [ERROR] Worker thread error: " + e.getMessage());
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e2) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        
        // Cleared only after the loop exits; the health check then finds a dead thread and can
        // start a new one.
        isProcessing.set(false);
            log("✅ Worker thread stopped");
        });
        
        workerThread.setName("FirestoreQueue-Worker");
        // A daemon thread does not keep the process alive.
        workerThread.setDaemon(true);
        workerThread.start();
    }
    
    /**
     * Get the next pending job (oldest first)
     */
    private FirestoreJobItem getNextPendingJob() {
        try {
            CollectionReference printJobsRef = db.collection("restaurants")
                    .document(restaurantId)
                    .collection("printJobsV2");
            
            // Query for pending jobs, ordered by createdAt ascending (oldest first)
            Query query = printJobsRef
                    .whereEqualTo("status", "pending")
                    .orderBy("createdAt", Query.Direction.ASCENDING)
                    .limit(1);
            
            // Use CountDownLatch for timeout control
            CountDownLatch latch = new CountDownLatch(1);
            // Single-element arrays let the listener lambdas, which capture only effectively final
            // locals, pass results back to this thread.
            final FirestoreJobItem[] result = {null};
            final Exception[] queryError = {null};
            
            // Task listeners added without an executor run on the Android main thread. Called from
            // the main thread, this method would block the listeners it waits for and return null
            // after the timeout.
            query.get()
                    .addOnSuccessListener(querySnapshot -> {
                        if (!querySnapshot.isEmpty()) {
                            DocumentSnapshot doc = querySnapshot.getDocuments().get(0);
                            // parseJobFromDocument returns null for an unreadable document after
                            // marking it failed, so this method also returns null and the next
                            // query skips that document.
                            result[0] = parseJobFromDocument(doc);
                            if (result[0] != null) {
                                String jobIdShort = result[0].jobId.length() > 8 ? 
                                    result[0].jobId.substring(0, 8) : result[0].jobId;
                                
                                // Log sequence number info for debugging
                                String orderCode = doc.getString("orderCode");
                                // orderCode, testSequenceNumber and createdAt are read here only
                                // for the log line.
                                Long testSeqNum = doc.getLong("testSequenceNumber");
                                Timestamp createdAt = doc.getTimestamp("createdAt");
                                
                                String seqInfo = testSeqNum != null ? " (SEQ: " + testSeqNum + ")" : "";
                                String orderInfo = orderCode != null ? " Order: " + orderCode : "";
                                String timeInfo = createdAt != null ? " Created: " + createdAt.toDate().toString() : "";
                                
                                Log.d(TAG, "📥 [QUEUE] Found pending job: " + jobIdShort + 
                                      " (type: " + result[0].type + ")" + seqInfo + orderInfo + timeInfo);
                                log("📥 [QUEUE] Found: " + jobIdShort + seqInfo + orderInfo);
                            }
                        } else {
                            Log.d(TAG, "📭 [QUEUE] No pending jobs found");
                        }
                        // Counting down in both branches releases the waiting thread whether or
                        // not a job was found.
                        latch.countDown();
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "❌ [QUEUE] Error getting pending job", e);
                        queryError[0] = e;
                        latch.countDown();
                    });
            
            // Wait for completion with timeout
            boolean completed = latch.await(QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            
            // A late answer after the timeout still fills result[0], but no one reads it; the
            // worker treats the timeout as no job.
            if (!completed) {
                Log.w(TAG, "⏰ [QUEUE] Timeout waiting for Firestore query");
                return null;
            }
            
            if (queryError[0] != null) {
                log("❌ [QUEUE] Firestore query error: " + queryError[0].getMessage());
                return null;
            }
            
            return result[0];
        } catch (InterruptedException e) {
            Log.w(TAG, "⚠️ [QUEUE] Interrupted while getting pending job");
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            Log.e(TAG, "❌ [QUEUE] Error getting next pending job", e);
            log("❌ [QUEUE] Error: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Atomically claim the next pending job using a Firestore transaction.
     * Returns a FirestoreJobItem only if this device successfully set status=printing.
     * Uses optimistic retry with exponential backoff for better reliability.
     */
    private FirestoreJobItem claimNextPendingJob() {
        // The plain query only picks a candidate. Another device may claim it before the
        // transaction below, which then sees a status other than pending.
        FirestoreJobItem candidate = getNextPendingJob();
        if (candidate == null) {
            return null;
        }
        
        String jobId = candidate.jobId;
        DocumentReference jobRef = db.collection("restaurants")
                .document(restaurantId)
                .collection("printJobsV2")
                .document(jobId);
        
        final boolean[] claimed = {false};
        final Exception[] claimError = {null};
        // Kept in an array so each attempt can install a fresh latch. The listeners read
        // latchRef[0] when they fire, not when they are added.
        CountDownLatch[] latchRef = {new CountDownLatch(1)};
        // Every attempt writes this same claimedAt, so a retry can tell an earlier attempt's claim
        // that committed after its timeout from another device's.
        final Timestamp claimedAt = Timestamp.now();
        
        // Retry loop with exponential backoff
        for (int attempt = 0; attempt < CLAIM_RETRY_ATTEMPTS; attempt++) {
            try {
                // Latch and flags are reset at the start of each attempt, so results from an
                // earlier attempt's waits are not reused.
                latchRef[0] = new CountDownLatch(1);
                claimed[0] = false;
                claimError[0] = null;
                
                // Firestore may run this function again when the document changes during the
                // transaction. It therefore reads and writes only through the transaction and
                // decides again from the status it reads each time.
                db.runTransaction(transaction -> {
                    DocumentSnapshot snapshot = transaction.get(jobRef);
                    if (!snapshot.exists()) {
                        return false;
                    }
                    String currentStatus = snapshot.getString("status");
                    
                    // A job that is missing or no longer "pending" returns false, and the caller
                    // gives up on it without retrying. A job claimed elsewhere is never taken
                    // twice; one still "printing" with this call's claimedAt is already ours.
                    if (!"pending".equals(currentStatus)) {
                        return "printing".equals(currentStatus) && claimedAt.equals(snapshot.getTimestamp("claimedAt"));
                    }
                    
                    Map<String, Object> updates = new HashMap<>();
                    updates.put("status", "printing");
                    // A fixed label; it does not identify the individual device.
                    updates.put("claimedBy", "android-printer");
                    updates.put("claimedAt", claimedAt);
                    // processingStartedAt is the field that recoverStuckPrintingJobs compares with
                    // its cutoff.
                    updates.put("processingStartedAt", Timestamp.now());
                    
                    transaction.update(jobRef, updates);
                    return true;
                }).addOnSuccessListener(result -> {
                    // A null result counts as not claimed.
                    claimed[0] = result != null && result;
                    latchRef[0].countDown();
                }).addOnFailureListener(e -> {
                    claimError[0] = e;
                    latchRef[0].countDown();
                });
                
                // Wait for transaction with timeout
                boolean completed = latchRef[0].await(TRANSACTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                
                if (!completed) {
                    String jobIdShort = jobId.length() > 8 ? jobId.substring(0, 8) : jobId;
                    Log.w(TAG, "⏰ [CLAIM] Timeout waiting for transaction: " + jobIdShort + 
                          " (attempt: " + (attempt + 1) + "/" + CLAIM_RETRY_ATTEMPTS + ")");
                    
                    if (attempt < CLAIM_RETRY_ATTEMPTS - 1) {
                        // Attempt 0 waits 1000 ms and attempt 1 waits 2000 ms. Attempt 2 is the
                        // last, so it returns null instead of waiting 4000 ms.
                        long backoffMs = (long) (Math.pow(2, attempt) * 1000); // Exponential backoff
                        log("🔄 [CLAIM] Retrying claim in " + (backoffMs / 1000) + "s...");
                        Thread.sleep(backoffMs);
                        continue;
                    }
                    return null;
                }
                
                // A failed transaction, for example after exhausting Firestore's own retries or
                // while offline, gets the same backoff as a timeout.
                if (claimError[0] != null) {
                    String jobIdShort = jobId.length() > 8 ? jobId.substring(0, 8) : jobId;
                    Log.e(TAG, "❌ [CLAIM] Error claiming job: " + jobIdShort + 
                          " (attempt: " + (attempt + 1) + "/" + CLAIM_RETRY_ATTEMPTS + ")", claimError[0]);
                    
                    if (attempt < CLAIM_RETRY_ATTEMPTS - 1) {
                        long backoffMs = (long) (Math.pow(2, attempt) * 1000);
                        log("🔄 [CLAIM] Retrying claim in " + (backoffMs / 1000) + "s...");
                        Thread.sleep(backoffMs);
                        continue;
                    }
                    
                    log("❌ [CLAIM] Error: " + claimError[0].getMessage());
                    return null;
                }
                
                // The returned candidate holds the fields from the earlier query, not from the
                // transaction's snapshot.
                if (claimed[0]) {
                    String jobIdShort = jobId.length() > 8 ? jobId.substring(0, 8) : jobId;
                    Log.d(TAG, "✅ [CLAIM] Successfully claimed job: " + jobIdShort);
                    log("✅ [CLAIM] Claimed: " + jobIdShort);
                    return candidate;
                }
                
                // Transaction succeeded but returned false (document missing or status not pending anymore)
                return null;
                
            } catch (InterruptedException e) {
                Log.w(TAG, "⚠️ [CLAIM] Interrupted while claiming job: " + jobId);
                Thread.currentThread().interrupt();
                return null;
            }
        }
        
        // All retry attempts failed
        return null;
    }
    
    /**
     * Recover jobs that got stuck in "printing".
     * Any job with status=printing and processingStartedAt older than STUCK_JOB_TIMEOUT_MS
     * is marked as failed so it no longer blocks the queue.
     */
    private void recoverStuckPrintingJobs() {
        try {
            // Example: now = 500,000 ms gives a cutoff of 380,000 ms, which becomes Timestamp(380,
            // 0). The integer division drops the sub-second part.
            long cutoff = System.currentTimeMillis() - STUCK_JOB_TIMEOUT_MS;
            Timestamp cutoffTs = new Timestamp(cutoff / 1000, 0);
            
            // At most 20 stuck jobs are handled per worker start; any others stay printing until a
            // later start.
            Query query = db.collection("restaurants")
                    .document(restaurantId)
                    .collection("printJobsV2")
                    .whereEqualTo("status", "printing")
                    .whereLessThan("processingStartedAt", cutoffTs)
                    .limit(20);
            
            // The listener runs later, on the main thread, after this method has already returned
            // to the worker.
            query.get().addOnSuccessListener(querySnapshot -> {
                if (querySnapshot.isEmpty()) {
                    return;
                }
                for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                    String jobId = doc.getId();
                    String jobIdShort = jobId.length() > 8 ? jobId.substring(0, 8) : jobId;
                    log("⚠️ [RECOVER] Found stuck job in printing: " + jobIdShort + " - marking as failed");
                    // Stuck jobs are failed rather than returned to pending, so they are never
                    // printed again automatically.
                    updateJobStatus(jobId, "failed",
                            "STUCK_PRINTING: Recovered by Android app after timeout");
                }
            }).addOnFailureListener(e -> {
                Log.e(TAG, "❌ [RECOVER] Error querying stuck jobs", e);
            });
        } catch (Exception e) {
            Log.e(TAG, "❌ [RECOVER] Unexpected error while recovering stuck jobs", e);
        }
    }
    
    /**
     * Parse job from Firestore document
     */
    private FirestoreJobItem parseJobFromDocument(DocumentSnapshot doc) {
        try {
            String jobId = doc.getId();
            String type = doc.getString("type");
            String imageBase64 = doc.getString("imageBase64");
            String dataJson = null;
            
            if (doc.contains("data")) {
                Object dataObj = doc.get("data");
                // dataJson holds whatever toString() returns for the stored value; null stays null.
                dataJson = dataObj != null ? dataObj.toString() : null;
            }
            
            // Built before the field check, so config is never null and ends up empty when config
            // is missing or is not a map.
            org.json.JSONObject config = new org.json.JSONObject();
            if (doc.contains("config")) {
                Object configObj = doc.get("config");
                if (configObj instanceof Map) {
                    Map<String, Object> configMap = (Map<String, Object>) configObj;
                    for (Map.Entry<String, Object> entry : configMap.entrySet()) {
                        // Entries are copied one by one with their values exactly as Firestore
                        // returned them.
                        config.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            
            Timestamp createdAt = doc.getTimestamp("createdAt");
            if (createdAt == null) {
                // The current time stands in for a missing createdAt on the item only; the
                // document is left unchanged.
                createdAt = Timestamp.now();
            }
            
            // Any exception while parsing, including a retryCount that is present but not readable
            // as a number, is caught below: the job is marked failed and null is returned, which
            // callers treat as "no job". A null retryCount counts as 0.
            int retryCount = doc.getLong("retryCount") != null ? doc.getLong("retryCount").intValue() : 0;
            
            FirestoreJobItem job = new FirestoreJobItem(jobId, type, imageBase64, dataJson, config, createdAt);
            job.retryCount = retryCount;
            
            return job;
        } catch (Exception e) {
            Log.e(TAG, "Error parsing job from document", e);
            // Marked failed so that an unreadable oldest job does not block every later one.
            updateJobStatus(doc.getId(), "failed", "PARSE_ERROR: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Process a job with retry logic.
     * Distinguishes between connection errors (retry) and other errors (fail immediately).
     */
    private void processJobWithRetry(FirestoreJobItem job) {
        // A fresh lock and fresh flag arrays for each job keep callbacks from an earlier job from
        // waking or changing this one.
        Object lock = new Object();
        final boolean[] jobCompleted = {false};  // Prevent duplicate handling
        final boolean[] jobSuccess = {false};
        final boolean[] isConnectionError = {false};
        final String[] errorMessage = {null};
        
        FirestoreJobCallback callback = new FirestoreJobCallback() {
            @Override
            public void onSuccess(String jobId) {
                synchronized (lock) {
                    // Guard against duplicate callbacks
                    if (jobCompleted[0]) {
                        Log.w(TAG, "⚠️ [DUPLICATE] onSuccess called after job already completed: " + jobId);
                        return;
                    }
                    
                    String jobIdShort = jobId.length() > 8 ? jobId.substring(0, 8) : jobId;
                    log("✅ [SUCCESS] Job printed: " + jobIdShort);
                    // The success write is issued inside the lock, before the worker is woken; the
                    // write itself finishes asynchronously.
                    updateJobStatus(jobId, "success", null);
                    jobSuccess[0] = true;
                    jobCompleted[0] = true;
                    lock.notify();
                }
            }
            
            @Override
            public void onError(String jobId, String error, boolean isConnError) {
                synchronized (lock) {
                    // Guard against duplicate callbacks
                    if (jobSuccess[0] || jobCompleted[0]) {
                        Log.w(TAG, "⚠️ [DUPLICATE] onError called after job already succeeded/completed: " + jobId + " - " + error);
                        return;
                    }
                    
                    String jobIdShort = jobId.length() > 8 ? jobId.substring(0, 8) : jobId;
                    log("❌ [ERROR] Job failed: " + jobIdShort + " - " + error);
                    jobSuccess[0] = false;
                    isConnectionError[0] = isConnError;
                    errorMessage[0] = error;
                    jobCompleted[0] = true;  // Mark as completed
                    lock.notify();
                }
            }
        };
        
        // Process the job
        processor.processJob(job, callback);
        
        // Wait until a callback reports completion
        synchronized (lock) {
            try {
                // The loop covers spurious wakeups and a notify that came before the wait. The 60
                // s timeout only re-checks the flag, so the wait has no overall limit.
                while (!jobCompleted[0]) {
                    lock.wait(60000); // Wake every 60 seconds to recheck
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "Interrupted while waiting for job completion");
                Thread.currentThread().interrupt();
                // Returning here writes no status, so the job stays printing until a later
                // recovery pass finds it older than STUCK_JOB_TIMEOUT_MS.
                return;
            }
        }
        
        // If success, we're done
        if (jobSuccess[0]) {
            Log.d(TAG, "✅ Job completed successfully, no retry needed");
            return;
        }
        
        // Handle retry logic based on error type
        final String finalErrorMessage = errorMessage[0];
        // Example: a job claimed with retryCount 4 fails to connect, writes 5 and returns to
        // pending. When claimed again with 5, it is no longer below 5 and is failed, so it gets
        // six attempts in all.
        if (isConnectionError[0] && job.retryCount < MAX_RETRY_ATTEMPTS) {
            // Connection error - retry
            String jobIdShort = job.jobId.length() > 8 ? job.jobId.substring(0, 8) : job.jobId;
            log("🔄 [RETRY] Connection error, will retry: " + jobIdShort + " (attempt: " + (job.retryCount + 1) + "/" + MAX_RETRY_ATTEMPTS + ")");
            
            // Increment retry count
            int newRetryCount = job.retryCount + 1;
            // The retry count write and the later status write are separate and neither is
            // awaited, so one can land without the other.
            updateJobRetryCount(job.jobId, newRetryCount);
            
            // Wait before retry
            try {
                // The job stays printing during this pause. When it is set back to pending it
                // keeps its createdAt, and so its place in the oldest-first order.
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                // An interrupt during the pause fails the job even though retryCount has already
                // been incremented.
                Thread.currentThread().interrupt();
                // If interrupted, mark as failed
                updateJobStatus(job.jobId, "failed", "INTERRUPTED: Retry interrupted");
                return;
            }
            
            // Set status back to pending for retry
            updateJobStatus(job.jobId, "pending", "RETRYING: Connection error, retry " + newRetryCount + "/" + MAX_RETRY_ATTEMPTS);
            log("✅ [RETRY] Job " + jobIdShort + " set back to pending for retry");
            
        } else {
            // Either not a connection error, or max retries exceeded - mark as failed
            String jobIdShort = job.jobId.length() > 8 ? job.jobId.substring(0, 8) : job.jobId;
            
            // Here a connection error means retryCount reached MAX_RETRY_ATTEMPTS; otherwise the
            // processor reported a non-connection error.
            if (isConnectionError[0]) {
                log("❌ [FAILED] Job failed after " + MAX_RETRY_ATTEMPTS + " retries: " + jobIdShort);
                updateJobStatus(job.jobId, "failed", 
                    "CONNECTION_ERROR: Failed after " + MAX_RETRY_ATTEMPTS + " retries. Last error: " + 
                    (finalErrorMessage != null ? finalErrorMessage : "Unknown"));
            } else {
                log("❌ [FAILED] Job failed (non-connection error): " + jobIdShort);
                updateJobStatus(job.jobId, "failed", 
                    "PRINT_ERROR: " + (finalErrorMessage != null ? finalErrorMessage : "Non-connection error"));
            }
        }
    }
    
    /**
     * Update job status in Firestore
     */
    private void updateJobStatus(String jobId, String status, String error) {
        try {
            DocumentReference jobRef = db.collection("restaurants")
                    .document(restaurantId)
                    .collection("printJobsV2")
                    .document(jobId);
            
            // status and updatedAt are written on every call; the other fields depend on the
            // arguments.
            Map<String, Object> updates = new HashMap<>();
            updates.put("status", status);
            updates.put("updatedAt", Timestamp.now());
            
            // A null error leaves any earlier lastError in place, so a job that succeeds after
            // retries still carries its RETRYING text.
            if (error != null) {
                updates.put("lastError", error);
            }
            
            // A printing status restarts the stuck-job clock.
            if ("printing".equals(status)) {
                updates.put("processingStartedAt", Timestamp.now());
            }
            
            // Only the terminal statuses get completedAt; pending leaves the field as it was.
            if ("success".equals(status) || "failed".equals(status)) {
                updates.put("completedAt", Timestamp.now());
            }
            
            // The write is not awaited and failures are only logged, so the worker moves on even
            // if the status never changes. update() fails for a document that no longer exists.
            jobRef.update(updates)
                    .addOnSuccessListener(aVoid -> {
                        String jobIdShort = jobId.length() > 8 ? jobId.substring(0, 8) : jobId;
                        Log.d(TAG, "✅ [STATUS] Job " + jobIdShort + " → " + status);
                    })
                    .addOnFailureListener(e -> {
                        String jobIdShort = jobId.length() > 8 ? jobId.substring(0, 8) : jobId;
                        Log.e(TAG, "❌ [STATUS] Failed to update job " + jobIdShort + " to " + status, e);
                        log("❌ [STATUS] Failed to update: " + jobIdShort);
                    });
        } catch (Exception e) {
            Log.e(TAG, "❌ Error updating job status: " + jobId, e);
        }
    }
    
    /**
     * Update retry count for a job
     */
    private void updateJobRetryCount(String jobId, int retryCount) {
        try {
            DocumentReference jobRef = db.collection("restaurants")
                    .document(restaurantId)
                    .collection("printJobsV2")
                    .document(jobId);
            
            // Only retryCount changes; updatedAt is left to the status write that follows.
            jobRef.update("retryCount", retryCount)
                    .addOnSuccessListener(aVoid -> {
                        Log.d(TAG, "✅ Retry count updated: " + jobId + " = " + retryCount);
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "❌ Failed to update retry count: " + jobId, e);
                    });
        } catch (Exception e) {
            Log.e(TAG, "❌ Error updating retry count: " + jobId, e);
        }
    }
    
    // Track last activity time for watchdog
    private long lastJobProcessedTime = System.currentTimeMillis();
    
    /**
     * Start health check thread that monitors worker thread health
     * Restarts worker if it's not running or appears stuck
     */
    private void startHealthCheck() {
        // Guards against a second health-check thread for the same instance.
        if (healthCheckThread != null && healthCheckThread.isAlive()) {
            return;
        }
        
        healthCheckThread = new Thread(() -> {
            Log.d(TAG, "🏥 Health check thread started");
            
            while (!shouldStop.get() && !Thread.currentThread().isInterrupted()) {
                try {
                    // The sleep comes first, so the first check runs one interval after
                    // construction.
                    Thread.sleep(HEALTH_CHECK_INTERVAL_MS);
                    
                    // Check if worker thread is supposed to be running
                    if (workerThread == null || !workerThread.isAlive()) {
                        Log.w(TAG, "⚠️ [HEALTH] Worker thread is not running, restarting...");
                        log("⚠️ [HEALTH] Worker thread stopped, restarting...");
                        
                        // Clearing isProcessing is required because startWorker returns early
                        // while it is true.
                        if (processor != null && !shouldStop.get()) {
                            isProcessing.set(false);
                            startWorker();
                        }
                        continue;
                    }
                    
                    // Check if worker is stuck (no activity for too long)
                    // and it's not currently processing
                    long timeSinceLastJob = System.currentTimeMillis() - lastJobProcessedTime;
                    // Example: with the last job finished 700 s ago, 700,000 ms exceeds 600,000 ms
                    // and the branch below is taken, whether or not jobs are waiting.
                    if (timeSinceLastJob > WORKER_STALL_TIMEOUT_MS) {
                        // Only restart when the worker is not marked as processing
                        if (!isProcessing.get()) {
                            Log.w(TAG, "⚠️ [HEALTH] Worker thread appears stuck (no activity for " + (timeSinceLastJob/1000) + "s), restarting...");
                            log("⚠️ [HEALTH] Worker thread stuck, restarting...");
                            
                            // Interrupt old thread
                            if (workerThread != null && workerThread.isAlive()) {
                                // Interruption breaks the worker out of any sleep, latch wait or
                                // job wait it is blocked in.
                                workerThread.interrupt();
                            }
                            
                            // Wait a bit for cleanup
                            try {
                                // Gives the interrupted thread time to exit. If it is still alive
                                // afterwards, startWorker's own isAlive check refuses to start a
                                // second worker.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                            
                            // Restart worker
                            if (processor != null && !shouldStop.get()) {
                                isProcessing.set(false);
                                startWorker();
                            }
                        } else {
                            Log.w(TAG, "⚠️ [HEALTH] Worker thread appears stuck but is processing job, will check again later");
                            log("⚠️ [HEALTH] Worker processing job, no restart needed");
                        }
                    } else {
                        Log.d(TAG, "✅ [HEALTH] Worker thread is healthy (last activity: " + (timeSinceLastJob/1000) + "s ago)");
                    }
                    
                } catch (InterruptedException e) {
                    Log.d(TAG, "Health check thread interrupted");
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Errors other than interruption do not end monitoring; the extra sleep keeps
                    // a repeating error from spinning.
                    Log.e(TAG, "❌ Error in health check thread", e);
                    // Continue checking despite errors
                    try {
                        Thread.sleep(HEALTH_CHECK_INTERVAL_MS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            
            Log.d(TAG, "🏥 Health check thread stopped");
        });
        
        healthCheckThread.setName("FirestoreQueue-HealthCheck");
        healthCheckThread.setDaemon(true);
        healthCheckThread.start();
        
        Log.d(TAG, "✅ Health check thread started");
    }
    
    /**
     * Stop the queue manager
     */
    public void stop() {
        // Both loops check this flag; the interrupts below wake threads blocked in sleeps or waits
        // so that they see it.
        shouldStop.set(true);
        if (workerThread != null) {
            // A worker interrupted while waiting on a job returns without a status write.
            // Firestore operations already in flight are not cancelled.
            workerThread.interrupt();
        }
        if (healthCheckThread != null) {
            healthCheckThread.interrupt();
        }
        Log.d(TAG, "🛑 FirestoreQueueManager stopped");
    }
    
    public boolean isWorkerRunning() {
        // All three must hold: a thread exists, it is alive, and it has not left its loop.
        return workerThread != null && workerThread.isAlive() && isProcessing.get();
    }
}
