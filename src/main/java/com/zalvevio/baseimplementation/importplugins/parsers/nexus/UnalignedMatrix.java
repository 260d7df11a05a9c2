package com.zalvevio.baseimplementation.importplugins.parsers.nexus;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collater of unaligned sequence data: one sequence per label, with the rows of the same label
 * appended to each other.
 */
final class UnalignedMatrix {
	private final Alphabet alphabet;
	/**
	 * Labels keep the order in which they were first seen.
	 */
	private final Map<String, SequenceBuilder> builders = new LinkedHashMap<String, SequenceBuilder>();
	private final Map<String, Object> sequences = new LinkedHashMap<String, Object>();

	public UnalignedMatrix(Alphabet alphabet) {
		this.alphabet = alphabet;
	}

	public void append(String label, String data) {
		SequenceBuilder builder = builders.get(label);
		if (builder == null) {
			builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
			builder.setAlphabet(alphabet);
			builders.put(label, builder);
		}
		builder.addSequenceData(data);
	}

	/**
	 * Builds a sequence, named by its label, for every label appended so far.
	 */
	public void finish() {
		for (Map.Entry<String, SequenceBuilder> entry : builders.entrySet()) {
			SequenceBuilder builder = entry.getValue();
			builder.setName(entry.getKey());
			Sequence sequence = builder.finish();
			sequences.put(entry.getKey(), sequence);
		}
		builders.clear();
	}

	/**
	 * @return the finished sequences by label, in the order the labels were first seen
	 */
	public Map<String, Object> getMap() {
		return sequences;
	}
}
