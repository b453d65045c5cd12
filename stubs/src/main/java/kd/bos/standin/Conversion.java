// Stand-in of the host platform: runs a conversion from a source entity to a target entity with a plug-in.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;

public class Conversion {

    private final BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs();
    private List<DynamicObject> sources;

    /**
     * Asks the plug-in for its row condition, picks the stored source objects that meet it (all when it sets
     * none), builds one target per source with the same-named fields copied, then hands the targets to the
     * plug-in's afterConvert. The targets are returned, not saved.
     */
    public List<DynamicObject> run(String sourceEntity, String targetEntity, AbstractConvertPlugIn plugIn) {
        plugIn.beforeBuildRowCondition(condition);
        sources = Query.load(sourceEntity, condition.getCustQFilters().toArray(new QFilter[0]));
        DynamicObjectType targetType = EntityMetadataCache.getDataEntityType(targetEntity);
        List<DynamicObject> targets = new ArrayList<>();
        ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet();
        for (DynamicObject source : sources) {
            DynamicObject target = new DynamicObject(targetType);
            for (DynamicProperty prop : targetType.getProperties().values()) {
                if (!"id".equals(prop.getName()) && !prop.isCollection() && source.containsProperty(prop.getName())) {
                    target.set(prop.getName(), source.get(prop.getName()));
                }
            }
            targets.add(target);
            targetSet.add(new ExtendedDataEntity(target));
        }
        plugIn.afterConvert(new AfterConvertEventArgs(targetSet));
        return targets;
    }

    public BeforeBuildRowConditionEventArgs getCondition() {
        return condition;
    }

    public List<DynamicObject> getSources() {
        return sources;
    }
}
