// Stand-in for the unavailable Firebase Firestore SDK: callback of a snapshot listener, given either a
// snapshot or an error.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
