/*
 * Action key and value that mark a result bundle as a payload update.
 */
package common.plugin;

public interface PluginAction {
    public static final String ACTION_SET_TASK_PAYLOAD = "setTaskPayload";
    public static final String NAME = "action";
}
