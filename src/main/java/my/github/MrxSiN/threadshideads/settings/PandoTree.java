/*
 * Reads values out of the host's tree objects by reflection, finding accessor methods by fixed
 * names and caching, per class, which of them exist. use() must run before the first lookup on a
 * class, because each class's accessor record stores its snapshot class once and never rebuilds
 * it. post, postTree and tree walk an object's declared fields to reach a tree value, caching the
 * two-field path per outer class. child, string and list then read from a node, preferring the
 * hash-keyed accessor, then the snapshot-keyed one, then the name-keyed one.
 */
package my.github.MrxSiN.threadshideads.settings;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import my.github.MrxSiN.threadshideads.bridge.Policy;

/** Reflective reads from the host's "pando" tree objects. */
final class PandoTree {

    /**
     * Accessor names looked up on each tree class; the ByHashCode forms are called with the key's
     * String.hashCode(), the others with the key string itself.
     */
    private static final String TREE_BY_HASH = "getOptionalTreeValueByHashCode";
    private static final String SNAPSHOT_TREE_BY_HASH = "getTreeValueByHashCode";
    private static final String TREE_BY_NAME = "getTreeValue";
    private static final String STRING_BY_HASH = "getOptionalStringValueByHashCode";
    private static final String SNAPSHOT_STRING_BY_HASH = "getStringValueByHashCode";
    private static final String STRING_BY_NAME = "getStringValue";
    private static final String LIST_BY_HASH = "getOptionalTreeListByHashCode";
    private static final String LIST_BY_NAME = "getOptionalTreeList";
    /**
     * Per-class caches: PATHS holds only successful post/tree field paths, READS holds accessor
     * lookups, FIELDS holds filtered declared fields.
     */
    private static final Map<Class<?>, Field[]> PATHS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Reads> READS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final Field[] NO_PATH = new Field[0];
    /**
     * Class name of the snapshot type passed as the Class argument to hash-keyed reads; volatile
     * so a value set by use() on one thread is seen by lookups on others.
     */
    private static volatile String snapshotName;

    private PandoTree() {
    }

    /**
     * Only the first non-null name sticks; later calls change nothing.
     */
    static void use(Policy policy) {
        if (snapshotName == null) {
            snapshotName = policy.constString(Policy.TABLE_NAMES, Policy.NAME_PANDO_TREE);
        }
    }

    /**
     * True only when the class itself declares one of the tree accessors; getMethod also returns
     * inherited public methods, so the declaring-class check tells the base apart from its
     * subclasses.
     */
    static boolean isTreeBase(Class<?> type) {
        Reads reads = reads(type);
        for (Method m : new Method[]{reads.treeByHash, reads.snapshotTreeByHash, reads.treeByName}) {
            if (m != null && m.getDeclaringClass() == type) return true;
        }
        return false;
    }

    /**
     * The get and put are not atomic, so two threads may each build a Reads for the same class;
     * the later put replaces the earlier one.
     */
    private static Reads reads(Class<?> type) {
        Reads read = READS.get(type);
        if (read == null) {
            read = new Reads(type);
            READS.put(type, read);
        }
        return read;
    }

    /**
     * Public accessor methods found on one class, each null when the class lacks it.
     */
    private static final class Reads {
        final Method treeByHash;
        final Method snapshotTreeByHash;
        final Method treeByName;
        final Method stringByHash;
        final Method snapshotStringByHash;
        final Method stringByName;
        final Method listByHash;
        final Method listByName;
        final boolean tree;
        final Class<?> snapshot;

        Reads(Class<?> type) {
            treeByHash = method(type, TREE_BY_HASH, int.class, Class.class);
            snapshotTreeByHash = method(type, SNAPSHOT_TREE_BY_HASH, int.class, Class.class);
            treeByName = method(type, TREE_BY_NAME, String.class, Class.class);
            stringByHash = method(type, STRING_BY_HASH, int.class);
            snapshotStringByHash = method(type, SNAPSHOT_STRING_BY_HASH, int.class);
            stringByName = method(type, STRING_BY_NAME, String.class);
            listByHash = method(type, LIST_BY_HASH, int.class, Class.class);
            listByName = method(type, LIST_BY_NAME, String.class, Class.class);
            // A class counts as a tree node only with treeByHash or treeByName; snapshotTreeByHash
            // alone does not make it one.
            tree = treeByHash != null || treeByName != null;
            Class<?> snap = null;
            // The snapshot class is loaded, uninitialised, from the type's own loader, and only
            // when a method that takes it exists; if the name is unset or the class is missing,
            // snapshot stays null, which disables the snapshot-keyed branches in child and list.
            if (snapshotName != null
                    && (treeByHash != null || snapshotTreeByHash != null || listByHash != null)) {
                try {
                    snap = Class.forName(snapshotName, false, type.getClassLoader());
                } catch (ClassNotFoundException ignored) {
                }
            }
            snapshot = snap;
        }
    }

    static Object postTree(Object holder) throws IllegalAccessException {
        Object post = post(holder);
        if (post == null) return null;
        // A non-null post means post() found a two-field path and stored it in PATHS, so this
        // lookup is not null; index 1 is the tree field read from the post value.
        return PATHS.get(holder.getClass())[1].get(post);
    }

    static Object post(Object holder) throws IllegalAccessException {
        Field[] path = PATHS.get(holder.getClass());
        // A failed search is not cached, so classes without a path are searched again on every
        // call.
        if (path == null) {
            path = path(holder);
            if (path.length == 2) PATHS.put(holder.getClass(), path);
        }
        return path.length == 2 ? path[0].get(holder) : null;
    }

    /**
     * Returns the first field of the object, in declared order, whose value is a tree node; unlike
     * post() it looks only one level deep and caches no path.
     */
    static Object tree(Object holder) throws IllegalAccessException {
        for (Field f : fields(holder.getClass())) {
            Object value = f.get(holder);
            if (value != null && reads(value.getClass()).tree) return value;
        }
        return null;
    }

    /**
     * Depth-two search: the first non-null field of the object whose value itself has a field
     * holding a tree node; returns those two fields, or the empty path.
     */
    private static Field[] path(Object holder) throws IllegalAccessException {
        for (Field post : fields(holder.getClass())) {
            Object postValue = post.get(holder);
            if (postValue == null) continue;
            for (Field tree : fields(postValue.getClass())) {
                Object treeValue = tree.get(postValue);
                if (treeValue != null && reads(treeValue.getClass()).tree) {
                    return new Field[]{post, tree};
                }
            }
        }
        return NO_PATH;
    }

    /**
     * Example: for name "feed", "feed".hashCode() is passed with the snapshot class; the
     * name-keyed fallback passes the parent's own class as the requested child type.
     */
    static Object child(Object parent, String name) throws ReflectiveOperationException {
        Reads reads = reads(parent.getClass());
        if (reads.treeByHash != null && reads.snapshot != null) {
            return reads.treeByHash.invoke(parent, name.hashCode(), reads.snapshot);
        }
        if (reads.snapshotTreeByHash != null && reads.snapshot != null) {
            // Any exception thrown inside the host method becomes null here, unlike the plain
            // treeByHash call above, which lets it propagate.
            return absentAsNull(reads.snapshotTreeByHash, parent, name.hashCode(), reads.snapshot);
        }
        if (reads.treeByName != null) return reads.treeByName.invoke(parent, name, parent.getClass());
        return null;
    }

    /**
     * Same preference order as child, but these accessors take only the key, so no snapshot class
     * is needed.
     */
    static String string(Object node, String name) throws ReflectiveOperationException {
        Reads reads = reads(node.getClass());
        if (reads.stringByHash != null) {
            return (String) reads.stringByHash.invoke(node, name.hashCode());
        }
        if (reads.snapshotStringByHash != null) {
            return (String) absentAsNull(reads.snapshotStringByHash, node, name.hashCode());
        }
        if (reads.stringByName != null) return (String) reads.stringByName.invoke(node, name);
        return null;
    }

    /**
     * Only InvocationTargetException, an exception raised inside the called method, is turned into
     * null; access errors and argument mismatches still propagate.
     */
    private static Object absentAsNull(Method m, Object receiver, Object... args)
            throws IllegalAccessException {
        try {
            return m.invoke(receiver, args);
        } catch (InvocationTargetException absent) {
            return null;
        }
    }

    /**
     * Only two accessors are tried; a null or non-List result gives an empty list, so callers can
     * always iterate.
     */
    static List<?> list(Object parent, String name) throws ReflectiveOperationException {
        Reads reads = reads(parent.getClass());
        Object found = null;
        if (reads.listByHash != null && reads.snapshot != null) {
            found = reads.listByHash.invoke(parent, name.hashCode(), reads.snapshot);
        } else if (reads.listByName != null) {
            found = reads.listByName.invoke(parent, name, parent.getClass());
        }
        return found instanceof List ? (List<?>) found : Collections.emptyList();
    }

    /**
     * getMethod sees only public methods, including inherited ones; a missing method or a
     * SecurityException both give null.
     */
    private static Method method(Class<?> type, String name, Class<?>... args) {
        try {
            return type.getMethod(name, args);
        } catch (NoSuchMethodException | SecurityException missing) {
            return null;
        }
    }

    /**
     * Lists instance fields of non-primitive type declared on this exact class, not its
     * superclasses, made accessible once when first cached; primitives, arrays and java.* classes
     * give none, which stops the walks from descending into library objects.
     */
    static List<Field> fields(Class<?> type) {
        if (type == null) return Collections.emptyList();
        List<Field> fields = FIELDS.get(type);
        if (fields == null) {
            List<Field> found = new ArrayList<Field>();
            for (Field f : type.isPrimitive() || type.isArray() || type.getName().startsWith("java.")
                    ? new Field[0] : type.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    found.add(f);
                }
            }
            // Classes with no usable fields share the immutable empty list.
            fields = found.isEmpty() ? Collections.<Field>emptyList()
                    : Collections.unmodifiableList(found);
            FIELDS.put(type, fields);
        }
        return fields;
    }
}
