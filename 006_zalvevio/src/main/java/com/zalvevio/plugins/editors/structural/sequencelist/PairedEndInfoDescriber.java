/*
 * Turns a list's paired-end settings into lines of display text, used by the info panel to build
 * its labels.
 */
package com.zalvevio.plugins.editors.structural.sequencelist;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class PairedEndInfoDescriber {

	// Class constants
	public static final String PAIRED = "Paired sequences";
	public static final String UNPAIRED = "Unpaired sequences";

	// Methods
	public static List<String> getLines(NucleotideSequenceList list) {
		// A valid paired list gives three lines: the PAIRED label, the distances and the
		// orientation. Any other list gives the single UNPAIRED line.
		if (PairedSequenceListTools.isValidPairedSequenceList(list)) {
			return Arrays.asList(PAIRED, formatDistance(list), formatReadOrientation(list));
		}
		return Collections.singletonList(UNPAIRED);
	}

	public static String formatDistance(NucleotideSequenceList list) {
		int minDistance = PairedSequenceListTools.getMinDistance(list);
		int maxDistance = PairedSequenceListTools.getMaxDistance(list);
		// For distances 200 and 400 this gives "Minimum distance: 200, Maximum distance: 400";
		// MessageFormat formats numbers by locale, so 1500 may appear as "1,500".
		return MessageFormat.format("Minimum distance: {0}, Maximum distance: {1}",minDistance,maxDistance);
	}
	
	public static String formatReadOrientation(NucleotideSequenceList list) {
		PairedSequenceListTools.ReadOrientation readOrientation = PairedSequenceListTools.getReadOrientation(list);
		// Non-numeric arguments are rendered by MessageFormat through their toString.
		return MessageFormat.format("Read orientation: {0}", readOrientation);
	}

}
