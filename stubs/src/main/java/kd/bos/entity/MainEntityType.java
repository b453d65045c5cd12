// Stand-in of the host platform: the type of an entity or form, read from metadata/<name>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    /** keys of the form's controls that are not fields, with their kind */
    private final Map<String, String> controls = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, String> getControls() {
        return controls;
    }
}
