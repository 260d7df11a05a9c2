/*
 * Serves one named resource. When fetchResource receives the name held in STRINGS[0], it imports a
 * FASTA file from the path in STRINGS[1] through the application context's FASTA import plugin. It
 * returns the first imported object as a nucleotide sequence list whose id is set to that same
 * name. A null or any other name yields null. Nothing is cached, so each matching call reads and
 * imports the file again.
 */
package com.zalvevio.baseimplementation.session;

import com.zalvevio.api.base.io.ImportExportFileFormat;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.Resources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

final class FastaResourceProvider implements Resources {
	/**
	 * Filled once at class load by the static block below; index 0 serves as both the resource
	 * name and the list id, and index 1 as the file path.
	 */
	private static final String[] STRINGS;

	// Decodes the XOR-obfuscated string table.
	static {
		String[] encoded = {"", ""};
		STRINGS = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				// The key cycles with period five over character positions; for example, position
				// 7 gives 7 % 5 = 2 and so key 94.
				switch (pos % 5) {
					case 0:
						key = 10;
						break;
					case 1:
						key = 126;
						break;
					case 2:
						key = 94;
						break;
					case 3:
						key = 124;
						break;
					default:
						key = 52;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			STRINGS[index] = new String(chars).intern();
		}
	}

	private ApplicationContext applicationContext;
	FastaResourceProvider(ApplicationContext applicationContext) {
		super();
		this.applicationContext = applicationContext;
	}

	final private NucleotideSequenceList importFastaList()
	throws IOException, PersistenceException, ParseException, InterruptedException {
		File fastaSeqFile = new File(STRINGS[1]);
		SequenceImportPlugin plugin = (SequenceImportPlugin) applicationContext.getImportPluginManager().getPluginFromFormat(applicationContext, ImportExportFileFormat.fasta);
		// Only element 0 of the import result is used, cast to NucleotideSequenceList; an object
		// of another type raises ClassCastException.
		NucleotideSequenceList seqList = (NucleotideSequenceList) plugin.doImport(
			fastaSeqFile,
			fastaSeqFile.getName(),
			null,
			null,
			new ProgressMeasurer()
		)[0];
		
		// Set the list's id outside the undo history.
		seqList.startNoUndoBlock();
		seqList.setId(STRINGS[0]);
		seqList.endNoUndoBlock();

		return seqList;
	}

	public ClcObject fetchResource(String resourceName)
	throws IOException, PersistenceException, ParseException, InterruptedException {
		if (resourceName == null) {
			return null;
		}

		// Import as Sequence List
		if (resourceName.equals(STRINGS[0])) {
			return importFastaList();
		}

		return null;
	}
}
