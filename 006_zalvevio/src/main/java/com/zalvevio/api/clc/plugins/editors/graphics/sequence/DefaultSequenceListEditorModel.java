/*
 * Editor model for a SequenceList. It builds its layout model with the list flag set, never locks
 * numbers and always reports wrap mode 0. Alphabet and feature types come from the list itself,
 * with the feature types read from its statistics rather than collected sequence by sequence.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.Collection;

/**
 * A default sequence list editor model
 *
 */
public class DefaultSequenceListEditorModel extends AbstractSequenceTypeEditorModel implements SequenceListEditorModel {
	private final SequenceList sequenceList;

	public DefaultSequenceListEditorModel(final SequenceList sequenceList) {
		super(sequenceList);
		this.sequenceList = sequenceList;
	}

	@Override
	public SequenceList getSequenceList() {
		return sequenceList;
	}

	@Override
	protected SequenceLayoutModel createSequenceLayoutModel() {
		// The anonymous subclass overrides the locked-numbers and wrap-mode settings, so whatever
		// the panel stores for them, a list always reports unlocked numbers and wrap mode 0.
		return new SequenceLayoutModel(isNucleotide(), true) {
			@Override
			public boolean isNumbersLocked() {
				return false;
			}

			@Override
			public int getWrapMode() {
				return 0;
			}
		};
	}

	@Override
	public Alphabet getAlphabet() {
		return sequenceList.getAlphabet();
	}

	@Override
	public Collection<String> getFeatureTypes() {
		return sequenceList.getStatistics().getFeatureTypes();
	}
}
