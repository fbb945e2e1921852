// Stand-in for the unavailable Firebase Firestore SDK: the in-memory database has no cache and no
// unsent writes, so every snapshot is current.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    SnapshotMetadata() {}

    public boolean hasPendingWrites() {
        return false;
    }

    public boolean isFromCache() {
        return false;
    }
}
