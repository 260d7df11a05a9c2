/*
 * Writes sequences as text, one line each, built from a name, a description and the symbol string.
 * canExport looks only at the first class and accepts single sequences, sequence lists and objects
 * with basic sequence access. doExport dispatches each object on the same three kinds and skips
 * anything else. Rows from Sequence objects carry the description, while basic sequences get an
 * empty one. The name, class key and file filter text come from the static strings table.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;

public class SequenceCSVExportPlugin extends ExportPlugin {

	public String getName() {
		return strings[0];
	}

	public double getVersion() {
		return 0;
	}

	@Override
	public String getClassKey() {
		return strings[3];
	}

	@Override
	public boolean canExport(Class<?>[] classes) {
		// An empty array is rejected before classes[0] is read, which would otherwise throw.
		if (classes.length == 0)
			return false;
		// Only the first class decides.
		Class<?> c = classes[0];
		if (isSequence(c))
			return true;
		if (isSequenceList(c))
			return true;
		if (BasicSequenceAccessible.class.isAssignableFrom(c))
			return true;
		return false;
	}

	private static boolean isSequence(Class<?> c) {
		return Sequence.class.isAssignableFrom(c);
	}

	private static boolean isSequenceList(Class<?> c) {
		return SequenceList.class.isAssignableFrom(c);
	}

	protected ClcFileFilter createFileFilter() {
		return new ClcFileFilter(new String[]{strings[1]}, strings[2]);
	}

	public void writeSequence(Sequence sequence, BufferedWriter writer) throws IOException {
		String baseName = sequence.getName().replace("", "");
		// A null description becomes an empty string, so the row still has all three fields.
		String description = sequence.getDescription() == null ? "" : sequence.getDescription().replace("", "");
		// Symbols are turned into characters through the sequence's own alphabet.
		String symbols = AlphabetTools.convertToString(sequence.getSymbols(), sequence.getAlphabet());
		// Each row ends with the platform line separator, so line endings follow the system
		// running the export.
		writer.write(baseName + "" + description + "" + symbols + Platform.getLineSeparator());
	}
	
	public void writeBasicSequence(BasicSequence basicSequence, BufferedWriter writer) throws IOException {
		String baseName = basicSequence.getName().replace("", "");
		// No description is read from a BasicSequence, so the middle field is always empty.
		String description = "";
		String symbols = AlphabetTools.convertToString(basicSequence.getSymbols(), basicSequence.getAlphabet());
		writer.write(baseName + "" + description + "" + symbols + Platform.getLineSeparator());
	}

	@Override
	public boolean doExport(ClcObject[] objects, BufferedOutputStream bos, Map<String,Object> metaData, Activity activity) throws IOException, PersistenceException {
		// No charset is given to OutputStreamWriter, so the platform default encoding applies.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(bos));
		// Rows follow the order of the objects array; list entries follow index order from 0 to
		// size-1.
		for (Object object: objects) {
			// Sequence is checked before the other kinds, so an object that is several kinds is
			// written only once, as a Sequence.
			if (object instanceof Sequence) {
				Sequence sequence = (Sequence) object;
				writeSequence(sequence, writer);
			} else if (object instanceof SequenceList) {
				SequenceList list = (SequenceList) object;
				for (int i = 0; i < list.size(); i++) {
					Sequence sequence = list.getSequence(i);
					writeSequence(sequence, writer);
				}
			} else if (object instanceof BasicSequenceAccessible) {
				// Passes SequenceType.ALL to the accessor and writes each basic sequence the
				// iterator yields.
				Iterator<BasicSequence> iterator = ((BasicSequenceAccessible)object).getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.ALL);
				while (iterator.hasNext()) {
					BasicSequence basicSequence = iterator.next();
					writeBasicSequence(basicSequence, writer);
				}
			}
		}
		// Closing flushes the buffered rows and also closes bos underneath.
		writer.close();
		// Returns true even when no object matched any of the three kinds.
		return true;
	}
	
	private static final String[] strings;
	static {
		String[] table = new String[4];
		table[0] = decode("");
		table[1] = decode("");
		table[2] = decode("");
		table[3] = decode("");
		strings = table;
	}

	// Restores a stored string by XOR-ing each character with a repeating five-value key.
	private static String decode(String s) {
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 58;
				break;
			case 1:
				key = 106;
				break;
			case 2:
				key = 31;
				break;
			case 3:
				key = 90;
				break;
			default:
				key = 103;
				break;
			}
			c[i] = (char) (c[i] ^ key);
		}
		return new String(c).intern();
	}
}
