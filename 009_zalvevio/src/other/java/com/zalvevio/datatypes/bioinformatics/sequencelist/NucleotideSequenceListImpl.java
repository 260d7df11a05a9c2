/*
 * Holds a list that accepts only nucleotide sequences, relying on AbstractSequenceList for
 * storage, field copying, history and undo handling. createObjectInner builds a full copy with a
 * history entry that points back at this list, while createEmptyObject makes a list with the same
 * settings and no history. Serialization swaps the list for a NucleotideLazySequenceListValue in
 * writeReplace, and restoreState reads back either that lazy value or a full
 * NucleotideSequenceListValue. The class key, the history text and the paired size format come
 * from the static aux table, which is filled once when the class loads.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.list.NucleotideLazySequenceListValue;
import com.zalvevio.data.bioinformatics.sequences.list.NucleotideSequenceListValue;

import java.io.ObjectStreamException;

/**
 * Implementation class for NucleotideSequenceList.
 */
final class NucleotideSequenceListImpl extends AbstractSequenceList implements NucleotideSequenceList, Replaceable {

	/**
	 * Three strings, read by slot: 0 is the class key, 1 is the format for a paired list's size
	 * description, 2 is the history entry text; the static block below assigns it exactly once.
	 */
	private static final String[] aux;
	
	static final long serialVersionUID = 2873984099620602530l;

	/**
	 * Instantiate a NucleotideSequenceList.
	 * 
	 * @param blockSize The block size for the list.
	 * @param readGroup The read group for this list.
	 */
	public NucleotideSequenceListImpl(int blockSize, ReadGroup readGroup) {
		super(blockSize, readGroup);
	}

	/**
	 * Runs only the superclass no-argument constructor, so block size and read group are not set
	 * here.
	 */
	NucleotideSequenceListImpl() {
	}

	// JavaDoc Inherited
	public boolean canImport(Object object) {
		// Only NucleotideSequence instances pass, so protein sequences are refused.
		return object instanceof NucleotideSequence;
	}

	/**
	 * {@inheritDoc}
	 */	
	protected ClcObject createObjectInner() {
		NucleotideSequenceListImpl copy = new NucleotideSequenceListImpl(getBlockSize(), getReadGroup());
		// All setup of the copy happens between startNoUndoBlock and endNoUndoBlock, so
		// endNoUndoBlock must stay after the last change, including setDirty.
		copy.startNoUndoBlock();
		copyFields(copy);
		HistoryEntry entry = new HistoryEntry(aux[2]);
		// The entry refers to this source list, so the copy's history records what it was made
		// from.
		entry.addReferredObject(this);
		copy.addHistory(entry);
		copy.setDirty(true);
		copy.endNoUndoBlock();
		return copy;
	}

	// JavaDoc Inherited
	public SequenceList createEmptyObject() {
		NucleotideSequenceListImpl sequenceList =
			new NucleotideSequenceListImpl(getBlockSize(), getReadGroup());
		// Uses the two-argument copyFields with false, unlike the one-argument call in
		// createObjectInner, and adds no history entry.
		super.copyFields(sequenceList, false);
		return sequenceList;
	}
	
	// JavaDoc Inherited
	public String getClassKey() {
		return aux[0];
	}

	// JavaDoc Inherited
	public boolean isNucleotide() {
		return true;
	}
	
	// JavaDoc Inherited
	public String getSizeDescription() {
		boolean flag = SequenceListFactoryImpl.disabled;
		if (!flag) {
			// A paired list that passes the flag check gets aux[1] formatted with its size; for
			// 500 entries that is String.format(aux[1], 500), and any other list uses the
			// superclass text.
			boolean isPairedSequenceList = PairedSequenceListTools.isPairedSequenceList(this);
			if (isPairedSequenceList) {
				return String.format(
						aux[1], size());
			}
		}

		return super.getSizeDescription();
	}
	
	// Builds the string table by XOR-decoding each entry with a five-value key.
	static {
		// Each pass of the outer loop handles one entry: next starts at -1 so the default branch
		// fills slot 0, case 0 fills slot 1, and case 1 fills slot 2 and publishes the table as
		// aux.
		String[] table = new String[3];
		String[] target = table;
		int index = 0;
		String encoded = "";
		int next = -1;
		outer: while (true) {
			int state = next;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int end = length;
			char[] buffer = chars;
			int checkEnd;
			// A string of length 0 or 1 goes straight into the character loop; a longer one first
			// checks end against pos.
			if (length <= 1) {
				checkEnd = 0;
			} else {
				checkEnd = 1;
			}
			while (true) {
				if (checkEnd == 0) {
					char[] work = buffer;
					int at = pos;
					while (true) {
						char c = work[at];
						int key;
						// The key repeats every five positions; position 6 uses the case 1 key
						// because 6 % 5 = 1.
						switch (pos % 5) {
						case 0:
							key = 71;
							break;
						case 1:
							key = 72;
							break;
						case 2:
							key = 3;
							break;
						case 3:
							key = 60;
							break;
						default:
							key = 45;
							break;
						}
						work[at] = (char) (c ^ key);
						pos++;
						// The loop stops after one character whenever end is nonzero, so the
						// middle loop alternates one character with one end check.
						if (end != 0) {
							break;
						}
						work = buffer;
						at = end;
					}
					checkEnd = 1;
					continue;
				}
				if (end <= pos) {
					String value = new String(buffer).intern();
					switch (state) {
					case 0:
						target[index] = value;
						target = table;
						index = 2;
						encoded = "";
						next = 1;
						continue outer;
					case 1:
						target[index] = value;
						aux = table;
						break outer;
					default:
						target[index] = value;
						target = table;
						index = 1;
						encoded = "";
						next = 0;
						continue outer;
					}
				}
				checkEnd = 0;
			}
		}
	}
	  
	/**
	 * Serialization writes a NucleotideLazySequenceListValue, which the superclass fills, in place
	 * of this list.
	 */
	public Object writeReplace() throws ObjectStreamException {
		NucleotideLazySequenceListValue value = new NucleotideLazySequenceListValue();
		super.writeReplace(value);
		return value;
	}

	public void restoreState(Object state) {
		// With the flag set, only lazy values are handled, through the two-argument restore using
		// the value's sequenceList; every other state is ignored.
		if (SequenceListFactoryImpl.disabled) {
			if(state instanceof NucleotideLazySequenceListValue) {
				NucleotideSequenceListValue sequenceListValue = (NucleotideSequenceListValue)state;
				super.restoreState( sequenceListValue, sequenceListValue.sequenceList);
			}
			return;
		}
		// The lazy check comes first and returns, so a lazy value never reaches the full-value
		// branch below.
		if(state instanceof NucleotideLazySequenceListValue) {
			super.restoreState( (NucleotideLazySequenceListValue)state);
			return;
		}
		if(state instanceof NucleotideSequenceListValue) {
			NucleotideSequenceListValue sequenceListValue = (NucleotideSequenceListValue)state;
			super.restoreState( sequenceListValue, sequenceListValue.sequenceList);
		}
	}
}
