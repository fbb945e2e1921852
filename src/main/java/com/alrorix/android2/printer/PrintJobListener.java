package com.alrorix.android2.printer;

import android.util.Log;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

/**
 * PrintJobListener - Realtime listener for print jobs from Firestore
 * 
 * Jobs are claimed with a Firestore transaction so only one device prints each job.
 * Jobs created before this listener was constructed are skipped.
 */
public class PrintJobListener {
    
    private static final String TAG = "PrintJobListener";
    
    /**
     * Receives events from this listener. onNewPrintJob fires only after this device's claim
     * transaction has moved the job from pending to printing. onDebugLog gets short trace lines
     * that mirror the logcat output.
     */
    public interface PrintJobCallback {
        void onNewPrintJob(String jobId, PrintJobData jobData);
        void onError(String error);
        void onDebugLog(String message);
    }
    
    private String restaurantId;
    private String deviceId;
    private FirebaseFirestore db;
    private ListenerRegistration listenerRegistration;
    private PrintJobCallback callback;
    
    // Creation time of this listener, used to skip older jobs
    private long appStartTimestamp;
    
    /**
     * Field holder filled from one job document. The constructor defaults describe a single,
     * unchunked job that ends with a cut.
     */
    public static class PrintJobData {
        public String type;
        public String imageBase64;
        public String status;
        public String paperSize;
        public String priority;
        public String trackingId;
        public String tableName;
        public String orderCode;
        public String userLanguage;
        public int retryCount;
        public int maxRetries;
        public long createdAt;
        public String jobId;
        
        // Chunking metadata (for large jobs split into multiple Firestore documents)
        public int chunkIndex;      // 0 for single/first chunk, 1+ for continuation chunks
        public int chunkCount;      // Total number of chunks (1 for single jobs)
            public boolean shouldCut;   // Whether to send cut command after this chunk
        
        public PrintJobData(String jobId) {
            this.jobId = jobId;
            this.chunkIndex = 0;    // Default: first/only chunk
            this.chunkCount = 1;    // Default: single document
            this.shouldCut = true;  // Default: send cut after job completion
        }
    }
    
    /**
     * appStartTimestamp is taken from the device clock at construction. Any job whose stored
     * createdAt is earlier than this moment is never delivered by this instance. Building a new
     * listener moves the cutoff forward.
     */
    public PrintJobListener(String restaurantId, String deviceId) {
        this.restaurantId = restaurantId;
        this.deviceId = deviceId;
        this.db = FirebaseFirestore.getInstance();
        // Record app start time - only process jobs created AFTER this time
        this.appStartTimestamp = System.currentTimeMillis();
        Log.d(TAG, "PrintJobListener initialized for restaurant: " + restaurantId);
        Log.d(TAG, "Device ID: " + deviceId);
        Log.d(TAG, "Using Transaction-based claiming to prevent race conditions");
        Log.d(TAG, "App start timestamp: " + appStartTimestamp + " - Only jobs after this will be logged");
        
        // Ensure Firestore network is enabled (important for realtime listeners)
        try {
            // The Task returned here is not observed. The try/catch only sees exceptions thrown
            // synchronously. The second enableNetwork call below exists only to log the outcome.
            db.enableNetwork();
            Log.d(TAG, "✅ Firestore network enabled");
        } catch (Exception e) {
            Log.w(TAG, "Network already enabled", e);
        }
        
        // Verify connection status
        db.enableNetwork().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d(TAG, "✅ Firestore network connection verified");
            } else {
                Log.e(TAG, "❌ Firestore network connection failed", task.getException());
            }
        });
    }
    
    /**
     * Start listening for new pending print jobs using a snapshot listener
     */
    public void startListening(PrintJobCallback callback) {
        // The callback is kept in a field and also read by handlePrintJobAdded and claimJob. It is
        // used for every later event, including transactions started before a newer callback was
        // set. A registration from an earlier call is removed first, so only one listener runs.
        stopListening();
        this.callback = callback;
        
        Log.d(TAG, "🎧 Starting Firestore realtime listener for restaurant: " + restaurantId);
        
        // The query only matches status == "pending". When a job leaves pending, for example after
        // any device claims it, Firestore reports it to this query as REMOVED, not MODIFIED.
        Query query = db.collection("restaurants")
                .document(restaurantId)
                .collection("printJobsV2")
                .whereEqualTo("status", "pending");
        
        // MetadataChanges.INCLUDE also fires for metadata-only updates, such as a cache snapshot
        // being confirmed by the server or local writes being acknowledged. Those snapshots carry
        // zero document changes, which is why changeCount is checked before the loop.
        listenerRegistration = query.addSnapshotListener(com.google.firebase.firestore.MetadataChanges.INCLUDE, new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException error) {
                // Always log, regardless of errors
                Log.d(TAG, "🔔🔔🔔 onEvent triggered!");
                if (callback != null) {
                    callback.onDebugLog("🔔 [LISTENER] onEvent triggered!");
                }
                
                if (error != null) {
                    String errorMsg = error.getMessage();
                    Log.e(TAG, "❌❌❌ Listen error: " + errorMsg, error);
                    if (callback != null) {
                        callback.onError("Firestore listener error: " + errorMsg);
                        callback.onDebugLog("❌ [LISTENER ERROR] " + errorMsg);
                    }
                    return;
                }
                
                if (snapshots == null) {
                    Log.w(TAG, "⚠️ Snapshots is null!");
                    if (callback != null) {
                        callback.onDebugLog("⚠️ [LISTENER] Snapshots is null!");
                    }
                    return;
                }
                
                // Log snapshot info
                int snapshotSize = snapshots.size();
                Log.d(TAG, String.format("📊 Snapshot size: %d documents", snapshotSize));
                if (callback != null) {
                    callback.onDebugLog(String.format("📊 [LISTENER] %d documents", snapshotSize));
                }
                
                boolean isFromCache = snapshots.getMetadata().isFromCache();
                boolean hasPendingWrites = snapshots.getMetadata().hasPendingWrites();
                String source = isFromCache ? "CACHE" : "SERVER";
                
                Log.d(TAG, "📍 Data from " + source + (hasPendingWrites ? " (has pending writes)" : ""));
                if (callback != null) {
                    callback.onDebugLog("📍 [LISTENER] Data from " + source);
                }
                
                // Log document changes
                int changeCount = snapshots.getDocumentChanges().size();
                Log.d(TAG, String.format("📝 Document changes: %d", changeCount));
                if (callback != null) {
                    callback.onDebugLog(String.format("📝 [LISTENER] %d changes", changeCount));
                }
                
                // Skip only initial cache snapshot with no changes (app startup)
                // But ALWAYS process changes from server (new jobs coming in real-time)
                if (isFromCache && changeCount == 0) {
                    Log.d(TAG, "⏭️ [SKIP] Initial cache snapshot with no changes");
                    if (callback != null) {
                        callback.onDebugLog("⏭️ [SKIP] Initial cache (no changes)");
                    }
                    return;
                }
                
                // This is a server-confirmed snapshot with no document changes, typically a
                // metadata-only event caused by MetadataChanges.INCLUDE.
                if (changeCount == 0) {
                    Log.d(TAG, "ℹ️ No document changes to process (server snapshot)");
                    if (callback != null) {
                        callback.onDebugLog("ℹ️ [LISTENER] No changes");
                    }
                    return;
                }
                
                // Process snapshot changes
                for (com.google.firebase.firestore.DocumentChange dc : snapshots.getDocumentChanges()) {
                    // ADDED and MODIFIED changes both lead to a claim attempt, so the same job can
                    // be handled more than once. Only the transaction's pending check keeps it
                    // from being delivered twice.
                    String jobId = dc.getDocument().getId();
                    String changeType = dc.getType().name();
                    String status = dc.getDocument().getString("status");
                    
                    Log.d(TAG, String.format("📋 [CHANGE] Job: %s, Type: %s, Status: %s", jobId, changeType, status));
                    if (callback != null) {
                        // Math.min keeps substring from throwing on IDs shorter than 8 characters.
                        callback.onDebugLog(String.format("📋 [CHANGE] %s: %s (%s)", 
                            jobId.substring(0, Math.min(8, jobId.length())), changeType, status));
                    }
                    
                    // Check if job was created BEFORE app started - if so, skip it
                    // Check this FIRST before type switch to avoid processing any old documents
                    Timestamp createdAt = dc.getDocument().getTimestamp("createdAt");
                    // A job with no createdAt passes this filter and is treated as new. A server
                    // timestamp that has not resolved yet also reads as null by default.
                    if (createdAt != null) {
                        long jobCreatedTime = createdAt.toDate().getTime();
                        // The comparison is strict, so a job stamped in the same millisecond as
                        // construction is still processed. The stored time is compared against the
                        // local device clock.
                        if (jobCreatedTime < appStartTimestamp) {
                            Log.d(TAG, String.format("⏭️ [SKIP OLD] Job: %s created before app start", 
                                jobId.substring(0, Math.min(8, jobId.length()))));
                            continue; // Skip - job is older than this listener
                        }
                    }
                    
                    switch (dc.getType()) {
                        case ADDED:
                        case MODIFIED:
                            // Only handle new jobs that were created AFTER app started
                            handlePrintJobAdded(dc.getDocument(), jobId);
                            break;

                        // Besides deletions, this also fires when a job's status changes away from
                        // pending, including this device's own claim.
                        case REMOVED:
                            Log.d(TAG, "🗑️ Job removed: " + jobId);
                            break;
                    }
                }
            }
        });
        
        Log.d(TAG, "✅ Firestore listener started successfully");
    }
    
    /**
     * Handle new print job added to queue
     */
    private void handlePrintJobAdded(DocumentSnapshot doc, String jobId) {
        // getString and getLong throw when a field holds a different type. That exception lands in
        // the catch below and is reported through onError, so the job is not claimed.
        try {
            PrintJobData jobData = new PrintJobData(jobId);
            jobData.type = doc.getString("type");
            jobData.imageBase64 = doc.getString("imageBase64"); // ✅ Load Base64 image
            jobData.status = doc.getString("status");
            jobData.paperSize = doc.getString("paperSize");
            jobData.priority = doc.getString("priority");
            jobData.trackingId = doc.getString("trackingId");
            jobData.tableName = doc.getString("tableName");
            jobData.orderCode = doc.getString("orderCode");
            jobData.userLanguage = doc.getString("userLanguage"); // ✅ Load user language
            
            // Handle optional fields with null safety
            jobData.retryCount = doc.getLong("retryCount") != null ? doc.getLong("retryCount").intValue() : 0;
            // intValue narrows the stored long, so a value above Integer.MAX_VALUE wraps around.
            // Missing counters default to 0 retries and 5 max retries.
            jobData.maxRetries = doc.getLong("maxRetries") != null ? doc.getLong("maxRetries").intValue() : 5;
            
            // Handle createdAt - might not be present initially
            Timestamp createdAt = doc.getTimestamp("createdAt");
            // Falls back to the local time when createdAt is absent. A chunk with no chunk fields
            // is read as chunk 0 of 1.
            jobData.createdAt = createdAt != null ? createdAt.toDate().getTime() : System.currentTimeMillis();
            
            // Parse chunking metadata (for multi-document jobs)
            // Default to chunkIndex=0, chunkCount=1 for single-document jobs
            jobData.chunkIndex = doc.getLong("chunkIndex") != null ? doc.getLong("chunkIndex").intValue() : 0;
            jobData.chunkCount = doc.getLong("chunkCount") != null ? doc.getLong("chunkCount").intValue() : 1;
            
            // Parse shouldCut - determines if cut command should be sent after this chunk
            // Default when missing: cut unless the job is a label
            Boolean shouldCut = doc.getBoolean("shouldCut");
            // A null type also gets a cut, because "label".equals(null) is false.
            if (shouldCut == null) {
                // Labels never cut, other job types cut
                jobData.shouldCut = !"label".equals(jobData.type);
            } else {
                jobData.shouldCut = shouldCut;
            }
            Log.d(TAG, String.format("📋 Job %s shouldCut: %s (from Firestore: %s, type: %s)", 
                jobId, jobData.shouldCut, shouldCut, jobData.type));
            
            // Validate required fields
            if (jobData.status == null || jobData.status.isEmpty()) {
                // The document came from a pending-only query, so an empty or missing status is
                // still treated as a claimable job.
                Log.w(TAG, String.format("⚠️ Job %s has no status field, treating as 'pending'", jobId));
                jobData.status = "pending";
            }
            
            // Only process jobs that are still pending
            if (!"pending".equals(jobData.status)) {
                // This is a cheap local pre-check on possibly cached data. The transaction in
                // claimJob re-reads the status from the server before claiming.
                Log.d(TAG, String.format("⏭️ Skipping job %s with status: %s", jobId, jobData.status));
                return;
            }
            
            Log.d(TAG, String.format("📨 New print job detected: %s, Type: %s, Status: %s, Retry: %d/%d, Priority: %s, Chunk: %d/%d, Cut: %s",
                    jobId, jobData.type, jobData.status, jobData.retryCount, jobData.maxRetries, jobData.priority,
                    jobData.chunkIndex + 1, jobData.chunkCount, jobData.shouldCut));
            
            // Claim job using Firestore Transaction (prevents race conditions)
            claimJob(jobId, jobData);
            
        } catch (Exception e) {
            Log.e(TAG, "Error parsing print job", e);
            if (callback != null) {
                callback.onError("Error parsing job: " + e.getMessage());
            }
        }
    }
    
    /**
     * Claim job using Firestore Transaction (race condition safe)
     */
    private void claimJob(String jobId, PrintJobData jobData) {
        // The claim succeeds only if the document still exists and is pending when the transaction
        // reads it. Firestore may re-run the transaction function on contention, so the logs
        // inside it can repeat. Transactions need a server connection, so while offline this ends
        // in the failure listener.
        DocumentReference jobRef = db.collection("restaurants")
                .document(restaurantId)
                .collection("printJobsV2")
                .document(jobId);
        
        db.runTransaction(transaction -> {
            DocumentSnapshot snapshot = transaction.get(jobRef);
            
            if (!snapshot.exists()) {
                Log.w(TAG, "⚠️ [CLAIM] Job doesn't exist: " + jobId);
                return false;
            }
            
            String currentStatus = snapshot.getString("status");
            // status, claimedBy and both timestamps are written in one atomic update. The two
            // Timestamp.now() calls are separate, so claimedAt and processingStartedAt can differ
            // slightly.
            if ("pending".equals(currentStatus)) {
                // Status=pending -> immediately set to printing for atomic claim
                transaction.update(jobRef,
                        "status", "printing",
                        "claimedBy", deviceId,
                        "claimedAt", Timestamp.now(),
                        "processingStartedAt", Timestamp.now());
                Log.d(TAG, "✅ [CLAIM] Successfully claimed job: " + jobId + " (status → printing)");
                return true;
            }
            
            Log.d(TAG, "⏭️ [CLAIM] Job already claimed/processed: " + jobId + " (status: " + currentStatus + ")");
            return false;
        }).addOnSuccessListener(claimed -> {
            // Task listeners registered without an executor run on the main thread, so
            // onNewPrintJob is called there.
            if (claimed) {
                // Successfully claimed - send to queue
                Log.d(TAG, "🎯 [CLAIM] Transaction succeeded for job: " + jobId);
                if (callback != null) {
                    callback.onNewPrintJob(jobId, jobData);
                }
            } else {
                // Failed to claim - skip this job (already processed by another device)
                Log.d(TAG, "⏭️ [CLAIM] Job not claimed (already processed by another device): " + jobId);
            }
        }).addOnFailureListener(e -> {
            Log.e(TAG, "❌ [CLAIM] Transaction failed for job: " + jobId, e);
            if (callback != null) {
                callback.onError("Failed to claim job " + jobId + ": " + e.getMessage());
            }
        });
    }
    
    /**
     * Stop listening for print jobs
     */
    public void stopListening() {
        // Safe to call repeatedly. After the first call the registration is null and later calls
        // do nothing.
        if (listenerRegistration != null) {
            listenerRegistration.remove();
            listenerRegistration = null;
            Log.d(TAG, "🛑 Firestore listener stopped");
        }
    }
    
    /**
     * Mark job as printing in Firestore
     */
    public void markJobAsPrinting(String jobId, MarkCallback callback) {
        // update fails if the document does not exist. Either way the callback is invoked exactly
        // once, and a null callback is allowed.
        db.collection("restaurants")
                .document(restaurantId)
                .collection("printJobsV2")
                .document(jobId)
                .update("status", "printing",
                        "lastAttemptAt", Timestamp.now())
                .addOnSuccessListener(aVoid -> {
                    Log.d(TAG, "✅ Job marked as printing: " + jobId);
                    if (callback != null) callback.onSuccess();
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "❌ Failed to mark job as printing: " + jobId, e);
                    // Still call success to allow processing to continue
                    if (callback != null) callback.onSuccess();
                });
    }
    
    /**
     * Mark job as completed in Firestore
     */
    public void markJobAsCompleted(String jobId, String deviceId) {
        // The deviceId parameter shadows the field. completedBy records the argument, not the ID
        // this listener was built with. The result is only logged.
        Log.d(TAG, "🔄 [MARK COMPLETED] Updating job status to completed: " + jobId);
        
        db.collection("restaurants")
                .document(restaurantId)
                .collection("printJobsV2")
                .document(jobId)
                .update("status", "completed",
                        "completedAt", Timestamp.now(),
                        "completedBy", deviceId)
                .addOnSuccessListener(aVoid -> {
                    Log.d(TAG, "✅ [MARK COMPLETED SUCCESS] Job marked as completed: " + jobId);
                    Log.d(TAG, "📤 [FIRESTORE UPDATE] Status changed from 'pending' to 'completed' for job: " + jobId);
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "❌ [MARK COMPLETED FAILED] Failed to mark job as completed: " + jobId, e);
                });
    }
    
    /**
     * Mark job as failed in Firestore
     */
    public void markJobAsFailed(String jobId, String errorMessage) {
        // Reads the current retryCount and writes it back incremented: a stored 2 becomes 3, and a
        // missing value becomes 1. If the document does not exist, nothing is written. A status of
        // failed no longer matches the pending query, so the listener will not pick the job up
        // again.
        db.collection("restaurants")
                .document(restaurantId)
                .collection("printJobsV2")
                .document(jobId)
                .get()
                .addOnSuccessListener(doc -> {
                    if (doc.exists()) {
                        Long retryCount = doc.getLong("retryCount");
                        // Same narrowing as in handlePrintJobAdded: a stored value above
                        // Integer.MAX_VALUE wraps around.
                        int currentRetry = retryCount != null ? retryCount.intValue() : 0;
                        
                        db.collection("restaurants")
                                .document(restaurantId)
                                .collection("printJobsV2")
                                .document(jobId)
                                .update("status", "failed",
                                        "lastError", errorMessage,
                                        "retryCount", currentRetry + 1,
                                        "lastAttemptAt", Timestamp.now())
                                .addOnSuccessListener(aVoid ->
                                        Log.d(TAG, "✅ Job marked as failed: " + jobId + ", Error: " + errorMessage))
                                .addOnFailureListener(e ->
                                        Log.e(TAG, "❌ Failed to mark job as failed: " + jobId, e));
                    }
                })
                .addOnFailureListener(e ->
                        Log.e(TAG, "❌ Failed to get job for failure update: " + jobId, e));
    }
    
    /**
     * Signals that a status write has finished, whether it succeeded or not.
     */
    public interface MarkCallback {
        void onSuccess();
    }
}
