// Stand-in for the Kingdee Cosmic platform (kd.bos): function permissions, granted and checked in memory.
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionServiceHelper {

    private static final Set<String> GRANTS = ConcurrentHashMap.newKeySet();

    private PermissionServiceHelper() {
    }

    /** 1 when the user holds the permission item on the entity in the org, else 0. */
    public static int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId) {
        return GRANTS.contains(key(userId, orgId, entityNum, permItemId)) ? 1 : 0;
    }

    public static void grantFunctionPermission(long userId, long orgId, String entityNum, String permItemId) {
        GRANTS.add(key(userId, orgId, entityNum, permItemId));
    }

    /** Forgets every grant (between tests). */
    public static void clear() {
        GRANTS.clear();
    }

    private static String key(long userId, long orgId, String entityNum, String permItemId) {
        return userId + "|" + orgId + "|" + entityNum + "|" + permItemId;
    }
}
