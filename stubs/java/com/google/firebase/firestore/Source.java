// Stand-in for the unavailable Firebase Firestore SDK: where a read should come from (always the one
// in-memory database here).
package com.google.firebase.firestore;

public enum Source { SERVER }
