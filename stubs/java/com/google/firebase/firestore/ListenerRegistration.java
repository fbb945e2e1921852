// Stand-in for the unavailable Firebase Firestore SDK: handle of a snapshot listener; remove() stops
// further events.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
