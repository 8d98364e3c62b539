// Stand-in for the Kingdee Cosmic platform (kd.bos): application parameters kept in memory by (app, org, key).
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemParamServiceHelper {

    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    private SystemParamServiceHelper() {
    }

    /** The stored value, or null when none was saved. */
    public static Object loadAppParameterFromCache(String appId, long orgId, String key) {
        return PARAMS.get(key(appId, orgId, key));
    }

    /** Stores the value; null removes it. */
    public static void saveAppParameter(String appId, long orgId, String key, Object value) {
        if (value == null) {
            PARAMS.remove(key(appId, orgId, key));
        } else {
            PARAMS.put(key(appId, orgId, key), value);
        }
    }

    /** Forgets every parameter (between tests). */
    public static void clear() {
        PARAMS.clear();
    }

    private static String key(String appId, long orgId, String key) {
        return appId + "|" + orgId + "|" + key;
    }
}
