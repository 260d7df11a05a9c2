/*
 * Holds one unit: the positions from start up to but not including end, its neighbours in the list
 * and an optional pairing partner. Size is end minus start, so a unit made with equal bounds, such
 * as a sentinel or a virtual unit, has size 0. The link setters write both directions at once but
 * leave a neighbour's old link untouched.
 */
package com.zalvevio.rna.editors.rnasecondary.model;

final class LinkedRnaSecondaryStructureUnit implements RnaSecondaryStructureUnit {

	LinkedRnaSecondaryStructureUnit(int sequencePositionStart, int sequencePositionEnd) {
		this.sequencePositionStart = sequencePositionStart;
		this.sequencePositionEnd = sequencePositionEnd;
	}

	public int getSequencePositionStart() {
		return sequencePositionStart;
	}

	public int getSequencePositionEnd() {
		return sequencePositionEnd;
	}

	public int getSize() {
		return sequencePositionEnd - sequencePositionStart;
	}

	public void setSequencePositionStart(int sequencePositionStart) {
		this.sequencePositionStart = sequencePositionStart;
	}

	public void setSequencePositionEnd(int sequencePositionEnd) {
		this.sequencePositionEnd = sequencePositionEnd;
	}

	LinkedRnaSecondaryStructureUnit getPrev() {
		return prev;
	}

	LinkedRnaSecondaryStructureUnit getNext() {
		return next;
	}

	/**
	 * Both tests are false for an unpaired unit, whatever the flag holds.
	 */
	public boolean isOpeningMatch() {
		return match != null && isOpeningMatch;
	}

	public boolean isClosingMatch() {
		return match != null && !isOpeningMatch;
	}

	public RnaSecondaryStructureUnit getMatch() {
		return match;
	}

	/**
	 * Needs a non-null argument, since it writes that unit's next field.
	 */
	void setPrev(LinkedRnaSecondaryStructureUnit prev) {
		prev.next = this;
		this.prev = prev;
	}

	void setNext(LinkedRnaSecondaryStructureUnit next) {
		next.prev = this;
		this.next = next;
	}

	/**
	 * Sets the partner's link back to this unit with the opposite flag, so opening and closing
	 * stay consistent on both sides; a null match clears only this side.
	 */
	void setMatch(LinkedRnaSecondaryStructureUnit match, boolean isOpening) {
		if (match != null) {
			match.match = this;
			match.isOpeningMatch = !isOpening;
		}
		this.match = match;
		this.isOpeningMatch = isOpening;
	}

	public String toString() {
		return "LinkedStructureUnit[" + sequencePositionStart + "-" + sequencePositionEnd + ", " + (match == null ? '-' : (isOpeningMatch ? '(' : ')')) + "]";
	}

	private int sequencePositionStart;
	private int sequencePositionEnd;
	private LinkedRnaSecondaryStructureUnit match;
	private boolean isOpeningMatch;
	private LinkedRnaSecondaryStructureUnit prev;
	private LinkedRnaSecondaryStructureUnit next;

}
