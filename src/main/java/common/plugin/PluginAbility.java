package common.plugin;

/**
 * Abilities are bit flags; the host reads their sum from ex.ability.
 */
public class PluginAbility {
    public static final int CAN_QUERY_PLAY_URL = 1;

    public static int format(int... abilities) {
        int ability = 0;
        for (int a : abilities) {
            ability |= a;
        }
        return ability;
    }
}
