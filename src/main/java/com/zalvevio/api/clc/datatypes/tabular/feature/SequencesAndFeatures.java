package com.zalvevio.api.clc.datatypes.tabular.feature;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Selected features grouped by the sequence that holds them, one {@link SequenceAndFeatures} per
 * sequence. The sequence indices count either all sequences or only the special ones.
 */
public class SequencesAndFeatures extends AbstractCollection<SequenceAndFeatures> {

	private final List<SequenceAndFeatures> sequencesAndFeatures;
	private final boolean sequenceIndicesAbsolute;

	public SequencesAndFeatures(Collection<SequenceAndFeatures> sequencesAndFeatures, boolean sequenceIndicesAbsolute) {
		this.sequencesAndFeatures = Collections.unmodifiableList(new ArrayList<SequenceAndFeatures>(sequencesAndFeatures));
		this.sequenceIndicesAbsolute = sequenceIndicesAbsolute;
	}

	/**
	 * @return true if the sequence indices count all sequences, false if they count only the
	 *         special sequences.
	 */
	public boolean isSequenceIndicesAbsolute() {
		return sequenceIndicesAbsolute;
	}

	@Override
	public Iterator<SequenceAndFeatures> iterator() {
		return sequencesAndFeatures.iterator();
	}

	@Override
	public int size() {
		return sequencesAndFeatures.size();
	}
}
