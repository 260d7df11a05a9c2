/*
 * Editor model for a single Sequence. The alphabet and the feature types offered in the feature
 * panels are taken directly from that sequence, while layout and the other side-panel behaviour
 * come from the linear model base class.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;

import java.util.Collection;

/**
 * A default sequence editor model.
 * 
 */
public class DefaultSequenceEditorModel extends AbstractLinearSequenceTypeEditorModel implements SequenceEditorModel {
	/**
	 * Also passed to the superclass as the edited object; it is kept here typed so the getters
	 * need no cast.
	 */
	private final Sequence sequence;

	public DefaultSequenceEditorModel(final Sequence sequence) {
		super(sequence);
		this.sequence = sequence;
	}

	@Override
	public Sequence getSequence() {
		return sequence;
	}

	@Override
	public Alphabet getAlphabet() {
		return sequence.getAlphabet();
	}

	@Override
	public Collection<String> getFeatureTypes() {
		return FeatureTools.getTypes(sequence);
	}
}
