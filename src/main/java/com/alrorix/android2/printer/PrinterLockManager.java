package com.alrorix.android2.printer;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * One lock per printer, shared by every queue in the process, so two jobs never write to the
 * same printer at once. A semaphore rather than a ReentrantLock, so any thread may release it.
 */
public class PrinterLockManager {
    private static final String TAG = "PrinterLockManager";
    private static final long LOCK_TIMEOUT_MS = 30000;
    private static final PrinterLockManager INSTANCE = new PrinterLockManager();

    private final ConcurrentHashMap<String, Semaphore> locks = new ConcurrentHashMap<>();

    public static PrinterLockManager getInstance() {
        return INSTANCE;
    }

    /**
     * Waits up to 30 s for the printer; false when it stays busy or the wait is interrupted.
     */
    public boolean acquireLock(String printerId) {
        try {
            return locks.computeIfAbsent(printerId, id -> new Semaphore(1)).tryAcquire(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(TAG, "Interrupted while waiting for printer: " + printerId);
            return false;
        }
    }

    public void releaseLock(String printerId) {
        Semaphore lock = locks.get(printerId);
        // Releasing a lock that is not held would let two jobs in at once later.
        if (lock != null && lock.availablePermits() == 0) lock.release();
    }
}
