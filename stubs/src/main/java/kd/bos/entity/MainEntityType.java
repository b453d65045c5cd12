// Stand-in of the host platform: the type of an entity or form, read from metadata/<name>.json.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    /** keys of the form's controls that are not fields, with their kind */
    private final Map<String, String> controls = new LinkedHashMap<>();

    /** class names of the form's plug-ins */
    private final List<String> plugins = new ArrayList<>();

    /** class names of the plug-ins of the entity's list */
    private final List<String> listPlugins = new ArrayList<>();
    /** fields of the common filter columns of the entity's list */
    private final List<String> filterColumns = new ArrayList<>();
    /** default values of fields on new data */
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    /** the entity whose rows this one shares; null for its own */
    private String entity;
    /** kinds of the form's own operations: deleteentry, donothing */
    private final Map<String, String> operations = new LinkedHashMap<>();
    /** the operations that toolbar items run */
    private final Map<String, String> items = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, String> getControls() {
        return controls;
    }

    public Map<String, Object> getDefaults() {
        return defaults;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    public List<String> getFilterColumns() {
        return filterColumns;
    }

    /** The entity whose rows this one is stored with: the one its schema names, else itself. */
    public String getEntity() {
        return entity != null ? entity : getName();
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public Map<String, String> getOperations() {
        return operations;
    }

    public Map<String, String> getItems() {
        return items;
    }
}
