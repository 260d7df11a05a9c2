/*
 * Exports a single nucleotide sequence to an SCF stream through ScfWriter, and reports problems as
 * warnings that callers read after doExport. canExport accepts a class array if any entry is a
 * nucleotide sequence type. doExport refuses more than one object and records a warning instead of
 * writing. The warnings list is instance state that is cleared at the start of each doExport, so
 * getWarnings reflects only the latest call. The name, class key, messages and file filter come
 * from the static strings table, which is built once in the static initializer.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.scfexport.ScfWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ScfExportPlugin extends ExportPlugin implements WarningAble {

	public String getName() {
		return strings[0];
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return strings[1];
	}

	@Override
	public boolean canExport(Class<?>[] classes) {
		// Returns true at the first class assignable to NucleotideSequence, so {ProteinSequence,
		// NucleotideSequence} passes.
		for (Class<?> c: classes) {
			if (isNucleotideSequence(c))
				return true;
		}
		return false;
	}

	private static boolean isNucleotideSequence(Class<?> c) {
		return NucleotideSequence.class.isAssignableFrom(c);
	}

	/**
	 * Shared by every instance and assigned in the static initializer from entries 1 and 4 of
	 * strings.
	 */
	private static final ClcFileFilter fileFilter;

	protected ClcFileFilter createFileFilter() {
		return fileFilter;
	}

	@Override
	public boolean doExport(ClcObject[] objects, BufferedOutputStream bos, Map<String,Object> metaData, Activity activity) throws IOException, PersistenceException {
		// Cleared first so that warnings from an earlier export don't change this call's result.
		warnings.clear();
		ClcObject object = objects[0];
		// With more than one object nothing is written; a warning is added and false is returned.
		if (objects.length > 1) {
			String message = strings[3];
			warnings.add(0, message);
			return false;
		} else {
			try {
				ScfWriter scfWriter = new ScfWriter((NucleotideSequence) object);
				scfWriter.write(bos);
			} catch (ScfWriter.CannotExportSequenceException e) {
				warnings.add(0, strings[2]);
			}
			// True only if no warning was added during this call.
			return warnings.isEmpty();
		}
	}

	private List<String> warnings = new ArrayList<String>();

	@Override
	public List<String> getWarnings() {
		// A read-only view of the live list, so its contents change on the next doExport.
		return Collections.unmodifiableList(warnings);
	}

	private static final String[] strings;
	static {
		String[] table = new String[5];
		table[0] = decode("");
		table[1] = decode("");
		table[2] = decode("");
		table[3] = decode("");
		table[4] = decode("");
		strings = table;
		// Must come after strings is assigned, because the filter reads from it.
		fileFilter = new ClcFileFilter(new String[]{strings[1]}, strings[4]);
	}

	// Restores a stored string by XOR-ing each character with a repeating five-value key.
	private static String decode(String s) {
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 75;
				break;
			case 1:
				key = 66;
				break;
			case 2:
				key = 127;
				break;
			case 3:
				key = 88;
				break;
			default:
				key = 11;
				break;
			}
			c[i] = (char) (c[i] ^ key);
		}
		return new String(c).intern();
	}
}
