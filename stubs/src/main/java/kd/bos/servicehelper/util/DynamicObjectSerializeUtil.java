// Stand-in of the host platform: data entities as JSON, their basedata as keys.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Query;

public class DynamicObjectSerializeUtil {

    /** A JSON array of the objects, each a map of the type's fields. */
    public static String serialize(Object[] objs, DynamicObjectType type) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object obj : objs) {
            Map<String, Object> row = new LinkedHashMap<>();
            type.getProperties().values().stream().filter(p -> !"entry".equals(p.getType())).forEach(p -> {
                List<Object> values = Query.values((DynamicObject) obj, p.getName(), null);
                row.put(p.getName(), p.isCollection() ? values : values.isEmpty() ? null : values.get(0));
            });
            rows.add(row);
        }
        return JSON.toJSONString(rows);
    }
}
