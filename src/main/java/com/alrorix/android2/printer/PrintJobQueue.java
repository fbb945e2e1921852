package com.alrorix.android2.printer;

import android.util.Log;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * PrintJobQueue - Sorba rendezett nyomtatási job kezelő
 * 
 * - Jobok feldolgozása beérkezési sorrendben
 * - Hibás jobok státuszának frissítése Firestore-ban
 * - Timeout kezelés (2 óra után érvénytelen)
 */
public class PrintJobQueue {
    
    private static final String TAG = "PrintJobQueue";
    /**
     * 2 h × 60 min × 60 s × 1000 ms = 7,200,000 ms.
     */
    private static final long TIMEOUT_MS = 7200000; // 2 hours in milliseconds
    
    /**
     * There is one queue per process, tied to a single restaurantId. getInstance(restaurantId)
     * replaces it when the ID changes.
     */
    private static PrintJobQueue instance;
    
    private LinkedBlockingQueue<PrintJobItem> queue;
    /**
     * Holds IDs handed to the processor. IDs are removed only on error, so an ID that printed
     * successfully is rejected by addJob for the rest of this instance's life.
     */
    private Set<String> processedJobIds;
    private boolean isProcessing = false;
    private String restaurantId;
    private FirebaseFirestore db;
    private Thread timeoutCleanupThread;
    
    /**
     * Nyomtatási job item
     */
    public static class PrintJobItem {
        public String jobId;
        public String type;
        public String imageBase64;
        public String dataJson;
        public JSONObject config;
        public long createdAt;
        
        public PrintJobItem(String jobId, String type, String imageBase64, String dataJson, JSONObject config) {
            this.jobId = jobId;
            this.type = type;
            this.imageBase64 = imageBase64;
            this.dataJson = dataJson;
            this.config = config;
            // createdAt is the time the item was built, not the Firestore creation time. Both
            // timeout checks count from here.
            this.createdAt = System.currentTimeMillis();
        }
    }
    
    /**
     * Callback for job processing
     */
    public interface PrintJobCallback {
        void onSuccess(String jobId);
        void onError(String jobId, String error);
    }
    
    /**
     * Job processor
     */
    public interface PrintJobProcessor {
        void processJob(PrintJobItem item, PrintJobCallback callback);
    }
    
    private PrintJobProcessor processor;
    
    private PrintJobQueue(String restaurantId) {
        this.restaurantId = restaurantId;
        this.db = FirebaseFirestore.getInstance();
        this.queue = new LinkedBlockingQueue<>();
        // The worker, addJob and the error callbacks touch it from different threads.
        this.processedJobIds = Collections.synchronizedSet(new HashSet<>());
        
        // Start timeout cleanup thread
        startTimeoutCleanup();
        
        Log.d(TAG, "✅ PrintJobQueue initialized for restaurant: " + restaurantId);
    }
    
    /**
     * Get or create instance
     */
    public static synchronized PrintJobQueue getInstance(String restaurantId) {
        // Switching restaurants clears the old queue, stops its cleanup thread and builds a new
        // instance. The old instance's processedJobIds and processor go with it, so setProcessor
        // must be called again.
        if (instance == null || !instance.restaurantId.equals(restaurantId)) {
            if (instance != null) {
                Log.w(TAG, "⚠️ Restaurant ID changed, recreating queue");
                instance.clear();
                instance.timeoutCleanupThread.interrupt();
            }
            instance = new PrintJobQueue(restaurantId);
        }
        return instance;
    }
    
    /**
     * Get instance (nem hozza létre automatikusan)
     */
    public static PrintJobQueue getInstance() {
        // Throws until the restaurantId overload has created an instance.
        if (instance == null) {
            throw new IllegalStateException("PrintJobQueue not initialized. Call getInstance(restaurantId) first.");
        }
        return instance;
    }
    
    /**
     * Add job to queue (FIFO sorban)
     */
    public synchronized void addJob(PrintJobItem job) {
        // An item is rejected if its ID was already handed to the processor or is still waiting in
        // the queue.
        try {
            // Check if already processed
            if (processedJobIds.contains(job.jobId)) {
                Log.w(TAG, "⏭️ [SKIP] Job already processed, ignoring: " + job.jobId);
                return;
            }
            
            // Check if already in queue
            for (PrintJobItem queuedJob : queue) {
                // This is a linear scan over the waiting items, so each add costs O(queue size).
                if (queuedJob.jobId.equals(job.jobId)) {
                    Log.w(TAG, "⏭️ [SKIP] Job already in queue, ignoring: " + job.jobId);
                    return;
                }
            }
            
            queue.offer(job);
            Log.d(TAG, "✅ Job added to queue: " + job.jobId + " (Queue size: " + queue.size() + ")");
            
            // Start processing if not already running
            if (!isProcessing) {
                // If no processor is set yet, startProcessing returns at once and the job waits
                // until setProcessor is called.
                startProcessing();
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to add job to queue", e);
        }
    }
    
    /**
     * Start processing jobs in sequence (FIFO)
     */
    private synchronized void startProcessing() {
        if (isProcessing || processor == null) {
            return;
        }
        
        isProcessing = true;
        // A single worker thread drains the queue in FIFO order and exits as soon as the queue is
        // empty. The next addJob starts a fresh worker.
        new Thread(() -> {
            while (!queue.isEmpty()) {
                PrintJobItem job = null;
                try {
                    // Get next job from queue (sorban)
                    job = queue.poll(1, TimeUnit.SECONDS);
                    // The poll can time out if the cleanup thread removed the last item after the
                    // isEmpty check. continue re-checks the loop condition.
                    if (job == null) {
                        continue;
                    }
                    
                    // Check timeout (2 hours)
                    long age = System.currentTimeMillis() - job.createdAt;
                    // Stale jobs are dropped here as well as by the cleanup thread, so a job past
                    // its timeout is never handed to the processor.
                    if (age > TIMEOUT_MS) {
                        Log.w(TAG, "⏰ Job timeout (age: " + age + "ms): " + job.jobId);
                        updateJobStatusInFirestore(job.jobId, "failed", "TIMEOUT: Job expired after 2 hours");
                        continue;
                    }
                    
                    // The ID is marked processed before processJob, so a duplicate added during
                    // printing is rejected. The loop does not wait for either callback, only 100
                    // ms. Jobs run strictly one after another only if processJob finishes its work
                    // before returning.
                    Log.d(TAG, "🖨️ Processing job: " + job.jobId);
                    
                    // Mark as processed
                    processedJobIds.add(job.jobId);
                    
                    // Hand the job to the processor
                    processor.processJob(job, new PrintJobCallback() {
                        @Override
                        public void onSuccess(String jobId) {
                            Log.d(TAG, "✅ Job printed successfully: " + jobId);
                        }
                        
                        @Override
                        public void onError(String jobId, String error) {
                            Log.e(TAG, "❌ Job print failed: " + jobId + " - " + error);
                            // After an error the ID is removed from processedJobIds, so a later
                            // addJob with the same ID is accepted again.
                            updateJobStatusInFirestore(jobId, "failed", error);
                            // Remove from processed set so it can be retried
                            processedJobIds.remove(jobId);
                        }
                    });
                    
                    // Short pause between jobs
                    Thread.sleep(100);
                    
                } catch (InterruptedException e) {
                    Log.e(TAG, "Processing interrupted", e);
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "Error processing job", e);
                    // A throwing processor fails the job like an error callback, so it can be retried
                    if (job != null) {
                        updateJobStatusInFirestore(job.jobId, "failed", "EXCEPTION: " + e.getMessage());
                        processedJobIds.remove(job.jobId);
                    }
                }
            }
            
            // Reset under the lock addJob takes: a job added after the loop saw the queue empty
            // found isProcessing still true, so a new worker starts for it here.
            synchronized (PrintJobQueue.this) {
                isProcessing = false;
                if (!queue.isEmpty()) {
                    startProcessing();
                }
            }
            Log.d(TAG, "✅ Queue processing completed");
        }).start();
    }
    
    /**
     * Set the processor
     */
    public void setProcessor(PrintJobProcessor processor) {
        // If jobs arrived before any processor was set, setting one starts draining them
        // immediately.
        this.processor = processor;
        
        // If queue has jobs and not processing, start now
        if (!queue.isEmpty() && !isProcessing) {
            startProcessing();
        }
    }
    
    /**
     * Update job status in Firestore
     */
    private void updateJobStatusInFirestore(String jobId, String status, String error) {
        // Updates the job document in the restaurant's printJobs collection. update fails if the
        // document does not exist, and the result is only logged.
        new Thread(() -> {
            try {
                DocumentReference jobRef = db.collection("restaurants")
                        .document(restaurantId)
                        .collection("printJobs")
                        .document(jobId);
                
                jobRef.update("status", status,
                        "lastError", error,
                        "lastAttemptAt", com.google.firebase.Timestamp.now())
                .addOnSuccessListener(aVoid -> {
                    Log.d(TAG, "✅ Job status updated to '" + status + "': " + jobId);
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "❌ Failed to update job status: " + jobId, e);
                });
            } catch (Exception e) {
                Log.e(TAG, "❌ Error updating job status in Firestore: " + jobId, e);
            }
        }).start();
    }
    
    /**
     * Delete job from Firestore
     */
    private void deleteJobFromFirestore(String jobId) {
        new Thread(() -> {
            try {
                DocumentReference jobRef = db.collection("restaurants")
                        .document(restaurantId)
                        .collection("printJobs")
                        .document(jobId);
                
                jobRef.delete()
                .addOnSuccessListener(aVoid -> {
                    Log.d(TAG, "✅ Job deleted from Firestore: " + jobId);
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "❌ Failed to delete job: " + jobId, e);
                });
            } catch (Exception e) {
                Log.e(TAG, "❌ Error deleting job from Firestore: " + jobId, e);
            }
        }).start();
    }
    
    /**
     * Background thread that removes queued jobs older than 2 hours and marks them as failed
     */
    private void startTimeoutCleanup() {
        // Scans the queue once every 60 s. A job can therefore wait up to about 2 h 1 min before
        // it is removed here, unless the worker reaches it first.
        timeoutCleanupThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(60000); // Check every 60 seconds
                    
                    long currentTime = System.currentTimeMillis();
                    List<PrintJobItem> timeoutJobs = new ArrayList<>();
                    
                    // Find timeout jobs
                    synchronized (queue) {
                        // The LinkedBlockingQueue iterator supports remove and tolerates
                        // concurrent offers and polls from the worker thread.
                        Iterator<PrintJobItem> it = queue.iterator();
                        while (it.hasNext()) {
                            PrintJobItem job = it.next();
                            if (currentTime - job.createdAt > TIMEOUT_MS) {
                                timeoutJobs.add(job);
                                it.remove();
                            }
                        }
                    }
                    
                    // Mark timeout jobs as failed in Firestore
                    for (PrintJobItem job : timeoutJobs) {
                        Log.w(TAG, "⏰ Auto-marking timeout job as failed: " + job.jobId + " (age: " + (currentTime - job.createdAt) + "ms)");
                        updateJobStatusInFirestore(job.jobId, "failed", "TIMEOUT: Job expired after 2 hours");
                    }
                    
                } catch (InterruptedException e) {
                    Log.d(TAG, "Timeout cleanup thread interrupted");
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "Error in timeout cleanup", e);
                }
            }
        });
        // As a daemon thread it does not keep the process alive. It stops only when interrupted.
        timeoutCleanupThread.setDaemon(true);
        timeoutCleanupThread.start();
        Log.d(TAG, "✅ Timeout cleanup thread started");
    }
    
    /**
     * Get queue size
     */
    public int getQueueSize() {
        return queue.size();
    }
    
    /**
     * Clear queue
     */
    public void clear() {
        // Because processedJobIds is kept, IDs handed to the processor before the clear are still
        // rejected by addJob.
        queue.clear();
        // processedJobIds is left intact
        Log.d(TAG, "🗑️ Queue cleared");
    }
}
