// Stand-in of the host platform: permissions from the seedable grants (perm_grant); a user with no grants has all.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgIds = getAllPermOrgs(userId, appId, entityNum, permItemId);
        return orgIds == null || !orgIds.isEmpty();
    }

    /**
     * The orgs the user may use for the app, entity and permission item (any item when null); null when the user
     * has no grants at all, that is all orgs. A grant with no app holds for every app.
     */
    public static List<Long> getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<DynamicObject> grants = Query.load("perm_grant", new QFilter("user", "=", userId).toArray());
        if (grants.isEmpty()) {
            return null;
        }
        return grants.stream()
                .filter(g -> entityNum.equals(g.getString("entity")) && (permItemId == null || permItemId.equals(g.getString("permitem")))
                        && (g.getString("app").isEmpty() || g.getString("app").equals(appId)))
                .map(g -> g.getLong("org")).distinct().collect(Collectors.toList());
    }
}
