// Stand-in of the host platform: reads the schemas under metadata/ on the class path.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, EntityMetadataCache::read);
    }

    private static MainEntityType read(String name) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No schema metadata/" + name + ".json");
            }
            JSONObject schema = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField);
            MainEntityType type = new MainEntityType(name);
            type.setEntity(schema.getString("entity"));
            addFields(type, schema.getJSONObject("fields"));
            JSONObject controls = schema.getJSONObject("controls");
            if (controls != null) {
                controls.forEach((key, kind) -> type.getControls().put(key, kind.toString()));
            }
            addMap(schema.getJSONObject("operations"), type.getOperations());
            addMap(schema.getJSONObject("items"), type.getItems());
            JSONObject defaults = schema.getJSONObject("defaults");
            if (defaults != null) {
                type.getDefaults().putAll(defaults);
            }
            addStrings(schema.getJSONArray("plugins"), type.getPlugins());
            addStrings(schema.getJSONArray("listplugins"), type.getListPlugins());
            addStrings(schema.getJSONArray("filtercolumns"), type.getFilterColumns());
            return type;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addMap(JSONObject map, Map<String, String> target) {
        if (map != null) {
            map.forEach((key, value) -> target.put(key, value.toString()));
        }
    }

    private static void addStrings(JSONArray items, List<String> list) {
        if (items != null) {
            items.forEach(item -> list.add(item.toString()));
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            Object def = field.getValue();
            if (def instanceof JSONArray) {
                List<ValueMapItem> items = new ArrayList<>();
                for (Object pair : (JSONArray) def) {
                    JSONArray p = (JSONArray) pair;
                    items.add(new ValueMapItem(p.getString(0), new LocaleString(p.getString(1))));
                }
                type.addProperty(new ComboProp(key, items));
            } else if (def instanceof JSONObject) {
                DynamicObjectType rowType = new DynamicObjectType(key);
                addFields(rowType, ((JSONObject) def).getJSONObject("fields"));
                type.addProperty(new DynamicProperty(key, "entry", null, rowType));
            } else {
                String kind = def.toString();
                if (kind.endsWith("[]")) {
                    String ref = kind.substring(0, kind.length() - 2);
                    DynamicObjectType rowType = new DynamicObjectType(key);
                    rowType.addProperty(new DynamicProperty("fbasedataid", "basedata", ref, null));
                    type.addProperty(new DynamicProperty(key, "mulbasedata", ref, rowType));
                } else if (kind.matches("text|long|integer|decimal|date|boolean")) {
                    type.addProperty(new DynamicProperty(key, kind, null, null));
                } else {
                    type.addProperty(new DynamicProperty(key, "basedata", kind, null));
                }
            }
        }
    }
}
