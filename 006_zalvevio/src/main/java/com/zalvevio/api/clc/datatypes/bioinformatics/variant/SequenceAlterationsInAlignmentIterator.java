/*
 * Finds the places where a local alignment's match sequence differs from the main sequence and
 * returns them as SequenceAlteration objects through a lazy iterator. The iterator walks the child
 * alignments of a CompoundLocalAlignment one column at a time. It reads main residues through a
 * shared BulkByteIterator and match residues from matchSequence, and it can clip each child to a
 * main-coordinate window. The static merge methods take the alterations of a paired-end alignment
 * whose mates overlap on the main sequence. They pool the alterations in the overlap position by
 * position, join each position's pooled symbols with the alphabet's consensus, and rebuild
 * contiguous runs. Callers must call hasNext() before each next(), because next() only hands out
 * an alteration that hasNext() has already computed.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.variant;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Mnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Snv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.eclipse.collections.api.list.primitive.ByteList;
import org.eclipse.collections.api.list.primitive.MutableByteList;
import org.eclipse.collections.api.list.primitive.MutableIntList;
import org.eclipse.collections.api.map.primitive.MutableIntObjectMap;
import org.eclipse.collections.api.tuple.primitive.IntObjectPair;
import org.eclipse.collections.impl.factory.primitive.ByteLists;
import org.eclipse.collections.impl.factory.primitive.IntLists;
import org.eclipse.collections.impl.factory.primitive.IntObjectMaps;

/**
 * Iterator that returns the sequence differences inside a specific local alignment.
 */
public class SequenceAlterationsInAlignmentIterator implements Iterator<SequenceAlteration> {

	/**
	 * Supplies the main residues, positioned with moveTo and read with fill; construction and
	 * every child switch move it.
	 */
	private final BulkByteIterator mainResidueIterator;
	private final CompoundLocalAlignment compoundAlignment;
	private final BasicSequence matchSequence;
	/**
	 * Inclusive main-coordinate window start; null disables clipping, which the first create
	 * overload uses.
	 */
	private final Integer start;
	/**
	 * Exclusive main-coordinate window end, used together with start.
	 */
	private final Integer end;
	/**
	 * Non-null only for circular genomes; a child whose main end passes this length skips window
	 * clipping.
	 */
	private final Integer circularChromosomeLength;

	public static Iterator<SequenceAlteration> create(BulkByteIterator mainResidueIterator, CompoundLocalAlignment compoundAlignment, BasicSequence matchSequence) {
		if(mainResidueIterator == null) {
			// With no main residues nothing can be compared, so an empty iterator is returned
			// instead of a scanning one.
			return new ArrayList<SequenceAlteration>().iterator();
		}
		return new SequenceAlterationsInAlignmentIterator(mainResidueIterator, compoundAlignment, matchSequence, null, null, null);
	}

	public static Iterator<SequenceAlteration> create(BulkByteIterator mainResidueIterator, CompoundLocalAlignment compoundAlignment, BasicSequence matchSequence, int start, int end, Integer circularChromosomeLength) {
		if(mainResidueIterator == null) {
			return new ArrayList<SequenceAlteration>().iterator();
		}
		return new SequenceAlterationsInAlignmentIterator(mainResidueIterator, compoundAlignment, matchSequence, start, end, circularChromosomeLength);
	}

	/**
	 * Create a list of {@link SequenceAlteration}s for the specified {@link CompoundLocalAlignment}, and merge any
	 * alterations that occur in the overlapping part of a paired read.
	 * @param mainResidueIterator the iterator for the main sequence
	 * @param compoundAlignment the compound local alignment
	 * @param matchSequence the sequence being aligned
	 * @param start the start position, inclusive
	 * @param end the end position, exclusive
	 * @param circularChromosomeLength the length of the genome, if it is circular
	 * @return an iterator of {@link SequenceAlteration}s
	 */
	public static Iterator<SequenceAlteration> mergeAlterationsInOverlappingPairedReads(BulkByteIterator mainResidueIterator, CompoundLocalAlignment compoundAlignment, BasicSequence matchSequence, Integer start, Integer end, Integer circularChromosomeLength) {
		// Builds the plain per-alignment iterator first; a paired-end alignment then has its
		// stream re-partitioned around the mate overlap.
		Iterator<SequenceAlteration> alterationsIterator = create(mainResidueIterator, compoundAlignment, matchSequence, start, end, circularChromosomeLength);
		if(compoundAlignment instanceof PairedEndLocalAlignment pela) {
			return mergeAlterationsInOverlappingPairedReads(alterationsIterator, mainResidueIterator, pela, matchSequence, circularChromosomeLength);
		}
		return alterationsIterator;
	}

	public static Iterator<SequenceAlteration> mergeAlterationsInOverlappingPairedReads(Iterator<SequenceAlteration> alignmentAlterations, BulkByteIterator mainResidueIterator, PairedEndLocalAlignment pela, BasicSequence matchSequence, Integer circularChromosomeLength) {
		CompoundLocalAlignment left = pela.getLeftLocalAlignment();
		CompoundLocalAlignment right = pela.getRightLocalAlignment();

		// Only merge SequenceAlterations if left and right overlap
		if(overlaps(left.getMainStartPosition(), left.getMainEndPosition(), right.getMainStartPosition(), right.getMainEndPosition())) {
			// The mates' shared main region is the half-open range [max of starts, min of ends).
			int start = Math.max(left.getMainStartPosition(), right.getMainStartPosition());
			int end = Math.min(left.getMainEndPosition(), right.getMainEndPosition());

			// Separate SequenceAlterations in overlap
			List<SequenceAlteration> output = new ArrayList<>();
			List<SequenceAlteration> alterationsInOverlap = new ArrayList<>();
			for(SequenceAlteration a : IteratorTools.foreach(alignmentAlterations)) {
				int aStart = a.getStart();
				// The span of each alteration is its start plus its alternative-symbol count, and
				// it is tested against the overlap with half-open logic.
				int aEnd = aStart + a.getAlternativeSymbols().length;
				if(overlaps(start, end, aStart, aEnd)) {
					alterationsInOverlap.add(a);
				} else {
					output.add(a);
				}
			}
			if(alterationsInOverlap.isEmpty()) {
				// No alteration touches the overlap, so the collected list is returned without any
				// merging.
				return output.iterator();
			}

			// Create a map of positions to their SequenceAlterations; -1 marks a deleted position
			Alphabet alphabet = pela.getRootLocalAlignment().getBasicSequence().getAlphabet();
			// Each position maps to the alternative symbols reported for it, one per contributing
			// alteration.
			MutableIntObjectMap<MutableIntList> posToAlterations = IntObjectMaps.mutable.empty();
			MutableIntObjectMap<byte[]> posToInsertionSymbols = IntObjectMaps.mutable.empty();
			for(SequenceAlteration a : alterationsInOverlap) {
				// Circular coordinates are folded so both mates key the same position even when
				// one reports it past the genome length.
				int pos = pos(a.getStart(), circularChromosomeLength);
				switch(a.getType()) {
					case DELETION:
						int deletionLength = ((Deletion) a).getDeletionLength();
						for(int i = 0; i < deletionLength; i++) {
							posToAlterations.getIfAbsentPut(pos(pos + i, circularChromosomeLength), IntLists.mutable::empty).add(-1);
						}
						break;
					case INSERTION:
						byte[] oldSymbols = posToInsertionSymbols.get(pos);
						if(oldSymbols == null) {
							// The first insertion at a position is stored as is; later ones at the
							// same key are merged symbol by symbol with mergeSymbols.
							posToInsertionSymbols.put(pos, ((Insertion) a).getInsertedSymbols());
						} else {
							byte[] newSymbols = ((Insertion) a).getInsertedSymbols();
							posToInsertionSymbols.put(pos, mergeSymbols(newSymbols, oldSymbols, alphabet));
						}
						break;
					case MNV:
					case REPLACEMENT:
					case SNV:
						// Only the part where reference and alternative symbols pair up is spread
						// per position; any extra symbols are dropped here.
						int length = Math.min(a.getAlternativeSymbols().length, a.getReferenceSymbols().length);
						for(int i = 0; i < length; i++) {
							posToAlterations.getIfAbsentPut(pos(pos + i, circularChromosomeLength), IntLists.mutable::empty).add(a.getAlternativeSymbols()[i]);
						}
						break;
				}
			}

			// Add SequenceAlterations
			for(IntObjectPair<byte[]> posAndInsertedSymbols : posToInsertionSymbols.keyValuesView()) {
				output.add(new Insertion(posAndInsertedSymbols.getOne(), posAndInsertedSymbols.getTwo()));
			}
			Integer currentAlterationPos = null;
			MutableByteList currentAlteration = ByteLists.mutable.empty();
			for(IntObjectPair<MutableIntList> posAndAlterations : posToAlterations.keyValuesView()) {
				int pos = posAndAlterations.getOne();
				MutableIntList alterations = posAndAlterations.getTwo();
				// A single entry means only one mate reported a change here, so the reference
				// residue stands in for the other mate before the consensus. Example: left reports
				// A, right nothing, reference is C, so the list becomes [A, C] and consensus(A, C)
				// decides.
				if(alterations.size() == 1) {
					mainResidueIterator.moveTo(pos);
					alterations.add(mainResidueIterator.next());
				}
				// Only the first two entries are combined.
				byte alteration = consensus((byte) alterations.get(0), (byte) alterations.get(1), alphabet);

				if(currentAlteration.isEmpty()) {
					currentAlterationPos = pos;
					currentAlteration.add(alteration);
				} else {
					boolean currentAlterationIsDeletion = currentAlteration.get(0) == -1;
					boolean isDeletion = alteration == -1;
					// A run ends when this position does not directly follow it, or when deletion
					// and substitution switch. Example: a run at 10 holding 2 symbols covers
					// 10–11, so position 12 extends it and position 14 closes it.
					boolean createAlteration = currentAlterationPos + currentAlteration.size() != pos || (currentAlterationIsDeletion != isDeletion);
					if(createAlteration) {
						// Create SequenceAlteration
						output.add(createAlteration(currentAlterationPos, currentAlteration, mainResidueIterator));

						// Reset currentAlteration
						currentAlterationPos = null;
						currentAlteration.clear();
					}
					// The run was just flushed or is still open, so this position either starts a
					// new run or extends the current one.
					if(currentAlteration.isEmpty()) {
						currentAlterationPos = pos;
						currentAlteration.add(alteration);
					} else {
						currentAlteration.add(alteration);
					}
				}
			}
			// The final run has no successor to close it, so it is flushed here.
			if(currentAlterationPos != null) {
				output.add(createAlteration(currentAlterationPos, currentAlteration, mainResidueIterator));
			}

			return output.iterator();
		} else {
			return alignmentAlterations;
		}
	}

	private static SequenceAlteration createAlteration(int pos, ByteList alterations, BulkByteIterator mainResidueIterator) {
		byte[] referenceSymbols = new byte[alterations.size()];
		mainResidueIterator.moveTo(pos);
		// Reference symbols are read from the main sequence for the run's full length, whatever
		// its kind.
		mainResidueIterator.fill(referenceSymbols);
		// A leading -1 marks a deletion run; otherwise one symbol gives an Snv and more give an
		// Mnv.
		if(alterations.get(0) == -1) {
			return new Deletion(pos, alterations.size(), referenceSymbols);
		} else if(alterations.size() == 1) {
			return new Snv(pos, alterations.get(0), referenceSymbols[0]);
		} else {
			return new Mnv(pos, alterations.toArray(), referenceSymbols);
		}
	}
	
	/**
	 * A null b leaves a unchanged. With equal lengths a is overwritten in place and returned.
	 * Otherwise a new array is built: shared indices take the consensus, and the tail is copied
	 * from the longer array. Example: a=[A,C], b=[A,G,T] gives [A, consensus(C,G), T].
	 */
	private static byte[] mergeSymbols(byte[] a, byte[] b, Alphabet alphabet) {
		if(b == null) {
			return a;
		}
		if(a.length == b.length) {
			for(int i = 0; i < a.length; i++) {
				a[i] = consensus(a[i], b[i], alphabet);
			}
			return a;
		}
		else {
			byte[] merged = new byte[Math.max(a.length, b.length)];
			for(int i = 0; i < merged.length; i++) {
				if(i < a.length && i < b.length) {
					if(a[i] != b[i]) {
						merged[i] = consensus(a[i], b[i], alphabet);
					} else {
						merged[i] = a[i];
					}
				} else if(i >= a.length) {
					merged[i] = b[i];
				} else {
					merged[i] = a[i];
				}
			}
			return merged;
		}
	}

	private static byte consensus(byte a, byte b, Alphabet alphabet) {
		// Identical symbols skip the alphabet lookup.
		if(a == b) return a;
		return alphabet.getConsensus(a, b);
	}

	private static int pos(int pos, Integer circularChromosomeLength) {
		// Folds only positions at or beyond the circular length; shorter or negative positions
		// pass through. Example: length 1000, 1003 → 3.
		if(circularChromosomeLength != null && pos >= circularChromosomeLength) {
			return Math.floorMod(pos, circularChromosomeLength);
		}
		return pos;
	}

	private static boolean overlaps(int aStart, int aEnd, int bStart, int bEnd) {
		// Use exclusive end positions
		return aStart < bEnd && aEnd > bStart;
	}

	private SequenceAlterationsInAlignmentIterator(BulkByteIterator mainResidueIterator, CompoundLocalAlignment compoundAlignment, BasicSequence matchSequence, Integer start, Integer end, Integer circularChromosomeLength) {
		this.mainResidueIterator = mainResidueIterator;
		this.compoundAlignment = compoundAlignment;
		this.matchSequence = matchSequence;
		this.start = start;
		this.end = end;
		this.circularChromosomeLength = circularChromosomeLength;
		// The first child is prepared here, so the residue arrays and indices are ready before the
		// first hasNext call.
		init();
	}

	/**
	 * Alteration computed by hasNext but not yet returned; null means none is pending.
	 */
	private SequenceAlteration next = null;
	private int curChild;
	/**
	 * Main residues for the current (possibly clipped) child, with mainStart as the main position
	 * of index 0.
	 */
	private byte[] mainResidues;
	private byte[] matchResidues;
	/**
	 * Per-column flags telling whether main has a residue, false being a gap; matchRes is the same
	 * for the match sequence.
	 */
	private boolean[] mainRes;
	private boolean[] matchRes;
	/**
	 * matchPos indexes columns; mainIndex and matchIndex count residues consumed from mainResidues
	 * and matchResidues.
	 */
	private int mainIndex, matchIndex, matchPos;
	private int mainStart;

	private void init() {
		next = null;
		curChild = 0;
		initChild();
	}

	private void initChild() {
	    // Past the last child nothing is reset, and calculateNext's loop guard ends the iteration.
	    if (curChild >= compoundAlignment.getChildLocalAlignmentCount()) {
			return;
	    }
		BasicLocalAlignment alignment = compoundAlignment.getChildLocalAlignment(curChild);
		int alignmentMainStart = alignment.getMainStartPosition();
		int alignmentMainEnd = alignment.getMainEndPosition();
		int alignmentMatchLength = alignment.getMatchLength();
		mainRes = alignment.getMainResidues(0, alignmentMatchLength);
		matchRes = alignment.getMatchResidues(0, alignmentMatchLength);

		// Reset positions
		mainIndex = 0; matchIndex=0; matchPos=0;

		// A child that runs past the circular length is treated as wrapped and always read whole.
		boolean isWrapped = circularChromosomeLength != null && alignmentMainEnd > circularChromosomeLength;

		// Windowing needs both start and end non-null.
		if (!isWrapped && ((start != null && alignmentMainStart < start) || (end != null && alignmentMainEnd > end))){ // Look for start marker
		    Integer posStart = null, posEnd = null;
		    Integer matchIndexStart = null, matchIndexEnd = null;
		    Integer mainIndexStart = null, mainIndexEnd = null;
		    while (matchPos<alignmentMatchLength){
			int mainPos = alignmentMainStart + mainIndex;
			// Finds the first column whose main position reaches start, and later end, recording
			// column and residue offsets for both. Example: main start 100 and start 103 skips
			// columns until three main residues have been passed; gap columns do not advance
			// mainIndex.
			if (posStart == null && mainPos >= start){ // Found start
			    posStart = matchPos;
			    matchIndexStart = matchIndex;
			    mainIndexStart = mainIndex;
			}
			if (posEnd == null && mainPos >= end){ //Found end
			    posEnd = matchPos;
			    matchIndexEnd = matchIndex;
			    mainIndexEnd = mainIndex;
			}
			// Update positions
			if (mainRes[matchPos]){
			    mainIndex++;
			}

			if(matchRes[matchPos]) {
			    matchIndex++;
			}
			matchPos++;
		    }
		    // If start is never reached the clip keeps the child from its first column; an
		    // unreached end keeps it to the last.
		    if (posStart == null){
			posStart = 0;
			 matchIndexStart = 0;
			 mainIndexStart = 0;
		    }

		    if (posEnd == null){
			posEnd = matchPos;
			 matchIndexEnd = matchIndex;
			 mainIndexEnd = mainIndex;
		    }

		    // Adjust residues
		    mainRes = Arrays.copyOfRange(mainRes, posStart, posEnd);
		    matchRes = Arrays.copyOfRange(matchRes, posStart, posEnd);

		    // Reset positions
		    mainIndex = matchIndex= matchPos=0;

		    // Read residues from iterators
		    // Main start and end
		    alignmentMainStart = alignment.getMainStartPosition() + mainIndexStart;
		    mainStart = alignmentMainStart;
		    alignmentMainEnd = alignment.getMainStartPosition() + mainIndexEnd;
		    mainResidues = new byte[alignmentMainEnd - alignmentMainStart];
		    mainResidueIterator.moveTo(alignmentMainStart);
		    mainResidueIterator.fill(mainResidues);

		    // Match start and end
		    int matchStart = alignment.getMatchStartPosition() + matchIndexStart;
		    int matchEnd = alignment.getMatchStartPosition() + matchIndexEnd ;
		    matchResidues = matchSequence.getSymbols(matchStart, matchEnd);
		    // Synonym symbols in the match residues are rewritten in place before the byte-wise
		    // comparison with main residues.
		    matchSequence.getAlphabet().resolveSynonyms(matchResidues);

		} else {
		    // Read residues from iterators
		    mainResidues = new byte[alignmentMainEnd - alignmentMainStart];
		    mainResidueIterator.moveTo(alignmentMainStart);
		    mainResidueIterator.fill(mainResidues);
		    int matchStart = alignment.getMatchStartPosition();
		    int matchEnd = alignment.getMatchEndPosition();
		    matchResidues = matchSequence.getSymbols(matchStart, matchEnd);
		    matchSequence.getAlphabet().resolveSynonyms(matchResidues);
			mainStart = alignmentMainStart;
		}
	}

	private static enum MismatchTypes { NONE, MISMATCH, DELETION, INSERTION };

	/**
	 * Resumes at the saved column and consumes the residues each column flags. It grows one run of
	 * same-typed differences until the type changes, then emits it. The indices of the changing
	 * column are rolled back so the next call rescans that column. A child whose remaining columns
	 * yield no run is left for the next one.
	 */
	private void calculateNext() {
	    while (curChild<compoundAlignment.getChildLocalAlignmentCount()) {


		Integer variantStart=null;
		MismatchTypes variantType=MismatchTypes.NONE;
		List<Byte> referenceSymbols = new ArrayList<>();
		List<Byte> alternativeSymbols = new ArrayList<>();

		while (matchPos<mainRes.length) {
		    byte mainResidue=(mainRes[matchPos])?mainResidues[mainIndex++]:(byte)0;
		    byte matchResidue=(matchRes[matchPos])?matchResidues[matchIndex++]:(byte)0;

		    // Check if any variant type
		    MismatchTypes mismatchType;
		    // Both present but different is a mismatch; main only is a deletion; match only is an
		    // insertion.
		    if (mainRes[matchPos] && matchRes[matchPos] && mainResidue != matchResidue) {
			mismatchType=MismatchTypes.MISMATCH;
		    } else if (mainRes[matchPos] && !matchRes[matchPos]){
			mismatchType=MismatchTypes.DELETION;
		    } else if (!mainRes[matchPos] && matchRes[matchPos]){
			mismatchType=MismatchTypes.INSERTION;
		    } else {
			mismatchType=MismatchTypes.NONE;
		    }

		    // Generate an alteration
		    if (variantStart!=null && mismatchType!=variantType) {
			next = SequenceAlterationFactory.createHeuristicSequenceAlteration(variantStart, ArrayTools.toByteArray(alternativeSymbols), ArrayTools.toByteArray(referenceSymbols));
			if (mainRes[matchPos]) {
				mainIndex--;
			}
			if(matchRes[matchPos]) {
				matchIndex--;
			}
			return;
		    }
		    // Add references to row
		    if (!mainRes[matchPos] || !matchRes[matchPos] || mainResidue != matchResidue) {
			if (variantStart==null){
			    // mainIndex has already passed the residue just read, hence -1. An insertion
			    // consumes no main residue, so it is placed after the last main residue. Example:
			    // mainStart 100, a matching column, then an insertion column gives 100+0+1 = 101.
			    variantStart = mainStart+(mainIndex-1);
				if (mismatchType == MismatchTypes.INSERTION) {
					variantStart++;
				}
				variantType = mismatchType;
			}

			if (mainRes[matchPos]){
			    referenceSymbols.add(mainResidue);
			}

			if(matchRes[matchPos]) {
				alternativeSymbols.add(matchResidue);
			}
		    }
		    matchPos++;
		}

		// A run still open at the child's end is emitted; the next call finds matchPos at the end
		// and moves on to the following child.
		if (variantStart!=null){
		    next = SequenceAlterationFactory.createHeuristicSequenceAlteration(variantStart, ArrayTools.toByteArray(alternativeSymbols), ArrayTools.toByteArray(referenceSymbols));
		    return;
		}
		curChild++;
		initChild();
	    }
	}

	@Override
	public boolean hasNext() {
		if(next == null) {
			calculateNext();
		}
		return next != null;
	}

	@Override
	public SequenceAlteration next() {
		// Throws whenever hasNext has not computed a pending alteration first.
		if(next == null) throw new NoSuchElementException();
		SequenceAlteration nextVal = next;
		next = null;
		return nextVal;
	}

	@Override
	public void remove() {
		// Alterations cannot be removed, since they are computed from the alignment rather than
		// stored.
		throw new UnsupportedOperationException();
	}
}
