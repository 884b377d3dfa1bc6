package common.plugin;

public enum PluginQuery {
    QUERY_ABILITY("ability"),
    QUERY_PLAY_URLS("playurls");

    private final String value;

    PluginQuery(String value) {
        this.value = value;
    }

    /**
     * @return the query named by the content's "query" value, null for any other value
     */
    public static PluginQuery parse(String value) {
        for (PluginQuery query : values()) {
            if (query.value.equals(value)) {
                return query;
            }
        }
        return null;
    }
}
