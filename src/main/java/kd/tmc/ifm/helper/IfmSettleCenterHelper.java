/*
 * Builds the ids of settlement centres that a user may use and that have been started. It combines
 * three lookups into one bd_finorginfo query: finance orgs of the clearing-house type, narrowed to
 * the orgs the user is permitted, and then to the centres whose ifm_settcentersetting row has the
 * started use status.
 */
package kd.tmc.ifm.helper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.UseStatusEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 结算中心工具
 */
public class IfmSettleCenterHelper {

    /**
     * 用户有权使用且已在结算中心设置中启用的结算中心
     */
    public static List<Long> getAuthorizedRegisteredSettleCenterIds(Long userId, String appId, String entity, String permItem) {
        // Each later condition is ANDed onto this one filter, so each narrowing step can only
        // remove centres.
        QFilter filter = new QFilter("finorgtype.type", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
        // 人员权限，为空则不限
        List<Long> orgIds = TmcOrgDataHelper.getNewAuthorizedBankOrgIdList(userId, appId, entity, permItem);
        // A null permission list means no limit, so the org condition is left off entirely.
        if (orgIds != null) {
            filter.and(new QFilter("org", "in", orgIds));
        }
        // 已启用的结算中心
        Set<Long> startedIds = QueryServiceHelper.query("ifm_settcentersetting", "settlecenter",
                new QFilter("usestatus", "=", UseStatusEnum.STARTED.getValue()).toArray())
                .stream().map(s -> s.getLong("settlecenter")).collect(Collectors.toSet());
        // The started ids come from the settings table, which is not narrowed by user, so a
        // permitted centre with no started setting row is dropped.
        filter.and(new QFilter("id", "in", startedIds));
        return QueryServiceHelper.query("bd_finorginfo", "id", filter.toArray())
                .stream().map(c -> c.getLong("id")).collect(Collectors.toList());
    }
}
