// Stand-in of the host platform: org relations, from the seedable bos_orgrelation rows, and the functions of orgs,
// from the seeded codes of bos_org (orgfunctions, as "01,10").
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Store;

public class OrgUnitServiceHelper {

    /** The orgs of the view fromView that the org of that view is related to. */
    public static List<Long> getFromOrgs(String view, Long orgId, String fromView) {
        QFilter filter = new QFilter("view", "=", view).and("org", "=", orgId).and("fromview", "=", fromView);
        return QueryServiceHelper.query("bos_orgrelation", "fromorg", filter.toArray()).stream()
                .map(r -> r.getLong("fromorg")).collect(Collectors.toCollection(ArrayList::new));
    }

    /** Whether the org has that function. */
    public static boolean checkOrgFunction(Long orgId, String orgFunction) {
        DynamicObject org = Store.find("bos_org", orgId);
        return org != null && Arrays.asList(org.getString("orgfunctions").split(",")).contains(orgFunction);
    }
}
