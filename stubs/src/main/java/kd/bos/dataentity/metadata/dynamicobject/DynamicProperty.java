// Stand-in of the host platform: one field of a schema.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {

    private final String name;
    /** text, long, integer, decimal, date, boolean, basedata, mulbasedata or entry */
    private final String type;
    /** the referred entity of a basedata or multi-basedata field */
    private final String refEntity;
    /** the row type of an entry or multi-basedata field */
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String type, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isCollection() {
        return itemType != null;
    }
}
