package com.zalvevio.baseimplementation.exportplugins.report.map;

/**
 * These strings are the field names in the exported JSON. Renaming one changes the file format
 * seen by any consumer. Compound keys are built with merge, so they follow SEPARATOR.
 */
public class ExportJsonUtils {
    /**
     * Separator to combine words {@code ABC_DEF}
     */
    public static final String SEPARATOR = "_";
    /*
     * Main titles
     */
    /**
     * Header title.
     */
    public static final String HEADER = "header";
    /**
     * Data title.
     */
    public static final String DATA = "data";
    /**
     * Metadata title.
     */
    public static final String METADATA = "metadata";
    /**
     * History title.
     */
    public static final String HISTORY = "history";
    /*
     * Sub titles
     */
    /**
     * Section title.
     */
    public static final String SECTION = "section";
    /**
     * Figure title.
     */
    public static final String FIGURE = "figure";
    /**
     * Table title.
     */
    public static final String TABLE = "table";
    /**
     * Text title.
     */
    public static final String TEXT = "text";
    /*
     * Compound titles and other
     */
    /**
     * Section title {@code 'section_title'}.
     */
    public static final String SECTION_TITLE = merge(SECTION, "title");
    /**
     * Section number {@code 'section_number'}.
     */
    public static final String SECTION_NUMBER = merge(SECTION, "number");
    /**
     * Figure title {@code 'figure_title'}.
     */
    public static final String FIGURE_TITLE = merge(FIGURE, "title");
    /**
     * Figure axis X title {@code 'x_axis_title'}.
     */
    public static final String X_TITLE = merge("x", "axis", "title");
    /**
     * Figure axis Y title {@code 'y_axis_title'}.
     */
    public static final String Y_TITLE = merge("y", "axis", "title");
    /**
     * Figure legend {@code 'legend'}.
     */
    public static final String LEGEND = "legend";
    /**
     * Figure table {@code 'data'}.
     */
    public static final String FIGURE_TABLE = DATA;
    /**
     * JSON exporter version.
     */
    public static final String EXPORTER_VERSION = merge("json", "exporter", "version");
    /**
     * Front page {@code 'front_page'}.
     */
    public static final String FRONT_PAGE = merge("front", "page");
    /**
     * Other elements {@code 'other_data'}.
     */
    public static final String OTHER_DATA = merge("other", "data");

    /**
     * @param strings The words to merge
     * @return The words joined by the separator
     */
    public static final String merge(final String... strings) {
        // merge("x", "axis", "title") gives "x_axis_title"; a single word is returned unchanged.
        return String.join(SEPARATOR, strings);
    }
}
