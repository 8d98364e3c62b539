package kd.scm.bid.common.constant;

/**
 * Form ids of the tendering apps: "bid" (招标) or "rebm" (房地产招采).
 */
public class FormTypeConstants {

	/**
	 * @param key form key without app prefix, e.g. "project"
	 * @param caller the calling class; a class of the rebm app gets the "rebm_" form
	 * @return e.g. "bid_project"
	 */
	public static String getFormConstant(String key, Class<?> caller) {
		String appId = "bid";
		// Matches "rebm" anywhere in the fully qualified name, package included, in any case. A
		// null caller gets "bid".
		if (caller != null && caller.getName().toLowerCase().contains("rebm")) {
			appId = "rebm";
		}
		return appId + "_" + key;
	}
}
