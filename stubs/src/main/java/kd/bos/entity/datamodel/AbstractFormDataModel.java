// Stand-in of the host platform: the model of a form, built from its schema; it tells its listeners of changes.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** A new object holding the schema's default values. */
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        type.getDefaults().forEach((key, value) -> dataEntity.set(key, toFieldValue(type.getProperty(key), value)));
        dataChanged = false;
    }

    public void load(Object pk) {
        dataEntity = Store.find(type.getName(), pk);
        if (dataEntity == null) {
            throw new IllegalArgumentException("No " + type.getName() + " of key " + pk);
        }
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The entry that holds the field, or null for a field of the header. */
    public DynamicProperty getEntryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (DynamicProperty prop : type.getProperties().values()) {
            if ("entry".equals(prop.getType()) && prop.getItemType().getProperty(key) != null) {
                return prop;
            }
        }
        throw new IllegalArgumentException("No field " + key + " in " + type.getName());
    }

    @Override
    public Object getValue(String key) {
        DynamicProperty entry = getEntryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry.getName()));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicProperty entry = getEntryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObject rowEntity = getEntryRowEntity(entry.getName(), row);
        return rowEntity == null ? null : rowEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicProperty entry = getEntryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry.getName()));
    }

    /**
     * Sets a field: basedata take an object or a key, multi-basedata keys or objects. Unless the value is unchanged
     * or the model is between beginInit and endInit, the listeners are told.
     */
    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty entry = getEntryOf(key);
        DynamicObject target = entry == null ? dataEntity : getEntryRowEntity(entry.getName(), row);
        DynamicProperty prop = target.getDataEntityType().getProperty(key);
        Object old = target.get(key);
        target.set(key, toFieldValue(prop, value));
        Object now = target.get(key);
        if (same(old, now)) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(row, target, old, now)});
            new ArrayList<>(listeners).forEach(l -> l.propertyChanged(args));
        }
    }

    private static boolean same(Object old, Object now) {
        if (old instanceof DataEntityBase || old instanceof Collection || now instanceof DataEntityBase || now instanceof Collection) {
            return Objects.equals(keys(old), keys(now));
        }
        return old == null || now == null ? old == now : Query.equal(old, now);
    }

    private static Object keys(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream()
                    .map(r -> r.containsProperty("fbasedataid") ? Query.values(r, "fbasedataid", null).get(0) : r.getPkValue())
                    .collect(Collectors.toList());
        }
        return null;
    }

    private static Object toFieldValue(DynamicProperty prop, Object value) {
        if ("basedata".equals(prop.getType()) && value != null && !(value instanceof DynamicObject)) {
            return Store.find(prop.getRefEntity(), value);
        }
        if ("mulbasedata".equals(prop.getType()) && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(prop.getItemType());
            for (Object item : value == null ? new ArrayList<>() : QFilter.values(value)) {
                rows.addNew().set("fbasedataid", item instanceof DynamicObject ? item : Store.find(prop.getRefEntity(), item));
            }
            return rows;
        }
        return value;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** The focused row: the one last focused while it exists, else the first; -1 without rows. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int row = currentRows.getOrDefault(entryKey, 0);
        return row < getEntryRowCount(entryKey) ? row : getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /** The stand-in's entries are the data itself, so rows changed in place need no refresh. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[setter.getRows().size()];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFields().size(); f++) {
                String field = setter.getFields().get(f);
                row.set(field, toFieldValue(row.getDataEntityType().getProperty(field), values[f]));
            }
            rows.add(row);
            indexes[i] = rows.size() - 1;
        }
        dataChanged = true;
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /** The stand-in's data always holds its entries. */
    @Override
    public DynamicObject getDataEntity(boolean includeEntryData) {
        return dataEntity;
    }
}
