package android.compact.impl;

import java.io.Serializable;

/**
 * The payload the host and the plug-in share: it arrives as the "taskpayload" extra and goes back
 * to the host as JSON with state, ex and timestamp set.
 */
public class TaskPayload implements Serializable {
    private static final long serialVersionUID = 1L;
    public String identify;
    public String auth;
    public String type;
    public String cp;
    public String content;
    public int state;
    public String ex;
    public long timestamp;
}
