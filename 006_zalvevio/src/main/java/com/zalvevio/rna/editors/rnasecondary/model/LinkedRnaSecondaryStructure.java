/*
 * Turns a pairing structure over a sequence into a doubly linked list of units framed by start and
 * end sentinels, then optionally regularizes the list and derives link, loop and stem elements
 * from it. A run of unpaired positions becomes one unit, and stacked closing pairs whose openings
 * sit side by side become one unit on each side. A cursor marks a gap by holding the unit before
 * it, with the start sentinel meaning the very beginning. The two insert methods splice zero-size
 * units into the list and keep unitCount in step. getLink, getLoops, getStems and toString read
 * from the analyzer, so they need a structure built with analysis on.
 */
package com.zalvevio.rna.editors.rnasecondary.model;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.awt.geom.AffineTransform;
import java.util.List;
import java.util.Stack;

public final class LinkedRnaSecondaryStructure implements MutableRnaSecondaryStructure {

	public LinkedRnaSecondaryStructure(Sequence sequence, RnaStructure structure) {
		this(sequence, structure, true, true);
	}

	/**
	 * Parsing comes first because the regularizer and the analyzer both walk the parsed list;
	 * analysis runs last so it sees the list as the regularizer leaves it.
	 */
	LinkedRnaSecondaryStructure(Sequence sequence, RnaStructure structure, boolean regularize, boolean analyze) {
		this.sequence = sequence;
		this.structure = structure;
		// Each opening unit is paired with this placeholder until its closing partner is parsed,
		// which gives it a non-null match so collapse never merges it with a following unpaired
		// run.
		matchPlaceholder = new LinkedRnaSecondaryStructureUnit(Integer.MIN_VALUE, Integer.MIN_VALUE);
		// Sentinels have equal bounds, so their size is zero and collapse never merges them.
		startSentinel = new LinkedRnaSecondaryStructureUnit(Integer.MIN_VALUE, Integer.MIN_VALUE);
		endSentinel = new LinkedRnaSecondaryStructureUnit(Integer.MIN_VALUE, Integer.MIN_VALUE);
		parse(structure);
		if (regularize) {
			RnaSecondaryStructureRegularizer.regularize(this);
		}
		if (analyze) {
			this.analyzer = new RnaSecondaryStructureAnalyzer(this);
		} else {
			this.analyzer = null;
		}
	}

	public void insertVirtualUnit(final RnaSecondaryStructureCursor cursor) {
		checkCursor(cursor);
		final int sequencePosition;
		// The new unit sits at the end of the unit before the cursor, else at the start of the
		// unit after it, else at 0 for an empty list; for a cursor between units 3-5 and 5-7 that
		// is position 5, giving the zero-size unit 5-5.
		if (cursor.hasPrev()) {
			sequencePosition = cursor.getPrev().getSequencePositionEnd();
		} else if (cursor.hasNext()) {
			sequencePosition = cursor.getNext().getSequencePositionStart();
		} else {
			sequencePosition = 0;
		}
		LinkedRnaSecondaryStructureUnit prev = ((LinkedSecondaryStructureCursor) cursor).prev;
		LinkedRnaSecondaryStructureUnit next = prev.getNext();
		LinkedRnaSecondaryStructureUnit current = new LinkedRnaSecondaryStructureUnit(sequencePosition, sequencePosition);
		// setPrev also points prev forward to the new unit and setNext points next back to it, so
		// both calls are needed to splice it in.
		current.setPrev(prev);
		current.setNext(next);
		unitCount += 1;
	}

	public void insertVirtualMatchInside(final RnaSecondaryStructureCursor left, final RnaSecondaryStructureCursor right) {
		checkCursor(left);
		checkCursor(right);
		// The left unit takes the start of the unit after the left cursor and the right unit the
		// end of the unit before the right cursor; a missing neighbour at either end of the list
		// falls back to the other side's value, and to 0 when neither exists.
		final int leftSequencePosition = left.getNext() == null ? (right.getPrev() == null ? 0 : right.getPrev().getSequencePositionEnd()) : left.getNext()
				.getSequencePositionStart();
		final int rightSequencePosition = right.getPrev() == null ? (left.getNext() == null ? 0 : left.getNext().getSequencePositionStart()) : right.getPrev()
				.getSequencePositionEnd();
		LinkedRnaSecondaryStructureUnit prev = ((LinkedSecondaryStructureCursor) left).prev;
		LinkedRnaSecondaryStructureUnit next = ((LinkedSecondaryStructureCursor) right).prev.getNext();
		// Captured before relinking because setPrev below overwrites prev's forward link; both
		// stay null when the cursors share a gap and nothing lies between them.
		final LinkedRnaSecondaryStructureUnit oldLeftNext = prev.getNext() == next ? null : prev.getNext();
		final LinkedRnaSecondaryStructureUnit oldRightPrev = prev.getNext() == next ? null : next.getPrev();
		LinkedRnaSecondaryStructureUnit currentLeft = new LinkedRnaSecondaryStructureUnit(leftSequencePosition, leftSequencePosition);
		LinkedRnaSecondaryStructureUnit currentRight = new LinkedRnaSecondaryStructureUnit(rightSequencePosition, rightSequencePosition);
		// First link the pair straight between prev and next and to each other, which is already
		// final when nothing lies between the cursors.
		currentLeft.setPrev(prev);
		currentRight.setNext(next);

		currentLeft.setNext(currentRight);
		currentLeft.setMatch(currentRight, true);

		prev = currentLeft;
		next = currentRight;
		// Otherwise put the enclosed run back inside the pair: with units A B C, a left cursor
		// after A and a right cursor after B, the list becomes A, left, B, right, C, with the pair
		// matched around B.
		if (oldLeftNext != null) {
			prev.setNext(oldLeftNext);
			next.setPrev(oldRightPrev);
		}
		unitCount += 2;
	}

	public RnaSecondaryStructureCursor getCursorBeforeStart() {
		return new LinkedSecondaryStructureCursor(this, startSentinel);
	}

	public RnaSecondaryStructureCursor getCursorAfterEnd() {
		// Holds the last real unit, or the start sentinel when the list is empty, since a cursor
		// may never hold the end sentinel.
		return new LinkedSecondaryStructureCursor(this, endSentinel.getPrev());
	}

	public RnaSecondaryStructureCursor getCursorBefore(RnaSecondaryStructureUnit unit) {
		checkUnit(unit);
		return new LinkedSecondaryStructureCursor(this, ((LinkedRnaSecondaryStructureUnit) unit).getPrev());
	}

	public RnaSecondaryStructureCursor getCursorAfter(RnaSecondaryStructureUnit unit) {
		checkUnit(unit);
		return new LinkedSecondaryStructureCursor(this, (LinkedRnaSecondaryStructureUnit) unit);
	}

	/**
	 * Checks only the class, not that the unit belongs to this structure.
	 */
	private static void checkUnit(RnaSecondaryStructureUnit unit) {
		if (!(unit instanceof LinkedRnaSecondaryStructureUnit)) {
			throw new IllegalArgumentException("unknown unit " + unit);
		}
	}

	private void checkCursor(RnaSecondaryStructureCursor cursor) {
		// A cursor from another structure is refused because its units are not in this list.
		if (!(cursor instanceof LinkedSecondaryStructureCursor) || ((LinkedSecondaryStructureCursor) cursor).structure != this) {
			throw new IllegalArgumentException("unknown cursor " + cursor);
		}
	}

	public Sequence getSequence() {
		return sequence;
	}

	public RnaStructure getStructure() {
		return structure;
	}

	public void callBackIterateElements(final RnaSecondaryStructureElementCallBackIterator callBackIterator) {
		getLink().callBack(callBackIterator);
	}

	public void callBackIterateUnits(final RnaSecondaryStructureUnitCallBackIterator callBackIterator) {
		getLink().callBack(callBackIterator);
	}

	public AffineTransform[] getLayoutInfo(final String layoutStrategy) {
		return structure.getLayoutInfo(layoutStrategy);
	}

	public void setLayoutInfo(final String layoutStrategy, final AffineTransform[] layoutInfo, final ApplicationContext ctx) {
		// Passing back the very array already stored does nothing, so no history entry or undo
		// step is recorded.
		if (layoutInfo == structure.getLayoutInfo(layoutStrategy)) {
			return;
		}
		final HistoryEntry entry = new HistoryEntry("Secondary structure 2D layout changed", ctx);
		// The layout change and its history entry are grouped in one undo and event block, which
		// is closed only after both are done.
		sequence.startUndoAndEventBlock("change layout info");
		structure.setLayoutInfo(sequence, layoutStrategy, layoutInfo);
		sequence.addHistory(entry);
		sequence.endUndoAndEventBlock();
	}

	public int getUnitCount() {
		return unitCount;
	}

	public RnaSecondaryStructureLinkElement getLink() {
		return analyzer.getLink();
	}

	public List<RnaSecondaryStructureLoopElement> getLoops() {
		return analyzer.getLoops();
	}

	public List<RnaSecondaryStructureStemElement> getStems() {
		return analyzer.getStems();
	}

	/**
	 * Holds the unit just before its gap; prev is never null or the end sentinel, and the start
	 * sentinel stands for the gap before the first unit. Equality and hash code use the structure
	 * and this unit by identity, so two cursors at the same gap are equal.
	 */
	public static class LinkedSecondaryStructureCursor implements RnaSecondaryStructureCursor {

		LinkedSecondaryStructureCursor(LinkedRnaSecondaryStructure structure, LinkedRnaSecondaryStructureUnit prev) {
			this.structure = structure;
			if (prev == null) {
				throw new NullPointerException();
			}
			if (prev == structure.endSentinel) {
				throw new IllegalArgumentException();
			}
			this.prev = prev;
		}

		LinkedSecondaryStructureCursor(LinkedSecondaryStructureCursor cursor) {
			this.structure = cursor.structure;
			this.prev = cursor.prev;
		}

		public boolean hasPrev() {
			return prev != structure.startSentinel;
		}

		public RnaSecondaryStructureUnit getPrev() {
			if (hasPrev()) {
				return prev;
			} else {
				return null;
			}
		}

		public boolean hasNext() {
			return prev.getNext() != structure.endSentinel;
		}

		public RnaSecondaryStructureUnit getNext() {
			if (hasNext()) {
				return prev.getNext();
			} else {
				return null;
			}
		}

		public void stepPrev() {
			if (!hasPrev()) {
				throw new IllegalStateException("has no prev");
			}
			prev = prev.getPrev();
		}

		public void stepNext() {
			if (!hasNext()) {
				throw new IllegalStateException("has no next");
			}
			prev = prev.getNext();
		}

		public void moveToAfter(RnaSecondaryStructureUnit unit) {
			checkUnit(unit);
			if (unit == structure.endSentinel) {
				throw new IllegalArgumentException();
			}
			this.prev = (LinkedRnaSecondaryStructureUnit) unit;
		}

		public void moveToBefore(RnaSecondaryStructureUnit unit) {
			checkUnit(unit);
			if (unit == structure.startSentinel) {
				throw new IllegalArgumentException();
			}
			// Before a unit means after its predecessor, which may be the start sentinel.
			this.prev = ((LinkedRnaSecondaryStructureUnit) unit).getPrev();
		}

		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof LinkedSecondaryStructureCursor)) {
				return false;
			}
			LinkedSecondaryStructureCursor other = (LinkedSecondaryStructureCursor) o;
			return this.structure == other.structure && this.prev == other.prev;
		}

		public int hashCode() {
			int result = 19;
			result = 37 * result + structure.hashCode();
			result = 37 * result + prev.hashCode();
			return result;
		}

		public RnaSecondaryStructureCursor getClone() {
			return new LinkedSecondaryStructureCursor(this);
		}

		public String toString() {
			return "Cursor[" + prev + "]";
		}

		private final LinkedRnaSecondaryStructure structure;
		private LinkedRnaSecondaryStructureUnit prev;
	}

	/**
	 * Each position i starts as its own unit i to i+1 counted in unitCount, and collapse lowers
	 * the count when it merges. For pairing ((..)): units 0 and 1 open and are pushed, 2 and 3
	 * merge into 2-4, 4 closes 1, and 5 closes 0 and merges into 4, giving 4-6, while 1 widens to
	 * 0-2 and 0 leaves the list, so three units remain. Pairs must be balanced, or Stack.pop
	 * throws EmptyStackException.
	 */
	private void parse(RnaStructure structure) {
		LinkedRnaSecondaryStructureUnit prev = startSentinel;
		Stack<LinkedRnaSecondaryStructureUnit> stack = new Stack<LinkedRnaSecondaryStructureUnit>();
		for (int i = 0; i < structure.getLength(); ++i) {
			LinkedRnaSecondaryStructureUnit current = new LinkedRnaSecondaryStructureUnit(i, i + 1);
			current.setPrev(prev);
			unitCount += 1;
			if (!structure.isPaired(i)) {
				current = collapse(prev, current);
			} else {
				if (structure.isOpeningMatch(i)) {
					current.setMatch(matchPlaceholder, true);
					stack.push(current);
				} else {
					// The stack pairs each closing position with the most recent unmatched opening
					// one.
					LinkedRnaSecondaryStructureUnit match = stack.pop();
					current.setMatch(match, false);
					current = collapse(prev, current);
				}
			}
			prev = current;
		}
		// prev is the last unit kept, or the start sentinel for a structure of length 0.
		prev.setNext(endSentinel);
	}

	/**
	 * Returns the unit that is now last in the list: prev when current was merged into it, else
	 * current.
	 */
	private LinkedRnaSecondaryStructureUnit collapse(LinkedRnaSecondaryStructureUnit prev, LinkedRnaSecondaryStructureUnit current) {
		// Zero-size units, which include the start sentinel, are never merged.
		if (prev.getSize() == 0 || current.getSize() == 0) {
			return current;
		}
		if (prev.getMatch() == null && current.getMatch() == null) {
			prev.setSequencePositionEnd(current.getSequencePositionEnd());
			unitCount -= 1;
			return prev;
		}
		// Two closing units merge only when the outer opening sits directly before the inner one,
		// as in ((...)); the outer opening then leaves the list and the inner opening widens to
		// cover it, removing two units.
		if (prev.isClosingMatch() && current.isClosingMatch()) {
			LinkedRnaSecondaryStructureUnit prevMatch = (LinkedRnaSecondaryStructureUnit) prev.getMatch();
			LinkedRnaSecondaryStructureUnit currentMatch = (LinkedRnaSecondaryStructureUnit) current.getMatch();
			if (prevMatch.getPrev() != currentMatch) {
				return current;
			}
			prev.setSequencePositionEnd(current.getSequencePositionEnd());
			prevMatch.setSequencePositionStart(currentMatch.getSequencePositionStart());
			prevMatch.setPrev(currentMatch.getPrev());
			unitCount -= 2;
			return prev;
		}
		return current;
	}

	public String toString() {
		return "RnaSecondaryStructure[" + getLink() + ", " + getLoops() + ", " + getStems() + "]";
	}

	private final Sequence sequence;
	private final RnaStructure structure;
	private final RnaSecondaryStructureAnalyzer analyzer;
	private final LinkedRnaSecondaryStructureUnit matchPlaceholder;
	private final LinkedRnaSecondaryStructureUnit startSentinel;
	private final LinkedRnaSecondaryStructureUnit endSentinel;
	private int unitCount = 0;
}
