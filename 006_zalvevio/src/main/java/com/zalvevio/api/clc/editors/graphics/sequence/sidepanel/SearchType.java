/*
 * Lists the search modes, each with a display name, HTML help text and a flag for whether the mode
 * exists only when several sequences are shown. SearchModel reads the flag when loading saved
 * state. fromTypeName maps a display name back to its constant.
 */
package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

public enum SearchType {
    SEQUENCE_TYPE("Sequence", "<html>Search for a specific sequence pattern. For more advanced search <br>" +
            "options use the motif search action in the toolbox.</html>"),
    ANNOTATION_TYPE("Annotation", "Search for text found in annotations."),
    POSITION_TYPE("Position", "<html>Use GenBank syntax to select a region on the sequence.<br>" +
            "<b>340..565</b> Select the region from position 340 to 565 (inclusive).<br>" +
            "<b>complement(34..126)</b> Select the region from position 34 to 126 on the " +
            "complementary strand.</html>"),
    /**
     * The only constant with multiSequenceOnly set; the two-argument constructor defaults the flag
     * to false.
     */
    NAME_TYPE("Name", "Search for sequence names.", true);
    
    public final String typeName;
    public final String htmlHelpText;
    public final boolean multiSequenceOnly;
    
    SearchType(String typeName, String htmlHelpText) {
        this(typeName, htmlHelpText, false);
    }
    
    SearchType(String typeName, String htmlHelpText, boolean multiSequenceOnly) {
        this.typeName = typeName;
        this.htmlHelpText = htmlHelpText;
        this.multiSequenceOnly = multiSequenceOnly;
    }
    
    /**
     * Exact, case-sensitive match on typeName, returning null when nothing matches. For example
     * "Position" gives POSITION_TYPE, but "POSITION_TYPE" gives null.
     */
    public static SearchType fromTypeName(String typeName) {
        for (SearchType st : SearchType.values()) {
            if (st.typeName.equals(typeName)) {
                return st;
            }
        }
        return null;
    }

    /**
     * Shows the display name, for example "SearchType[Name]". This differs from name(), which is
     * what SearchModel stores.
     */
    @Override
    public String toString() {
        return "SearchType[" + typeName + "]";
    }    
}
