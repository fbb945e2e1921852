// Stand-in for the unavailable Firebase Firestore SDK: one document path of the in-memory database;
// reads, writes and listens to it. Writes complete at once.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, FirebaseFirestore.checkPath(path + "/" + collectionPath, true));
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.snapshot(path));
    }

    /** Replaces the whole document with data (a map or an object's properties). */
    public Task<Void> set(Object data) {
        return firestore.commitOne(new FirebaseFirestore.Write(this, FirebaseFirestore.Write.SET, data));
    }

    /** Changes the given fields (dotted paths reach into maps); fails if the document does not exist. */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return update(Values.pairs(field, value, moreFieldsAndValues));
    }

    public Task<Void> update(Map<String, Object> data) {
        return firestore.commitOne(new FirebaseFirestore.Write(this, FirebaseFirestore.Write.UPDATE, data));
    }

    public Task<Void> delete() {
        return firestore.commitOne(new FirebaseFirestore.Write(this, FirebaseFirestore.Write.DELETE, null));
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.watchDocument(path, listener);
    }

    @Override public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path);
    }

    @Override public int hashCode() {
        return path.hashCode();
    }

    @Override public String toString() {
        return "DocumentReference(" + path + ")";
    }
}
