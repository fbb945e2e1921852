// Stand-in for the unavailable Firebase Firestore SDK: sentinel values that a write resolves against
// the stored value (delete the field, server time, numeric increment, array union).
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FieldValue {
    private enum Kind { DELETE, SERVER_TIMESTAMP, INCREMENT, ARRAY_UNION }

    private final Kind kind;
    private final double amount;
    private final List<Object> elements;

    private FieldValue(Kind kind, double amount, List<Object> elements) {
        this.kind = kind;
        this.amount = amount;
        this.elements = elements;
    }

    public static FieldValue delete() {
        return new FieldValue(Kind.DELETE, 0, null);
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(Kind.SERVER_TIMESTAMP, 0, null);
    }

    public static FieldValue increment(double l) {
        return new FieldValue(Kind.INCREMENT, l, null);
    }

    @SuppressWarnings("unchecked")
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(Kind.ARRAY_UNION, 0, (List<Object>) Values.encode(Arrays.asList(elements)));
    }

    /** The value to store in place of this sentinel, given the value stored there before (null if none). */
    Object apply(Object old, Timestamp now) {
        switch (kind) {
            case DELETE:
                return Values.REMOVE;
            case SERVER_TIMESTAMP:
                return now;
            case INCREMENT:
                return old instanceof Number ? ((Number) old).doubleValue() + amount : amount;
            default:
                List<Object> out = old instanceof List ? new ArrayList<>((List<?>) old) : new ArrayList<>();
                for (Object e : elements) {
                    boolean present = false;
                    for (Object o : out) present |= Values.same(o, e);
                    if (!present) out.add(Values.copy(e));
                }
                return out;
        }
    }
}
