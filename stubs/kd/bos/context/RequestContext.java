/* Stand-in for the host platform's API: the current user, org and tenant of a request, set by the host from the scenario. */
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private long userId = 1L;
    private long orgId = 100L;
    private kd.bos.lang.Lang lang = kd.bos.lang.Lang.zh_CN;

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public static void set(long userId, long orgId) {
        current = new RequestContext();
        current.userId = userId;
        current.orgId = orgId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getUserName() {
        return "user" + userId;
    }

    public String getAccountId() {
        return "host";
    }

    public String getTenantId() {
        return "host";
    }

    /** Makes a copy of the context the current one (on a worker thread). */
    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = new RequestContext();
        if (context != null) {
            copy.userId = context.userId;
            copy.orgId = context.orgId;
            copy.lang = context.lang;
        }
        current = copy;
        return copy;
    }

    public String getUserAgent() {
        return "host";
    }

    public kd.bos.lang.Lang getLang() {
        return lang;
    }

    public void setLang(kd.bos.lang.Lang lang) {
        this.lang = lang;
    }
}
