/*
 * Holds a list that accepts only protein sequences and mirrors the nucleotide list, relying on
 * AbstractSequenceList for storage, copying and history. createObjectInner gives a full copy with
 * a history entry that points back at this list, and createEmptyObject gives a list with the same
 * settings but no history. Serialization goes out as a ProteinLazySequenceListValue and is read
 * back through restoreState from either the lazy or the full value. A two-slot aux table, filled
 * when the class loads, supplies the history text and the class key.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.list.ProteinLazySequenceListValue;
import com.zalvevio.data.bioinformatics.sequences.list.ProteinSequenceListValue;

import java.io.ObjectStreamException;

/**
 * Implementation class for ProteinSequenceList.
 * @see NucleotideSequenceListImpl
 */
final class ProteinSequenceListImpl extends AbstractSequenceList implements ProteinSequenceList, Replaceable {

	// Builds the string table by XOR-decoding each entry with a five-value key.
	static {
		// The block sits above aux's declaration, which Java allows because aux appears here only
		// as the target of a plain assignment.
		String[] table = new String[2];
		String[] target = table;
		int index = 0;
		String encoded = "";
		// With next at -1 the first pass takes the default branch, fills slot 0 and sets next to
		// 0; the second pass fills slot 1 and publishes the table as aux.
		int next = -1;
		outer: while (true) {
			int state = next;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int end = length;
			char[] buffer = chars;
			int checkEnd;
			// A string of length 0 or 1 is decoded before any end check; a longer one checks end
			// against pos first.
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
						// The key cycles over five positions, so positions 2 and 7 share the case
						// 2 key.
						switch (pos % 5) {
						case 0:
							key = 18;
							break;
						case 1:
							key = 119;
							break;
						case 2:
							key = 63;
							break;
						case 3:
							key = 103;
							break;
						default:
							key = 1;
							break;
						}
						work[at] = (char) (c ^ key);
						pos++;
						// One character is decoded per pass while end is nonzero, and then control
						// goes back to the end <= pos check.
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
	 * Slot 0 is the history entry text and slot 1 is the class key.
	 */
	private static final String[] aux;
	private static final long serialVersionUID = 2637952956737934412L;

	/**
	 * Instantiate a ProteinSequenceList.
	 * 
	 * @param blockSize The block size for the list.
	 * @param readGroup The read group for this list.
	 */
	public ProteinSequenceListImpl(int blockSize, ReadGroup readGroup) {
		super(blockSize, readGroup);
	}

	/**
	 * Runs only the superclass no-argument constructor, so block size and read group are not set
	 * here.
	 */
	ProteinSequenceListImpl() {
	}

	// JavaDoc Inherited
	public boolean isNucleotide() {
		return false;
	}

	// JavaDoc Inherited
	public boolean canImport(Object object) {
		// Only ProteinSequence instances are accepted, so nucleotide sequences are refused.
		return object instanceof ProteinSequence;
	}

	/**
	 * {@inheritDoc}
	 */	
	protected ClcObject createObjectInner() {
		ProteinSequenceListImpl copy = new ProteinSequenceListImpl(getBlockSize(), getReadGroup());
		// Every change to the copy happens inside the no-undo block, so endNoUndoBlock must remain
		// the last step before the return.
		copy.startNoUndoBlock();
		copyFields(copy);
		HistoryEntry entry = new HistoryEntry(aux[0]);
		// The entry refers to this source list, which ties the copy's history to its origin.
		entry.addReferredObject(this);
		copy.addHistory(entry);
		copy.setDirty(true);
		copy.endNoUndoBlock();
		return copy;
	}

	// JavaDoc Inherited
	public SequenceList createEmptyObject() {
		ProteinSequenceListImpl sequenceList = 
			new ProteinSequenceListImpl(getBlockSize(), getReadGroup());
		// The false argument selects the two-argument copyFields, and no history entry is added
		// here, unlike createObjectInner.
		super.copyFields(sequenceList, false);
		return sequenceList;
	}
	
	// JavaDoc Inherited
	public String getClassKey() {
		return aux[1];
	}

	/**
	 * Serialization writes a ProteinLazySequenceListValue, filled by the superclass, in place of
	 * this list.
	 */
	public Object writeReplace() throws ObjectStreamException {
		ProteinLazySequenceListValue value = new ProteinLazySequenceListValue();
		super.writeReplace(value);
		return value;
	}

	public void restoreState(Object state) {
		// With the flag set, only a lazy value is restored, through the two-argument restore using
		// its sequenceList field; other states are ignored.
		if (SequenceListFactoryImpl.disabled) {
			if(state instanceof ProteinLazySequenceListValue) {
				ProteinSequenceListValue sequenceListValue = (ProteinSequenceListValue)state;
				super.restoreState( sequenceListValue, sequenceListValue.sequenceList);
			}
			return;
		}
		// The lazy check returns before the full-value check, so a lazy value never takes the
		// two-argument path.
		if(state instanceof ProteinLazySequenceListValue) {
			super.restoreState( (ProteinLazySequenceListValue)state);
			return;
		}
		if(state instanceof ProteinSequenceListValue) {
			ProteinSequenceListValue sequenceListValue = (ProteinSequenceListValue)state;
			super.restoreState( sequenceListValue, sequenceListValue.sequenceList);
		}
	}

	
}
