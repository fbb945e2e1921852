// Stand-in for the unavailable Firebase Firestore SDK: client settings; the in-memory database keeps
// them but has no cache for them to change.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {
    private final boolean persistenceEnabled;
    private final long cacheSizeBytes;

    private FirebaseFirestoreSettings(Builder builder) {
        persistenceEnabled = builder.persistenceEnabled;
        cacheSizeBytes = builder.cacheSizeBytes;
    }

    @Override public String toString() {
        return "FirebaseFirestoreSettings{persistenceEnabled=" + persistenceEnabled + ", cacheSizeBytes=" + cacheSizeBytes + "}";
    }

    public static final class Builder {
        private boolean persistenceEnabled = true;
        private long cacheSizeBytes = 100L * 1024 * 1024;

        public Builder() {}

        public Builder setPersistenceEnabled(boolean enabled) {
            persistenceEnabled = enabled;
            return this;
        }

        /**
         * Any size is stored in this stub, whereas Firestore's setCacheSizeBytes throws
         * IllegalArgumentException for sizes under 1 MB other than CACHE_SIZE_UNLIMITED.
         */
        public Builder setCacheSizeBytes(long value) {
            cacheSizeBytes = value;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(this);
        }
    }
}
