// Stand-in for the unavailable Firebase Firestore SDK: how one document of a listened query changed
// since the listener's previous result.
package com.google.firebase.firestore;

public class DocumentChange {
    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type type;
    private final QueryDocumentSnapshot document;

    DocumentChange(Type type, QueryDocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() {
        return type;
    }

    /** The document as it is now, or for REMOVED as it was last seen by the query. */
    public QueryDocumentSnapshot getDocument() {
        return document;
    }
}
