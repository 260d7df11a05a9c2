/*
 * Collects labelled chunks of aligned data into an AlignmentBuilder set up with the given
 * alphabet. Each new label gets the next sequence number in first-seen order, and repeated labels
 * add to the same sequence. Call append for all data first, then getAlignment, which finishes the
 * builder and names each sequence from its number.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.nexus;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collater of aligned sequence data.
 */
final class AlignedMatrix {
	private final AlignmentBuilder builder;
	private final Map<String, Integer> nameToNumber = new HashMap<String, Integer>();
	private final List<String> numberToName = new ArrayList<String>();

	public AlignedMatrix(Alphabet alphabet) {
		builder = FactoryManager.getInstance().getAlignmentFactory().createBuilder();
		builder.init(alphabet);
	}

	public void append(String label, String data, char matchSymbol) {
		int sequenceNumber = getSequenceNumber(label);
		// Only the first label seen (number 0) is added without the match symbol; every later
		// sequence passes it.
		if (sequenceNumber == 0) {
			builder.addInfo(sequenceNumber, data);
		} else {
			builder.addInfo(sequenceNumber, data, matchSymbol);
		}
	}

	public Alignment getAlignment() {
		Alignment alignment = builder.finish();

		for (int i = 0; i < alignment.getSequenceCount(); i++) {
			alignment.getSequence(i).setName(getSequenceName(i));
		}
		return alignment;
	}

	private int getSequenceNumber(String sequenceName) {
		Integer i = nameToNumber.get(sequenceName);
		if (i == null) {
			// The new number equals the map size, so labels "a", "b", "a" map to 0, 1, 0, and
			// numberToName's index stays equal to the number.
			i = nameToNumber.size();
			nameToNumber.put(sequenceName, i);
			numberToName.add(sequenceName);
		}
		return i;
	}

	private String getSequenceName(int sequenceNumber) {
		return numberToName.get(sequenceNumber);
	}
}
