package com.alrorix.android2.printer;

import android.util.Log;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Printer-based FIFO queue manager.
 * - Each printer gets its own queue and worker thread
 * - Jobs are processed in FIFO order per printer
 * - Multiple printers can process simultaneously
 */
public class PrinterBasedQueue {
    private static final String TAG = "PrinterBasedQueue";
    /**
     * At 50 queued jobs for one printer, addJob drops the oldest one and marks it failed in
     * Firestore before adding the new job, so the dropped job is reported rather than silently
     * lost.
     */
    private static final int MAX_QUEUE_SIZE_PER_PRINTER = 50;
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms. Age counts from PrintJobItem.createdAt, which a retry
     * keeps, so this limit covers the whole life of a job including its retries.
     */
    private static final long TIMEOUT_MS = 2 * 60 * 60 * 1000; // 2 hours
    
    /**
     * Single instance bound to one restaurant; getInstance(restaurantId) replaces it when the id
     * changes.
     */
    private static PrinterBasedQueue instance;
    
    // Map of printerId -> Queue
    private final ConcurrentHashMap<String, LinkedBlockingQueue<PrintJobItem>> printerQueues = new ConcurrentHashMap<>();
    
    // Map of printerId -> Worker thread
    private final ConcurrentHashMap<String, Thread> printerWorkers = new ConcurrentHashMap<>();
    
    // Track already processed job IDs (workers of several printers, addJob and callbacks share it)
    private final Set<String> processedJobIds = Collections.synchronizedSet(new HashSet<>());
    
    /**
     * Workers start only once this is set; jobs added earlier wait in their queues until
     * setProcessor starts them.
     */
    private PrintJobProcessor processor;
    private String restaurantId;
    private FirebaseFirestore db;
    private Thread timeoutCleanupThread;
    private final PrinterLockManager lockManager = PrinterLockManager.getInstance();
    private final RetryManager retryManager = RetryManager.getInstance();
    private final PrintMetrics metrics = PrintMetrics.getInstance();
    
    /**
     * Interface for processing print jobs asynchronously
     */
    public interface PrintJobProcessor {
        /**
         * Process a print job (called from worker thread)
         */
        void processJob(PrintJobItem job, PrintJobCallback callback);
    }
    
    /**
     * Callback for job completion
     */
    public interface PrintJobCallback {
        /**
         * Called when job is successfully printed
         */
        void onSuccess(String jobId);
        
        /**
         * Called when job fails
         */
        void onError(String jobId, String error);
    }
    
    /**
     * Print job item data class
     */
    public static class PrintJobItem {
        public String jobId;
        public String type;
        public String imageBase64;
        public String dataJson;
        public JSONObject config;
        public long createdAt;
        public String printerId; // Printer ID assigned to this job
        
        public PrintJobItem(String jobId, String type, String imageBase64, String dataJson, JSONObject config) {
            this.jobId = jobId;
            this.type = type;
            this.imageBase64 = imageBase64;
            this.dataJson = dataJson;
            this.config = config;
            // Set once here and never reset, so every age check measures from when the item was
            // built, not from when it was queued or retried.
            this.createdAt = System.currentTimeMillis();
            this.printerId = null; // Will be set when added to queue
        }
    }
    
    /**
     * Private constructor for singleton
     */
    private PrinterBasedQueue(String restaurantId) {
        this.restaurantId = restaurantId;
        this.db = FirebaseFirestore.getInstance();
        
        startTimeoutCleanup();
        Log.d(TAG, "\u2705 PrinterBasedQueue initialized for restaurant: " + restaurantId);
    }
    
    /**
     * Get or create singleton instance
     */
    public static synchronized PrinterBasedQueue getInstance(String restaurantId) {
        // A different restaurant id clears the current instance's queues, stops its cleanup thread
        // and replaces it; callers still holding the old object keep using it.
        if (instance == null || !instance.restaurantId.equals(restaurantId)) {
            if (instance != null) {
                Log.w(TAG, "\u26a0\ufe0f Restaurant ID changed, recreating queue");
                instance.clear();
                instance.timeoutCleanupThread.interrupt();
            }
            instance = new PrinterBasedQueue(restaurantId);
        }
        return instance;
    }
    
    /**
     * Get existing instance (throws exception if not initialized)
     */
    public static PrinterBasedQueue getInstance() {
        // Unlike the overload, this never creates an instance; it returns whatever the last
        // getInstance(restaurantId) built.
        if (instance == null) {
            throw new IllegalStateException("PrinterBasedQueue not initialized. Call getInstance(restaurantId) first.");
        }
        return instance;
    }
    
    /**
     * Add job to printer-specific queue
     */
    public synchronized void addJob(PrintJobItem job, String printerId) {
        // Jobs without a printer are dropped with only a log entry; nothing is written to
        // Firestore.
        if (printerId == null || printerId.trim().isEmpty()) {
            Log.e(TAG, "\u274c Cannot add job: Invalid printer ID");
            return;
        }
        
        // An id enters processedJobIds when a worker takes the job and leaves it on a retry or a
        // final failure; after a success it stays, so the same job id is ignored here from then
        // on.
        try {
            // Prevent duplicate job processing
            if (processedJobIds.contains(job.jobId)) {
                Log.w(TAG, "\u23ed\ufe0f [SKIP] Job already processed, ignoring: " + job.jobId);
                return;
            }
            
            // Set printer ID in job
            job.printerId = printerId;
            
            // Get or create queue for this printer
            LinkedBlockingQueue<PrintJobItem> queue = printerQueues.computeIfAbsent(printerId, 
                k -> {
                    Log.d(TAG, "\ud83d\udccb Created new queue for printer: " + printerId);
                    return new LinkedBlockingQueue<>();
                });
            
            // Check if job already exists in this printer's queue (before the size limit, so a
            // duplicate never drops the oldest job)
            for (PrintJobItem queuedJob : queue) {
                // Matched by id, not by object, so a second item built for the same job id is
                // rejected.
                if (queuedJob.jobId.equals(job.jobId)) {
                    Log.w(TAG, "\u23ed\ufe0f [SKIP] Job already in queue, ignoring: " + job.jobId);
                    return;
                }
            }
            
            // Check queue size limit per printer
            if (queue.size() >= MAX_QUEUE_SIZE_PER_PRINTER) {
                Log.w(TAG, "\u26a0\ufe0f Queue full for printer " + printerId + " (size: " + queue.size() + "), removing oldest job");
                PrintJobItem oldestJob = queue.poll();
                if (oldestJob != null) {
                    updateJobStatusInFirestore(oldestJob.jobId, "failed", "QUEUE_FULL: Removed to make room for new job");
                }
            }
            
            // Add to printer-specific queue (FIFO)
            queue.offer(job);
            Log.d(TAG, "\u2705 Job added to queue: " + job.jobId + " \u2192 Printer: " + printerId + " (Queue size: " + queue.size() + ")");
            
            // Update metrics
            metrics.updateQueueSize(printerId, queue.size());
            
            // Start worker for this printer if not already running
            startWorkerForPrinter(printerId);
            
        } catch (Exception e) {
            // Any failure here only logs; the job is neither queued nor reported.
            Log.e(TAG, "Failed to add job to queue", e);
        }
    }
    
    /**
     * Start worker thread for specific printer
     */
    private synchronized void startWorkerForPrinter(String printerId) {
        // Without a processor the job stays queued; setProcessor starts the worker later.
        if (processor == null) {
            Log.w(TAG, "\u26a0\ufe0f Cannot start worker: Processor not set");
            return;
        }
        
        // Check if worker already exists and is alive
        Thread existingWorker = printerWorkers.get(printerId);
        // A finished worker can stay in the map until it removes itself, so isAlive decides, not
        // the map entry.
        if (existingWorker != null && existingWorker.isAlive()) {
            Log.d(TAG, "\u2705 Worker already running for printer: " + printerId);
            return;
        }
        
        // Create and start new worker
        Thread worker = new Thread(() -> processPrinterQueue(printerId));
        worker.setName("PrinterWorker-" + printerId);
        // Daemon threads do not keep the process alive on shutdown.
        worker.setDaemon(true);
        worker.start();
        
        // This method and addJob are synchronized on the instance, so no second worker for the
        // same printer starts between the check above and this put.
        printerWorkers.put(printerId, worker);
        Log.d(TAG, "\ud83d\ude80 Started worker thread for printer: " + printerId);
    }
    
    /**
     * Process jobs for a specific printer queue
     */
    private void processPrinterQueue(String printerId) {
        // The queue reference is read once; if clear() later drops the map entry, this worker
        // keeps polling the old queue object.
        LinkedBlockingQueue<PrintJobItem> queue = printerQueues.get(printerId);
        if (queue == null) {
            Log.w(TAG, "\u26a0\ufe0f Queue not found for printer: " + printerId);
            return;
        }
        
        Log.d(TAG, "\ud83d\udda8\ufe0f Worker started processing queue for printer: " + printerId);
        
        // The worker ends once it finds the queue empty and then removes its map entry; the next
        // addJob or retry starts a fresh worker.
        while (!queue.isEmpty() || Thread.currentThread().isInterrupted()) {
            try {
                // Wait for job (blocking with 1 second timeout)
                PrintJobItem job = queue.poll(1, TimeUnit.SECONDS);
                
                // An empty poll after 1 second only refreshes the size metric.
                if (job == null) {
                    // Timeout - update metrics
                    metrics.updateQueueSize(printerId, queue.size());
                    continue;
                }
                
                // Update metrics
                metrics.updateQueueSize(printerId, queue.size());
                
                // Check timeout
                long age = System.currentTimeMillis() - job.createdAt;
                // Expired jobs are caught here on dequeue as well as by the cleanup thread,
                // whichever sees them first.
                if (age > TIMEOUT_MS) {
                    Log.w(TAG, "\u23f0 Job timeout (age: " + age + "ms): " + job.jobId);
                    updateJobStatusInFirestore(job.jobId, "failed", "TIMEOUT: Job expired after 2 hours");
                    continue;
                }
                
                Log.d(TAG, "\ud83d\udda8\ufe0f Processing job: " + job.jobId + " on printer: " + printerId);
                // Marked before printing so addJob ignores the same id while it is in flight.
                processedJobIds.add(job.jobId);
                
                // Track job start time
                final long startTime = System.currentTimeMillis();
                metrics.recordJobStarted(printerId);
                
                // Acquire printer lock before processing
                if (!lockManager.acquireLock(printerId)) {
                    Log.e(TAG, "\u274c Failed to acquire lock for printer: " + printerId);
                    // A lock failure is final: the job is marked failed without a retry, and its
                    // id stays in processedJobIds.
                    updateJobStatusInFirestore(job.jobId, "failed", "LOCK_ERROR: Failed to acquire printer lock");
                    long processingTime = System.currentTimeMillis() - startTime;
                    metrics.recordJobCompleted(printerId, false, processingTime);
                    continue;
                }
                
                // processJob may report through the callback later; the lock is released in
                // finally once processJob returns and the 100 ms pause ends.
                try {
                    // Hand the job to the processor; completion is reported through the callback
                    processor.processJob(job, new PrintJobCallback() {
                        @Override
                        public void onSuccess(String jobId) {
                            long processingTime = System.currentTimeMillis() - startTime;
                            Log.d(TAG, "\u2705 Job printed successfully: " + jobId + " (took " + processingTime + "ms)");
                            // Reset retry count on success
                            retryManager.resetRetryInfo(jobId);
                            metrics.recordJobCompleted(printerId, true, processingTime);
                        }
                        
                        @Override
                        public void onError(String jobId, String error) {
                            Log.e(TAG, "\u274c Job print failed: " + jobId + " - " + error);
                            long processingTime = System.currentTimeMillis() - startTime;
                            
                            // Check if should retry
                            if (retryManager.shouldRetry(jobId, error)) {
                                retryManager.incrementRetryCount(jobId);
                                metrics.recordRetry(printerId);
                                long retryDelay = retryManager.getRetryDelay(jobId);
                                
                                Log.d(TAG, "\ud83d\udd04 Scheduling retry for job: " + jobId + " after " + retryDelay + "ms");
                                
                                // Remove from processed set so it can be retried
                                processedJobIds.remove(jobId);
                                
                                // Track failed attempt
                                metrics.recordJobCompleted(printerId, false, processingTime);
                                
                                // Re-add to queue after delay
                                new Thread(() -> {
                                    try {
                                        // The same PrintJobItem is re-queued after the delay. This
                                        // path bypasses addJob, so neither the size limit nor the
                                        // processedJobIds check applies.
                                        Thread.sleep(retryDelay);
                                        LinkedBlockingQueue<PrintJobItem> queue = printerQueues.get(printerId);
                                        // contains compares by reference, since PrintJobItem does
                                        // not override equals. If clear() has removed this
                                        // printer's queue in the meantime, the retry is dropped.
                                        if (queue != null && !queue.contains(job)) {
                                            queue.offer(job);
                                            Log.d(TAG, "\ud83d\udd04 Job re-added to queue for retry: " + jobId);
                                            startWorkerForPrinter(printerId);
                                        }
                                    } catch (InterruptedException e) {
                                        Log.d(TAG, "Retry delay interrupted for job: " + jobId);
                                    }
                                }).start();
                            } else {
                                // Max retries reached or non-retriable error
                                updateJobStatusInFirestore(jobId, "failed", error);
                                // The id is freed after a final failure, so the same job id can be
                                // added again later.
                                processedJobIds.remove(jobId);
                                retryManager.resetRetryInfo(jobId);
                                metrics.recordJobCompleted(printerId, false, processingTime);
                            }
                        }
                    });
                    
                    // Wait a bit before next job
                    Thread.sleep(100);
                    
                } catch (Exception e) {
                    // A throw from processJob itself counts as a final failure, with no retry.
                    long processingTime = System.currentTimeMillis() - startTime;
                    Log.e(TAG, "\u274c Exception while processing job: " + job.jobId + " on printer: " + printerId, e);
                    String errorMsg = "EXCEPTION: " + e.getClass().getSimpleName() + ": " + e.getMessage();
                    updateJobStatusInFirestore(job.jobId, "failed", errorMsg);
                    processedJobIds.remove(job.jobId);
                    metrics.recordJobCompleted(printerId, false, processingTime);
                } finally {
                    // Always release lock
                    lockManager.releaseLock(printerId);
                }
                
            } catch (InterruptedException e) {
                Log.d(TAG, "Worker interrupted for printer: " + printerId);
                // The interrupt flag is restored before leaving the loop.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                Log.e(TAG, "Error processing job in queue for printer: " + printerId, e);
            }
        }
        
        // Removing the entry lets startWorkerForPrinter treat this printer as idle. Under the lock
        // addJob takes: a job added after the loop saw the queue empty found this worker alive, so
        // a new worker starts for it here.
        synchronized (this) {
            printerWorkers.remove(printerId);
            if (!queue.isEmpty()) {
                startWorkerForPrinter(printerId);
            }
        }
        Log.d(TAG, "\u2705 Worker finished for printer: " + printerId);
    }
    
    /**
     * Set processor for handling print jobs
     */
    public void setProcessor(PrintJobProcessor processor) {
        // Workers start for every existing queue, including empty ones, which end right away.
        this.processor = processor;
        Log.d(TAG, "\u2705 Processor set");
        
        // Start workers for any existing queues
        for (String printerId : printerQueues.keySet()) {
            startWorkerForPrinter(printerId);
        }
    }
    
    /**
     * Update job status in Firestore
     */
    private void updateJobStatusInFirestore(final String jobId, final String status, final String error) {
        // Runs on its own thread and returns at once; callers never wait for or see the result.
        new Thread(() -> {
            try {
                // Path is restaurants/{restaurantId}/printJobs/{jobId}. update() only changes an
                // existing document, so a missing one ends in the failure listener.
                DocumentReference jobRef = db.collection("restaurants")
                        .document(restaurantId)
                        .collection("printJobs")
                        .document(jobId);
                
                jobRef.update(
                    "status", status,
                    "lastError", error,
                    "lastAttemptAt", Timestamp.now()
                ).addOnSuccessListener(aVoid -> {
                    Log.d(TAG, "\u2705 Job status updated to '" + status + "': " + jobId);
                }).addOnFailureListener(e -> {
                    Log.e(TAG, "\u274c Failed to update job status: " + jobId, e);
                });
                
            } catch (Exception e) {
                Log.e(TAG, "\u274c Error updating job status in Firestore: " + jobId, e);
            }
        }).start();
    }
    
    /**
     * Start timeout cleanup thread
     */
    private void startTimeoutCleanup() {
        timeoutCleanupThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Scans run every 60 s, so a queued job can sit up to about a minute past the
                    // 2-hour limit before this thread removes it.
                    Thread.sleep(60000); // Check every minute
                    
                    long currentTime = System.currentTimeMillis();
                    List<PrintJobItem> timeoutJobs = new ArrayList<>();
                    
                    // Check all queues for timeout jobs
                    for (Map.Entry<String, LinkedBlockingQueue<PrintJobItem>> entry : printerQueues.entrySet()) {
                        String printerId = entry.getKey();
                        LinkedBlockingQueue<PrintJobItem> queue = entry.getValue();
                        
                        // Removal happens while holding the queue's monitor; the Firestore updates
                        // follow after it is released.
                        synchronized (queue) {
                            Iterator<PrintJobItem> iterator = queue.iterator();
                            while (iterator.hasNext()) {
                                PrintJobItem job = iterator.next();
                                // Example: a job created at t=0 is removed on the first scan after
                                // t=7,200,000 ms.
                                if (currentTime - job.createdAt > TIMEOUT_MS) {
                                    timeoutJobs.add(job);
                                    iterator.remove();
                                }
                            }
                        }
                    }
                    
                    // Mark all timeout jobs as failed
                    for (PrintJobItem job : timeoutJobs) {
                        Log.w(TAG, "\u23f0 Auto-marking timeout job as failed: " + job.jobId + 
                              " (age: " + (currentTime - job.createdAt) + "ms)");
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
        timeoutCleanupThread.setDaemon(true);
        timeoutCleanupThread.start();
        Log.d(TAG, "\u2705 Timeout cleanup thread started");
    }
    
    /**
     * Get total queue size across all printers
     */
    public int getTotalQueueSize() {
        // Sizes are read one queue at a time without a lock, so the total is a snapshot that can
        // shift while workers run.
        int total = 0;
        for (LinkedBlockingQueue<PrintJobItem> queue : printerQueues.values()) {
            total += queue.size();
        }
        return total;
    }
    
    /**
     * Get queue size for specific printer
     */
    public int getQueueSize(String printerId) {
        LinkedBlockingQueue<PrintJobItem> queue = printerQueues.get(printerId);
        return queue != null ? queue.size() : 0;
    }
    
    /**
     * Get number of active printer queues
     */
    public int getActivePrinterCount() {
        int count = 0;
        for (LinkedBlockingQueue<PrintJobItem> queue : printerQueues.values()) {
            // Counts printers with queued jobs; a job being printed has already left its queue and
            // is not counted.
            if (!queue.isEmpty()) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Clear all queues
     */
    public void clear() {
        // Queued jobs are dropped without a Firestore status update, and running workers are not
        // stopped.
        for (LinkedBlockingQueue<PrintJobItem> queue : printerQueues.values()) {
            queue.clear();
        }
        printerQueues.clear();
        processedJobIds.clear();
        Log.d(TAG, "\ud83d\uddd1\ufe0f All queues cleared");
    }
}
