package common.plugin;

/**
 * Result states beside the error codes in {@link Constants}.
 */
public enum TaskPayloadState {
    SUCCESS(0),
    CURRENT_USR_NEED_PURCHASE(-13001),
    TARGET_PLUGIN_NOT_SUPPORT(-13002);

    private final int code;

    TaskPayloadState(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
