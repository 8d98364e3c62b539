package kd.scm.bid.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitHelper {

	/** 根组织 */
	public static final long ROOT_ORG_ID = 100000L;

	public static long getRootOrgId() {
		return ROOT_ORG_ID;
	}

	/**
	 * 获取组织所属的管控单元（bos_org.ctrlunit）
	 * @return id of the control-unit org, 0L when the org has none
	 */
	public static Long getOrgHasCuByOrgId(long orgId) {
		DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,ctrlunit",
				new QFilter[] { new QFilter("id", "=", orgId) });
		// Both an unknown org and an org without a control unit give 0L.
		if (org == null || org.get("ctrlunit") == null) {
			return 0L;
		}
		return org.getLong("ctrlunit");
	}
}
