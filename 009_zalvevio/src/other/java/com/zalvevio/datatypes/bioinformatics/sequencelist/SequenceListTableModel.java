/*
 * Presents a sequence list as a six-column table of name, accession, description, latin name,
 * modification date and length, with one row per sequence. The three column arrays are parallel,
 * and the case numbers in getValueAt follow their order. Each cell call reads the sequence again
 * from the live list, so rows follow changes in size and contents. The headings, column keys and
 * header prefix come from decodedStrings, which is filled once when the class loads.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.baseimplementation.Resolver;

/**
 * Table model for sequence lists.
 * <p>Contains columns with name, accession, description, latin name, modification date, length.</p>
 */
final class SequenceListTableModel implements ClcTableModel {
	/**
	 * Index i in columnNames, columnClasses and columnKeys describes the same column, and all
	 * three hold six entries.
	 */
	String[] columnNames;
	Class<?>[] columnClasses;
	String[] columnKeys;

	private final SequenceList sequenceList;

	/**
	 * Twelve strings: slot 0 is the header prefix, and the rest supply column names and keys by
	 * the indexes used in the constructor.
	 */
	private static final String[] decodedStrings;
	
	// Builds the string table by XOR-decoding each entry with a five-value key.
	static {
		String[] table = new String[12];
		String[] target = table;
		int index = 0;
		String encoded = "";
		// Starting from -1 the default branch fills slot 0; after that each case k fills slot k +
		// 1 and moves on to k + 1, until case 10 fills slot 11 and publishes the table.
		int next = -1;
		outer: while (true) {
			int state = next;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int end = length;
			char[] buffer = chars;
			int checkEnd;
			// Strings of length 0 or 1 are decoded before any end check; longer ones check end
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
						// The key depends on pos % 5, so position 9 uses the default key because 9
						// % 5 = 4.
						switch (pos % 5) {
						case 0:
							key = 76;
							break;
						case 1:
							key = 120;
							break;
						case 2:
							key = 85;
							break;
						case 3:
							key = 111;
							break;
						default:
							key = 64;
							break;
						}
						work[at] = (char) (c ^ key);
						pos++;
						// Only one character is decoded per pass while end is nonzero, and then
						// end <= pos is tested again.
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
						target = table;
						index = 3;
						encoded = "";
						next = 2;
						continue outer;
					case 2:
						target[index] = value;
						target = table;
						index = 4;
						encoded = "";
						next = 3;
						continue outer;
					case 3:
						target[index] = value;
						target = table;
						index = 5;
						encoded = "";
						next = 4;
						continue outer;
					case 4:
						target[index] = value;
						target = table;
						index = 6;
						encoded = "";
						next = 5;
						continue outer;
					case 5:
						target[index] = value;
						target = table;
						index = 7;
						encoded = "";
						next = 6;
						continue outer;
					case 6:
						target[index] = value;
						target = table;
						index = 8;
						encoded = "";
						next = 7;
						continue outer;
					case 7:
						target[index] = value;
						target = table;
						index = 9;
						encoded = "";
						next = 8;
						continue outer;
					case 8:
						target[index] = value;
						target = table;
						index = 10;
						encoded = "";
						next = 9;
						continue outer;
					case 9:
						target[index] = value;
						target = table;
						index = 11;
						encoded = "";
						next = 10;
						continue outer;
					case 10:
						target[index] = value;
						decodedStrings = table;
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
	 * Instantiate a SequenceListTableModel.
	 * 
	 * @param sequenceList The sequence list to create the model on
	 */
	public SequenceListTableModel(SequenceList sequenceList) {
		boolean flag = SequenceListFactoryImpl.disabled;
		columnNames = new String[] {
			decodedStrings[9],
			decodedStrings[8],
			decodedStrings[4],
			decodedStrings[11],
			decodedStrings[6],
			decodedStrings[3],
			};
		// Only the last column is Integer, which matches the Integer that getValueAt returns for
		// column 5.
		columnClasses = new Class[] {
				String.class,
				String.class,
				String.class,
				String.class,
				String.class,
				Integer.class,
		};
		columnKeys = new String[] {
			decodedStrings[1],
			decodedStrings[10],
			decodedStrings[7],
			decodedStrings[2],
			decodedStrings[6],
			decodedStrings[5],
		};
		this.sequenceList = sequenceList;
		if (flag) {
			Resolver.counter++;
		}
	}

	// JavaDoc inherited.
	public int getColumnCount() {
		// Always 6, since all three arrays are built with six entries.
		return columnNames.length;
	}

	// JavaDoc inherited.
	public String getColumnName(int column) {
		// A column outside 0 to 5 throws ArrayIndexOutOfBoundsException from the array access.
		return columnNames[column];
	}

	// JavaDoc inherited.
	public String getHeaderText() {
		StringBuilder sb = new StringBuilder();
		// The prefix is followed directly by the list name, with no separator added.
		sb.append(decodedStrings[0]);
		sb.append(sequenceList.getName());
		return sb.toString();
	}

	// JavaDoc inherited.
	public int getRowCount() {
		// The row count is read from the list on each call, so it is never cached.
		return sequenceList.size();
	}

	// JavaDoc inherited.
	public Object getValueAt(int row, int column) {
		boolean flag = SequenceListFactoryImpl.disabled;
		// The sequence for the row is fetched again on every cell call, so a full-row redraw reads
		// it six times.
		BasicSequence sequence = sequenceList.asIoListofBasicSequences().get(row);
		Sequence seq;
		// With the flag set, the sequence is cast to Sequence with no type check; otherwise a
		// BasicSequence that is not a Sequence gives seq as null, and columns 1 to 4 then fall
		// through to the null return.
		if (flag) {
			seq = (Sequence)sequence;
		}
		else {
			seq = (sequence instanceof Sequence) ? (Sequence)sequence : null;		
		}
		
		// Columns 0 and 5 need only BasicSequence; for example, a sequence of length 1200 gives
		// Integer 1200 in column 5.
		switch (column) {
		case 0:
			return sequence.getName();
		case 1:
			if (flag || (seq != null)) {
				return seq.getAccession();
			}
			break;
		case 2:
			if (flag || (seq != null)) {
				return seq.getDescription();
			}
			break;
		case 3:
			if (flag || (seq != null)) {
				return seq.getLatinName();
			}
			break;
		case 4:
			if (flag || (seq != null)) {
				return seq.getModificationDate();
			}
			break;
		case 5:
			return new Integer(sequence.getLength());
		}
		// Reached for a column outside 0 to 5, or for columns 1 to 4 when seq is null.
		return null;
	}
	
}
