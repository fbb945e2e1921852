// Stand-in for the unavailable Firebase Firestore SDK: a query over one collection of the in-memory
// database (equality and range filters, ordering, limit), read once or listened to.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private enum Op { EQ, GTE, LT, LTE }

    private static final class Filter {
        final String field;
        final Op op;
        final Object value;

        Filter(String field, Op op, Object value) {
            this.field = field;
            this.op = op;
            this.value = Values.encode(value);
        }

        boolean matches(Object v) {
            if (v == Values.REMOVE) return false;
            if (op == Op.EQ) return Values.same(v, value);
            if (!Values.sameKind(v, value)) return false;
            int c = Values.compare(v, value);
            return op == Op.GTE ? c >= 0 : op == Op.LT ? c < 0 : c <= 0;
        }
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Filter> filters;
    private final List<Order> orders;
    private final long limit;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, new ArrayList<Filter>(), new ArrayList<Order>(), -1);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Filter> filters, List<Order> orders, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    private Query with(Filter filter, Order order, long newLimit) {
        List<Filter> f = new ArrayList<>(filters);
        if (filter != null) f.add(filter);
        List<Order> o = new ArrayList<>(orders);
        if (order != null) o.add(order);
        return new Query(firestore, collectionPath, f, o, newLimit);
    }

    public Query whereEqualTo(String field, Object value) {
        return with(new Filter(field, Op.EQ, value), null, limit);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return with(new Filter(field, Op.GTE, value), null, limit);
    }

    public Query whereLessThan(String field, Object value) {
        return with(new Filter(field, Op.LT, value), null, limit);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return with(new Filter(field, Op.LTE, value), null, limit);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        return with(null, new Order(field, direction), limit);
    }

    /**
     * Any limit is kept here: a negative one means no limit (see run) and 0 gives an empty result.
     * Firestore's limit throws IllegalArgumentException for a limit that is not positive.
     */
    public Query limit(long limit) {
        return with(null, null, limit);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> docs = run();
        // The Task is already complete when returned, whereas Firestore's get completes it only
        // after the read finishes.
        return Tasks.forResult(new QuerySnapshot(docs, QuerySnapshot.changes(null, docs)));
    }

    /** Every read reaches the one in-memory database, so the source makes no difference. */
    public Task<QuerySnapshot> get(Source source) {
        return get();
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.watchQuery(this, listener);
    }

    /** Metadata never changes on its own here, so INCLUDE delivers the same events. */
    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges, EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(listener);
    }

    /**
     * The current result: matching documents, sorted by the orderBy fields (documents lacking one are
     * left out) or, with a range filter and no orderBy, by that field; ties and the rest by id.
     */
    List<QueryDocumentSnapshot> run() {
        List<QueryDocumentSnapshot> docs = firestore.documentsIn(collectionPath);
        final List<Order> sort = new ArrayList<>(orders);
        for (Filter f : filters) {
            if (sort.isEmpty() && f.op != Op.EQ) sort.add(new Order(f.field, Direction.ASCENDING));
        }
        for (Iterator<QueryDocumentSnapshot> it = docs.iterator(); it.hasNext(); ) {
            QueryDocumentSnapshot d = it.next();
            boolean keep = true;
            for (Filter f : filters) keep &= f.matches(Values.lookup(d.data, f.field));
            for (Order o : sort) keep &= Values.lookup(d.data, o.field) != Values.REMOVE;
            if (!keep) it.remove();
        }
        final boolean lastDescending = !sort.isEmpty() && sort.get(sort.size() - 1).direction == Direction.DESCENDING;
        Collections.sort(docs, new Comparator<QueryDocumentSnapshot>() {
            @Override public int compare(QueryDocumentSnapshot a, QueryDocumentSnapshot b) {
                for (Order o : sort) {
                    int c = Values.compare(Values.lookup(a.data, o.field), Values.lookup(b.data, o.field));
                    if (c != 0) return o.direction == Direction.DESCENDING ? -c : c;
                }
                int c = a.getId().compareTo(b.getId());
                return lastDescending ? -c : c;
            }
        });
        if (limit >= 0 && docs.size() > limit) docs = new ArrayList<>(docs.subList(0, (int) limit));
        return docs;
    }
}
