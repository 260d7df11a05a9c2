/*
 * Stores an alignment as an ordered list of packed aligned sequences that share one column count,
 * each pairing a sequence with per-column data that maps columns to sequence positions or gaps.
 * Constructors check their input and build rows through addSequence, which, like removeSequence
 * and rearrangeSequences, goes through one permutation-based path that posts an undoable edit,
 * marks the object dirty and fires a permuted event. Column edits post an EventUndo carrying the
 * length change and then edit row data through setIndices. fireEvent keeps the alignment selection
 * and each sequence's own selection in step, and it queues column-change events raised inside an
 * event block so the selection region is adjusted once. Serialization swaps in one of two value
 * objects chosen by size, and restoreState rebuilds from either.
 */
package com.zalvevio.datatypes.bioinformatics.alignment;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.AlignedSequenceData;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.AbstractBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentSequencesPermutedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.alignment.AlignmentValue;
import com.zalvevio.data.bioinformatics.sequences.alignment.AlignmentValue2;
import com.zalvevio.data.framework.CLCObjectImplValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.UndoableEdit;

final class AlignmentImpl extends AbstractClcObject
		implements Alignment, Replaceable {

	/**
	 * Cell count (length times sequence count) above which writeReplace writes the boolean residue
	 * matrix form instead of the int index matrix; it is static, so
	 * setTresholdCompactSerialization changes it for all instances.
	 */
	private static long tresholdCompactSerialization = 256 * 1024 * 1024;


	/**
	 * Listener that does nothing; it is added to the alignment in the constructor and to each
	 * sequence as it joins (addSequenceLocal, createObjectInner, restoreState), and
	 * removeSequenceLocal takes it off again.
	 */
	private static final ObjectListener DUMMY_OBJECT_LISTENER = new ObjectListener() {
		public void eventOccurred(ObjectEvent event) {
			// nothing
		}
	};
	private static final long serialVersionUID = 6298098533928949593L;
	/**
	 * Shared zero-length array passed as the added entries when a permutation inserts nothing.
	 */
	private static final PackedAlignedSequence[] EMPTY = new PackedAlignedSequence[0];
	/**
	 * Rows in alignment order; the index in this list is the sequence number that every public
	 * accessor and checkSequenceNumber use.
	 */
	private List<PackedAlignedSequence> sequences = new ArrayList<PackedAlignedSequence>();
	/**
	 * Column count; the constructors and addSequence require each row to span exactly this many
	 * columns.
	 */
	private int length = 0;
	/**
	 * Created lazily by getSelection; extractSelection returns null while it is still null.
	 */
	private AlignmentSelection selection = null;
	
	public AlignmentImpl() {
		super();
		addListener(DUMMY_OBJECT_LISTENER);
	}
	
	/**
	 * Copies in depth: each sequence is copied with createObject, re-parented to the clone and
	 * given the dummy listener, and each row's data object is cloned. Rows are appended to the
	 * list directly rather than through addSequence, so the copy gets no undo edit and fires no
	 * permuted event.
	 */
	protected ClcObject createObjectInner() {
		AlignmentImpl clone = new AlignmentImpl();
		super.copyFields(clone);
		clone.length = length;
		for(PackedAlignedSequence ps : sequences) {
			Sequence s = (Sequence)ps.getSequence().createObject();
			s.setContainerObject(clone);
			s.addListener(DUMMY_OBJECT_LISTENER);
			PackedAlignedSequence cps = new PackedAlignedSequence(s, (AlignedSequenceData)ps.getData().clone());
			clone.sequences.add(cps);
		}
		return clone;
	}

	/**
	 * Alignment of one sequence without gaps: every column takes the next residue, so the column
	 * count equals the sequence length. The row holds the result of createObject rather than the
	 * argument.
	 */
	public AlignmentImpl(Sequence sequence) {
		this();
		sequences = new ArrayList<PackedAlignedSequence>(1);
		length = sequence.getLength();
		boolean[] residues = new boolean[length];
		Arrays.fill(residues, true);
		addSequence((Sequence)sequence.createObject(), residues);
		// addSequence posted an undo edit, so clearing the history here keeps the construction
		// itself from being undoable; the other constructors end the same way.
		getUndoManager().discardAllEdits();
	}

	/**
	 * Creates an alignment from the input arguments.
	 * @param alphabet an alphabet
	 * @param names sequence names
	 * @param seqStrings sequence strings in alignment
	 * @throws IllegalArgumentException if the length of names is
	 * different from the length of seqStrings, or if the sequence
	 * strings have different lengths.
	 */
	public AlignmentImpl(Alphabet alphabet, String[] names, String[] seqStrings) {
		this();
		if(names.length == 0) {
			throw new IllegalArgumentException("Cannot create empty alignment (names array has length 0)");
		}
		if(names.length != seqStrings.length) {
			throw new IllegalArgumentException("Lengths of names and seqStrings arrays must be the same");
		}
		// The first string fixes the column count, and the rest must match it; for example, "AC-G"
		// and "A-TG" give 4 columns.
		length = seqStrings[0].length();
		for(int i=1; i<seqStrings.length; ++i) {
			if(seqStrings[i].length() != length) {
				throw new IllegalArgumentException("Sequence strings must have the same length");
			}
		}
		sequences = new ArrayList<PackedAlignedSequence>(seqStrings.length);
		boolean[] residues = new boolean[length];
		for(int i=0; i<seqStrings.length; ++i) {
			for(int j=0; j<length; ++j) {
				// Any letter is a residue and any other character is a gap, so "AC-G" gives true,
				// true, false, true.
				residues[j] = Character.isLetter(seqStrings[i].charAt(j));
			}
			// The sequence gets only the letters, so its length equals the number of true entries,
			// which meets the residue count check in addSequence.
			Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence(
					names[i],
					seqStrings[i].replaceAll("[^a-zA-Z]",""),
					alphabet.getType());
			addSequence(sequence, residues);
		}
		getUndoManager().discardAllEdits();
	}
	
	/**
	 * Creates an alignment from the input arguments.
	 * @param sequences an array containing sequences to be aligned
	 * @param startPositions an array containing start positions for each
	 * sequence
	 * @param residues boolean arrays describing where gaps are in the 
	 * resulting alignment. For each position, true means take next
	 * residue, and false means append a gap
	 * @throws IllegalArgumentException if the input arrays have
	 * different sizes, or if the index arrays have different sizes
	 * @throws IndexOutOfBoundsException if a start position is larger
	 * than the length of the corresponding sequence
	 */
	public AlignmentImpl(Sequence[] sequences, int[] startPositions,
			boolean[][] residues) {
		this();
		if(sequences.length == 0) {
			throw new IllegalArgumentException("Cannot create empty alignment (sequences array is empty)");
		}
		if(sequences.length != startPositions.length) {
			throw new IllegalArgumentException("Sequence array and startPositions array must be of same size");
		}
		if(sequences.length != residues.length) {
			throw new IllegalArgumentException("Sequence array and residues array must be of same size");
		}
		length = residues[0].length;
		for(int i=1; i<residues.length; ++i) {
			if(residues[i].length != length) {
				throw new IllegalArgumentException("Residue arrays must have the same length");
			}
		}
		this.sequences = new ArrayList<PackedAlignedSequence>(sequences.length);
		for(int i=0; i<sequences.length; ++i) {
			// A start equal to the sequence length passes this check, and the length check below
			// then allows it only for a row with no residues.
			if(startPositions[i] < 0 || startPositions[i] > sequences[i].getLength()) {
				throw new IndexOutOfBoundsException("startPosition["+i+"]="+startPositions[i]+" is negative or larger than the length of sequence "+i);
			}
			// Counts the true entries, which is the number of symbols to take from the sequence.
			int len = 0;
			for(int j=0; j<residues[i].length; ++j) {
				if(residues[i][j]) {
					len++;
				}
			}
			// Example: a sequence of length 10 with start 7 and 4 residues would need positions 7
			// to 10, and 7+4 > 10, so the call fails.
			if(startPositions[i]+len > sequences[i].getLength()) {
				throw new IllegalArgumentException("Trying to extract more symbols from sequence "+i+" than there is. Sequence length: "+sequences[i].getLength()+", startPosition: "+startPositions[i]+", symbols to extract: "+len);
			}
			// Only the stretch that is used is kept, so the first true column maps to position
			// startPositions[i] of the original sequence.
			Sequence sequence = sequences[i].getSubsequence(new Region(startPositions[i], startPositions[i]+len));
			addSequence(sequence, residues[i]);
		}
		getUndoManager().discardAllEdits();
	}
	
	/**
	 * Creates an alignment from the input arguments.
	 * @param alignments an array containing alignments to be aligned.
	 * Each alignment is required to contain at least one sequence
	 * @param startPositions an array containing start positions for each
	 * alignment
	 * @param residues boolean arrays describing where gaps are in the 
	 * resulting alignment. For each position, true means take next
	 * residue, and false means append a gap
	 * @throws IllegalArgumentException if the input arrays have
	 * different sizes, or if the index arrays have different sizes
	 * @throws IndexOutOfBoundsException if a start position is larger
	 * than the length of the corresponding alignment
	 */
	public AlignmentImpl(Alignment[] alignments, int[] startPositions,
			boolean[][] residues) {
		this();
		if(alignments.length == 0) {
			throw new IllegalArgumentException("Cannot create empty alignment (alignments array is empty)");
		}
		if(alignments.length != startPositions.length) {
			throw new IllegalArgumentException("Alignment array and startPositions array must be of same size");
		}
		if(alignments.length != residues.length) {
			throw new IllegalArgumentException("Alignment array and residues array should be of same size");
		}
		sequences = new ArrayList<PackedAlignedSequence>();
		length = residues[0].length;
		for(int i=1; i<residues.length; ++i) {
			if(residues[i].length != length) {
				throw new IllegalArgumentException("Residue arrays should have the same length");
			}
		}
		// One scratch row is reused for every source sequence; each inner pass rewrites all of its
		// entries before addSequence is called.
		boolean[] newResidues = new boolean[length];
		for(int i=0; i<residues.length; ++i) {
			if(startPositions[i] < 0 || startPositions[i] > alignments[i].getLength()) {
				throw new IndexOutOfBoundsException("startPosition["+i+"]="+startPositions[i]+" is negative or larger than the length of alignment "+i);
			}
			for(int k=0; k<alignments[i].getSequenceCount(); ++k) {
				// Each source sequence walks the source columns from the shared start column: a
				// true consumes one source column, and a false inserts a new gap column without
				// consuming one.
				int alignmentPos = startPositions[i];
				int sequencePosCount = 0;
				for(int l=0; l<residues[i].length; ++l) {
					if(residues[i][l]) {
						// Fails when the true entries run past the end of the source alignment.
						if(alignmentPos >= alignments[i].getLength()) {
							throw new IllegalArgumentException("Trying to extract more positions from alignment "+i+" than there is. Alignment length: "+alignments[i].getLength()+", startPosition: "+startPositions[i]);
						}
						// A consumed column keeps a residue only where that source sequence has
						// one (a non-negative position); source gaps stay gaps.
						newResidues[l] = alignments[i].getSequencePosition(k, alignmentPos) >= 0;
						if(newResidues[l]) {
							sequencePosCount++;
						}
						alignmentPos++;
					} else {
						newResidues[l] = false;
					}
				}
				// The subsequence starts at the position of the start column; a gap there is
				// decoded as -(value+1). For example, value -4 gives 3, and with 2 residues
				// counted the region is 3 to 5.
				int sequenceStartPos = alignments[i].getSequencePosition(k, startPositions[i]);
				if(sequenceStartPos < 0) {
					sequenceStartPos = -sequenceStartPos - 1;
				}
				Sequence sequence = alignments[i].getSequence(k).getSubsequence(new Region(sequenceStartPos, sequenceStartPos+sequencePosCount)); 
				addSequence(sequence, newResidues);
			}
		}
		getUndoManager().discardAllEdits();
	}
	
	public String getTypeName() {
		return "Alignment";
	}

	/**
	 * Exposes the rows' sequences in alignment order; both the count and the iterator ignore the
	 * type argument.
	 */
	public BasicSequenceAccessor getBasicSequenceAccessor() {
		return new AbstractBasicSequenceAccessor() {
			public BasicSequenceAccessible getBasicSequenceAccessible() {
				return AlignmentImpl.this;
			}

			public long getBasicSequenceCount(SequenceType type) {
				return getSequenceCount();
			}
			
			public Iterator<Sequence> getSequenceIterator(SequenceType type) {
				return IteratorTools.getMappedIterator(sequences.iterator(),new Mapper<PackedAlignedSequence, Sequence>() {
					public Sequence getMappingOf(PackedAlignedSequence source) {
						return source.getSequence();
					}
				});
			}
		};
	}
	
	public int getLength() {
		return length;
	}

	public int getSequenceCount() {
		return sequences.size();
	}
	
	/**
	 * The unit is "bp" only when the first sequence's alphabet is DNA, otherwise "aa"; for
	 * example, 1200 columns of 3 DNA sequences give "1,200bp x 3 sequences". Returns null when
	 * there are no sequences.
	 */
	public final String getSizeDescription() {
		if(sequences.isEmpty()) {
			return null;
		} else {
			String alphabetType = getSequence(0).getAlphabetType();
			String lengthUnit = alphabetType.equals(AlphabetTools.DNATYPE) ? "bp" : "aa";
			return String.format("%,d%s x %,d sequences", length, lengthUnit, sequences.size());
		}
	}
	
	private AlignedSequence getAlignedSequence(int number) {
		return sequences.get(number);
	}
	
	public Sequence getSequence(int sequenceNumber) {
		checkSequenceNumber(sequenceNumber);
		return getAlignedSequence(sequenceNumber).getSequence();
	}
	
	/**
	 * Compares by object identity, not by contents, scanning linearly; returns -1 when the
	 * sequence is not a row of this alignment.
	 */
	public int getSequenceNumber(Sequence sequence) {
		//TODO: improve performance
		for(int i=0; i<getSequenceCount(); ++i) {
			if(sequence == getSequence(i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The position may equal length, because checkPosition is inclusive; each entry is that row's
	 * mapping for the column, and gaps give negative values.
	 */
	public int[] getSequencePositions(int position) {
		checkPosition(position);
		int[] indices = new int[getSequenceCount()];
		for(int i=0; i<indices.length; ++i) {
			indices[i] = getAlignedSequence(i).getData().getSequencePosition(position);
		}
		return indices;
	}
	
	public int getSequencePosition(int sequenceNumber, int position) {
		checkSequenceNumber(sequenceNumber);
		checkPosition(position);
		return getAlignedSequence(sequenceNumber).getData().getSequencePosition(position);
	}

	/**
	 * Uses the strict check because a residue needs a real column; a gap returns -1 instead of a
	 * residue index.
	 */
	public byte getResidueIndexAt(int sequenceNumber, int position) {
		checkSequenceNumber(sequenceNumber);
		checkPositionStrict(position);
		AlignedSequence alignedSequence = getAlignedSequence(sequenceNumber);
		int index = alignedSequence.getData().getSequencePosition(position);
		if(index < 0) {
			return -1;
		} else {
			return alignedSequence.getSequence().getResidueIndexAt(index);
		}
	}
	
	/**
	 * Builds the gapped text: non-negative symbol indices go through the sequence's alphabet, and
	 * negative ones become '-'.
	 */
	public String getSequenceString(int sequenceNumber) {
		checkSequenceNumber(sequenceNumber);
		Sequence sequence = this.getSequence(sequenceNumber);
		Alphabet alphabet = sequence.getAlphabet();
		StringBuffer sb = new StringBuffer(getLength());
		MovableByteIterator symbolIterator = getSymbolIterator(sequenceNumber);
		while(symbolIterator.hasNext()) {
			byte symbol = symbolIterator.next();
			if(symbol>=0) {
				sb.append(alphabet.getSymbol(symbol).getCharName());
			} else {
				sb.append('-');
			}
		}
		return sb.toString();
	}

	public AlignmentSelection getSelection() {
		if(selection==null) {
			selection = new AlignmentSelection(this);
		}
		return selection;
	}
	
	/**
	 * Copies the selected columns of the selected sequences into a new alignment. Its column count
	 * is the sum of the interval lengths, and each selected sequence becomes a subsequence built
	 * from the residues it has inside those intervals, so the new row maps them from position 0.
	 */
	public Alignment extractSelection() {
		if(selection == null) return null;
		Region region = selection.getRegion();
		if(region==null) {
			return null;
		}
		int sequenceCount = 0;
		for(int i=0; i<getSequenceCount(); ++i) {
			if(selection.isSequenceSelected(i)) {
				sequenceCount++;
			}
		}
		int length = 0;
		Iterator<Interval> i = region.getIntervalIterator();
		while(i.hasNext()) {
			Interval interval = i.next();
			// For example, intervals 2 to 5 and 8 to 10 give 3 + 2 = 5 columns.
			length += interval.getMaxLength();
		}
		Sequence[] seqs = new Sequence[sequenceCount];
		// Left all zero: each subsequence already begins at the first selected residue, so the
		// constructor takes symbols from its start.
		int[] startPos = new int[sequenceCount];
		boolean[][] residues = new boolean[sequenceCount][];
		int p=0;
		for(int sequenceIndex=0; sequenceIndex<getSequenceCount(); ++sequenceIndex) {
			if(selection.isSequenceSelected(sequenceIndex)) {
				residues[p] = new boolean[length];
				MovableIntegerIterator it = getSequencePositionIterator(sequenceIndex);
				int q=0;
				List<Interval> intervals = new ArrayList<Interval>();
				Iterator<Interval> j = region.getIntervalIterator();
				while(j.hasNext()) {
					Interval interval = j.next();
					int start = interval.getFirstPos().getMin();
					int end = interval.getLastPos().getMax();
					// An empty interval adds no columns.
					if(start==end) {
						continue; //region gap
					}
					int seqStart = -1;
					int seqEnd = -1;
					// Positions the iterator at the interval start so that each next() yields the
					// sequence position of column k.
					it.moveTo(start);
					for(int k=start; k<end; ++k) {
						int pos = it.next(); /*index=k*/
						residues[p][q] = pos>=0; 
						if(residues[p][q]) {
							if(seqStart==-1) {
								seqStart = pos;
							}
							// seqStart and seqEnd track the first residue and the position one
							// past the last residue in this interval; for example, positions -3,
							// 5, 6, -8 give the interval 5 to 7.
							seqEnd = pos+1;
						}
						q++;
					}
					if(seqStart!=-1) {
						intervals.add(new SimpleInterval(seqStart,seqEnd));
					}
				}
				// A row with only gaps in the selection gets an empty 0 to 0 region, so
				// getSubsequence still receives a region.
				if(intervals.size()==0) {
					intervals.add(new SimpleInterval(0,0));
				}
				seqs[p] = getSequence(sequenceIndex).getSubsequence(new Region(intervals));
				// Usage is raised here and lowered once the new alignment has been built, which
				// keeps each pair balanced.
				seqs[p].increaseUsage();
				p++;
			}
		}
		AlignmentImpl result = new AlignmentImpl(seqs,startPos,residues);
		for(Sequence sequence : seqs) {
			sequence.decreaseUsage();
		}
		result.setObjectHolder(result.getObjectHolder());
		// The name and history are set inside a no-undo block, so they are not recorded as
		// undoable edits of the result.
		result.startNoUndoBlock();
		result.getObjectHolder().setName(getName()+" selection");
		HistoryEntry entry = new HistoryEntry("Extracted selection",null);
		entry.addParameterEntry("Region", region.toUserString());
		entry.addReferredObject(this);
		result.addHistory(entry);
		result.setDirty(true);
		result.endNoUndoBlock();
		return result;
	}

	/**
	 * foreignSequence is true on the addSequence and builder paths, where the sequence is attached
	 * directly; undo and redo pass false and re-attach through the sequence's object holder.
	 */
	private void addSequenceLocal(Sequence sequence, boolean foreignSequence) {
		if(foreignSequence) {
			sequence.setContainerObject(this);
		} else {
			sequence.getObjectHolder().setContainerObject(this, sequence, false);
		}
		sequence.addListener(DUMMY_OBJECT_LISTENER);
	}
	
	/**
	 * Detaches the sequence while its number still indexes it, which is before the permutation
	 * changes the list.
	 */
	private void removeSequenceLocal(int sequenceNumber) {
		getSequence(sequenceNumber).setContainerObject(null);
		getSequence(sequenceNumber).removeListener(DUMMY_OBJECT_LISTENER);
	}

	/**
	 * Allows only pure reordering; inserts and removals go through addSequence and removeSequence.
	 */
	public void rearrangeSequences(Permutation permutation) {
		if(permutation.getOldLength() != sequences.size()) {
			throw new IllegalArgumentException("permutation has invalid size (should be "+sequences.size()+"): "+permutation.getOldLength());
		}
		if(permutation.getInsertCount() <= 0 && permutation.getRemoveCount() <= 0) {
			rearrangeSequences(permutation, EMPTY, false);
		} else {
			throw new IllegalArgumentException("permutation is not allowed to insert or remove sequences: " + permutation);
		}
	}

	/**
	 * Shared path for insert, remove and reorder. The order matters: removed rows are read and
	 * detached by their old indices before permute changes the list, and inserted slots are then
	 * filled by their new indices. Returns the removed rows so that the undo edit can put them
	 * back.
	 */
	private PackedAlignedSequence[] rearrangeSequences(Permutation permutation, PackedAlignedSequence[] addedSequences, boolean foreignSequences) {
		// The selection must exist so that it is permuted along with the rows.
		getSelection(); // Ensure the selection exists
		int[] deleted = permutation.getRemovedIds();
		PackedAlignedSequence[] deletedSequences = new PackedAlignedSequence[deleted.length];
		List<String> deletedIds = new ArrayList<String>();
		for(int i=0; i<deleted.length; ++i) {
			deletedSequences[i] = sequences.get(deleted[i]);
			deletedIds.add(deletedSequences[i].getSequence().getId());
			removeSequenceLocal(deleted[i]);
		}
		permutation.permute(sequences);
		int[] added = permutation.getInsertedIds();
		for(int i=0; i<added.length; ++i) {
			// addedSequences is read in the same order as getInsertedIds.
			sequences.set(added[i], addedSequences[i]);
			addSequenceLocal(addedSequences[i].getSequence(), foreignSequences);
		}
		getSelection().rearrangeSequences(permutation);
		// The edit stores the removed rows; undo applies the inverse permutation and inserts those
		// rows again.
		postEdit(new SequenceRearrangeUndo(permutation, deletedSequences, addedSequences, deletedIds));
		setDirty(true);
		fireEvent(new AlignmentSequencesPermutedEvent(this, permutation));
		return deletedSequences;
	}

	/**
	 * Undo edit for rearrangeSequences. After each undo or redo, deletedSequences holds whatever
	 * that call removed, so it alternates between the originally removed rows and the originally
	 * added ones.
	 */
	private class SequenceRearrangeUndo extends ClcUndoableEdit {
		private static final long serialVersionUID = -3281348834665908927L;
		private final Permutation permutation;
		private PackedAlignedSequence[] deletedSequences;
		private final List<String> deleted;
		private final List<String> added;

		public SequenceRearrangeUndo(Permutation permutation, PackedAlignedSequence[] deletedSequences, PackedAlignedSequence[] addedSequences, List<String> deletedIds) {
			super(AlignmentImpl.this);
			this.permutation = permutation;
			this.deletedSequences = deletedSequences;
			// Keeps the ids of removed sequences for the redo check and the ids of added sequences
			// for the undo check.
			deleted = new ArrayList<String>(deletedSequences.length + deletedIds.size());
			for(PackedAlignedSequence s : deletedSequences) {
				deleted.add(s.getSequence().getId());
			}
			deleted.addAll(deletedIds);
			added = new ArrayList<String>(addedSequences.length);
			for(PackedAlignedSequence s : addedSequences) {
				added.add(s.getSequence().getId());
			}
		}

		@Override
		public String getUndoPresentationName() {
			return "Undo sequence rearrangement";
		}

		@Override
		public String getRedoPresentationName() {
			return "Redo sequence rearrangement";
		}

		/**
		 * Undo would remove the added sequences, so it is refused while any of them is cached with
		 * usage above zero.
		 */
		protected String getReasonForDisallowingUndo() {
			UsageCache usageCache = UsageCache.getInstance();
			for(String id : added) {
				if(usageCache.isCached(id)) {
					ClcObject cached = usageCache.getCached(id);
					if(cached.getUsage() > 0) {
						return "Sequence " +cached.getName() + " is in use and cannot be removed";
					}
				}
			}
			return null;
		}

		/**
		 * Redo would remove the deleted sequences again, so the same usage check runs on their
		 * ids.
		 */
		protected String getReasonForDisallowingRedo() {
			UsageCache usageCache = UsageCache.getInstance();
			for(String id : deleted) {
				if(usageCache.isCached(id)) {
					ClcObject cached = usageCache.getCached(id);
					if(cached.getUsage() > 0) {
						return "Sequence " +cached.getName() + " is in use and cannot be removed";
					}
				}
			}
			return null;
		}

		/**
		 * The inverse permutation removes what was added and re-inserts the stored rows; the
		 * returned array replaces them for the next redo.
		 */
		protected void performUndo() {
			Permutation inv = permutation.getInverse();
			deletedSequences = AlignmentImpl.this.rearrangeSequences(inv, deletedSequences, false);
		}

		protected void performRedo() {
			// The stored rows are passed as the rows to insert, in the order that getInsertedIds
			// gives.
			deletedSequences = AlignmentImpl.this.rearrangeSequences(permutation, deletedSequences, false);
		}

		/**
		 * Needs insert permission whenever there are stored rows to put back, and delete
		 * permission when the permutation removes rows; undo checks the inverse permutation
		 * instead.
		 */
		@Override
		protected Permissions getPermissionsForRedo() {
			Permissions p = Permissions.ALIGNMENT_REARRANGE_SEQUENCES;
			if(deletedSequences.length > 0) {
				p = Permissions.union(p, Permissions.ALIGNMENT_INSERT_SEQUENCES);
			}
			if(permutation.getRemoveCount() > 0) {
				p = Permissions.union(p, Permissions.ALIGNMENT_DELETE_SEQUENCES);
			}
			return p;
		}

		protected Permissions getPermissionsForUndo() {
			Permissions p = Permissions.ALIGNMENT_REARRANGE_SEQUENCES;
			if(deletedSequences.length > 0) {
				p = Permissions.union(p, Permissions.ALIGNMENT_INSERT_SEQUENCES);
			}
			if(permutation.getInverse().getRemoveCount() > 0) {
				p = Permissions.union(p, Permissions.ALIGNMENT_DELETE_SEQUENCES);
			}
			return p;
		}
		
		/**
		 * When rows are to be re-inserted, the first of them is the permission seeker.
		 */
		protected Object getPermissionSeeker() {
			if( deletedSequences.length==0) {
				return super.getPermissionSeeker();
			} else {
				return deletedSequences[0].getSequence();
			}
		}

	}

	/**
	 * Applies the removal to every row.
	 */
	public void removeColumns(int startPosition, int endPosition) {
		removeColumns(startPosition, endPosition, null);
	}
	
	/**
	 * Deletes columns from startPosition (inclusive) to endPosition (exclusive), together with the
	 * residues in them, from the included rows. When some row is excluded, each included row first
	 * gets trailing gap columns equal to the removed count, so all rows keep the current length.
	 */
	public void removeColumns(int startPosition, int endPosition,
			boolean[] sequenceIncluded) {
		checkPosition(startPosition);
		checkPosition(endPosition);
		if(startPosition > endPosition) {
			throw new IllegalArgumentException("endPosition cannot precede startPosition: " + endPosition + " < " + startPosition);
		}
		if(sequenceIncluded != null && sequenceIncluded.length != getSequenceCount()) {
			throw new IllegalArgumentException("sequencesIncluded array has invalid length (was " + sequenceIncluded.length + ", expected " + getSequenceCount() + ")");
		}

		int change = -(endPosition-startPosition);
		boolean allSequencesIncluded = true;
		if(sequenceIncluded != null) {
			for(int i=0; i<sequenceIncluded.length; ++i) {
				if(!sequenceIncluded[i]) {
					allSequencesIncluded = false;
					break;
				}
			}
		}
		// The column count shrinks only when every row loses the columns; removing 3 to 7 with all
		// rows included gives -4, and otherwise 0, because included rows are refilled with 4
		// trailing gaps.
		final int columnDiff = allSequencesIncluded ? change : 0;
		// The undo event reports the range grown back to its old end, and the redo event reports
		// the removal.
		ObjectEvent undoEvent = new AlignmentChangedEvent(this, startPosition, endPosition+columnDiff, -columnDiff);
		ObjectEvent redoEvent = new AlignmentChangedEvent(this, startPosition, endPosition, columnDiff);
		postEdit(new EventUndo(undoEvent, redoEvent, columnDiff));
		startUndoAndEventBlock("remove columns");
		boolean[] noResidues = new boolean[0];
		boolean[] gapResidues = new boolean[-change];
		for (int p = 0, n = sequences.size(); p < n; ++p) {
			if(sequenceIncluded == null || sequenceIncluded[p]) {
				AlignedSequence alignedSequence = sequences.get(p);
				AlignedSequenceData data = alignedSequence.getData();
				// Maps the column range to sequence positions: a gap at the start decodes to the
				// position after it, a residue at the last column is made exclusive by adding one,
				// and a gap there decodes directly. Example: columns 3 to 7 mapping to 2, -4, -4,
				// 3 give the range 2 to 4.
				int seqStart = data.getSequencePosition(startPosition);
				if(seqStart < 0) {
					seqStart = -(seqStart + 1);
				}
				int seqEnd = data.getSequencePosition(endPosition-1);
				if(seqEnd < 0) {
					seqEnd = -(seqEnd + 1);
				} else {
					seqEnd++;
				}
				// The trailing gaps are added before the cut, so the row keeps its length.
				if(!allSequencesIncluded) {
					setIndices(p, length, length, gapResidues);
				}
				setIndices(p, startPosition, endPosition, noResidues);
				// Skips the deletion when the range held only gaps.
				if(seqStart < seqEnd) {
					alignedSequence.getSequence().deleteSymbols(seqStart, seqEnd);
				}
			}
		}
		// length changes after the row edits and before listeners hear the event.
		length += columnDiff;
		fireEvent(redoEvent);
		endUndoAndEventBlock();
	}

	public void insertGapColumns(int position, int columnCount) {
		insertGapColumns(position, columnCount, null);
	}

	/**
	 * Inserts columnCount gap columns at position in the included rows; excluded rows get them at
	 * the end, so every row grows by columnCount along with length.
	 */
	public void insertGapColumns(int position, int columnCount, boolean[] sequenceIncluded) {
		checkPosition(position);
		if(columnCount < 0) {
			throw new IllegalArgumentException("columnCount cannot be negative: " + columnCount);
		}
		if(sequenceIncluded != null && sequenceIncluded.length != getSequenceCount()) {
			throw new IllegalArgumentException("sequencesIncluded array has invalid length (was " + sequenceIncluded.length + ", expected " + getSequenceCount() + ")");
		}
		boolean allSequencesIncluded = true;
		if(sequenceIncluded != null) {
			for(int i=0; i<sequenceIncluded.length; ++i) {
				if(!sequenceIncluded[i]) {
					allSequencesIncluded = false;
					break;
				}
			}
		}

		// With partial inclusion the changed range reaches the old end, because columns from
		// position onward shift only in the included rows.
		int changeEndPos = allSequencesIncluded ? position : length;
		ObjectEvent undoEvent = new AlignmentChangedEvent(this, position, changeEndPos+columnCount, -columnCount);
		ObjectEvent redoEvent = new AlignmentChangedEvent(this, position, changeEndPos, columnCount);
		postEdit(new EventUndo(undoEvent, redoEvent, columnCount));
		boolean[] residues = new boolean[columnCount];
		for(int p=0; p<getSequenceCount(); ++p) {
			if(sequenceIncluded == null || sequenceIncluded[p]) {
				setIndices(p, position, position, residues);
			} else {
				setIndices(p, length, length, residues);
			}
		}
		length += columnCount;
		fireEvent(redoEvent);
	}

	private PackedAlignedSequence createAlignedSequence(Sequence sequence, boolean[] indices) {
		return new PackedAlignedSequence(sequence, indices);
	}

	/**
	 * Appends a row; the residue row must span all columns and must not ask for more residues than
	 * the sequence has, although the sequence may have more.
	 */
	public void addSequence(Sequence sequence, boolean[] residues) {
		if(residues.length != length) {
			throw new IllegalArgumentException("residues length ("+residues.length+") must be same as alignment length ("+length+")");
		}
		int residueCount = 0;
		for(int i=0; i<residues.length; ++i) {
			if(residues[i]) {
				residueCount++;
			}
		}
		if(residueCount > sequence.getLength()) {
			throw new IllegalArgumentException("trying to extract " + residueCount + " residues from sequence, but it has only " + sequence.getLength());
		}
		PackedAlignedSequence alignedSequence = createAlignedSequence(sequence, residues);
		// An insert permutation at index size adds one slot at the end, and the sequence is
		// attached as foreign.
		rearrangeSequences(PermutationTools.getInsertPermutation(sequences.size(), sequences.size()), new PackedAlignedSequence[] { alignedSequence }, true);
	}

	public void removeSequence(int sequenceNumber) {
		checkSequenceNumber(sequenceNumber);
		// The removed row is kept in the posted undo edit, so undo can re-insert it.
		rearrangeSequences(PermutationTools.getRemovePermutation(sequenceNumber, sequences.size()), EMPTY, false);
	}

	/**
	 * Changes the gaps of one row over startPosition to startPosition+residues.length; the column
	 * count is unchanged, so both events carry a change of zero.
	 */
	public void changeAlignment(int sequenceNumber, int startPosition, boolean[] residues) {
		checkSequenceNumber(sequenceNumber);
		checkPosition(startPosition);
		if(startPosition + residues.length > length) {
			throw new IllegalArgumentException("startPosition + length of residues array exceeds alignment length: " + startPosition + " + " + residues.length + " > " + length);
		}
		ObjectEvent undoEvent = new AlignmentChangedEvent(this, startPosition, startPosition+residues.length, 0);
		ObjectEvent redoEvent = new AlignmentChangedEvent(this, startPosition, startPosition+residues.length, 0);
		postEdit(new EventUndo(undoEvent, redoEvent, 0));
		setIndices(sequenceNumber, startPosition, startPosition+residues.length, residues);
		fireEvent(redoEvent);
	}

	/**
	 * Every row edit passes through here: the data's replacePositions returns its own undoable
	 * edit, which is posted so that undo restores the row. A replacement of another length grows
	 * or shrinks the row; for example, (5, 5, [false, false]) inserts two gaps at column 5.
	 */
	private void setIndices(int sequenceNumber, int startPos, int endPos, boolean[] residues) {
		UndoableEdit edit = getAlignedSequence(sequenceNumber).getData().replacePositions(startPos, endPos, residues);
		postEdit(edit);
		setDirty(true);
	}

	/**
	 * Undoable record of a column edit's effect on length and listeners; the row data edits are
	 * separate edits posted through setIndices.
	 */
	private class EventUndo extends ClcUndoableEdit {
		private static final long serialVersionUID = 3308083458018055932L;
		private final ObjectEvent undoEvent;
		private final ObjectEvent redoEvent;
		private final int lengthChange;

		public EventUndo(ObjectEvent undoEvent, ObjectEvent redoEvent, int lengthChange) {
			super(AlignmentImpl.this);
			this.undoEvent = undoEvent;
			this.redoEvent = redoEvent;
			this.lengthChange = lengthChange;
		}
		
		protected void performUndo() throws CannotRedoException {
			// Reverses the stored change; for example, a removal that recorded -4 adds 4 columns
			// back.
			AlignmentImpl.this.length -= lengthChange;
			AlignmentImpl.this.fireEvent(undoEvent);
		}

		protected void performRedo() throws CannotRedoException {
			AlignmentImpl.this.length += lengthChange;
			AlignmentImpl.this.fireEvent(redoEvent);
		}
		
		@Override
		protected Permissions getPermissionsForRedo() {
			return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
		}

		protected Permissions getPermissionsForUndo() {
			return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
		}
	}

	/**
	 * Permission answers for a sequence held by this alignment: inserting or deleting residues is
	 * denied, and changing residues gives a warning.
	 */
	public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.SEQUENCE_INSERT_DELETE_RESIDUES;
	}

	public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.SEQUENCE_CHANGE_RESIDUES; 
	}

	public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	public String getReason() {
		return "The sequence is part of the alignment " + getName();
	}

    public String getClassKey() {
		return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment";
    }
    
	/**
	 * Writes a value object: the sequences go in as they are, plus either a per-row boolean
	 * residue matrix (above the threshold) or an int matrix of sequence positions indexed by
	 * column, then row. For example, 1000 columns times 3 rows is 3000 cells, below the threshold,
	 * so AlignmentValue with indices[1000][3] is written.
	 */
	public Object writeReplace() throws ObjectStreamException {
		Object[] seqs = new Object[sequences.size()];
		for(int i=0; i<seqs.length; ++i) {
			seqs[i] = getSequence(i);
		}
		Object o;
		// The cast to long keeps the product from overflowing int.
		if(((long)length) * sequences.size() > tresholdCompactSerialization) {
			AlignmentValue2 av = new AlignmentValue2();
			av.sequences = seqs;
			boolean[][] residues = new boolean[sequences.size()][length];
			for(int i=0; i<getSequenceCount(); ++i) {
				int p=0;
				for (IntegerIterator j = getAlignedSequence(i).getData().getSequencePositionIterator(); j.hasNext();) {
					residues[i][p] = j.next() >= 0;
					p++;
				}
			}
			av.residues = residues;
			o = av;
		} else {
			AlignmentValue av = new AlignmentValue();
			av.sequences = seqs;
			int[][] indices = new int[length][sequences.size()];
			for(int i=0; i<getSequenceCount(); ++i) {
				int p=0;
				for (IntegerIterator j = getAlignedSequence(i).getData().getSequencePositionIterator(); j.hasNext();) {
					indices[p][i] = j.next();
					p++;
				}
			}
			av.indices = indices;
			o = av;
		}
        super.writeReplaceClcObject((CLCObjectImplValue)o);
		return o;
	}
	
	@Override
	public void restoreState(Object value) {
		
		super.restoreStateClcObject((com.zalvevio.data.framework.CLCObjectImplValue)value);
		if(value instanceof AlignmentValue) {
			AlignmentValue av = (AlignmentValue)value;
			length = av.indices.length;
			boolean[] residues = new boolean[length];
			sequences = new ArrayList<PackedAlignedSequence>();
			for(int i=0; i<av.sequences.length; ++i) {
				for(int j=0; j<residues.length; ++j) {
					residues[j] = (av.indices[j][i] >= 0);
				}
				PackedAlignedSequence pas = new PackedAlignedSequence((Sequence)av.sequences[i], residues);
				sequences.add(pas);
				((Sequence)av.sequences[i]).addListener(DUMMY_OBJECT_LISTENER);
			}
		} else if(value instanceof AlignmentValue2) {
			AlignmentValue2 av = (AlignmentValue2)value;
			length = av.residues[0].length;
			sequences = new ArrayList<PackedAlignedSequence>();
			for(int i=0; i<av.sequences.length; ++i) {
				PackedAlignedSequence pas = new PackedAlignedSequence((Sequence)av.sequences[i], av.residues[i]);
				sequences.add(pas);
				((Sequence)av.sequences[i]).addListener(DUMMY_OBJECT_LISTENER);
			}
		} else {
			// Any other value type is rejected.
			throw new IllegalArgumentException("Unknown format " + value.getClass());
		}
		// Runs only after the rows list is complete.
		initializeContainedObjects();
	}
	
	/**
	 * Read-only view that maps each row to its sequence; it gives an empty list when the rows list
	 * is null.
	 */
	public List<ClcObject> getContainedObjects() {
		if(sequences == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(MappedCollections.oneWayMappedList(sequences, new Mapper<PackedAlignedSequence, ClcObject>() {
			public ClcObject getMappingOf(PackedAlignedSequence pas) {
				return pas.getSequence();
			}
		}));
	}

    /**
     * Iterators come from the row itself; the position iterator yields negative values at gaps,
     * which extractSelection depends on.
     */
    public MovableByteIterator getResidueIterator(int sequenceNumber) {
		checkSequenceNumber(sequenceNumber);
		return getAlignedSequence(sequenceNumber).getResidueIterator();
    }

    public MovableByteIterator getSymbolIterator(int sequenceNumber) {
		checkSequenceNumber(sequenceNumber);
		return getAlignedSequence(sequenceNumber).getSymbolIterator();
    }

    public MovableBooleanIterator getIsResidueIterator(int sequenceNumber) {
		checkSequenceNumber(sequenceNumber);
		return getAlignedSequence(sequenceNumber).getIsResidueIterator();
    }

    public MovableIntegerIterator getSequencePositionIterator(int sequenceNumber) {
		checkSequenceNumber(sequenceNumber);
		return getAlignedSequence(sequenceNumber).getData().getSequencePositionIterator();
    }
    
    static AlignmentBuilder createBuilder() {
    	return new NewAlignmentBuilder();
    }
	/**
	 * Mirrors a sequence's own selection onto the alignment: the region is converted from sequence
	 * to column coordinates through an indexer for that row, and a backward active position maps
	 * to the first column of its residue while others map to the last. A sequence that is not a
	 * row here is ignored, and an empty region clears the whole alignment selection.
	 */
	private void adjustSelectionToSequence(Sequence sequence) {
		AlignmentSelection selection = getSelection();
		int sequenceNumber = getSequenceNumber(sequence);
		if(sequenceNumber == -1) return;
		Region region = sequence.getSelection().getRegion();
		if(region == null) {
			selection.clear();
			return;
		}
		BasicIndexer indexProvider = new AlignmentSequenceIndexer(this, sequenceNumber);
		region = RegionTools.convertToAlignmentCoordinates(region, indexProvider);
		// Convert active position
		RenderPosition seqActivePosition = sequence.getSelection().getActivePosition();
		if(seqActivePosition != null) {
			final int pos;
			if(seqActivePosition.direction == RenderPosition.DIRECTION_BACKWARD) {
				pos = RegionTools.convertFirstPosition(seqActivePosition.position, indexProvider);
			} else {
				pos = RegionTools.convertLastPosition(seqActivePosition.position, indexProvider);
			}
			final RenderPosition activePosition = new RenderPosition(pos, seqActivePosition.direction);
			selection.setActivePosition(sequenceNumber, activePosition);
		}
		selection.setSelection(sequenceNumber, region);
	}
	
	/**
	 * The reverse direction: the shared region is converted into each selected row's sequence
	 * coordinates, and unselected rows are cleared. An active position is converted only when it
	 * is at most length, and a gap column decodes to the position after it.
	 */
	private void adjustSequenceSelections() {
		AlignmentSelection selection = getSelection();
		for(int i=0; i<getSequenceCount(); ++i) {
			Sequence sequence = getSequence(i);
			SequenceSelection sequenceSelection = sequence.getSelection();
			if(selection.isSequenceSelected(i)) {
				Region region = selection.getRegion();
				if(region == null) {
					sequenceSelection.clear();
				} else {
					AlignmentSequenceIndexer indexProvider = new AlignmentSequenceIndexer(this, i);
					region = RegionTools.convertFromAlignmentCoordinates(region, indexProvider);
					RenderPosition activePosition = selection.getActivePosition();
					// Convert active position
					if(activePosition != null && activePosition.position <= getLength()) {
						int sequencePosition = indexProvider.getSequencePosition(activePosition.position);
						if(sequencePosition < 0) {
							sequencePosition = -sequencePosition-1;
						}
						sequenceSelection.setActivePosition(new RenderPosition(sequencePosition, activePosition.direction));
					}
					sequenceSelection.setRegion(region);
				}
			} else {
				sequenceSelection.clear();
			}
		}
	}

	/**
	 * Set while one selection is being converted, so the selection events that the conversion
	 * fires are not converted back; it also stays set while column events are queued.
	 */
	private boolean selectionAdjusting = false;
	/**
	 * Column-change events fired inside an event block, applied to the selection region once the
	 * same number of such events has been fired outside the block.
	 */
	private final List<AlignmentChangedEvent> pendingSelectionAdjustmentEvents = new ArrayList<AlignmentChangedEvent>();
	/**
	 * Counts column-change events fired outside a block while the queue is not empty.
	 */
	private int firedSelectionAdjustmentEvents = 0;
	/**
	 * Throttle for feature change events: while the ignore flag is on, the first such event is
	 * delivered later on the Swing thread, and the rest are dropped until that delivery resets
	 * both flags.
	 */
	private boolean hasFiredOneSequenceFeatureChangeEvent = false;
	private boolean ignoreAllButNextSequenceFeatureChangeEvent = false;


    @Override
	public synchronized void fireEvent(final ObjectEvent event) {
		if(ignoreAllButNextSequenceFeatureChangeEvent && event instanceof SequenceFeatureChangedEvent) {
			if(hasFiredOneSequenceFeatureChangeEvent) {
				return;
			} else {
				hasFiredOneSequenceFeatureChangeEvent = true;
				SwingUtilities.invokeLater(() -> {
					fireEventInner(event);
					ignoreAllButNextSequenceFeatureChangeEvent = false;
					hasFiredOneSequenceFeatureChangeEvent = false;
				});
			}
		} else {
			fireEventInner(event);			
		}
	}

	/**
	 * Selection syncing runs only outside event blocks and when no adjustment is already under
	 * way, and the event then goes to listeners. Column-change events inside a block are queued;
	 * outside a block, once as many have been fired as were queued, they are merged and applied to
	 * the selection region in one pass.
	 */
	private void fireEventInner(final ObjectEvent event) {
		if(!selectionAdjusting && !isInEventBlock()) {
			if(event instanceof SequenceSelectionChangedEvent) {
				selectionAdjusting = true;
				adjustSelectionToSequence(((SequenceEvent)event).getSequence());
				selectionAdjusting = false;
			} else if(event instanceof AlignmentSelectionChangedEvent){
				selectionAdjusting = true;
				adjustSequenceSelections();
				selectionAdjusting = false;
			}
		}
        super.fireEvent(event);
		if (isInEventBlock() && event instanceof com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentChangedEvent) {
			selectionAdjusting = true;
			pendingSelectionAdjustmentEvents.add((AlignmentChangedEvent) event);
		} else if (!isInEventBlock() && event instanceof com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentChangedEvent &&
				!pendingSelectionAdjustmentEvents.isEmpty()) {
			firedSelectionAdjustmentEvents++;
			// Example: with two queued events, the first event fired outside the block raises the
			// count to 1 and the second to 2, which starts the adjustment.
			if (pendingSelectionAdjustmentEvents.size() == firedSelectionAdjustmentEvents) {
				// Each later event is joined into the first earlier one that
				// joinForRegionAdjustment accepts; otherwise it is kept on its own, in order.
				List<AlignmentChangedEvent> earlierAces = new ArrayList<AlignmentChangedEvent>();
				for (int i = 0, n = pendingSelectionAdjustmentEvents.size(); i < n; ++i) {
					AlignmentChangedEvent laterAce = pendingSelectionAdjustmentEvents.get(i);
					boolean joined = false;
					for(int j = 0, m = earlierAces.size(); j < m; ++j) {
						AlignmentChangedEvent earlierAce = earlierAces.get(j);
						AlignmentChangedEvent join = AlignmentChangedEvent.joinForRegionAdjustment(earlierAce, laterAce);
						if(join != null) {
							earlierAces.set(j, join);
							joined = true;
							break;
						}
					}
					if(!joined) {
						earlierAces.add(laterAce);
					}
				}
				Region region = getSelection().getRegion();
				for(int aceIndex=0, earlierCount = earlierAces.size(); aceIndex < earlierCount; ++aceIndex) {
					AlignmentChangedEvent ace = earlierAces.get(aceIndex);
					// Column count of the changed range after the edit; for example, start 3, end
					// 7 and diff -4 give 0, so the range collapses.
					int newColumnCount = ace.getChangeEnd() - ace.getChangeStart() + ace.getColumnDiff();
					region = RegionTools.adjustToSequenceEditWithCoincidenceHandling(region, ace.getChangeStart(), ace.getChangeEnd(), newColumnCount);
				}
				pendingSelectionAdjustmentEvents.clear();
				firedSelectionAdjustmentEvents = 0;
				// The flag is cleared before setRegion, so the resulting selection event can sync
				// the sequence selections.
				selectionAdjusting = false;
				getSelection().setRegion(region);
			}
		}
    }
    
	/**
	 * Builds an alignment row by row from text, with undo recording off from init until finish.
	 * Rows are created on demand as empty sequences, and each addInfo call appends gap or residue
	 * columns and symbols to its row. finish checks that all rows have the same length and sets
	 * the column count; init must run first.
	 */
	private static class NewAlignmentBuilder implements AlignmentBuilder {
		
		private Alphabet alphabet;

		private AlignmentImpl alignment;

		/**
		 * Scratch buffers shared by both addInfo calls and grown as needed.
		 */
		private boolean[] residues = null;
		byte[] symbols = null;

		public void init(Alphabet alphabet) {
			this.alphabet = alphabet;
			alignment = new AlignmentImpl();
			alignment.startNoUndoBlock();
		}
		
		/**
		 * Creates empty rows up to the requested number, so naming row 3 first also creates rows 0
		 * to 2.
		 */
		private PackedAlignedSequence getAlignedSequence(int sequenceNumber) {
			while(alignment.sequences.size() <= sequenceNumber) {
				Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence(null, "", alphabet.getType());
				PackedAlignedSequence alignedSequence = new PackedAlignedSequence(sequence, new boolean[0]);
				alignment.sequences.add(alignedSequence);
				alignment.addSequenceLocal(sequence, true);
			}
			return alignment.sequences.get(sequenceNumber);
		}

		/**
		 * Reallocates only when too small; the old contents are not kept, because each call
		 * rewrites from index 0.
		 */
		private void ensureStorage(int length) {
			if(residues == null || residues.length < length) {
				residues = new boolean[length];
				symbols = new byte[length];
			}
		}

		@Override
		public void setName(int sequenceNumber, String name) {
			getAlignedSequence(sequenceNumber).getSequence().setName(name);
		}

		@Override
		public void addInfo(int sequenceNumber, String alignmentString) {
			// Whitespace and digits are skipped entirely; letters and '*' are residues, and
			// anything else is a gap. Example: "AC-G 40" gives columns true, true, false, true and
			// three symbols.
			ensureStorage(alignmentString.length());
			int resCnt = 0;
			int symCnt = 0;
			for(int i=0; i<alignmentString.length(); ++i) {
				char c = alignmentString.charAt(i);
				if (!Character.isWhitespace(c) && !Character.isDigit(c)) {
					if (Character.isLetter(c) || c == '*') {
						residues[resCnt] = true;
						symbols[symCnt] = alphabet.getSymbolIndex(c);
						symCnt++;
					} else {
						residues[resCnt] = false;
					}
					resCnt++;
				}
			}
			AlignedSequence alignedSequence = getAlignedSequence(sequenceNumber);
			AlignedSequenceData data = alignedSequence.getData();
			// The new columns and symbols are appended after what the row already holds.
			int length = data.getLength();
			boolean[] tmpRes = new boolean[resCnt];
			System.arraycopy(residues, 0, tmpRes, 0, resCnt);
			data.replacePositions(length, length, tmpRes);
			byte[] tmpSym = new byte[symCnt];
			System.arraycopy(symbols, 0, tmpSym, 0, symCnt);
			alignedSequence.getSequence().appendSymbols(tmpSym);
		}

		@Override
		public void addInfo(int sequenceNumber, String alignmentString, char matchSymbol) {
			// Rows after the first may use matchSymbol to mean the residue that row 0 has in the
			// same column, so row 0 must already reach at least as far as this row.
			if(sequenceNumber <= 0) {
				throw new IllegalArgumentException("sequenceNumber must be greater than 0 for replacement of match symbols");
			}
			PackedAlignedSequence firstSequence = getAlignedSequence(0);
			PackedAlignedSequence thisSequence = getAlignedSequence(sequenceNumber);
			if(thisSequence.getData().getLength() > firstSequence.getData().getLength()) {
				throw new IllegalStateException("Trying to extend sequence " + sequenceNumber + " with replacement of match symbols at indices beyond the length of the alignment's first sequence."); 
			}
			alignmentString = replaceMatchSymbols(alignmentString,matchSymbol,firstSequence,thisSequence.getData().getLength());
			addInfo(sequenceNumber, alignmentString);
		}

		/**
		 * Walks row 0's residues from the column where this row currently ends and replaces each
		 * match symbol with row 0's character for that column; a string without the symbol is
		 * returned unchanged.
		 */
		private String replaceMatchSymbols(String alignmentString, char matchSymbol, AlignedSequence source, int offset) {
			if(alignmentString.indexOf(matchSymbol)<0) return alignmentString;	//Speedup when there are no match symbols
			MovableByteIterator iterator = source.getResidueIterator();
			iterator.moveTo(offset);
			StringBuffer result = new StringBuffer(alignmentString.length());
			for(int i=0; i<alignmentString.length(); ++i) {
				char c = alignmentString.charAt(i);
				byte b = iterator.next();
				if(c == matchSymbol) {
					result.append(alphabet.getSymbol(b).getCharName());
				} else {
					result.append(c);
				}
			}
			return result.toString();
		}

		@Override
		public Alignment finish() {
			// The first row sets the column count, and any row of a different length fails the
			// build.
			alignment.length = -1;
			for(Iterator<PackedAlignedSequence> i=alignment.sequences.iterator(); i.hasNext();) {
				AlignedSequence alignedSequence = i.next();
				if(alignment.length == -1) {
					alignment.length = alignedSequence.getData().getLength();
				} else {
					if(alignedSequence.getData().getLength() != alignment.length) {
						throw new IllegalArgumentException("Sequences not the same length");
					}
				}
			}
		    alignment.endNoUndoBlock();
			Alignment result = alignment;
			// The fields are cleared, so the builder needs init again before reuse.
			alignment = null;
			alphabet = null;
			residues = null;
			symbols = null;
			return result;
		}
		
	}
	/**
	 * Inclusive bound: position == length is accepted as the insertion point after the last
	 * column.
	 */
	private void checkPosition(int position) {
		if(position < 0 || length < position) {
			throw new IndexOutOfBoundsException("position out of bounds [0.."+length+"]: " + position);
		}
	}
	/**
	 * Exclusive bound for accesses that need an existing column.
	 */
	private void checkPositionStrict(int position) {
		if(position < 0 || length <= position) {
			throw new IndexOutOfBoundsException("position out of bounds [0.."+length+"[: " + position);
		}
	}
	private void checkSequenceNumber(int sequenceNumber) {
		if(sequenceNumber < 0 || sequences.size() <= sequenceNumber) {
			throw new IndexOutOfBoundsException("sequenceNumber out of bounds [0.."+(sequences.size())+"[: " + sequenceNumber);
		}
	}

	/**
	 * Must run on the Swing event thread (asserted); it starts the throttle so that only the next
	 * feature change event is delivered.
	 */
	public void setIgnoreAllButNextSequenceFeatureChangeEvent() {
		assert (SwingUtilities.isEventDispatchThread());
		ignoreAllButNextSequenceFeatureChangeEvent = true;
		hasFiredOneSequenceFeatureChangeEvent = false;
	}
	public void clearIgnoreAllButNextSequenceSequenceChangeEvents() {
		// The reset is queued on the event thread, so it runs after tasks already queued there,
		// including a throttled delivery.
		SwingUtilities.invokeLater( () -> {
				ignoreAllButNextSequenceFeatureChangeEvent = false;
				hasFiredOneSequenceFeatureChangeEvent = false;
			});
	}
	@Override
	protected boolean sameContentsAsInner(AbstractClcObject o) {
		AlignmentImpl oAlignment = (AlignmentImpl) o;
        if (sequences.size() != oAlignment.sequences.size()) {
            return false;
        }

        for(int i=0; i<sequences.size(); ++i) {
            if(!sequences.get(i).getSequence().sameContentsAs(oAlignment.sequences.get(i).getSequence())) {
            	return false;
            }
            if(!sequences.get(i).getData().equals(oAlignment.sequences.get(i).getData())) {
            	return false;
            }
        }
        return true;
	}
	static void setTresholdCompactSerialization(long threshold) {
		tresholdCompactSerialization = threshold;
		
	}
}
