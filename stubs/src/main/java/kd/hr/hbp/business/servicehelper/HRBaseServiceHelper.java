/*
 * Stand-in for the platform's entity data access. One in-memory store for the whole process,
 * keyed by entity name; a record is whatever was saved. Saving gives new objects and entry rows
 * ids; reads return copies of the matching records. The "Original" reads return flat rows keyed
 * by the selected names ("a.b", "a.b alias" or "a.b as alias"), one per entry row when a selected
 * name goes into an entry collection.
 * As on the platform, a read fills each reference that this code sets by id and reads through
 * (REFERENCES) from the stored record it names, every reference to one record within a read is
 * one and the same object, and a new object reads its check boxes (CHECK_BOXES) as false.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    /**
     * One process-wide in-memory map replaces the database, so nothing outlives the process, and
     * clearAll empties every entity at once.
     */
    private static final Map<String, Map<Long, DynamicObject>> STORE = new ConcurrentHashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();
    /** Entity of the record a reference names, by "owner.field": owner is the entry the field is
     * on, or the entity of the record. */
    private static final Map<String, String> REFERENCES = new HashMap<>();
    private static final Map<String, List<String>> CHECK_BOXES =
            Collections.singletonMap("bes_evalsubtask", Collections.singletonList("removemark"));

    static {
        REFERENCES.put("inevaluator.fbasedataid", "hrpi_employee");
        REFERENCES.put("discontent.fbasedataid", "bes_evaledobjdiscont");
        REFERENCES.put("hrpi_employee.person", "hrpi_person");
    }

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    /** Empties the whole store (tests and the example start from nothing). */
    public static void clearAll() {
        STORE.clear();
    }

    public static DynamicObjectType typeOf(String entityName) {
        return TYPES.computeIfAbsent(entityName, DynamicObjectType::new);
    }

    public String getEntityName() {
        return entityName;
    }

    private Map<Long, DynamicObject> table() {
        return STORE.computeIfAbsent(entityName, k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /**
     * Only the check boxes listed in CHECK_BOXES get a starting value here; the platform instead
     * fills each field's default from the entity's metadata.
     */
    public DynamicObject generateEmptyDynamicObject() {
        DynamicObject obj = new DynamicObject(typeOf(entityName));
        for (String checkBox : CHECK_BOXES.getOrDefault(entityName, Collections.emptyList())) {
            obj.set(checkBox, Boolean.FALSE);
        }
        return obj;
    }

    // ---- writes ----

    public Object[] save(DynamicObject[] objects) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : objects) {
            ids.add(saveOne(obj).get("id"));
        }
        return ids.toArray();
    }

    public Object[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    /** Stores a copy under the entity of the object's own type (this helper's when it has none). */
    public DynamicObject saveOne(DynamicObject obj) {
        assignIds(obj);
        String typeName = obj.getDynamicObjectType().getName();
        HRBaseServiceHelper target = typeName.isEmpty() || !TYPES.containsKey(typeName) ? this : new HRBaseServiceHelper(typeName);
        target.table().put(obj.getLong("id"), obj.copy());
        return obj;
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public void updateOne(DynamicObject obj) {
        saveOne(obj);
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", ID.genLongId());
        }
        for (Object value : new ArrayList<>(obj.getValues().values())) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (!row.getValues().containsKey("fbasedataid")) {
                        assignIds(row);
                    }
                }
            }
        }
    }

    public void delete(Object[] ids) {
        for (Object id : ids) {
            deleteOne(id);
        }
    }

    public void deleteOne(Object id) {
        Object key = id instanceof DynamicObject ? ((DynamicObject) id).get("id") : id;
        table().remove(key == null ? 0L : Long.valueOf(key.toString()));
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject obj : loadDynamicObjectArray(filters)) {
            deleteOne(obj.get("id"));
        }
    }

    // ---- whole records ----

    private List<DynamicObject> matching(QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        synchronized (table()) {
            for (DynamicObject obj : table().values()) {
                if (QFilter.testAll(filters, obj)) {
                    result.add(obj.copy());
                }
            }
        }
        Map<String, DynamicObject> read = new HashMap<>();
        for (DynamicObject obj : result) {
            resolve(entityName, obj, read);
        }
        return result;
    }

    /** Fills the references of a copy read from the store; read holds this read's referenced records. */
    private static void resolve(String owner, DynamicObject obj, Map<String, DynamicObject> read) {
        for (Map.Entry<String, Object> field : obj.getValues().entrySet()) {
            Object value = field.getValue();
            String entity = REFERENCES.get(owner + "." + field.getKey());
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    resolve(field.getKey(), row, read);
                }
            } else if (value instanceof DynamicObject && entity != null) {
                long id = ((DynamicObject) value).getLong("id");
                DynamicObject record = read.get(entity + "#" + id);
                if (record == null) {
                    DynamicObject stored = STORE.getOrDefault(entity, Collections.emptyMap()).get(id);
                    record = stored == null ? (DynamicObject) value : stored.copy();
                    read.put(entity + "#" + id, record);
                    if (stored != null) {
                        resolve(entity, record, read);
                    }
                }
                field.setValue(record);
            }
        }
    }

    /**
     * The selected fields are ignored, and each match comes back as a whole copy of the stored
     * record in insertion order, unlike the platform, which loads only the named fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return matching(filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = matching(filters);
        sort(list, orderBy);
        return list.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] all = query(selectFields, filters, orderBy);
        return top >= 0 && top < all.length ? Arrays.copyOf(all, top) : all;
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return query(selectFields, filters);
    }

    public DynamicObject[] load(Object[] ids) {
        return loadDynamicObjectArray(ids);
    }

    public DynamicObject queryOne(Object id) {
        return loadSingle(id);
    }

    /**
     * The selected fields are ignored here too: the whole stored record is copied and its
     * references filled, as loadSingle does.
     */
    public DynamicObject queryOne(String selectFields, Object id) {
        return loadSingle(id);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> list = matching(filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject loadSingle(Object id) {
        return loadSingle(id, new HashMap<>());
    }

    private DynamicObject loadSingle(Object id, Map<String, DynamicObject> read) {
        if (id == null) {
            return null;
        }
        DynamicObject obj = table().get(id instanceof DynamicObject ? ((DynamicObject) id).getLong("id") : Long.valueOf(id.toString()));
        if (obj == null) {
            return null;
        }
        DynamicObject copy = obj.copy();
        resolve(entityName, copy, read);
        return copy;
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("", new QFilter[]{filter});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters, String orderBy) {
        return query("", filters, orderBy);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        List<DynamicObject> list = new ArrayList<>();
        Map<String, DynamicObject> read = new HashMap<>();
        for (Object id : ids) {
            DynamicObject obj = loadSingle(id, read);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public boolean isExists(Object id) {
        return loadSingle(id) != null;
    }

    public boolean isExists(QFilter[] filters) {
        return !matching(filters).isEmpty();
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public int count(QFilter[] filters) {
        return matching(filters).size();
    }

    // ---- flat rows ----

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        List<String[]> fields = parseFields(selectFields);
        for (DynamicObject obj : matching(filters)) {
            flatten(obj, fields, filters, rowType, rows);
        }
        sort(rows, orderBy);
        return rows;
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = queryOriginalCollection(selectFields, filters, orderBy);
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = queryOriginalCollection(selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOriginalOne(String selectFields, Object id) {
        return queryOriginalOne(selectFields, new QFilter[]{new QFilter("id", "=", id)});
    }

    /** Each selected field as {path, key}. */
    private static List<String[]> parseFields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        for (String part : selectFields.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String key = words.length > 1 ? words[words.length - 1] : words[0];
            fields.add(new String[]{words[0], key});
        }
        return fields;
    }

    /** Adds one flat row per row of the entry the selected fields go into (or one for the record). */
    private static void flatten(DynamicObject obj, List<String[]> fields, QFilter[] filters, DynamicObjectType rowType,
                                DynamicObjectCollection rows) {
        String entry = null;
        for (String[] field : fields) {
            int dot = field[0].indexOf('.');
            if (dot > 0 && obj.get(field[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                entry = field[0].substring(0, dot);
                break;
            }
        }
        if (entry == null) {
            rows.add(flatRow(obj, fields, rowType));
            return;
        }
        DynamicObjectCollection entryRows = obj.getDynamicObjectCollection(entry);
        for (DynamicObject entryRow : entryRows) {
            DynamicObject view = obj.copy();
            DynamicObjectCollection single = new DynamicObjectCollection(entryRows.getDynamicObjectType(), view);
            single.add(entryRow);
            view.set(entry, single);
            if (QFilter.testAll(filters, view)) {
                rows.add(flatRow(view, fields, rowType));
            }
        }
    }

    private static DynamicObject flatRow(DynamicObject obj, List<String[]> fields, DynamicObjectType rowType) {
        DynamicObject row = new DynamicObject(rowType);
        for (String[] field : fields) {
            Object value = obj.get(field[0]);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).get("id");
            }
            row.getValues().put(field[1], value);
            rowType.addProperty(field[1]);
        }
        return row;
    }

    private static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String name = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> one = (a, b) -> compareValues(a.get(name), b.get(name));
            if (desc) {
                one = one.reversed();
            }
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        list.sort(comparator);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).get("id");
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).get("id");
        }
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Every record of an entity, as copies (for tests and stand-in services). */
    public static List<DynamicObject> all(String entityName) {
        return new HRBaseServiceHelper(entityName).matching(null);
    }
}
