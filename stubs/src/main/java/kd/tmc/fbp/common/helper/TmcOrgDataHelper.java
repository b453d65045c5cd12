// Replacement of the suite's common library: the orgs a user may use, from the host's permissions.
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TmcOrgDataHelper {

    /** The orgs the user may use for the app, entity and permission item; null when the user may use all. */
    public static List<Long> getNewAuthorizedBankOrgIdList(Long userId, String appId, String entity, String permItem) {
        return PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, permItem);
    }

    /** The current org when the current user may use it for the app, entity and permission item; else null. */
    public static DynamicObject getCurrentPermOrg(String appId, String entity, String permItem) {
        long orgId = RequestContext.get().getOrgId();
        List<Long> orgIds = getNewAuthorizedBankOrgIdList(RequestContext.get().getCurrUserId(), appId, entity, permItem);
        return orgIds == null || orgIds.contains(orgId) ? BusinessDataServiceHelper.loadSingle(orgId, "bos_org") : null;
    }

    /** The orgs the current user may use for the app and entity; null when the user may use all. */
    public static List<Long> getAuthorizedOrgId(String appId, String entity) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entity, null);
    }
}
