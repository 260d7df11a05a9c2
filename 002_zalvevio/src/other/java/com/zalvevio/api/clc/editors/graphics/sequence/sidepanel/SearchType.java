/*
 * Lists the search modes of a sequence side panel. Each mode has a display name, HTML help text
 * and a flag for modes that apply only to multiple sequences. fromTypeName maps a display name
 * back to its constant.
 */
package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

public enum SearchType {
    SEQUENCE_TYPE       ("Sequence", "<html>Search for a specific sequence pattern. "
                                   + "For more advanced search <br>options use the motif search action in the toolbox.</html>"),
    ANNOTATION_TYPE     ("Annotation", "Search for text found in annotations."),
    POSITION_TYPE       ("Position", "<html>Use GenBank syntax to select a region on the sequence."
                                   + "<br><b>340..565</b> Select the region from position 340 to 565 (inclusive)."
                                   + "<br><b>complement(34..126)</b> Select the region from position 34 to 126 on the complementary strand.</html>"),
    NAME_TYPE           ("Name", "Search for sequence names.", true);

    
    public final String typeName;
    public final String htmlHelpText;
    /**
     * True only for NAME_TYPE; the two-argument constructor sets it to false.
     */
    public final boolean multiSequenceOnly;
    
    SearchType(String typeName, String htmlHelpText){
        this(typeName, htmlHelpText, false);
    }
    
    SearchType(String typeName, String htmlHelpText, boolean multiSequenceOnly) {
    	this.typeName = typeName;
        this.htmlHelpText = htmlHelpText;
        this.multiSequenceOnly = multiSequenceOnly;
    }
    
    /**
     * Scans for an exact, case-sensitive match on typeName, so "sequence" in lower case or a null
     * name gives null.
     */
    public static SearchType fromTypeName(String name) {
    	for (SearchType st : values()) {
    		if (st.typeName.equals(name)) {
    			return st;
    		}
    	}
		return null;
    }
    
	public String toString() {
		return "SearchType["+typeName+"]";
	}
}
