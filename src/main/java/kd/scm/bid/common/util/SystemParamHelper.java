package kd.scm.bid.common.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数
 */
public class SystemParamHelper {

	/**
	 * @return true when the parameter is on (Boolean true, "1" or "true")
	 */
	public static boolean getSystemParameter(String appId, Long orgId, String key) {
		Object value = getSystemParameterValue(appId, orgId, key);
		if (value instanceof Boolean) {
			// A Boolean value is returned as is.
			return (Boolean) value;
		}
		if (value == null) {
			return false;
		}
		String text = value.toString().trim();
		// The text is trimmed and compared. " TRUE " and "1" are on; "0", "yes" and "" are off.
		return "1".equals(text) || "true".equalsIgnoreCase(text);
	}

	/**
	 * @param orgId null means the root org
	 * @return the stored value, or null when not set
	 */
	public static Object getSystemParameterValue(String appId, Long orgId, String key) {
		// A null org reads the parameter at the root org, 100000.
		long org = orgId == null ? OrgUnitHelper.getRootOrgId() : orgId;
		return SystemParamServiceHelper.loadAppParameterFromCache(appId, org, key);
	}
}
