// Stand-in of the host platform: whether any stored object refers to a basedata object.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

/**
 * Scans every stored object of every entity, going down into entry rows, and answers true at the
 * first field that refers to entityName and holds pk.
 */
public class BaseDataRefrenceHelper {

    public static boolean isRefrenced(String entityName, Object pk) {
        for (String entity : Store.entities()) {
            for (DynamicObject obj : Store.rows(entity)) {
                if (refersTo(obj, entityName, pk)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refersTo(DynamicObject obj, String entityName, Object pk) {
        for (DynamicProperty prop : obj.getDataEntityType().getProperties().values()) {
            if ("entry".equals(prop.getType())) {
                for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
                    if (refersTo(row, entityName, pk)) {
                        return true;
                    }
                }
            } else if (entityName.equals(prop.getRefEntity())
                    && Query.values(obj, prop.getName(), null).stream().anyMatch(key -> Query.equal(key, pk))) {
                return true;
            }
        }
        return false;
    }
}
