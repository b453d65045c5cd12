// Stand-in of the host platform: the type of a data entity, built from a schema.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        properties.put("id", new DynamicProperty("id", "long", null, null));
    }

    public String getName() {
        return name;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propName) {
        return properties.get(propName);
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }
}
