// Stand-in for the Kingdee Cosmic platform (kd.bos): the one in-memory data store behind this stand-in's service helpers.
package kd.bos.orm.datastore;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Entity id -> pk -> saved object, plus an index pk -> where it is saved (pks are unique across all entities, and
 * entry rows are indexed too). Saving and loading copy deeply. Inside the store a reference is kept as a Ref (pk,
 * plus a copy when the target was not saved), so a loaded object gets every reference as it is stored now.
 */
public final class DataStore {

    /** A saved reference: the pk of the target, and a copy of it when it was not in the store at save time. */
    private static final class Ref {
        final Object pk;
        final DynamicObject snap;

        Ref(Object pk, DynamicObject snap) {
            this.pk = pk;
            this.snap = snap;
        }
    }

    /** Where a pk lives: the entity and the pk of the main object (the pk itself for a main object). */
    private static final class Loc {
        final String entity;
        final Object mainPk;

        Loc(String entity, Object mainPk) {
            this.entity = entity;
            this.mainPk = mainPk;
        }
    }

    /** An entry of an entity as seen in the stored data, with its sub-entries. */
    private static final class Node {
        final String name;
        final Map<String, Node> children = new LinkedHashMap<>();

        Node(String name) {
            this.name = name;
        }
    }

    /** A property path: the entries it goes through, then the rest of the names. */
    private static final class Path {
        final List<Node> chain = new ArrayList<>();
        final List<String> rest = new ArrayList<>();
    }

    private static final Map<String, LinkedHashMap<Object, DynamicObject>> DATA = new HashMap<>();
    private static final Map<Object, Loc> INDEX = new HashMap<>();
    /** The member query views over the project's entries: view table name -> entry name. */
    private static final Map<String, String> MEMBER_VIEWS = new HashMap<>();

    static {
        MEMBER_VIEWS.put("memberentity", "memberentity");
        MEMBER_VIEWS.put("leadermemberentity", "memberleaderentity");
    }

    private DataStore() {
    }

    /** Empties the whole store (between tests). */
    public static synchronized void clear() {
        DATA.clear();
        INDEX.clear();
    }

    // ---------------------------------------------------------------- saving and deleting

    /**
     * Inserts or replaces each object (objects, not pks). A main type saves whole objects under its entity id; an
     * entry type saves rows on their own: the row with the same pk inside its saved parent is replaced. Objects and
     * entry rows without pk (null or 0) get one, on the caller's object too (see assignPks).
     */
    public static synchronized void save(DynamicObjectType type, Object[] objects) {
        if (objects == null) {
            return;
        }
        for (Object o : objects) {
            if (o == null) {
                continue;
            }
            if (!(o instanceof DynamicObject)) {
                throw new IllegalArgumentException("only DynamicObjects can be saved, got " + o);
            }
            DynamicObject obj = (DynamicObject) o;
            DynamicObjectType t = type != null ? type : obj.getDataEntityType();
            if (t instanceof MainEntityType) {
                saveMain(entityId(t.getName()), obj);
            } else if (t instanceof EntityType) {
                saveRow(obj);
            } else {
                throw new IllegalArgumentException("cannot save an object that has no entity type: " + obj);
            }
        }
    }

    private static void saveMain(String entity, DynamicObject obj) {
        assignPks(obj, null);
        Object pk = key(obj.getPkValue());
        Loc old = INDEX.get(pk);
        if (old != null && old.mainPk.equals(pk)) {
            LinkedHashMap<Object, DynamicObject> oldMap = DATA.get(old.entity);
            unindex(oldMap.get(pk), old);
            if (!old.entity.equals(entity)) {
                oldMap.remove(pk);
            }
        }
        DynamicObject stored = toStore(obj, new IdentityHashMap<DynamicObject, Boolean>());
        DATA.computeIfAbsent(entity, e -> new LinkedHashMap<>()).put(pk, stored);
        index(stored, new Loc(entity, pk));
    }

    private static void saveRow(DynamicObject row) {
        Object pk = key(row.getPkValue());
        Loc loc = isEmptyPk(pk) ? null : INDEX.get(pk);
        DynamicObject main = loc == null ? null : DATA.get(loc.entity).get(loc.mainPk);
        Object[] holder = main == null || pk.equals(loc.mainPk) ? null : findHolder(main, pk);
        if (holder == null) {
            throw new IllegalStateException("entry row " + row.getPkValue() + " is not part of a saved object");
        }
        assignPks(row, loc.mainPk);
        DynamicObjectCollection rows = (DynamicObjectCollection) holder[0];
        int at = (Integer) holder[1];
        unindex(rows.get(at), loc);
        DynamicObject stored = toStore(row, new IdentityHashMap<DynamicObject, Boolean>());
        rows.set(at, stored);
        index(stored, loc);
    }

    /** Deletes by objects or bare pks (main objects or entry rows); returns how many were found. */
    public static synchronized int delete(Object[] objectsOrPks) {
        int count = 0;
        for (Object o : objectsOrPks == null ? new Object[0] : objectsOrPks) {
            Object pk = key(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
            Loc loc = pk == null ? null : INDEX.get(pk);
            if (loc == null) {
                continue;
            }
            LinkedHashMap<Object, DynamicObject> map = DATA.get(loc.entity);
            DynamicObject main = map.get(loc.mainPk);
            if (loc.mainPk.equals(pk)) {
                map.remove(pk);
                unindex(main, loc);
                count++;
            } else {
                Object[] holder = findHolder(main, pk);
                if (holder != null) {
                    unindex(((DynamicObjectCollection) holder[0]).remove((int) (Integer) holder[1]), loc);
                    count++;
                }
            }
        }
        return count;
    }

    /** Deletes the objects of entity that match filters; returns how many. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject[] binding : matching(entity, filters, null)) {
            pks.add(binding[0].getPkValue());
        }
        return delete(pks.toArray());
    }

    // ---------------------------------------------------------------- loading and querying

    /**
     * The object saved under pk, copied with its references resolved, or null. A main type finds objects of its own
     * entity and of an entity sharing its table name (bid_x / rebm_x); an entry (or other non-main) type finds entry
     * rows by their pk; an F7 view (id ending in _f7, e.g. over a bill's entry) finds any object or entry row.
     */
    public static synchronized DynamicObject load(Object pk, DynamicObjectType type) {
        Object k = key(pk);
        if (k == null || type == null) {
            return null;
        }
        String entity = entityId(type.getName());
        LinkedHashMap<Object, DynamicObject> map = DATA.get(entity);
        DynamicObject stored = map == null ? null : map.get(k);
        Loc loc = INDEX.get(k);
        if (stored == null && loc != null) {
            boolean found = entity.endsWith("_f7") || (type instanceof MainEntityType
                ? loc.mainPk.equals(k) && (entity.equals(loc.entity) || loc.entity.equals(twin(entity)))
                : !loc.mainPk.equals(k));
            stored = found ? findStored(k) : null;
        }
        return stored == null ? null : fromStore(stored, new HashMap<Object, DynamicObject>());
    }

    /**
     * {row pk, parent pk} of every saved row of an entry path of entity ("bidsection" or "bidsection.supplierentry";
     * the parent of a first-level row is the main object), as the DB stand-in puts them in the entry's table.
     */
    public static synchronized List<Object[]> entryRows(String entity, String path) {
        List<Object[]> out = new ArrayList<>();
        LinkedHashMap<Object, DynamicObject> map = DATA.get(entityId(entity));
        for (DynamicObject main : map == null ? Collections.<DynamicObject>emptyList() : map.values()) {
            entryRows(main, path.trim().toLowerCase(Locale.ROOT).split("\\."), 0, out);
        }
        return out;
    }

    private static void entryRows(DynamicObject parent, String[] names, int i, List<Object[]> out) {
        Object rows = parent.get(names[i]);
        for (DynamicObject row : rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows
                : Collections.<DynamicObject>emptyList()) {
            if (i == names.length - 1) {
                out.add(new Object[] {key(row.getPkValue()), key(parent.getPkValue())});
            } else {
                entryRows(row, names, i + 1, out);
            }
        }
    }

    /** Whatever is saved under pk (a main object or an entry row), copied, or null. */
    public static synchronized DynamicObject findByPk(Object pk) {
        Object k = key(pk);
        DynamicObject stored = k == null ? null : findStored(k);
        return stored == null ? null : fromStore(stored, new HashMap<Object, DynamicObject>());
    }

    /** Whole objects of entity matching filters (null or empty: all), in orderBy order ("a desc, b"). */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject[] binding : matching(entity, filters, orderBy)) {
            result.add(fromStore(binding[0], new HashMap<Object, DynamicObject>()));
        }
        return result;
    }

    public static synchronized boolean exists(String entity, QFilter[] filters) {
        return !matching(entity, filters, null).isEmpty();
    }

    /** The stored objects of entity (with its twin's) that match filters, in orderBy order; the store's own. */
    private static List<DynamicObject[]> matching(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject[]> hits = new ArrayList<>();
        LinkedHashMap<Object, DynamicObject> map = rows(entity);
        if (map == null) {
            return hits;
        }
        Node root = tree(map.values());
        List<Node> chain = Collections.emptyList();
        Map<String, Path> paths = new HashMap<>();
        for (DynamicObject stored : map.values()) {
            DynamicObject[] binding = {stored};
            if (accept(binding, chain, root, filters, paths)) {
                hits.add(binding);
            }
        }
        sort(hits, orderBy, chain, root, paths);
        return hits;
    }

    /**
     * Flat rows keyed by each selected name as written (trimmed). A reference gives its pk. When a name goes into
     * an entry, there is one row per row of the deepest entry named (joined with its parents; an empty entry gives
     * one row of nulls), and filters naming the same entries apply to that row. top &lt;= 0 means all rows.
     */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters,
            String orderBy, int top) {
        DynamicObjectType rowType = new DynamicObjectType(entityId(entity));
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        LinkedHashMap<Object, DynamicObject> map = rows(entity);
        if (map == null) {
            return result;
        }
        Node root = tree(map.values());
        Map<String, Path> paths = new HashMap<>();
        List<String> names = new ArrayList<>();
        List<Node> deepest = Collections.emptyList();
        for (String name : (fields == null ? "" : fields).split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
                List<Node> chain = path(root, name, paths).chain;
                deepest = chain.size() > deepest.size() ? chain : deepest;
            }
        }
        List<DynamicObject[]> hits = new ArrayList<>();
        for (DynamicObject stored : map.values()) {
            for (DynamicObject[] binding : expand(stored, deepest)) {
                if (accept(binding, deepest, root, filters, paths)) {
                    hits.add(binding);
                }
            }
        }
        sort(hits, orderBy, deepest, root, paths);
        for (DynamicObject[] binding : top > 0 && hits.size() > top ? hits.subList(0, top) : hits) {
            DynamicObject row = new DynamicObject(rowType);
            for (String name : names) {
                Object v = values(binding, deepest, root, name, paths).get(0);
                row.set(name, v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : copyValue(v));
            }
            result.add(row);
        }
        return result;
    }

    /**
     * The first stored object (outside the skipped entities) with a property or entry cell holding pk, as
     * {entity id, its pk}, or null.
     */
    public static synchronized String[] findReferrer(Object pk, Set<String> skipEntities) {
        Object k = key(pk);
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> e : DATA.entrySet()) {
            if (k == null || skipEntities.contains(e.getKey())) {
                continue;
            }
            for (Map.Entry<Object, DynamicObject> o : e.getValue().entrySet()) {
                if (refers(o.getValue(), k)) {
                    return new String[] {e.getKey(), String.valueOf(o.getKey())};
                }
            }
        }
        return null;
    }

    private static boolean refers(DynamicObject obj, Object pk) {
        for (String name : obj.getPropertyNames()) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (refers(row, pk)) {
                        return true;
                    }
                }
            } else if (v instanceof Ref) {
                if (pk.equals(leaf(v))) {
                    return true;
                }
            } else if (!"id".equals(name) && (v instanceof Number || v instanceof String) && pk.equals(key(v))) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- values: keys and loose comparison

    /** A pk as the store keys it: numbers and numeric texts become Long. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            return key(((DynamicObject) pk).getPkValue());
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).trim().matches("-?\\d{1,18}")) {
            return Long.parseLong(((String) pk).trim());
        }
        return pk;
    }

    /** True for null, 0, "0" and blank texts: no pk. */
    public static boolean isEmptyPk(Object pk) {
        if (pk == null) {
            return true;
        }
        if (pk instanceof Number) {
            return ((Number) pk).doubleValue() == 0;
        }
        return pk instanceof String && (((String) pk).trim().isEmpty() || "0".equals(((String) pk).trim()));
    }

    /** Loose equality: pk "12" equals 12L, "1"/1 equals true, blank texts are equal, references compare by pk. */
    public static boolean looseEquals(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            return x != null && x.equals(bool(b));
        }
        if (a instanceof Number || b instanceof Number || a instanceof Date || b instanceof Date) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        String s = text(a);
        String t = text(b);
        return s.equals(t) || (s.trim().isEmpty() && t.trim().isEmpty());
    }

    /** Loose ordering: nulls first, numbers and dates by value, booleans false first, else texts. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Number || b instanceof Number || a instanceof Date || b instanceof Date) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return text(a).compareTo(text(b));
    }

    /** A value as text: multilingual values in the request language, dates as yyyy-MM-dd HH:mm:ss. */
    public static String text(Object v) {
        v = plain(v);
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v == null ? "" : v.toString();
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject || v instanceof Ref) {
            return leaf(v);
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static Boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return Boolean.TRUE;
        }
        return "0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty() ? Boolean.FALSE : null;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String entityId(String entity) {
        return entity.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The stored objects a read of entity by filter sees: its own and, for a bid_ or rebm_ entity, those of its twin
     * in the other app, as both keep one table (bid_purproject and rebm_purproject); null when there are none.
     */
    private static LinkedHashMap<Object, DynamicObject> rows(String entity) {
        String id = entityId(entity);
        String view = MEMBER_VIEWS.get(id.substring(id.indexOf('_') + 1));
        if (view != null && !twin(id).equals(id)) {
            return memberView(id, view);
        }
        LinkedHashMap<Object, DynamicObject> own = DATA.get(id);
        LinkedHashMap<Object, DynamicObject> other = DATA.get(twin(id));
        if (other == null || other.isEmpty()) {
            return own;
        }
        LinkedHashMap<Object, DynamicObject> all = own == null ? new LinkedHashMap<>() : new LinkedHashMap<>(own);
        all.putAll(other);
        return all;
    }

    /**
     * The member query views (bid_memberentity, bid_leadermemberentity, and the rebm ones): a row per member entry row
     * of the saved projects (bid and rebm), with the row's own fields, entryid = its pk and bidproject = its project.
     */
    private static LinkedHashMap<Object, DynamicObject> memberView(String id, String entry) {
        LinkedHashMap<Object, DynamicObject> view = new LinkedHashMap<>();
        LinkedHashMap<Object, DynamicObject> projects = rows("bid_project");
        for (DynamicObject project : projects == null ? Collections.<DynamicObject>emptyList() : projects.values()) {
            Object rows = project.get(entry);
            for (DynamicObject row : rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows
                    : Collections.<DynamicObject>emptyList()) {
                DynamicObject member = new DynamicObject(EntityMetadataCache.getDataEntityType(id));
                for (String name : row.getPropertyNames()) {
                    member.set(name, row.get(name));
                }
                member.set("entryid", key(row.getPkValue()));
                member.set("bidproject", new Ref(key(project.getPkValue()), null));
                view.put(key(row.getPkValue()), member);
            }
        }
        return view;
    }

    /** The entity of the other app on the same table: bid_project and rebm_project (else the entity itself). */
    public static String twin(String entity) {
        String id = entityId(entity);
        String table = id.substring(id.indexOf('_') + 1);
        return id.startsWith("bid_") ? "rebm_" + table : id.startsWith("rebm_") ? "bid_" + table : id;
    }

    // ---------------------------------------------------------------- transactions

    /** A deep copy of everything stored, for a transaction handle to go back to. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new HashMap<>();
        DATA.forEach((entity, map) -> {
            LinkedHashMap<Object, DynamicObject> objects = new LinkedHashMap<>();
            map.forEach((pk, stored) -> objects.put(pk, toStore(stored, new IdentityHashMap<DynamicObject, Boolean>())));
            copy.put(entity, objects);
        });
        return copy;
    }

    /** Puts back what snapshot() copied. */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        DATA.clear();
        INDEX.clear();
        ((Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot).forEach((entity, map) -> {
            DATA.put(entity, map);
            map.forEach((pk, stored) -> index(stored, new Loc(entity, pk)));
        });
    }

    // ---------------------------------------------------------------- copying in and out of the store

    /**
     * Gives a new pk to obj and its entry rows when they have none, and to rows whose pk belongs to another saved
     * object (rows taken over from another bill), so that pks stay unique. mainPk: the pk of the saved main object
     * the rows go into (null when obj is that main object).
     */
    private static void assignPks(DynamicObject obj, Object mainPk) {
        Object pk = key(obj.getPkValue());
        Loc loc = isEmptyPk(pk) ? null : INDEX.get(pk);
        if (isEmptyPk(pk) || (mainPk != null && loc != null && !loc.mainPk.equals(mainPk))) {
            obj.set("id", ID.genLongId());
        }
        Object rowsMainPk = mainPk != null ? mainPk : key(obj.getPkValue());
        for (String name : obj.getPropertyNames()) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row != null) {
                        assignPks(row, rowsMainPk);
                    }
                }
            }
        }
    }

    /** A store copy: entries copied row by row, references turned into Refs. */
    private static DynamicObject toStore(DynamicObject obj, IdentityHashMap<DynamicObject, Boolean> inProgress) {
        inProgress.put(obj, Boolean.TRUE);
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (String name : obj.getPropertyNames()) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row != null) {
                        rows.add(toStore(row, inProgress));
                    }
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject target = (DynamicObject) v;
                Object pk = isEmptyPk(target.getPkValue()) ? null : key(target.getPkValue());
                boolean known = inProgress.containsKey(target) || (pk != null && INDEX.containsKey(pk));
                copy.set(name, new Ref(pk, known ? null : toStore(target, inProgress)));
            } else {
                copy.set(name, copyValue(v));
            }
        }
        inProgress.remove(obj);
        return copy;
    }

    /** A caller's copy of a stored object; memo (pk -> copy) makes each target once and ends cycles. */
    private static DynamicObject fromStore(DynamicObject stored, Map<Object, DynamicObject> memo) {
        DynamicObject copy = new DynamicObject(stored.getDataEntityType());
        Object pk = key(stored.getPkValue());
        if (pk != null) {
            memo.put(pk, copy);
        }
        for (String name : stored.getPropertyNames()) {
            Object v = stored.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(fromStore(row, memo));
                }
            } else if (v instanceof Ref) {
                copy.set(name, resolve((Ref) v, memo));
            } else {
                copy.set(name, copyValue(v));
            }
        }
        return copy;
    }

    private static DynamicObject resolve(Ref ref, Map<Object, DynamicObject> memo) {
        if (ref.pk != null) {
            if (memo.containsKey(ref.pk)) {
                return memo.get(ref.pk);
            }
            DynamicObject target = findStored(ref.pk);
            if (target != null) {
                return fromStore(target, memo);
            }
        }
        if (ref.snap != null) {
            return fromStore(ref.snap, memo);
        }
        DynamicObject placeholder = new DynamicObject();
        placeholder.set("id", ref.pk);
        return placeholder;
    }

    private static Object copyValue(Object v) {
        if (v instanceof Date) {
            return ((Date) v).clone();
        }
        if (v instanceof OrmLocaleValue) {
            OrmLocaleValue copy = new OrmLocaleValue(((OrmLocaleValue) v).getLocaleValue_zh_CN());
            copy.setLocaleValue_en(((OrmLocaleValue) v).getLocaleValue_en());
            return copy;
        }
        return v;
    }

    // ---------------------------------------------------------------- the pk index

    private static void index(DynamicObject obj, Loc loc) {
        INDEX.put(key(obj.getPkValue()), loc);
        forEachRow(obj, row -> index(row, loc));
    }

    private static void unindex(DynamicObject obj, Loc loc) {
        Object pk = key(obj.getPkValue());
        if (INDEX.get(pk) == loc) {
            INDEX.remove(pk);
        }
        forEachRow(obj, row -> unindex(row, loc));
    }

    private static void forEachRow(DynamicObject obj, java.util.function.Consumer<DynamicObject> action) {
        for (String name : obj.getPropertyNames()) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                new ArrayList<>((DynamicObjectCollection) v).forEach(action);
            }
        }
    }

    /** The stored main object or entry row with that (store) pk, or null. */
    private static DynamicObject findStored(Object pk) {
        Loc loc = INDEX.get(pk);
        DynamicObject main = loc == null ? null : DATA.get(loc.entity).get(loc.mainPk);
        if (main == null || pk.equals(loc.mainPk)) {
            return main;
        }
        Object[] holder = findHolder(main, pk);
        return holder == null ? null : ((DynamicObjectCollection) holder[0]).get((Integer) holder[1]);
    }

    /** {collection, position} of the entry row with that pk anywhere under obj, or null. */
    private static Object[] findHolder(DynamicObject obj, Object pk) {
        for (String name : obj.getPropertyNames()) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                for (int i = 0; i < rows.size(); i++) {
                    if (pk.equals(key(rows.get(i).getPkValue()))) {
                        return new Object[] {rows, i};
                    }
                    Object[] inner = findHolder(rows.get(i), pk);
                    if (inner != null) {
                        return inner;
                    }
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- paths, entries and filters

    /** The entries of an entity as its stored objects show them. */
    private static Node tree(Collection<DynamicObject> objects) {
        Node root = new Node("");
        for (DynamicObject obj : objects) {
            grow(root, obj);
        }
        return root;
    }

    private static void grow(Node node, DynamicObject obj) {
        for (String name : obj.getPropertyNames()) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                Node child = node.children.computeIfAbsent(name, Node::new);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    grow(child, row);
                }
            }
        }
    }

    /** Splits a property path into the entries it names and the rest; a first name may be a sub-entry. */
    private static Path path(Node root, String property, Map<String, Path> cache) {
        String key = property.trim().toLowerCase(Locale.ROOT);
        Path cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        Path p = new Path();
        String[] names = key.split("\\.");
        Node node = root;
        int i = 0;
        for (; i < names.length; i++) {
            Node child = node.children.get(names[i].trim());
            if (child == null && i == 0) {
                List<Node> deeper = find(root, names[0].trim());
                if (deeper != null) {
                    p.chain.addAll(deeper);
                    node = deeper.get(deeper.size() - 1);
                    continue;
                }
            }
            if (child == null) {
                break;
            }
            p.chain.add(child);
            node = child;
        }
        for (; i < names.length; i++) {
            p.rest.add(names[i].trim());
        }
        cache.put(key, p);
        return p;
    }

    /** Breadth-first: the entries from the root down to the nearest entry called name, or null. */
    private static List<Node> find(Node root, String name) {
        Deque<List<Node>> queue = new ArrayDeque<>();
        for (Node child : root.children.values()) {
            queue.add(Collections.singletonList(child));
        }
        while (!queue.isEmpty()) {
            List<Node> trail = queue.poll();
            Node last = trail.get(trail.size() - 1);
            if (last.name.equals(name)) {
                return trail;
            }
            for (Node child : last.children.values()) {
                List<Node> longer = new ArrayList<>(trail);
                longer.add(child);
                queue.add(longer);
            }
        }
        return null;
    }

    /** Row bindings of a main object along chain: {main, row of chain[0], row of chain[1], ...}. */
    private static List<DynamicObject[]> expand(DynamicObject main, List<Node> chain) {
        List<DynamicObject[]> out = new ArrayList<>();
        DynamicObject[] binding = new DynamicObject[chain.size() + 1];
        binding[0] = main;
        expand(binding, 1, chain, out);
        return out;
    }

    private static void expand(DynamicObject[] binding, int level, List<Node> chain, List<DynamicObject[]> out) {
        if (level > chain.size()) {
            out.add(binding.clone());
            return;
        }
        DynamicObject parent = binding[level - 1];
        Object rows = parent == null ? null : parent.get(chain.get(level - 1).name);
        if (rows instanceof DynamicObjectCollection && !((DynamicObjectCollection) rows).isEmpty()) {
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                binding[level] = row;
                expand(binding, level + 1, chain, out);
            }
        } else {
            binding[level] = null;
            expand(binding, level + 1, chain, out);
        }
    }

    /** Every value property reaches from a binding (never empty: a dead end gives null). */
    private static List<Object> values(DynamicObject[] binding, List<Node> chain, Node root, String property,
            Map<String, Path> cache) {
        Path p = path(root, property, cache);
        int common = 0;
        while (common < p.chain.size() && common < chain.size() && p.chain.get(common) == chain.get(common)) {
            common++;
        }
        List<Object> out = new ArrayList<>();
        DynamicObject start = binding[common];
        if (start != null) {
            List<String> names = new ArrayList<>();
            for (Node n : p.chain.subList(common, p.chain.size())) {
                names.add(n.name);
            }
            names.addAll(p.rest);
            collect(start, names, 0, out);
        }
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private static void collect(Object cur, List<String> names, int i, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                collect(row, names, i, out);
            }
            return;
        }
        if (i == names.size()) {
            out.add(leaf(cur));
            return;
        }
        if (cur instanceof Ref) {
            Ref ref = (Ref) cur;
            DynamicObject target = ref.pk == null ? null : findStored(ref.pk);
            cur = target != null ? target : ref.snap != null ? ref.snap : ref.pk;
        }
        if (cur != null && !(cur instanceof DynamicObject)) {
            DynamicObject target = isEmptyPk(cur) ? null : findStored(key(cur));
            if (target == null) {
                out.add(i == names.size() - 1 && "id".equals(names.get(i)) && !isEmptyPk(cur) ? key(cur) : null);
                return;
            }
            cur = target;
        }
        if (cur == null) {
            out.add(null);
            return;
        }
        collect(((DynamicObject) cur).get(names.get(i)), names, i + 1, out);
    }

    /** A value as compared and output: references and rows give their pk. */
    private static Object leaf(Object v) {
        if (v instanceof Ref) {
            Ref ref = (Ref) v;
            return ref.pk != null || ref.snap == null ? ref.pk : key(ref.snap.getPkValue());
        }
        return v instanceof DynamicObject ? key(((DynamicObject) v).getPkValue()) : v;
    }

    private static boolean accept(DynamicObject[] binding, List<Node> chain, Node root, QFilter[] filters,
            Map<String, Path> paths) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(property -> values(binding, chain, root, property, paths))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Sorts bindings by "name [asc|desc], ..." (stable). */
    private static void sort(List<DynamicObject[]> hits, String orderBy, List<Node> chain, Node root,
            Map<String, Path> paths) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        List<String[]> orders = new ArrayList<>();
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                orders.add(words);
            }
        }
        hits.sort((a, b) -> {
            for (String[] order : orders) {
                int c = compare(values(a, chain, root, order[0], paths).get(0),
                    values(b, chain, root, order[0], paths).get(0));
                if (c != 0) {
                    return order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? -c : c;
                }
            }
            return 0;
        });
    }
}
