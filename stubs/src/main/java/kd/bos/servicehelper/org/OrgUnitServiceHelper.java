// Stand-in for the Kingdee Cosmic platform (kd.bos): org unit functions, read from bos_org objects in the store.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {

    /** True when the bos_org saved under orgId lists funcId in its field orgfunctions ("01,02"). */
    public static boolean checkOrgFunction(Long orgId, String funcId) {
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        String functions = org == null ? null : org.getString("orgfunctions");
        if (functions == null || funcId == null) {
            return false;
        }
        for (String code : functions.split(",")) {
            if (code.trim().equals(funcId.trim())) {
                return true;
            }
        }
        return false;
    }
}
