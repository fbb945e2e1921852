// Stand-in for the unavailable Firebase Firestore SDK: whether a listener also wants metadata-only
// events (the in-memory database has none).
package com.google.firebase.firestore;

public enum MetadataChanges { INCLUDE }
