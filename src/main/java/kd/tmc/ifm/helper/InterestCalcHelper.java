package kd.tmc.ifm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计息工具
 */
public class InterestCalcHelper {

    /**
     * 查询账户对应的计息对象，无则返回null
     */
    public static DynamicObject queryIntObject(DynamicObject bankAcct) {
        if (bankAcct == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("ifm_intobject", "id,intobject,intinneracct",
                new QFilter("intobject", "=", bankAcct.getPkValue()).toArray());
    }
}
