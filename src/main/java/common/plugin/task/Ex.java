/*
 * A holder filled through setters and written into payload.ex as JSON. It carries a version
 * string, one URL list per quality, the list of quality names and the ability bit sum.
 */
package common.plugin.task;

import java.util.List;

/**
 * The result that goes into payload.ex as JSON.
 */
public class Ex {
    private String ver;
    private List<String> lowDefList;
    private List<String> normalDefList;
    /**
     * The JSON key follows this field's spelling exactly, and the service tests read hightDefList.
     */
    private List<String> hightDefList;
    private List<String> superDefList;
    /**
     * An ability query leaves this unset, and the tests expect the key to be absent from ex.
     */
    private List<String> definitionList;
    private int ability;

    /**
     * Builds a new instance on each call, so setters used on one result never touch another.
     */
    public static Ex EMPTY() {
        return new Ex();
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public void setLowDefList(List<String> lowDefList) {
        this.lowDefList = lowDefList;
    }

    public void setNormalDefList(List<String> normalDefList) {
        this.normalDefList = normalDefList;
    }

    public void setHightDefList(List<String> hightDefList) {
        this.hightDefList = hightDefList;
    }

    public void setSuperDefList(List<String> superDefList) {
        this.superDefList = superDefList;
    }

    public void setDefinitionList(List<String> definitionList) {
        this.definitionList = definitionList;
    }

    public void setAbility(int ability) {
        this.ability = ability;
    }
}
