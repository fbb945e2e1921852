// Stand-in for the unavailable Firebase Auth SDK: signs in with e-mail and password against accounts
// read from a plain file (auth-accounts.properties on the class path, or the file named by the system
// property atpos.auth.accounts) and keeps the signed-in user for this process.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    public interface IdTokenListener {
        void onIdTokenChanged(FirebaseAuth auth);
    }

    static final String ACCOUNTS_PROPERTY = "atpos.auth.accounts";
    static final String ACCOUNTS_RESOURCE = "auth-accounts.properties";

    private static FirebaseAuth instance;

    private final List<IdTokenListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Blank arguments throw at once; a wrong password or unknown e-mail gives a failed Task. */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        try {
            String[] account = findAccount(email);
            if (account == null) {
                return Tasks.forException(new FirebaseException("There is no user record corresponding to this identifier."));
            }
            if (!account[1].equals(password)) {
                return Tasks.forException(new FirebaseException("The password is invalid or the user does not have a password."));
            }
            FirebaseUser user = new FirebaseUser(account[0], account[2]);
            currentUser = user;
            notifyListeners();
            return Tasks.forResult(new AuthResult(user));
        } catch (IOException e) {
            return Tasks.forException(new FirebaseException("Could not read the accounts file: " + e.getMessage(), e));
        }
    }

    public void signOut() {
        if (currentUser == null) return;
        currentUser = null;
        notifyListeners();
    }

    public void addIdTokenListener(IdTokenListener listener) {
        listeners.add(listener);
    }

    public void removeIdTokenListener(IdTokenListener listener) {
        listeners.remove(listener);
    }

    /** Listeners hear of each sign-in and sign-out on the main thread. */
    private void notifyListeners() {
        Handler main = new Handler(Looper.getMainLooper());
        for (final IdTokenListener l : listeners) {
            main.post(new Runnable() {
                @Override public void run() {
                    if (listeners.contains(l)) l.onIdTokenChanged(FirebaseAuth.this);
                }
            });
        }
    }

    /**
     * Looks the e-mail up (ignoring case) in the accounts file, one account a line:
     * {@code email=password[,restaurantId]}. Returns {email, password, restaurantId or null}.
     */
    private static String[] findAccount(String email) throws IOException {
        String file = System.getProperty(ACCOUNTS_PROPERTY);
        InputStream in = file != null ? new FileInputStream(file)
                : FirebaseAuth.class.getClassLoader().getResourceAsStream(ACCOUNTS_RESOURCE);
        if (in == null) return null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#") || eq < 0) continue;
                if (!line.substring(0, eq).trim().equalsIgnoreCase(email)) continue;
                String value = line.substring(eq + 1);
                int comma = value.indexOf(',');
                String password = comma < 0 ? value : value.substring(0, comma);
                String restaurantId = comma < 0 ? null : value.substring(comma + 1).trim();
                return new String[] {line.substring(0, eq).trim(),
                        password, restaurantId == null || restaurantId.isEmpty() ? null : restaurantId};
            }
        }
        return null;
    }
}
