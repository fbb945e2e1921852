// Stand-in for the unavailable Firebase Storage SDK: keeps uploaded objects as files under
// <java.io.tmpdir>/atpos-storage/ and hands out file URIs that read them back.
package com.google.firebase.storage;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    /** Paths uploaded by this process; only these have a download URL. */
    private final Set<String> uploaded = new HashSet<>();
    final File root = new File(System.getProperty("java.io.tmpdir"), "atpos-storage");

    private FirebaseStorage() {}

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    synchronized void markUploaded(String path) {
        uploaded.add(path);
    }

    synchronized boolean isUploaded(String path) {
        return uploaded.contains(path);
    }
}
