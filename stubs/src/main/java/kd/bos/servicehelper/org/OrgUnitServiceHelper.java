// Stand-in of the host platform: the functions of orgs, from the seeded codes of bos_org (orgfunctions, as "01,10").
package kd.bos.servicehelper.org;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class OrgUnitServiceHelper {

    /** Whether the org has that function. */
    public static boolean checkOrgFunction(Long orgId, String orgFunction) {
        DynamicObject org = Store.find("bos_org", orgId);
        return org != null && Arrays.asList(org.getString("orgfunctions").split(",")).contains(orgFunction);
    }
}
