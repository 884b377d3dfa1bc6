/*
 * Method name passed to the host provider's call, plus its key name.
 */
package common.plugin;

public interface PluginMethod {
    public static final String METHOD_SEND_MESSAGES_TO_HOST = "sendMessagesToHost";
    public static final String NAME = "method";
}
