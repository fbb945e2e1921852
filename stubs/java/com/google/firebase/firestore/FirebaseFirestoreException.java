// Stand-in for the unavailable Firebase Firestore SDK: the error of a failed database operation, such
// as an update of a missing document.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    FirebaseFirestoreException(String message) {
        super(message);
    }
}
