/*
 * Collects print job counters, both overall and per printer id, in a lazily created singleton. Its
 * constructor starts a single-thread scheduler that writes a summary to the log 60 seconds after
 * construction and every 60 seconds after that. Callers report job events: recordJobStarted raises
 * a printer's active worker count, and recordJobCompleted lowers it while adding to the processed,
 * success or failure, and time totals, so each start should be paired with one completion.
 * recordRetry and updateQueueSize feed the remaining counters. Any record method creates a
 * printer's entry the first time that id appears, and reset clears these entries together with the
 * overall totals.
 */
package com.alrorix.android2.printer;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe metrics collector for print operations
 * Tracks throughput, performance, and error rates
 */
public class PrintMetrics {
    private static final String TAG = "PrintMetrics";
    
    // Per-printer metrics
    private final ConcurrentHashMap<String, PrinterMetrics> printerMetricsMap = new ConcurrentHashMap<>();
    
    // Global metrics
    private final AtomicLong totalJobsProcessed = new AtomicLong(0);
    /**
     * The overall totals are kept separately from the map, so reset must clear both. Each
     * completion increments exactly one of succeeded or failed, so processed equals their sum once
     * updates settle, though a reader may catch the three atomics mid-update.
     */
    private final AtomicLong totalJobsSucceeded = new AtomicLong(0);
    private final AtomicLong totalJobsFailed = new AtomicLong(0);
    private final AtomicLong totalRetries = new AtomicLong(0);
    
    // Metrics logger
    private final ScheduledExecutorService metricsLogger = Executors.newSingleThreadScheduledExecutor();
    
    // Singleton instance
    private static PrintMetrics instance;
    
    /**
     * Private, so getInstance is the only way to build one. The scheduled logMetrics runs on its
     * own thread, concurrently with the record methods.
     */
    private PrintMetrics() {
        // Log metrics every minute
        metricsLogger.scheduleAtFixedRate(this::logMetrics, 60, 60, TimeUnit.SECONDS);
        Log.d(TAG, "✅ PrintMetrics initialized");
    }
    
    /**
     * Synchronized so that two threads racing on the first call cannot each construct an instance
     * and start two logging schedulers.
     */
    public static synchronized PrintMetrics getInstance() {
        if (instance == null) {
            instance = new PrintMetrics();
        }
        return instance;
    }
    
    /**
     * Record job started
     */
    public void recordJobStarted(String printerId) {
        // computeIfAbsent creates the entry atomically, so concurrent first calls for the same id
        // share one PrinterMetrics. A null printerId throws, because ConcurrentHashMap rejects
        // null keys.
        PrinterMetrics metrics = printerMetricsMap.computeIfAbsent(printerId, k -> new PrinterMetrics());
        metrics.activeWorkers.incrementAndGet();
    }
    
    /**
     * Record job completed
     */
    public void recordJobCompleted(String printerId, boolean success, long processingTimeMs) {
        // activeWorkers is decremented on every call, whether or not the job was started. For
        // example, two recordJobStarted calls followed by three completions for the same id leave
        // it at -1.
        PrinterMetrics metrics = printerMetricsMap.computeIfAbsent(printerId, k -> new PrinterMetrics());
        
        metrics.jobsProcessed.incrementAndGet();
        // processingTimeMs is summed as given; getAverageProcessingTime later divides this sum by
        // jobsProcessed.
        metrics.totalProcessingTime.addAndGet(processingTimeMs);
        metrics.activeWorkers.decrementAndGet();
        
        if (success) {
            metrics.jobsSucceeded.incrementAndGet();
            totalJobsSucceeded.incrementAndGet();
        } else {
            metrics.jobsFailed.incrementAndGet();
            totalJobsFailed.incrementAndGet();
        }
        
        totalJobsProcessed.incrementAndGet();
    }
    
    /**
     * Record retry
     */
    public void recordRetry(String printerId) {
        PrinterMetrics metrics = printerMetricsMap.computeIfAbsent(printerId, k -> new PrinterMetrics());
        metrics.retries.incrementAndGet();
        totalRetries.incrementAndGet();
    }
    
    /**
     * Update queue size
     */
    public void updateQueueSize(String printerId, int size) {
        PrinterMetrics metrics = printerMetricsMap.computeIfAbsent(printerId, k -> new PrinterMetrics());
        // The queue size is a gauge overwritten with the latest reported value, not accumulated.
        metrics.queueSize.set(size);
    }
    
    /**
     * Log current metrics
     */
    private void logMetrics() {
        Log.d(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        Log.d(TAG, "📊 PRINT METRICS SUMMARY");
        Log.d(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        
        // Global metrics
        long total = totalJobsProcessed.get();
        long succeeded = totalJobsSucceeded.get();
        long failed = totalJobsFailed.get();
        long retries = totalRetries.get();
        
        Log.d(TAG, "🌐 GLOBAL METRICS:");
        Log.d(TAG, "   Total Jobs: " + total);
        // Each percentage is guarded against a zero total. For example, 7 succeeded of 8 total
        // prints 87.5, and with no jobs the text is "0".
        Log.d(TAG, "   Succeeded: " + succeeded + " (" + (total > 0 ? String.format("%.1f", (double)succeeded/total * 100) : "0") + "%)");
        Log.d(TAG, "   Failed: " + failed + " (" + (total > 0 ? String.format("%.1f", (double)failed/total * 100) : "0") + "%)");
        Log.d(TAG, "   Retries: " + retries);
        
        // Per-printer metrics
        if (!printerMetricsMap.isEmpty()) {
            Log.d(TAG, "");
            Log.d(TAG, "\ud83d\udda8\ufe0f PER-PRINTER METRICS:");
            
            // Iteration over a ConcurrentHashMap is weakly consistent, so printers added during
            // the loop may or may not appear. Each counter is read separately, not as one
            // snapshot.
            for (Map.Entry<String, PrinterMetrics> entry : printerMetricsMap.entrySet()) {
                String printerId = entry.getKey();
                PrinterMetrics metrics = entry.getValue();
                
                Log.d(TAG, "   Printer: " + printerId);
                Log.d(TAG, "      Queue Size: " + metrics.queueSize.get());
                Log.d(TAG, "      Active Workers: " + metrics.activeWorkers.get());
                Log.d(TAG, "      Jobs Processed: " + metrics.jobsProcessed.get());
                Log.d(TAG, "      Success Rate: " + String.format("%.1f", metrics.getSuccessRate()) + "%");
                // Integer division truncates, so 3 jobs totalling 1000 ms print 333ms.
                Log.d(TAG, "      Avg Processing Time: " + metrics.getAverageProcessingTime() + "ms");
                Log.d(TAG, "      Retries: " + metrics.retries.get());
            }
        }
        
        Log.d(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }
    
    /**
     * Get metrics summary as string
     */
    public String getMetricsSummary() {
        StringBuilder sb = new StringBuilder();
        
        long total = totalJobsProcessed.get();
        long succeeded = totalJobsSucceeded.get();
        long failed = totalJobsFailed.get();
        
        sb.append("📊 METRICS SUMMARY\n");
        sb.append("Total: ").append(total).append("\n");
        // Uses the same zero-guarded percentage as logMetrics.
        sb.append("Success: ").append(succeeded).append(" (").append(total > 0 ? String.format("%.1f", (double)succeeded/total * 100) : "0").append("%)\n");
        sb.append("Failed: ").append(failed).append(" (").append(total > 0 ? String.format("%.1f", (double)failed/total * 100) : "0").append("%)\n");
        sb.append("Retries: ").append(totalRetries.get()).append("\n\n");
        
        // Unlike logMetrics, this heading is appended even when no printer has been recorded. Per
        // printer it shows only the queue, success rate and average time.
        sb.append("PER PRINTER:\n");
        for (Map.Entry<String, PrinterMetrics> entry : printerMetricsMap.entrySet()) {
            String printerId = entry.getKey();
            PrinterMetrics metrics = entry.getValue();
            
            sb.append(printerId).append(":\n");
            sb.append("  Queue: ").append(metrics.queueSize.get()).append("\n");
            sb.append("  Success Rate: ").append(String.format("%.1f", metrics.getSuccessRate())).append("%\n");
            sb.append("  Avg Time: ").append(metrics.getAverageProcessingTime()).append("ms\n");
        }
        
        return sb.toString();
    }
    
    /**
     * Reset all metrics
     */
    public void reset() {
        // Clearing the map and zeroing the totals are separate steps, so a job recorded
        // concurrently may be counted partly before and partly after the reset. A job started
        // before the reset and completed after it recreates its entry with activeWorkers at -1.
        printerMetricsMap.clear();
        totalJobsProcessed.set(0);
        totalJobsSucceeded.set(0);
        totalJobsFailed.set(0);
        totalRetries.set(0);
        Log.d(TAG, "🔄 Metrics reset");
    }
    
    /**
     * Shutdown metrics logger
     */
    public void shutdown() {
        // Stops future scheduled log runs but keeps the singleton, so getInstance keeps returning
        // this instance, whose scheduler no longer fires.
        metricsLogger.shutdown();
        Log.d(TAG, "🛑 PrintMetrics shut down");
    }
    
    /**
     * Per-printer metrics holder
     */
    private static class PrinterMetrics {
        /**
         * queueSize and activeWorkers are gauges that can go down. The other fields only grow
         * until reset removes the whole entry.
         */
        final AtomicInteger queueSize = new AtomicInteger(0);
        final AtomicLong jobsProcessed = new AtomicLong(0);
        final AtomicLong jobsSucceeded = new AtomicLong(0);
        final AtomicLong jobsFailed = new AtomicLong(0);
        final AtomicLong totalProcessingTime = new AtomicLong(0);
        final AtomicInteger activeWorkers = new AtomicInteger(0);
        final AtomicLong retries = new AtomicLong(0);
        
        long getAverageProcessingTime() {
            long processed = jobsProcessed.get();
            // Returns 0 when nothing has completed, which avoids dividing by zero. Otherwise the
            // long division truncates toward zero.
            return processed > 0 ? totalProcessingTime.get() / processed : 0;
        }
        
        double getSuccessRate() {
            long processed = jobsProcessed.get();
            // Yields a percentage from 0 to 100. For example, 3 succeeded of 4 processed gives
            // 75.0.
            return processed > 0 ? (double) jobsSucceeded.get() / processed * 100 : 0.0;
        }
    }
}
