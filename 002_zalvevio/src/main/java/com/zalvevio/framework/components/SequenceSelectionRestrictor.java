/*
 * Limits a multi-select dialog to sequences: a type passes only if it is a Sequence subtype, every
 * object may be added, and a selection is accepted once it has at least the minimum number of
 * items.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.components.DefaultMultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

/**
 * Selection restrictor used for dialogs where the user need to select
 * (only) a given minimum number of sequences.
 * 
 */

public class SequenceSelectionRestrictor extends DefaultMultiSelectRestrictor {

	private int minCount = 0;
	private boolean enabled = true;

	public SequenceSelectionRestrictor(int min) {
		super();
		minCount = min;
	}

	/**
	 * When objects are present, only the first element is checked; a NucleotideSequence type with
	 * a protein first element returns false. Types that are not Sequence subtypes always return
	 * false.
	 */
	public boolean isTypeCompatible(ClcObject []objects, Class<?> type) {
		if (Sequence.class.isAssignableFrom(type)) {
			if (objects == null || objects.length == 0) {
				return true;
			}
			else if (NucleotideSequence.class.isAssignableFrom(type)
					&& (objects[0] instanceof NucleotideSequence)) {
				return true;
			}
			if (ProteinSequence.class.isAssignableFrom(type) 
					&& (objects[0] instanceof ProteinSequence)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean persistenceStructureSelected(PersistenceStructure selectedStruc) {
		// Passing null makes isTypeCompatible accept any Sequence subtype.
		return isTypeCompatible(null, selectedStruc.getType());
	}

	@Override
	public boolean canAddObject(ClcObject []selection, ClcObject object) {
		return true;
	}

	@Override
	public ClcIcon getIcon() {
		return EmptyIcon.getInstance();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getEnabled() {
		return enabled;
	}

	@Override
	public String getRestrictionDescription() {
		return "Select at least " + minCount + " sequence(s) of the same type";
	}

	/**
	 * Only the count is checked: with a minimum of 2, one selected item fails and two pass; a null
	 * array fails.
	 */
	@Override
	public boolean verifySelection(ClcObject[] selectedObjects) {
		if(selectedObjects == null)
			return false;
		return (selectedObjects.length >= minCount);
	}
}
