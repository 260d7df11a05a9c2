package com.zalvevio.api.clc.datatypes.bioinformatics.variant;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An iterator that generates SequenceAlterations for a BasicLocalAlignment.
 * Alterations are generated for each position in a reads match alignment if the position does not match the value in the main sequence.
 * 
 */
public class SequenceAlterationsInAlignmentIterator implements Iterator<SequenceAlteration> {
	
	/**
	 * The next sequence alterations.
	 */
	private final List<SequenceAlteration> nexts = new LinkedList<SequenceAlteration>();
	
	/**
	 * Symbol iterator for main sequence.
	 */
	private final BulkByteIterator mainResidueIterator;
	
	/**
	 * Alignment for which to create sequence alterations.
	 */
	private final CompoundLocalAlignment alignment;
	
	/**
	 * The match sequence in the alignment.
	 */
	private final BasicSequence matchSequence;
	
	/**
	 * Factory method for creating SequenceAlterationsInAlignmentIterator.
	 */
	public static Iterator<SequenceAlteration> create(BulkByteIterator mainResiduesIterator, CompoundLocalAlignment alignment,
			BasicSequence matchSequence) {
		// A null main residue iterator yields an empty iterator instead of failing.
		if (mainResiduesIterator == null) {
			List<SequenceAlteration> l = new ArrayList<SequenceAlteration>();
			return l.iterator();
		} else {
			return new SequenceAlterationsInAlignmentIterator(mainResiduesIterator, alignment, matchSequence);
		}
	}
	
	private SequenceAlterationsInAlignmentIterator(BulkByteIterator mainResiduesIterator,
			CompoundLocalAlignment alignment, BasicSequence matchSequence) {
		this.mainResidueIterator = mainResiduesIterator;
		this.alignment = alignment;
		this.matchSequence = matchSequence;
		init();
	}
	
	/**
	 * Init/reset.
	 */
	private void init() {
		nexts.clear();
		curChild = 0;
		initChild();
	}
	
	/**
	 * Current child alignment.
	 */
	private int curChild;
	
	private byte[] mainResidues;
	private byte[] matchResidues;
	private boolean[] mainHasResidue;
	private boolean[] matchHasResidue;
	private int mainIndex;
	private int matchIndex;
	private int matchPos;
	
	/**
	 * Inits values to iterate through current child alignment.
	 */
	private void initChild() {
		if(curChild >= alignment.getChildLocalAlignmentCount())
			return;
		BasicLocalAlignment childAl = alignment.getChildLocalAlignment(curChild);
		
		int mainStart = childAl.getMainStartPosition();
		// The end position is exclusive: it gives end - start residues.
		mainResidues = new byte[childAl.getMainEndPosition() - mainStart];
		mainResidueIterator.moveTo(mainStart);
		mainResidueIterator.fill(mainResidues);
		
		int length = childAl.getMatchLength();

		int matchStart = childAl.getMatchStartPosition();
		int matchEnd = childAl.getMatchEndPosition();
		matchResidues = matchSequence.getSymbols(matchStart, matchEnd);
		// Only the match residues are resolved, so a synonym in the read can still differ from the
		// main residue it stands for.
		matchSequence.getAlphabet().resolveSynonyms(matchResidues);
		
		// Gap masks over the alignment length. mainIndex and matchIndex advance only where their
		// mask is true.
		mainHasResidue = childAl.getMainResidues(0, length);
		matchHasResidue = childAl.getMatchResidues(0, length);
		mainIndex = 0;
		matchIndex = 0;
		matchPos = 0;
	}
	
	/**
	 * Generates list of sequence alterations.
	 */
	private void calculateNext() {
		while(curChild < alignment.getChildLocalAlignmentCount()) {
			// when there are no further matches in current alignment, refresh and move to next
			BasicLocalAlignment childAl = alignment.getChildLocalAlignment(curChild);
			int mainStartPos = childAl.getMainStartPosition();
			int length = childAl.getMatchLength();

			// Event state is local. Each call emits at most one event from the current child, so
			// no event spans two calls.
			Integer start = null;
			MismatchTypes mismatchType = MismatchTypes.NONE;
			List<Byte> readResidues = new ArrayList<Byte>();
			List<Byte> mainResidues = new ArrayList<Byte>();
			while(matchPos < length) {
				// -1 marks a gap. It is never compared, because a mismatch requires both residues
				// to be present.
				byte mainRes = (mainHasResidue[matchPos]) ? this.mainResidues[mainIndex++] : -1;
				byte matchRes = (matchHasResidue[matchPos]) ? matchResidues[matchIndex++] : -1;

				// check event type
				MismatchTypes thisPosMismatch = MismatchTypes.NONE;
				if(mainHasResidue[matchPos] && matchHasResidue[matchPos] && mainRes != matchRes)
					thisPosMismatch = MismatchTypes.MISMATCH;
				else if(mainHasResidue[matchPos] && !matchHasResidue[matchPos])
					thisPosMismatch = MismatchTypes.DELETION;
				else if(!mainHasResidue[matchPos] && matchHasResidue[matchPos])
					thisPosMismatch = MismatchTypes.INSERTION;
				
				// if an event was started, but has ended --> generate alteration list
				if(start != null && thisPosMismatch != mismatchType) {
					SequenceAlteration s = SequenceAlterationFactory.createHeuristicSequenceAlteration(start, ArrayTools.toByteArray(readResidues), ArrayTools.toByteArray(mainResidues));
					if(s != null) {
						nexts.add(s);
					}
					// Undo this position's consumption and leave matchPos as it is, so the next
					// call re-examines it as the start of a new event.
					if(mainHasResidue[matchPos]) {
						mainIndex--;
					}
					if(matchHasResidue[matchPos]) {
						matchIndex--;
					}
					return;
				}
				
				// start new event, or add to current, unless both residues are present and equal
				if(!(mainHasResidue[matchPos] && matchHasResidue[matchPos] && mainRes == matchRes)) {
					if(start == null) {
						// This is the main coordinate of the last consumed main residue. For
						// example, with mainStartPos 100 and a mismatch at main index 2, mainIndex
						// is 3, so start is 102. An insertion after three main residues gets 102 +
						// 1 = 103, the position after them.
						start = mainStartPos + (mainIndex - 1);
						if (thisPosMismatch == MismatchTypes.INSERTION)
							start++;
						mismatchType = thisPosMismatch;
					}
					if(mainHasResidue[matchPos]) {
						mainResidues.add(mainRes);						
					}
					if(matchHasResidue[matchPos]) {
						readResidues.add(matchRes);						
					}
				}
				matchPos++;
			}
			
			// at end of current child alignment
			// if an event was started, but has not ended --> generate alteration list
			if(start != null) {
				SequenceAlteration s = SequenceAlterationFactory.createHeuristicSequenceAlteration(start, ArrayTools.toByteArray(readResidues), ArrayTools.toByteArray(mainResidues));
				if(s != null)
					nexts.add(s);
				return;
			} else {
				curChild++;
				initChild();
			}
		}
	}
	
	@Override
	public boolean hasNext() {
		// Each call may queue another alteration. Repeated hasNext calls only add to the queue,
		// which next drains in order.
		calculateNext();
		return nexts.size() > 0;
	}
	
	@Override
	public SequenceAlteration next() {
		if (nexts.size() == 0)
			throw new NoSuchElementException();
		SequenceAlteration p = nexts.get(0);
		nexts.remove(0);
		return p;		
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Used to track sequence alteration type during move through alignment.
	 */
	private enum MismatchTypes {
		/**
		 * No alteration at this position.
		 */
		NONE,
		
		/**
		 * For testing if residue mismatched reference.
		 */
		MISMATCH,

		/**
		 * Main sequence has a residue where the match sequence has none.
		 */
		DELETION,

		/**
		 * Match sequence has a residue where the main sequence has none.
		 */
		INSERTION
	}
	
}
