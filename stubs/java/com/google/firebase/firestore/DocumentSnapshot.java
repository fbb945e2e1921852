// Stand-in for the unavailable Firebase Firestore SDK: the contents of one document of the in-memory
// database at the time it was read (or that it did not exist). Values come back as copies.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {
    private final FirebaseFirestore firestore;
    private final String path;
    /** The stored data, shared with the database and never changed; null when the document is missing. */
    final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data) {
        this.firestore = firestore;
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public DocumentReference getReference() {
        return new DocumentReference(firestore, path);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) Values.copy(data);
    }

    /** True when the field (a dotted path) is present, even if it holds null. */
    public boolean contains(String field) {
        return data != null && Values.lookup(data, field) != Values.REMOVE;
    }

    /** The field's value (a dotted path reaches into maps), or null when it is absent. */
    public Object get(String field) {
        if (data == null) return null;
        Object v = Values.lookup(data, field);
        return v == Values.REMOVE ? null : Values.copy(v);
    }

    public String getString(String field) {
        return typed(field, String.class);
    }

    public Boolean getBoolean(String field) {
        return typed(field, Boolean.class);
    }

    public Long getLong(String field) {
        Number n = typed(field, Number.class);
        return n == null ? null : n.longValue();
    }

    public Double getDouble(String field) {
        Number n = typed(field, Number.class);
        return n == null ? null : n.doubleValue();
    }

    public Timestamp getTimestamp(String field) {
        return typed(field, Timestamp.class);
    }

    /** Maps the document onto a new instance of the class (which needs a no-argument constructor). */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Values.toBean(data, valueType);
    }

    private <T> T typed(String field, Class<T> type) {
        Object v = get(field);
        if (v != null && !type.isInstance(v)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName() + " but a " + v.getClass().getName());
        }
        return type.cast(v);
    }
}
