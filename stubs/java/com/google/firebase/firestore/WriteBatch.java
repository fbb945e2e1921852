// Stand-in for the unavailable Firebase Firestore SDK: writes collected and then committed to the
// in-memory database all together, or not at all.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Collects set and update writes and applies them together through the in-memory store's commit.
 */
public class WriteBatch {
    public interface Function {
        void apply(WriteBatch batch);
    }

    private final FirebaseFirestore firestore;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        writes.add(new FirebaseFirestore.Write(documentRef, FirebaseFirestore.Write.SET, data));
        return this;
    }

    public WriteBatch update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        return update(documentRef, Values.pairs(field, value, moreFieldsAndValues));
    }

    public WriteBatch update(DocumentReference documentRef, Map<String, Object> data) {
        writes.add(new FirebaseFirestore.Write(documentRef, FirebaseFirestore.Write.UPDATE, data));
        return this;
    }

    /**
     * Runs at once, unlike the SDK's asynchronous commit; the SDK also rejects a batch used after
     * commit, while this one keeps its writes and resends them.
     */
    public Task<Void> commit() {
        try {
            firestore.commit(writes);
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }
}
