// Stand-in of the host platform: org relations, from the seedable bos_orgrelation rows.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The orgs of the view fromView that the org of that view is related to. */
    public static List<Long> getFromOrgs(String view, Long orgId, String fromView) {
        QFilter filter = new QFilter("view", "=", view).and("org", "=", orgId).and("fromview", "=", fromView);
        return QueryServiceHelper.query("bos_orgrelation", "fromorg", filter.toArray()).stream()
                .map(r -> r.getLong("fromorg")).collect(Collectors.toCollection(ArrayList::new));
    }
}
