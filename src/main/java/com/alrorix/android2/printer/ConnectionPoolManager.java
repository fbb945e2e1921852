package com.alrorix.android2.printer;

import android.util.Log;

import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Connection Pooling Manager for Network Printers
 * Maintains persistent TCP connections to reduce overhead
 */
public class ConnectionPoolManager {

    private static final String TAG = "ConnectionPoolManager";

    /**
     * Created lazily by the synchronized getInstance(); the cleanup schedule starts with the first
     * call.
     */
    private static ConnectionPoolManager instance;
    private final ConcurrentHashMap<String, ConnectionEntry> connectionPool = new ConcurrentHashMap<>();
    private final ScheduledExecutorService cleanupExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * With the 2 s sweep, an idle socket released at t=0 expires after t=5000 ms and is closed at
     * the next sweep, around 6 s.
     */
    private static final long CONNECTION_KEEP_ALIVE_MS = 5000; // 5 seconds

    private ConnectionPoolManager() {
        // Start cleanup task that runs every 2 seconds
        cleanupExecutor.scheduleAtFixedRate(
                () -> cleanupExpiredConnections(),
                2,
                2,
                TimeUnit.SECONDS
        );
        Log.d(TAG, "\u2705 ConnectionPoolManager initialized");
    }

    public static synchronized ConnectionPoolManager getInstance() {
        if (instance == null) {
            instance = new ConnectionPoolManager();
        }
        return instance;
    }

    /**
     * Get a pooled socket connection for a printer
     * @param printerId The printer identifier
     * @return Socket if a reusable one is pooled, null otherwise
     */
    public synchronized Socket acquireConnection(String printerId) {
        if (printerId == null || printerId.trim().isEmpty()) {
            return null;
        }

        ConnectionEntry entry = connectionPool.get(printerId);
        // inUse keeps the first sweep rule from expiring the socket while a caller holds it.
        if (entry != null && entry.isValid() && !entry.inUse) {
            entry.inUse = true;
            entry.lastUsedTime = System.currentTimeMillis();
            Log.d(TAG, "\u267b\ufe0f Reusing connection for printer: " + printerId);
            return entry.socket;
        }

        // Connection doesn't exist or is expired
        if (entry != null && !entry.isValid()) {
            connectionPool.remove(printerId);
            closeConnection(entry.socket);
        }

        // Null is also returned when a valid entry exists but is in use; the caller then opens its
        // own socket.
        return null; // Caller must create new socket
    }

    /**
     * Return a socket connection back to the pool
     * @param printerId The printer identifier
     * @param socket The socket to return
     */
    public synchronized void releaseConnection(String printerId, Socket socket) {
        if (printerId == null || printerId.trim().isEmpty() || socket == null) {
            return;
        }

        // Closed or unconnected sockets are not pooled, and any existing entry for this printer
        // stays as it was.
        if (socket.isClosed() || !socket.isConnected()) {
            Log.d(TAG, "\ud83d\uddd1\ufe0f Connection invalid, not adding to pool: " + printerId);
            return;
        }

        ConnectionEntry entry = connectionPool.get(printerId);
        // An existing entry keeps its own socket: a caller's own socket, opened while the pooled one
        // was in use, is closed here and leaves that entry as it is.
        if (entry != null && entry.socket != socket) {
            closeConnection(socket);
            Log.d(TAG, "\ud83d\uddd1\ufe0f Pool already holds a connection, closing this one: " + printerId);
        } else if (entry != null) {
            entry.inUse = false;
            entry.lastUsedTime = System.currentTimeMillis();
            Log.d(TAG, "\u2705 Connection released to pool: " + printerId);
        } else {
            entry = new ConnectionEntry(socket);
            connectionPool.put(printerId, entry);
            Log.d(TAG, "\u2705 Connection added to pool: " + printerId);
        }
    }

    /**
     * Close a connection and remove from pool
     * @param printerId The printer identifier
     */
    public void closeConnection(String printerId) {
        if (printerId == null || printerId.trim().isEmpty()) {
            return;
        }

        // Removal comes before close, so acquireConnection cannot hand out the socket once closing
        // starts.
        ConnectionEntry entry = connectionPool.remove(printerId);
        if (entry != null) {
            closeConnection(entry.socket);
            Log.d(TAG, "\ud83d\uddd1\ufe0f Connection closed and removed from pool: " + printerId);
        }
    }

    /**
     * Close socket safely
     */
    private void closeConnection(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                Log.e(TAG, "Error closing socket", e);
            }
        }
    }

    /**
     * Cleanup expired connections from pool
     */
    private synchronized void cleanupExpiredConnections() {
        long currentTime = System.currentTimeMillis();
        // The entrySet removeIf of ConcurrentHashMap is safe to run while other threads acquire
        // and release.
        connectionPool.entrySet().removeIf(entry -> {
            ConnectionEntry connEntry = entry.getValue();
            if (!connEntry.inUse && connEntry.isExpired()) {
                Log.d(TAG, "\ud83d\uddd1\ufe0f Cleaning up expired connection: " + entry.getKey());
                closeConnection(connEntry.socket);
                return true;
            }
            // In-use entries are removed here only once their socket is closed or disconnected;
            // isValid counts expiry for idle entries alone.
            if (!connEntry.isValid()) {
                Log.d(TAG, "\ud83d\uddd1\ufe0f Cleaning up invalid connection: " + entry.getKey());
                closeConnection(connEntry.socket);
                return true;
            }
            return false;
        });
    }

    /**
     * Shutdown and cleanup all connections
     */
    public void shutdown() {
        // shutdown() does not wait for a running sweep, and the singleton stays set, so later
        // getInstance() calls return this stopped manager.
        cleanupExecutor.shutdown();

        for (ConnectionEntry entry : connectionPool.values()) {
            closeConnection(entry.socket);
        }
        connectionPool.clear();

        Log.d(TAG, "\ud83d\uded1 ConnectionPoolManager shut down");
    }

    /**
     * Get pool status
     */
    public int getPoolSize() {
        return connectionPool.size();
    }

    // ===== Connection Entry =====
    private static class ConnectionEntry {
        Socket socket;
        long lastUsedTime;
        boolean inUse;

        ConnectionEntry(Socket socket) {
            this.socket = socket;
            this.lastUsedTime = System.currentTimeMillis();
            this.inUse = false;
        }

        boolean isExpired() {
            // Strictly greater than: at exactly 5000 ms since last use the entry is not yet
            // expired.
            return System.currentTimeMillis() - lastUsedTime > CONNECTION_KEEP_ALIVE_MS;
        }

        boolean isValid() {
            // Expiry is part of validity for idle entries only: a socket held by a caller stays
            // valid however long its job runs.
            return socket != null && !socket.isClosed() && socket.isConnected() && (inUse || !isExpired());
        }
    }
}
