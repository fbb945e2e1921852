// Stand-in for the unavailable Firebase Firestore SDK: one query result of the in-memory database,
// with the changes since the listener's previous result.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Firestore's QuerySnapshot, this class is not Iterable, so results can only be read
 * through getDocuments, not by a for-each over the snapshot itself.
 */
public class QuerySnapshot {
    private static final SnapshotMetadata METADATA = new SnapshotMetadata();

    private final List<QueryDocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<QueryDocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = documents;
        this.changes = changes;
    }

    public List<DocumentSnapshot> getDocuments() {
        return Collections.<DocumentSnapshot>unmodifiableList(documents);
    }

    public List<DocumentChange> getDocumentChanges() {
        return Collections.unmodifiableList(changes);
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public int size() {
        return documents.size();
    }

    public SnapshotMetadata getMetadata() {
        return METADATA;
    }

    /** Changes from before to now: REMOVED first, then ADDED and MODIFIED in result order. */
    static List<DocumentChange> changes(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> now) {
        Map<String, QueryDocumentSnapshot> old = new LinkedHashMap<>();
        if (before != null) for (QueryDocumentSnapshot d : before) old.put(d.getReference().getPath(), d);
        Map<String, QueryDocumentSnapshot> current = new LinkedHashMap<>();
        for (QueryDocumentSnapshot d : now) current.put(d.getReference().getPath(), d);
        List<DocumentChange> out = new ArrayList<>();
        for (Map.Entry<String, QueryDocumentSnapshot> e : old.entrySet()) {
            if (!current.containsKey(e.getKey())) out.add(new DocumentChange(DocumentChange.Type.REMOVED, e.getValue()));
        }
        for (Map.Entry<String, QueryDocumentSnapshot> e : current.entrySet()) {
            QueryDocumentSnapshot was = old.get(e.getKey());
            if (was == null) out.add(new DocumentChange(DocumentChange.Type.ADDED, e.getValue()));
            else if (!was.data.equals(e.getValue().data)) out.add(new DocumentChange(DocumentChange.Type.MODIFIED, e.getValue()));
        }
        return out;
    }
}
