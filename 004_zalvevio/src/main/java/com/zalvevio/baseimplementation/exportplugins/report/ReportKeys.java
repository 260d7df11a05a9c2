/*
 * Defines the keys used in the exported JSON document. Compound keys are built by join, which
 * links the parts with an underscore.
 */
package com.zalvevio.baseimplementation.exportplugins.report;

public class ReportKeys {
    /**
     * SEPARATOR is a compile-time constant, so it is already set when the constants below call
     * join during class initialization.
     */
    public static final String SEPARATOR = "_";
    
    public static final String HEADER = "header";
    public static final String DATA = "data";
    public static final String METADATA = "metadata";
    public static final String HISTORY = "history";
    
    public static final String SECTION = "section";
    public static final String FIGURE = "figure";
    public static final String TABLE = "table";
    public static final String TEXT = "text";
    
    /**
     * For example, SECTION_TITLE is "section_title", and X_AXIS_TITLE below is "x_axis_title".
     */
    public static final String SECTION_TITLE = join(SECTION, "title");
    public static final String SECTION_NUMBER = join(SECTION, "number");
    
    public static final String FIGURE_TITLE = join(FIGURE, "title");

    public static final String X_AXIS_TITLE = join("x", "axis", "title");
    public static final String Y_AXIS_TITLE = join("y", "axis", "title");
    public static final String LEGEND = "legend";
    /**
     * Equal to DATA: one names the document's top-level body, the other the data entry inside a
     * figure map.
     */
    public static final String DATA_FIELD = "data";
    public static final String FRONT_PAGE = join("front", "page");
    public static final String OTHER_DATA = join("other", "data");
    
    public static final String JSON_EXPORTER_VERSION = join("json", "exporter", "version");
    
    /**
     * A single part is returned unchanged, and no parts give an empty string.
     */
    public static final String join(String... strings) {
        return String.join(SEPARATOR, strings);
    }
}
