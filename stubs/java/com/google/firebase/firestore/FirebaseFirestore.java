// Stand-in for the unavailable Firebase Firestore SDK: one in-memory database per process. Documents
// live under slash-separated paths; writes commit atomically and snapshot listeners are told of each
// change on the main thread.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** Committed documents by path. A stored map is never changed in place, so snapshots may share it. */
    private final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();
    private Handler mainHandler;
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    private FirebaseFirestore() {}

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, checkPath(collectionPath, true));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, checkPath(documentPath, false));
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    public Task<Void> runBatch(WriteBatch.Function batchFunction) {
        WriteBatch batch = batch();
        batchFunction.apply(batch);
        return batch.commit();
    }

    /**
     * Runs the function while holding the database, so transactions never interleave with other
     * reads or writes; its staged writes then commit together.
     */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        synchronized (this) {
            try {
                Transaction transaction = new Transaction(this);
                TResult result = updateFunction.apply(transaction);
                commit(transaction.writes);
                return Tasks.forResult(result);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
    }

    public synchronized void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    public synchronized FirebaseFirestoreSettings getFirestoreSettings() {
        return settings;
    }

    /** There is no server to reach, so switching the network on or off only completes. */
    public Task<Void> enableNetwork() {
        return Tasks.forResult(null);
    }

    public Task<Void> disableNetwork() {
        return Tasks.forResult(null);
    }

    // ---- the database itself, used by the references, transactions and batches ----

    static String checkPath(String path, boolean collection) {
        String[] parts = path.split("/", -1);
        for (String p : parts) {
            if (p.isEmpty()) throw new IllegalArgumentException("Invalid path (empty segment): " + path);
        }
        if ((parts.length % 2 == 1) != collection) {
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document")
                    + " path, it has " + parts.length + " segments: " + path);
        }
        return path;
    }

    static String parentOf(String documentPath) {
        return documentPath.substring(0, documentPath.lastIndexOf('/'));
    }

    synchronized DocumentSnapshot snapshot(String path) {
        return new DocumentSnapshot(this, path, documents.get(path));
    }

    /** The documents of a collection, in path order. */
    synchronized List<QueryDocumentSnapshot> documentsIn(String collectionPath) {
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : documents.entrySet()) {
            if (parentOf(e.getKey()).equals(collectionPath)) {
                out.add(new QueryDocumentSnapshot(this, e.getKey(), e.getValue()));
            }
        }
        return out;
    }

    /** One staged write: a set (replace), an update (field paths) or a delete. */
    static final class Write {
        static final int SET = 0, UPDATE = 1, DELETE = 2;
        final String path;
        final int kind;
        final Map<String, Object> data;

        @SuppressWarnings("unchecked")
        Write(DocumentReference ref, int kind, Object data) {
            this.path = ref.getPath();
            this.kind = kind;
            Object encoded = Values.encode(data);
            if (kind != DELETE && !(encoded instanceof Map)) {
                throw new IllegalArgumentException("Document data must be a map or an object, got " + data);
            }
            this.data = (Map<String, Object>) encoded;
        }
    }

    /** Applies all writes or none: an update of a missing document fails the whole commit. */
    @SuppressWarnings("unchecked")
    synchronized void commit(List<Write> writes) throws FirebaseFirestoreException {
        Timestamp now = Timestamp.now();
        Map<String, Map<String, Object>> staged = new LinkedHashMap<>();
        for (Write w : writes) {
            Map<String, Object> current = staged.containsKey(w.path) ? staged.get(w.path) : documents.get(w.path);
            Map<String, Object> next;
            if (w.kind == Write.DELETE) {
                next = null;
            } else if (w.kind == Write.SET) {
                next = (Map<String, Object>) Values.resolve(w.data, null, now);
            } else {
                if (current == null) throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + w.path);
                next = (Map<String, Object>) Values.copy(current);
                for (Map.Entry<String, Object> e : w.data.entrySet()) Values.put(next, e.getKey(), e.getValue(), now);
            }
            staged.put(w.path, next);
        }
        for (Map.Entry<String, Map<String, Object>> e : staged.entrySet()) {
            if (e.getValue() == null) documents.remove(e.getKey());
            else documents.put(e.getKey(), e.getValue());
        }
        for (Watch w : new ArrayList<>(watches)) {
            if (w.affectedBy(staged.keySet())) w.refresh();
        }
    }

    /** Runs one write on its own and reports the outcome as a completed Task. */
    Task<Void> commitOne(Write write) {
        try {
            List<Write> one = new ArrayList<>();
            one.add(write);
            commit(one);
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    // ---- snapshot listeners ----

    synchronized ListenerRegistration watchDocument(final String path, final EventListener<DocumentSnapshot> listener) {
        return add(new Watch() {
            DocumentSnapshot last;

            @Override boolean affectedBy(Set<String> paths) {
                return paths.contains(path);
            }

            @Override void refresh() {
                DocumentSnapshot now = snapshot(path);
                boolean changed = last == null || (last.data == null ? now.data != null : !last.data.equals(now.data));
                if (changed) deliver(listener, now);
                last = now;
            }
        });
    }

    synchronized ListenerRegistration watchQuery(final Query query, final EventListener<QuerySnapshot> listener) {
        return add(new Watch() {
            List<QueryDocumentSnapshot> last;

            @Override boolean affectedBy(Set<String> paths) {
                for (String p : paths) if (parentOf(p).equals(query.collectionPath)) return true;
                return false;
            }

            @Override void refresh() {
                List<QueryDocumentSnapshot> now = query.run();
                List<DocumentChange> changes = QuerySnapshot.changes(last, now);
                if (last == null || !changes.isEmpty()) deliver(listener, new QuerySnapshot(now, changes));
                last = now;
            }
        });
    }

    private ListenerRegistration add(Watch watch) {
        watches.add(watch);
        watch.refresh();
        return watch;
    }

    /** A registered listener: recomputes its result after each commit that may touch it. */
    private abstract class Watch implements ListenerRegistration {
        volatile boolean active = true;

        abstract boolean affectedBy(Set<String> paths);

        abstract void refresh();

        /** Posted in commit order to the main thread; nothing arrives after remove(). */
        <T> void deliver(final EventListener<T> listener, final T value) {
            if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    if (active) listener.onEvent(value, null);
                }
            });
        }

        @Override public void remove() {
            active = false;
            synchronized (FirebaseFirestore.this) {
                watches.remove(this);
            }
        }
    }
}
