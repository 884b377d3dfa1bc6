/*
 * Names four quality levels; desc returns each level's lowercase name, the same strings that key
 * the play URL map in QingTingTransition.
 */
package common.plugin;

public enum VideoDefinition {
    DEFINITION_LOW("low"),
    DEFINITION_NORMAL("normal"),
    DEFINITION_HIGH("high"),
    DEFINITION_SUPER("super");

    private final String desc;

    VideoDefinition(String desc) {
        this.desc = desc;
    }

    public String desc() {
        return desc;
    }
}
