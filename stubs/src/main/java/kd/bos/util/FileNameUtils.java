// Stand-in for the Kingdee Cosmic platform (kd.bos): builds attachment storage paths from their parts.
package kd.bos.util;

public class FileNameUtils {

    private FileNameUtils() {
    }

    /** "/tenantId/accountId/id/fileName". */
    public static String getAttachmentFileName(String tenantId, String accountId, Object id, String fileName) {
        return join(tenantId, accountId, id, fileName);
    }

    /** "/tenantId/accountId/appId/formId/uid/fileName". */
    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId,
            String uid, String fileName) {
        return join(tenantId, accountId, appId, formId, uid, fileName);
    }

    private static String join(Object... parts) {
        StringBuilder path = new StringBuilder();
        for (Object part : parts) {
            path.append('/').append(part);
        }
        return path.toString();
    }
}
