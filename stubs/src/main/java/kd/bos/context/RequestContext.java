// Stand-in for the Kingdee Cosmic platform (kd.bos): who and where the current request runs (one context for the JVM).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static volatile RequestContext current = new RequestContext();

    private String userId = "1";
    private long orgId = 100000L;
    private String tenantId = "tenant";
    private String accountId = "account";
    private Lang lang = Lang.zh_CN;

    /** The current context; a default one (user 1, org 100000, zh_CN) exists from the start. */
    public static RequestContext get() {
        return current;
    }

    /** Makes ctx the current context; null restores a default one. */
    public static void set(RequestContext ctx) {
        current = (ctx == null) ? new RequestContext() : ctx;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
