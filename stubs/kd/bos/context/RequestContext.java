// Stand-in for the Kingdee Cosmic platform: the current user and organisation, set by the runner from the scenario.
package kd.bos.context;

public class RequestContext {
    /**
     * One context is shared by all threads here; the platform keeps one per request thread.
     */
    private static RequestContext current = new RequestContext();
    private long currUserId;
    private String userName = "";
    private long orgId;
    private String tenantId = "tenant";
    private String accountId = "account";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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

    public String getAccountId() {
        return accountId;
    }

    /** The address of the web client (the host stand-in's loopback page root). */
    public String getClientFullContextPath() {
        return "http://127.0.0.1/ierp/";
    }

    /** The context of the current request (the run's). */
    public static RequestContext getOrCreate() {
        return get();
    }

    /** The user's session, in which the session stand-in keeps its attributes. */
    public String getGlobalSessionId() {
        return "session-" + currUserId;
    }
}
