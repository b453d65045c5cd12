/*
 * Looks up an accounting organization's account book with one gl_accountbook query on org, reading
 * only the id, org and accounttable fields.
 */
package kd.tmc.ifm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 总账工具
 */
public class GLBalanceHelper {

    /**
     * 核算组织的账簿，无则返回null
     */
    public static DynamicObject getAccountBook(Long orgId) {
        return BusinessDataServiceHelper.loadSingle("gl_accountbook", "id,org,accounttable",
                new QFilter("org", "=", orgId).toArray());
    }
}
