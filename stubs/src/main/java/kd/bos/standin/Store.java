// Stand-in of the host platform: the in-memory data of this JVM, entity by entity, seeded from JSON or by saving.
package kd.bos.standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class Store {

    /**
     * Rows by the table entity's name, then by key; each table's map keeps the order rows were
     * first stored, and everything lives only in this JVM until clear.
     */
    private static final Map<String, Map<Long, DynamicObject>> DATA = new HashMap<>();
    /** the last key given; keys lie above 2^31, as the host's do */
    private static long nextId = 1L << 31;

    public static synchronized void clear() {
        DATA.clear();
        Tables.clear();
        Operations.getLog().clear();
    }

    /**
     * Seeds the store from a JSON file or class path resource: {"entity": [{"id": 1, ...}], ...}; a key naming a
     * table of the database (t_...) fills that table instead.
     */
    public static synchronized void seed(String path) {
        try (InputStream in = open(path)) {
            JSONObject seed = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField);
            for (String entity : seed.keySet()) {
                if (entity.startsWith("t_")) {
                    Tables.seed(entity, seed.getJSONArray(entity));
                    continue;
                }
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
                for (Object row : seed.getJSONArray(entity)) {
                    save(fill(new DynamicObject(type), (JSONObject) row));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static InputStream open(String path) throws IOException {
        InputStream in = Store.class.getClassLoader().getResourceAsStream(path);
        return in != null ? in : new FileInputStream(path);
    }

    private static DynamicObject fill(DynamicObject obj, JSONObject row) {
        for (String key : row.keySet()) {
            DynamicProperty prop = obj.getDataEntityType().getProperty(key);
            if (prop == null) {
                throw new IllegalArgumentException("No property " + key + " in " + obj.getDataEntityType().getName());
            }
            Object value = row.get(key);
            switch (prop.getType()) {
                case "entry":
                case "mulbasedata":
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                    for (Object item : (JSONArray) value) {
                        DynamicObject newRow = rows.addNew();
                        if (item instanceof JSONObject) {
                            fill(newRow, (JSONObject) item);
                        } else {
                            newRow.set("fbasedataid", ((Number) item).longValue());
                        }
                    }
                    break;
                case "date":
                    obj.set(key, value == null ? null : parseDate(value.toString()));
                    break;
                case "basedata":
                    obj.set(key, value instanceof Number ? (Object) ((Number) value).longValue() : value);
                    break;
                default:
                    obj.set(key, value);
            }
        }
        return obj;
    }

    private static java.util.Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** Stores a copy of the object, giving it and its rows keys where they have none; returns its key. */
    public static synchronized Object save(DynamicObject obj) {
        assignIds(obj);
        DATA.computeIfAbsent(table(obj.getDataEntityType().getName()), k -> new LinkedHashMap<>()).put(obj.getLong("id"), obj.copy());
        return obj.getPkValue();
    }

    private static void assignIds(DynamicObject obj) {
        long id = obj.getLong("id");
        // A zero key gets the next counter value, and a larger given key lifts the counter: after
        // seeding key 2^31 + 5, the next new key is 2^31 + 6.
        if (id == 0L) {
            obj.set("id", ++nextId);
        } else if (id > nextId) {
            nextId = id;
        }
        for (DynamicProperty prop : obj.getDataEntityType().getProperties().values()) {
            if ("entry".equals(prop.getType())) {
                obj.getDynamicObjectCollection(prop.getName()).forEach(Store::assignIds);
            }
        }
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Map<Long, DynamicObject> rows = DATA.get(table(entity));
        return rows != null && rows.remove(toKey(pk)) != null;
    }

    /** A copy of the stored object of that key, as an object of the entity, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<Long, DynamicObject> rows = DATA.get(table(entity));
        DynamicObject obj = rows == null || pk == null ? null : rows.get(toKey(pk));
        return obj == null ? null : obj.copy(EntityMetadataCache.getDataEntityType(entity));
    }

    /** Copies of all stored objects of the entity, in the order they were first stored. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        DATA.getOrDefault(table(entity), new HashMap<>()).values().forEach(obj -> list.add(obj.copy(type)));
        return list;
    }

    /** Entities whose schemas name another entity share its rows. */
    private static String table(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getEntity();
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(DATA.keySet());
    }

    private static Long toKey(Object pk) {
        // A key given as an object is read through its own key, and text is read as a number, so
        // 12, 12L and "12" all reach the same row.
        return pk instanceof DynamicObject ? toKey(((DynamicObject) pk).getPkValue())
                : pk instanceof Number ? ((Number) pk).longValue() : new BigDecimal(pk.toString()).longValue();
    }
}
