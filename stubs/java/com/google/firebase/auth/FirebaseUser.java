// Stand-in for the unavailable Firebase Auth SDK: the signed-in account, whose ID token carries the
// account's restaurantId claim (if it has one).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseUser {
    private final String email;
    private final String restaurantId;

    FirebaseUser(String email, String restaurantId) {
        this.email = email;
        this.restaurantId = restaurantId;
    }

    public String getEmail() {
        return email;
    }

    /** There is no token server, so refreshing or not gives the same claims. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        Map<String, Object> claims = new HashMap<>();
        if (restaurantId != null) claims.put("restaurantId", restaurantId);
        return Tasks.forResult(new GetTokenResult(claims));
    }
}
