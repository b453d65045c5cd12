// Replacement of the suite's common library: the settlement centres (clearing-house finance orgs) the current user may use.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;

public class SettleCenterHelper {

    /** The centres, with id, number and name, whose org the current user may use for the app, entity and permission item. */
    public static Set<DynamicObject> getAuthorizedSettleCenters(String appId, String entity, String permItem) {
        QFilter filter = new QFilter("finorgtype.type", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
        List<Long> orgIds = TmcOrgDataHelper.getNewAuthorizedBankOrgIdList(RequestContext.get().getCurrUserId(), appId, entity, permItem);
        if (orgIds != null) {
            filter.and(new QFilter("org", "in", orgIds));
        }
        return new LinkedHashSet<>(QueryServiceHelper.query("bd_finorginfo", "id,number,name", filter.toArray()));
    }

    /** The ids of those centres. */
    public static Set<Long> hasPermissionSettleCenter(String appId, String entity, String permItem) {
        return getAuthorizedSettleCenters(appId, entity, permItem).stream().map(c -> c.getLong("id")).collect(Collectors.toSet());
    }
}
