/*
 * Variant of the FASTA importer that reads every record with the protein alphabet, under its own
 * name and class key. Its filter accepts fa, fsa and fasta by extension only.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.io.parser.FastaReader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;

public class FastaProteinImportPlugin extends FastaImportPlugin {

	/**
	 * Created lazily on the first createFileFilter call and shared by later calls on this
	 * instance.
	 */
	private ClcFileFilter fastaProtFilter;

	@Override
	public ClcFileFilter createFileFilter() {
		if (fastaProtFilter == null) {
			fastaProtFilter = new ClcFileFilter(new String[] { "fa", "fsa",
					"fasta" }, "Protein FASTA");
		}
		return fastaProtFilter;
	}

	@Override
	public String getName() {
		return "Fasta Protein Importer";
	}

	@Override
	public String getClassKey() {
		return "fasta_prot";
	}

	@Override
	public void getSequences(BufferedInputStream stream, String filename,
			SequenceConsumer consumer, Activity progressMeasurer)
			throws IOException, ParseException, PersistenceException,
			InterruptedException {
		// Buffered reader using the default charset, handed to FastaReader.
		Reader in = new BufferedReader(new InputStreamReader(stream));
		// Records are parsed with the protein alphabet, and this overload takes no file size for
		// progress.
		FastaReader.parse(in, AlphabetTools.getProteinAlphabet(), consumer,
				progressMeasurer);
	}

}
