// Stand-in for the unavailable Firebase Firestore SDK: converts values the way the in-memory database
// stores them (Integer -> Long, Float -> Double, Date -> Timestamp, objects -> maps), maps stored maps
// back into app classes for toObject, and compares values for queries.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Values {
    private Values() {}

    /** Converts a caller's value to its stored form; FieldValue sentinels are kept for the write to resolve. */
    static Object encode(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Double
                || v instanceof Timestamp || v instanceof FieldValue || v instanceof DocumentReference) {
            return v;
        }
        // Short and Byte are widened to Long here, whereas Firestore's serializer rejects numbers
        // of those types.
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof Date) return new Timestamp((Date) v);
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Map keys must be strings, got " + e.getKey());
                }
                out.put((String) e.getKey(), encode(e.getValue()));
            }
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) out.add(encode(o));
            return out;
        }
        if (v instanceof Number || v instanceof Character || v.getClass().isArray()) {
            throw new IllegalArgumentException("Unsupported value type: " + v.getClass().getName());
        }
        return encodeBean(v);
    }

    /** An object becomes a map of its bean properties (getX()/isX()) and public fields. */
    private static Map<String, Object> encodeBean(Object bean) {
        // Annotations such as @Exclude, @PropertyName and @ServerTimestamp are not read here,
        // whereas Firestore's mapper honours them, so an excluded getter is still written under
        // its plain property name.
        Map<String, Object> out = new LinkedHashMap<>();
        for (Method m : bean.getClass().getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                    || m.getDeclaringClass() == Object.class) continue;
            String n = m.getName();
            String prop = null;
            if (n.startsWith("get") && n.length() > 3) prop = n.substring(3);
            else if (n.startsWith("is") && n.length() > 2
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) prop = n.substring(2);
            if (prop == null) continue;
            try {
                out.put(Character.toLowerCase(prop.charAt(0)) + prop.substring(1), encode(m.invoke(bean)));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not read property " + prop + " of " + bean.getClass().getName(), e);
            }
        }
        for (Field f : bean.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || out.containsKey(f.getName())) continue;
            try {
                out.put(f.getName(), encode(f.get(bean)));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return out;
    }

    /** Deep copy of a stored value, so callers can change what they read without touching the database. */
    @SuppressWarnings("unchecked")
    static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) out.put(e.getKey(), copy(e.getValue()));
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) v) out.add(copy(o));
            return out;
        }
        return v;
    }

    /** Builds the field map of update(field, value, more...). */
    static Map<String, Object> pairs(String field, Object value, Object[] more) {
        if (more.length % 2 != 0) throw new IllegalArgumentException("Fields and values must come in pairs");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put(field, value);
        for (int i = 0; i < more.length; i += 2) {
            if (!(more[i] instanceof String)) throw new IllegalArgumentException("Field names must be strings");
            out.put((String) more[i], more[i + 1]);
        }
        return out;
    }

    /** Marker returned by {@link #resolve} when a field is to be removed. */
    static final Object REMOVE = new Object();

    /** Applies FieldValue sentinels in a new value against the old value at the same place. */
    @SuppressWarnings("unchecked")
    static Object resolve(Object newValue, Object oldValue, Timestamp now) {
        if (newValue instanceof FieldValue) return ((FieldValue) newValue).apply(oldValue, now);
        if (newValue instanceof Map) {
            Map<String, Object> old = oldValue instanceof Map ? (Map<String, Object>) oldValue : null;
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) newValue).entrySet()) {
                Object r = resolve(e.getValue(), old == null ? null : old.get(e.getKey()), now);
                if (r != REMOVE) out.put(e.getKey(), r);
            }
            return out;
        }
        return newValue;
    }

    /** Reads a dotted field path ("a.b") from a document's data; REMOVE when it is absent. */
    @SuppressWarnings("unchecked")
    static Object lookup(Map<String, Object> data, String path) {
        Object cur = data;
        for (String part : path.split("\\.", -1)) {
            if (!(cur instanceof Map) || !((Map<String, Object>) cur).containsKey(part)) return REMOVE;
            cur = ((Map<String, Object>) cur).get(part);
        }
        return cur;
    }

    /** Sets a dotted field path in data, creating nested maps on the way. */
    @SuppressWarnings("unchecked")
    static void put(Map<String, Object> data, String path, Object value, Timestamp now) {
        String[] parts = path.split("\\.", -1);
        Map<String, Object> cur = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = cur.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                cur.put(parts[i], next);
            }
            cur = (Map<String, Object>) next;
        }
        String last = parts[parts.length - 1];
        Object r = resolve(value, cur.get(last), now);
        if (r == REMOVE) cur.remove(last);
        else cur.put(last, r);
    }

    // ---- ordering and equality, as queries compare values ----

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof DocumentReference) return 5;
        if (v instanceof List) return 6;
        return 7;
    }

    static boolean sameKind(Object a, Object b) {
        return rank(a) == rank(b);
    }

    /** Orders values by kind (null, booleans, numbers, timestamps, strings, ...) and then by value. */
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 1: return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                // Double.compare puts NaN above every number, whereas Firestore orders NaN before
                // all other numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3: return ((Timestamp) a).compareTo((Timestamp) b);
            case 4: return ((String) a).compareTo((String) b);
            case 5: return ((DocumentReference) a).getPath().compareTo(((DocumentReference) b).getPath());
            case 6: {
                List<?> la = (List<?>) a, lb = (List<?>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            }
            // Maps, and anything else of rank 7, compare as equal to one another here, whereas
            // Firestore orders maps by their keys and values.
            default: return 0;
        }
    }

    /** Equality as filters and arrayUnion see it: 1 and 1.0 are equal, lists and maps compare element-wise. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        if (a instanceof List && b instanceof List) {
            List<?> la = (List<?>) a, lb = (List<?>) b;
            if (la.size() != lb.size()) return false;
            for (int i = 0; i < la.size(); i++) if (!same(la.get(i), lb.get(i))) return false;
            return true;
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> ma = (Map<?, ?>) a, mb = (Map<?, ?>) b;
            if (!ma.keySet().equals(mb.keySet())) return false;
            for (Object k : ma.keySet()) if (!same(ma.get(k), mb.get(k))) return false;
            return true;
        }
        return a == null ? b == null : a.equals(b);
    }

    // ---- toObject: stored maps back into app classes ----

    static <T> T toBean(Map<String, Object> data, Class<T> cls) {
        Constructor<T> ctor;
        try {
            ctor = cls.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Could not deserialize object. Class " + cls.getName()
                    + " does not define a no-argument constructor.");
        }
        try {
            ctor.setAccessible(true);
            T bean = ctor.newInstance();
            for (Map.Entry<String, Object> e : data.entrySet()) setProperty(bean, cls, e.getKey(), e.getValue());
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object into " + cls.getName(), e);
        }
    }

    /** Sets one property through its setter, else through a field of that name; unknown names are ignored. */
    private static void setProperty(Object bean, Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        if (name.isEmpty()) return;
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(setter) && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())) {
                Object v = decode(value, m.getGenericParameterTypes()[0], name);
                if (v != null || !m.getParameterTypes()[0].isPrimitive()) m.invoke(bean, v);
                return;
            }
        }
        // A name with no setter and no field is dropped silently here, whereas Firestore's mapper
        // logs a warning for it unless the class is marked @IgnoreExtraProperties.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            Field f;
            try {
                f = c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                continue;
            }
            if (Modifier.isStatic(f.getModifiers())) return;
            Object v = decode(value, f.getGenericType(), name);
            if (v == null && f.getType().isPrimitive()) return;
            f.setAccessible(true);
            f.set(bean, v);
            return;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object decode(Object v, Type type, String name) {
        if (v == null) return null;
        if (type instanceof WildcardType) type = ((WildcardType) type).getUpperBounds()[0];
        if (type instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) type;
            Class<?> raw = (Class<?>) p.getRawType();
            Type[] args = p.getActualTypeArguments();
            if (Collection.class.isAssignableFrom(raw) || raw == Iterable.class) {
                if (!(v instanceof List)) throw mismatch(v, raw, name);
                List<Object> out = new ArrayList<>();
                for (Object o : (List<?>) v) out.add(decode(o, args[0], name));
                return out;
            }
            if (Map.class.isAssignableFrom(raw)) {
                if (!(v instanceof Map)) throw mismatch(v, raw, name);
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    out.put(e.getKey(), decode(e.getValue(), args[1], name));
                }
                return out;
            }
            type = raw;
        }
        if (!(type instanceof Class)) return copy(v);
        Class<?> c = (Class<?>) type;
        if (c == Object.class) return copy(v);
        if (c == String.class) {
            if (v instanceof String) return v;
            throw mismatch(v, c, name);
        }
        if (c == boolean.class || c == Boolean.class) {
            if (v instanceof Boolean) return v;
            throw mismatch(v, c, name);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            if (!(v instanceof Number)) throw mismatch(v, c, name);
            Number n = (Number) v;
            // Out-of-range values wrap silently here: for example, 3000000000L read into an int
            // becomes -1294967296. Firestore's mapper instead throws for a number outside the
            // 32-bit range.
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
            if (c == short.class || c == Short.class) return n.shortValue();
            if (c == byte.class || c == Byte.class) return n.byteValue();
            throw mismatch(v, c, name);
        }
        if (c == Timestamp.class) {
            if (v instanceof Timestamp) return v;
            throw mismatch(v, c, name);
        }
        if (c == Date.class) {
            if (v instanceof Timestamp) return ((Timestamp) v).toDate();
            throw mismatch(v, c, name);
        }
        if (c.isEnum()) {
            if (v instanceof String) return Enum.valueOf((Class<Enum>) c, (String) v);
            throw mismatch(v, c, name);
        }
        if (c.isInstance(v)) return copy(v);
        if (v instanceof Map) return toBean((Map<String, Object>) v, c);
        throw mismatch(v, c, name);
    }

    private static RuntimeException mismatch(Object v, Class<?> target, String name) {
        return new RuntimeException("Could not deserialize field '" + name + "': cannot convert "
                + v.getClass().getName() + " to " + target.getName());
    }
}
