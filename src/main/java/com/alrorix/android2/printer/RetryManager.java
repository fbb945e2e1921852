package com.alrorix.android2.printer;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the retries of each print job: up to MAX_RETRIES for errors that may pass on a later
 * try (connection, timeout), with an exponential delay (2 s, 4 s, 8 s).
 */
public class RetryManager {
    private static final int MAX_RETRIES = 3;
    private static final long BASE_DELAY_MS = 2000;
    private static final RetryManager INSTANCE = new RetryManager();

    private final ConcurrentHashMap<String, Integer> retryCounts = new ConcurrentHashMap<>();

    public static RetryManager getInstance() {
        return INSTANCE;
    }

    /**
     * Errors about the job's own data (JSON, image decoding) fail at once: a retry gives the same.
     */
    public boolean shouldRetry(String jobId, String error) {
        if (error != null && (error.contains("JSON") || error.contains("decode"))) {
            return false;
        }
        return retryCounts.getOrDefault(jobId, 0) < MAX_RETRIES;
    }

    public void incrementRetryCount(String jobId) {
        retryCounts.merge(jobId, 1, Integer::sum);
    }

    /**
     * The delay before the next try: 2 s after the first failure, doubling each time.
     */
    public long getRetryDelay(String jobId) {
        int count = Math.max(1, retryCounts.getOrDefault(jobId, 1));
        return BASE_DELAY_MS << (count - 1);
    }

    public void resetRetryInfo(String jobId) {
        retryCounts.remove(jobId);
    }
}
