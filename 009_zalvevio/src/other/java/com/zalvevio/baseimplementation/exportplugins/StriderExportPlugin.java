/*
 * Exports sequences in the format handled by StriderSequenceReader, which does the actual writing.
 * canExport allows one sequence, one sequence list, or several classes that are all sequences of
 * one kind, nucleotide or protein, chosen by the first class. doExport routes either a single
 * object or the whole array to exportObject. exportObject dispatches on the runtime type and
 * closes the stream after writing. The name, class key and file filter text come from the static
 * strings table.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.baseimplementation.importplugins.StriderSequenceReader;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public class StriderExportPlugin extends ExportPlugin {

	@Override
	public boolean canExport(Class<?>[] classes) {
		if (classes == null)
			return false;
		if (classes.length == 1 && SequenceList.class.isAssignableFrom(classes[0]))
			return true;
		if (classes.length == 1 && Sequence.class.isAssignableFrom(classes[0]))
			return true;
		// For {NucleotideSequence, ProteinSequence} the target becomes NucleotideSequence from the
		// first class, and the second class then fails the loop check, giving false.
		if (classes.length > 1) {
			Class<?> targetClass;
			if (NucleotideSequence.class.isAssignableFrom(classes[0])) {
				targetClass = NucleotideSequence.class;
			} else if (ProteinSequence.class.isAssignableFrom(classes[0])) {
				targetClass = ProteinSequence.class;
			} else {
				return false;
			}
			for (Class<?> aClass: classes) {
				// Every class must be a Sequence and assignable to the target, so mixing
				// nucleotide and protein types is rejected.
				if (!(Sequence.class.isAssignableFrom(aClass) && targetClass.isAssignableFrom(aClass)))
					return false;
			}
			return true;
		}
		// Reached only for an empty array.
		return false;
	}

	public ClcFileFilter createFileFilter() {
		// Entries 0 and 2 form the filter's first argument, with entry 1 as the second; entry 0 is
		// also the class key.
		return new ClcFileFilter(new String[]{strings[0], strings[2]}, strings[1]);
	}

	@Override
	public boolean doExport(ClcObject[] objects, BufferedOutputStream bos, Map<String, Object> metaData, Activity activity) throws IOException, PersistenceException {
		if (objects == null)
			return false;
		if (objects.length == 1) {
			// A single object is passed as itself, so exportObject dispatches on its own type.
			return exportObject(objects[0], bos);
		} else if (objects.length > 1) {
			// The whole array is passed, so exportObject's array branch writes all objects in one
			// call.
			return exportObject(objects, bos);
		} else return false;
	}

	private boolean exportObject(Object sequenceObject, BufferedOutputStream bos) throws IOException, PersistenceException {
		// The array check comes first, and arrays arrive here only from doExport with two or more
		// objects.
		if (sequenceObject instanceof ClcObject[]) {
			StriderSequenceReader.writeSequences(Arrays.asList((ClcObject[])sequenceObject), bos);
			// The stream is closed after writing, so the caller can't write to it afterwards.
			bos.close();
			return true;
		} else if (sequenceObject instanceof Sequence) {
			StriderSequenceReader.writeSequence((Sequence) sequenceObject, bos);
			bos.close();
			return true;
		} else if (sequenceObject instanceof SequenceList) {
			StriderSequenceReader.writeSequences(((SequenceList) sequenceObject).asListOfSequences(), bos);
			bos.close();
			return true;
		}
		// An unsupported single object returns false without writing or closing the stream.
		return false;
	}

	public double getVersion() {
		return 1.0;
	}

	public String getName() {
		return strings[3];
	}

	@Override
	public String getClassKey() {
		return strings[0];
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
				key = 5;
				break;
			case 1:
				key = 109;
				break;
			case 2:
				key = 31;
				break;
			case 3:
				key = 77;
				break;
			default:
				key = 2;
				break;
			}
			c[i] = (char) (c[i] ^ key);
		}
		return new String(c).intern();
	}
}
