/*
 * Supplies the named SequenceNameFormatter presets used to label sequences. Each getter builds its
 * formatter on first request and caches it in a static field, so later calls return the same
 * instance. getDefaultFormatters groups six presets in a fixed order. getAllFormatters appends the
 * name-and-weight preset after those six, and reuses the default array's instances.
 */
package com.zalvevio.api.free.framework.projecttree;

import com.zalvevio.api.base.util.ArrayTools;

public final class SequenceNameFormatterTools {
	
	/**
	 * One cached preset per getter, null until that getter is first called.
	 */
	private static SequenceNameFormatter nameFormatter = null, nameWeightFormatter = null, 
		accessionFormatter = null, speciesFormatter = null,	commonSpeciesFormatter = null,
		speciesAndAccessionFormatter = null, commonSpeciesAndAccessionFormatter = null;
	
	/**
	 * Cached arrays returned directly to every caller, so any change a caller makes to an element
	 * is seen by all later callers.
	 */
	private static SequenceNameFormatter[] sequenceFormattersDefault = null, sequenceFormattersAll = null;

	
	private SequenceNameFormatterTools() {
	}
	
    public static SequenceNameFormatter getNameFormatter() {
        if (nameFormatter == null) {
            nameFormatter = new SequenceNameFormatter("Name", "@name@");
        }
        return nameFormatter;
    }

    public static SequenceNameFormatter getNameWeightFormatter() {
        if (nameWeightFormatter == null) {
            nameWeightFormatter = new SequenceNameFormatter("Name (weight)", "@name@@weight@");
        }
        return nameWeightFormatter;
    }

    public static SequenceNameFormatter getAccessionFormatter() {
        if (accessionFormatter == null) {
            accessionFormatter = new SequenceNameFormatter("Accession", "@accession@");
        }
        return accessionFormatter;
    }

    public static SequenceNameFormatter getSpeciesFormatter() {
        if (speciesFormatter == null) {
            // The braces make the italic markup depend on the tag. Since a missing Latin name
            // becomes NO_LABEL, the group is kept in practice and the label is "<html><i>No
            // label</i></html>".
            speciesFormatter = new SequenceNameFormatter("Latin name", "<html>{<i>@latinspecies@</i>}</html>");
        }
        return speciesFormatter;
    }

    public static SequenceNameFormatter getCommonSpeciesFormatter() {
        if (commonSpeciesFormatter == null) {
            commonSpeciesFormatter = new SequenceNameFormatter("Common name", "<html>{@commonspeciesifpossiblehtml@}</html>");
        }
        return commonSpeciesFormatter;
    }

    public static SequenceNameFormatter getSpeciesAndAccessionFormatter() {
        if (speciesAndAccessionFormatter == null) {
            speciesAndAccessionFormatter = new SequenceNameFormatter("Latin name (accession)",
            		"<html>{<i>@latinspecies@</i> }{(@accession@)}</html>");
        }
        return speciesAndAccessionFormatter;
    }

    public static SequenceNameFormatter getCommonSpeciesAndAccessionFormatter() {
        if (commonSpeciesAndAccessionFormatter == null) {
            commonSpeciesAndAccessionFormatter = new SequenceNameFormatter("Common name (accession)",
                    "<html>{@commonspeciesifpossiblehtml@ }{(@accession@)}</html>");
        }
        return commonSpeciesAndAccessionFormatter;
    }
    
    public static SequenceNameFormatter[] getDefaultFormatters() {
        if (sequenceFormattersDefault == null) {
        	// The order here is the order callers receive, so any list shown from it follows this
        	// sequence.
        	sequenceFormattersDefault = new SequenceNameFormatter[]{getNameFormatter(), getAccessionFormatter(), getSpeciesFormatter(), 
        			getSpeciesAndAccessionFormatter(), getCommonSpeciesFormatter(), getCommonSpeciesAndAccessionFormatter()};
        }
        return sequenceFormattersDefault;
    }

    public static SequenceNameFormatter[] getAllFormatters() {
        if (sequenceFormattersAll == null) {
        	// getNameWeightFormatter is placed after the defaults, giving seven formatters in all.
        	sequenceFormattersAll = (SequenceNameFormatter[]) ArrayTools.concatenate(SequenceNameFormatter.class,new SequenceNameFormatter[][]{getDefaultFormatters(), {getNameWeightFormatter()}});
        }
        return sequenceFormattersAll;
    }
}
