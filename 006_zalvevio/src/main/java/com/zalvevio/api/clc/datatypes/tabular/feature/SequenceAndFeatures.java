/*
 * Pairs one sequence and its position in iteration order with the features selected from it; the
 * table model returns these grouped inside SequencesAndFeatures.
 */
package com.zalvevio.api.clc.datatypes.tabular.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.List;

public class SequenceAndFeatures {
	private final int sequenceIndex;
	private final BasicSequence sequence;
	private final List<Feature> features;
	
	public SequenceAndFeatures(int sequenceIndex, BasicSequence sequence, List<Feature> features) {
		this.sequenceIndex = sequenceIndex;
		this.sequence = sequence;
		this.features = features;
	}

	public int getSequenceIndex() {
		return sequenceIndex;
	}

	public BasicSequence getSequence() {
		return sequence;
	}

	public List<Feature> getFeatures() {
		return features;
	}
}
