// Stand-in for the unavailable Firebase Firestore SDK: a collection of the in-memory database; it is
// also a query over all of its documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Random;

public class CollectionReference extends Query {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    /** A reference to a new document with a random 20-character id. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return document(id.toString());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, FirebaseFirestore.checkPath(collectionPath + "/" + documentPath, false));
    }

    /** Writes data to a new document with a random id; the Task gives its reference. */
    public Task<DocumentReference> add(Object data) {
        final DocumentReference ref = document();
        Task<Void> write = ref.set(data);
        return write.isSuccessful() ? Tasks.forResult(ref) : Tasks.<DocumentReference>forException(write.getException());
    }
}
