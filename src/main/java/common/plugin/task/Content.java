package common.plugin.task;

/**
 * The payload's content JSON. The ids and fee stay as read, so that parseContent can tell a wrong
 * value from a missing one.
 */
public class Content {
    public Object channelId;
    public Object programId;
    public boolean isRadio;
    public Object fee;
    public String uin;
    public String utk;
    private String query;

    public String getQuery() {
        return query;
    }
}
