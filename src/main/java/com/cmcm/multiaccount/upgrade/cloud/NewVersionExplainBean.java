package com.cmcm.multiaccount.upgrade.cloud;

/**
 * One language's lines of the new version's explanation in the popup settings; field names match
 * the JSON keys.
 */
public class NewVersionExplainBean {
    /**
     * There are no setters; JSON binding fills the fields, and a key missing from the JSON leaves
     * its field null.
     */
    private String language;
    private String exampleA;
    private String exampleB;
    private String exampleC;

    public String getLanguage() {
        return language;
    }

    public String getExampleA() {
        return exampleA;
    }

    public String getExampleB() {
        return exampleB;
    }

    public String getExampleC() {
        return exampleC;
    }
}
