/*
 * Reads a FASTA alignment and returns it as a single Alignment. Each line starting with ">"
 * (leading spaces are allowed) opens a record named from FastaReader.parseNameAndDesc. The trimmed
 * lines after it are joined into that record's bases. appendRecord stores the finished records in
 * the instance list records and tracks the longest length in maxLength. When the input ends, each
 * sequence is padded with '-' up to that length and passed through addSequence. addSequence uses
 * the first sequence to choose the alphabet and the reference length, and uses recordIndex as the
 * row position in the builder.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.io.parser.FastaReader;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.List;

/**
 * <p>Importer for the FASTA Alignment format.</p>
 *
 */
public class FastaAlignmentImportPlugin extends ImportPlugin {

    public static final String PLUGIN_GROUP = "free";

	public String getName() {
		return "FastaAlignmentImporter";
	}

	public double getVersion() {
		return 0.0;
	}

	@Override
	public String getClassKey() {
		return "fasta_alignment";
	}

	protected ClcFileFilter createFileFilter() {
		return new ClcFileFilter(
		    new String[] {"fa", "fsa", "fasta"},
		    "FASTA Alignment (.fa/.fsa/.fasta)") {
			@Override
			public boolean accept(File pathname) {
				return super.accept(pathname)
					|| FileFormatSniffer.guessFileFormat(pathname) == ImportExportFileFormat.fasta;
			}
		};
	}

	/** Index for the record being processed. */
	private int recordIndex = 0;
	/**
	 * Set from the first sequence that addSequence receives. Every later sequence must match it.
	 */
	private int alignmentLength = -1;
	private Alphabet alphabet = null;

	@Override
	public ClcObject[] doImport(BufferedInputStream bis, String name, Activity activity)
			throws IOException, ParseException, PersistenceException {
        BufferedReader rdr = new BufferedReader(new InputStreamReader(bis));
		AlignmentBuilder builder = FactoryManager.getInstance().getAlignmentFactory().createBuilder();
		StringBuilder buf = null;
		String recordName = "";
        String row = rdr.readLine();
        while (row != null) {
			// The trim lets indented header lines count as headers. Only the left part of the
			// parsed name pair is kept, so any description is dropped.
			if (row.trim().startsWith(">")) {
				Pair<String, String> nameAndDesc = FastaReader.parseNameAndDesc(row);
				// buf is null only before the first header. After that, each new header closes the
				// record before it.
				if (buf != null) {
					appendRecord(buf, recordName);
				}
				recordName = nameAndDesc.left();
				buf = new StringBuilder();
			} else if (buf != null) {
                buf.append(row.trim());
            } else {
				// Sequence lines that come before any header are rejected instead of being
				// silently lost.
				throw new IOException("Invalid content in FASTA Alignment. Sequence data before FASTA header");
			}
            row = rdr.readLine();
        }
		// Flushes the last record, which no further header line would close.
		if (buf != null) {
			appendRecord(buf, recordName);
		}
		for (Pair<String, String> rec : records) {
			String seq = rec.left();
			// Pads short sequences on the right with '-'. With lengths 5 and 3, maxLength is 5, so
			// the second sequence becomes its bases plus "--".
			if (seq.length() < maxLength) {
				seq = seq + StringTools.createStringOf(maxLength - seq.length(), '-');
			}
			addSequence(builder, seq, rec.right());
			// Advanced after each sequence, so rows are numbered 0, 1, 2 in file order.
			recordIndex += 1;
		}
		Alignment alignment = builder.finish();
		alignment.setName(name);
        return new ClcObject[]{alignment};
	}

	/**
	 * Each pair holds the bases on the left and the record name on the right, in the order the
	 * records were read.
	 */
	private List<Pair<String, String>> records = CreateList.of();
	private int maxLength = -1;

	/**
	 * Called once per record. It updates maxLength so that padding can start only after every
	 * record has been seen.
	 */
	private void appendRecord(StringBuilder buf, String id) {
		String theBases = buf.toString();
		records.add(Pair.of(theBases, id));
		maxLength = Math.max(maxLength, theBases.length());
	}

    /** Adds a new sequence to the alignment */
    private void addSequence(
            AlignmentBuilder builder,
            String bases,
            String recordName) throws ParseException {
        // The alphabet guessed from the first sequence is applied to every sequence, and
        // builder.init runs once, before any addInfo call.
        if (alphabet == null) {
            // We use the first sequence in the alignment to pick an alphabet to use for the whole data set.
            String alphabetName = AlphabetTools.guessAlphabet(bases);
            alignmentLength = bases.length();
            alphabet = AlphabetTools.getAlphabet(alphabetName);
            builder.init(alphabet);
        } else if (bases.length() != alignmentLength) {
			// Next, ensure that all the sequences we read in do have the same length
			throw new ParseException(
			    "Sequences do not have same length. Invalid FASTA Alignment format. Found length " + bases.length()
					+ " should have been " + alignmentLength, 0);
        }
		// Both calls use the same recordIndex, so the bases and the name land on the same row.
		builder.addInfo(recordIndex, bases);
		builder.setName(recordIndex, recordName);
    }
}
