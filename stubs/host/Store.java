// Stand-in for the Kingdee Cosmic platform: the in-memory data store of one run, behind the service helpers.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Keeps each entity's records in static in-memory maps keyed by entity name and id, not in a
 * database, so every caller in the process shares one store until reset() clears it together with
 * the SAVED and DELETED logs. save() and put() store copies, and find(), load() and query() hand
 * out copies, so later edits to a caller's object do not change the stored record. load() and
 * query() apply their filters through QFilter.test, and sort their results with resolve() and
 * compareValues(), in memory, over every stored record of the entity.
 */
public final class Store {
    private static final Map<String, LinkedHashMap<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    /** What the run saved and deleted, as "entity id" in order. */
    public static final List<String> SAVED = new ArrayList<>();
    public static final List<String> DELETED = new ArrayList<>();
    private static long nextId = 1_000_001L;

    private Store() {
    }

    public static synchronized void reset() {
        DATA.clear();
        SAVED.clear();
        DELETED.clear();
        nextId = 1_000_001L;
    }

    /**
     * Ids are counted up from 1000001 and start again at that number after reset(), so the same
     * ids come back in every run, unlike the platform's generated ids.
     */
    public static synchronized long newId() {
        return nextId++;
    }

    public static MainEntityType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    /** Saves copies of the objects; new objects and rows get their ids. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            assignIds(o);
            String entity = o.getDataEntityType().getName();
            long id = ((Number) o.getPkValue()).longValue();
            DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(id, copy(o, 0));
            SAVED.add(entity + " " + id);
        }
        return objects;
    }

    /** Puts a record in the store without logging it as saved by the run (the scenario's data). */
    public static void put(DynamicObject o) {
        assignIds(o);
        DATA.computeIfAbsent(o.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(((Number) o.getPkValue()).longValue(), copy(o, 0));
    }

    private static void assignIds(DynamicObject o) {
        if (o.getPkValue() == null || ((Number) o.getPkValue()).longValue() == 0L) {
            o.set("id", newId());
        }
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (!row.containsProperty("fbasedataid")) {
                        assignIds(row);
                    }
                }
                number((DynamicObjectCollection) v);
            }
        }
    }

    /** Each row's seq is its position + 1, as the platform keeps it (rows of a multi-select field have none). */
    public static void number(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObjectType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    public static boolean delete(String entity, Object pk) {
        LinkedHashMap<Long, DynamicObject> table = DATA.get(entity);
        long id = Long.parseLong(String.valueOf(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk));
        if (table != null && table.remove(id) != null) {
            DELETED.add(entity + " " + id);
            return true;
        }
        return false;
    }

    /** A copy of the stored record, or null. */
    public static DynamicObject find(String entity, Object pk) {
        LinkedHashMap<Long, DynamicObject> table = DATA.get(entity);
        if (table == null || pk == null || "".equals(pk.toString())) {
            return null;
        }
        DynamicObject o = table.get(Long.parseLong(pk.toString().trim()));
        return o == null ? null : copy(o, 0);
    }

    /** The record a basedata field refers to: from the store, or a bare object with the id. */
    public static DynamicObject ref(String entity, Object pk) {
        Object id = pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk;
        if ("bos_entityobject".equals(entity) && !id.toString().trim().matches("\\d+")) {
            // the platform's entity objects named by their own id: id and number are the entity's name, from the metadata
            DynamicObject e = new DynamicObject(type(entity));
            e.values().put("id", id.toString());
            e.set("number", id.toString());
            e.set("name", type(id.toString()).getName());
            return e;
        }
        DynamicObject o = find(entity, id);
        return o != null ? o : new DynamicObject(type(entity), Long.parseLong(id.toString().trim()));
    }

    public static List<DynamicObject> all(String entity) {
        LinkedHashMap<Long, DynamicObject> table = DATA.get(entity);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    public static Map<String, LinkedHashMap<Long, DynamicObject>> data() {
        return DATA;
    }

    /** A deep copy; basedata references are read again from the store (to a small depth). */
    public static DynamicObject copy(DynamicObject src, int depth) {
        return copy(src, depth, new HashMap<>());
    }

    /** As the platform's loader, one copy refers to one object per referenced record (entity and id). */
    private static DynamicObject copy(DynamicObject src, int depth, Map<String, DynamicObject> refs) {
        DynamicObject c = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection cr = new DynamicObjectCollection(rows.getDynamicObjectType(), c);
                for (DynamicObject row : rows) {
                    cr.add(copy(row, depth, refs));
                }
                c.values().put(e.getKey(), cr);
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject stored = depth < 3 && DATA.containsKey(ref.getDataEntityType().getName())
                        ? DATA.get(ref.getDataEntityType().getName()).get(((Number) ref.getPkValue()).longValue()) : null;
                String key = ref.getDataEntityType().getName() + " " + ref.getPkValue();
                if (stored != null && !refs.containsKey(key)) {
                    refs.put(key, copy(stored, depth + 1, refs));
                }
                c.values().put(e.getKey(), stored != null ? refs.get(key) : ref);
            } else {
                c.values().put(e.getKey(), v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
        return c;
    }

    /** The values a property path reaches from a record: through basedata, entries (each row) and localized names. */
    public static List<Object> resolve(DynamicObject record, String path, Map<String, DynamicObject> rows) {
        String[] segs = path.trim().toLowerCase().split("\\.");
        List<Object> cur = new ArrayList<>(Collections.singletonList(record));
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            List<Object> next = new ArrayList<>();
            for (Object c : cur) {
                if (c instanceof DynamicObject) {
                    DynamicObject d = (DynamicObject) c;
                    if (i == 0 && rows != null && rows.containsKey(seg)) {
                        next.add(rows.get(seg));
                        continue;
                    }
                    Object v = "id".equals(seg) ? d.getPkValue() : d.get(seg);
                    if (v instanceof DynamicObjectCollection) {
                        next.addAll((DynamicObjectCollection) v);
                    } else {
                        next.add(v);
                    }
                } else if (c instanceof String && i == segs.length - 1 && seg.matches("zh|zh_cn|zh_tw|en|en_us|[a-z]{2}_[a-z]{2}")) {
                    next.add(c);
                } else if (c == null && i > 0) {
                    next.add(null);
                }
            }
            cur = next;
        }
        if (cur.isEmpty()) {
            cur.add(null);
        }
        return cur;
    }

    private static List<Map<String, DynamicObject>> contexts(DynamicObject record, String entry) {
        List<Map<String, DynamicObject>> list = new ArrayList<>();
        if (entry == null) {
            list.add(new HashMap<>());
            return list;
        }
        for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
            Map<String, DynamicObject> m = new HashMap<>();
            m.put(entry, row);
            list.add(m);
        }
        if (list.isEmpty()) {
            Map<String, DynamicObject> m = new HashMap<>();
            m.put(entry, new DynamicObject(record.getDynamicObjectCollection(entry).getDynamicObjectType()));
            list.add(m);
        }
        return list;
    }

    private static boolean matches(DynamicObject record, Map<String, DynamicObject> rows, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(record, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The records of an entity that match the filters, as copies, in the given order. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<Object[]> matched = new ArrayList<>();
        for (DynamicObject o : all(entity)) {
            if (matches(o, null, filters)) {
                matched.add(new Object[]{o, null});
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            matched.sort(comparator(orderBy));
        }
        List<DynamicObject> copies = new ArrayList<>();
        for (Object[] m : matched) {
            copies.add(copy((DynamicObject) m[0], 0));
        }
        return copies;
    }

    /** Query rows: one per record, or per row of the entry the selection or filters name; keyed by expression or alias. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = type(entity);
        List<String[]> columns = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            if (f.trim().isEmpty()) {
                continue;
            }
            String[] parts = f.trim().split("(?i)\\s+(as\\s+)?");
            columns.add(new String[]{parts[0].trim(), (parts.length > 1 ? parts[1] : parts[0]).trim().toLowerCase()});
        }
        List<String> paths = new ArrayList<>();
        columns.forEach(c -> paths.add(c[0]));
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.properties());
                }
            }
        }
        String entry = null;
        for (String p : paths) {
            IDataEntityProperty prop = type.getProperties().get(p.split("\\.")[0]);
            if (prop instanceof EntryProp) {
                entry = prop.getName();
                break;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        columns.forEach(c -> rowType.addProperty(new DynamicProperty(c[1], "object")));
        List<Object[]> matched = new ArrayList<>();
        for (DynamicObject o : all(entity)) {
            for (Map<String, DynamicObject> ctx : contexts(o, entry)) {
                if (matches(o, ctx, filters)) {
                    matched.add(new Object[]{o, ctx});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            matched.sort(comparator(orderBy));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] m : matched) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] c : columns) {
                @SuppressWarnings("unchecked")
                Object v = resolve((DynamicObject) m[0], c[0], (Map<String, DynamicObject>) m[1]).get(0);
                row.values().put(c[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            result.add(row);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Comparator<Object[]> comparator(String orderBy) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<Object[]> one = (a, b) -> compareValues(
                    resolve((DynamicObject) a[0], w[0], (Map<String, DynamicObject>) a[1]).get(0),
                    resolve((DynamicObject) b[0], w[0], (Map<String, DynamicObject>) b[1]).get(0));
            cmp = cmp.thenComparing(desc ? one.reversed() : one);
        }
        return cmp;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareValues(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Boolean != b instanceof Boolean) {
            // a boolean field is stored as '1' / '0'
            a = a instanceof Boolean ? ((Boolean) a ? "1" : "0") : a;
            b = b instanceof Boolean ? ((Boolean) b ? "1" : "0") : b;
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }
}
