/*
 * Reads a FASTA file as one alignment. doImport collects each record's name and residues into an
 * ImportState buffer while tracking the longest record. It then pads shorter records with '-' to
 * that length and feeds them to an AlignmentBuilder in file order. ImportState carries the buffer,
 * the running maximum length, the next row number and the alphabet. The alphabet is guessed from
 * the first padded record and fixes the builder, each later record is checked against the first
 * record's length, and the finished alignment is named after the file.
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
 * {@link ImportPlugin} for accepting FASTA alignments ( {@link Alignment}
 * objects)
 */
public class FastaAlignmentImportPlugin extends ImportPlugin {

    /** Import group for this plugin */
    public static final String PLUGIN_GROUP = "free";

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvevio.api.base.io.ImportPlugin#getName()
     */
    public String getName() {
        return "FastaAlignmentImporter";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvevio.api.base.io.ImportPlugin#getVersion()
     */
    public double getVersion() {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvevio.api.base.io.ImportPlugin#getClassKey()
     */
    public String getClassKey() {
        return "fasta_alignment";
    }

    /**
     * Accepts a file by extension, or any file whose content the sniffer reports as FASTA, so
     * files with other extensions can still match.
     */
    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"fa", "fsa", "fasta"},
                "FASTA Alignment (.fa/.fsa/.fasta)") {
            // Accept also files that are sniffed to be fasta
            public boolean accept(File f) {
                return super.accept(f) ||
                        FileFormatSniffer.guessFileFormat(f) == ImportExportFileFormat.fasta;
            }
        };
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvevio.api.base.io.ImportPlugin#doImport(java.io.BufferedInputStream,
     *      java.lang.String, com.zalvevio.api.base.process.Activity)
     */
    public ClcObject[] doImport(BufferedInputStream in, String fileName, Activity activity) throws IOException,
            ParseException, PersistenceException {
        // Decodes with the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        ImportState state = new ImportState();

        // Initialize builder
        AlignmentBuilder builder = FactoryManager.getInstance()
                .getAlignmentFactory().createBuilder();

        String line = "";
        // Null until the first header; this is how data before any header is detected.
        StringBuilder currSeq = null;
        String tmpName = "";
        line = br.readLine();

        // Fetch the sequences and name
        while (line != null) {
            String trimmed = line.trim();
            // Headers are matched after trimming, so leading spaces before '>' are allowed; the
            // untrimmed line still goes to the name parser.
            if (trimmed.startsWith(">")) {
                Pair<String, String> parsed = FastaReader
                        .parseNameAndDesc(line);

                // A new header closes the previous record; only the name part of the header is
                // kept and the description is dropped.
                if (currSeq != null) {
                    state.addSequenceToBuffer(currSeq, tmpName);
                }
                tmpName = parsed.left();
                currSeq = new StringBuilder();
            } else {
                // Any non-header line before the first header, a blank one included, fails the
                // import.
                if (currSeq == null) {
                    throw new IOException(
                            "Invalid content in FASTA Alignment. Sequence data before FASTA header");
                }
                // Residue lines are trimmed and joined, so line breaks inside a record disappear.
                currSeq.append(trimmed);
            }
            line = br.readLine();
        }

        // The last record has no following header to close it, so it is flushed here.
        if (currSeq != null) {
            // Put last sequence into buffer
            state.addSequenceToBuffer(currSeq, tmpName);
        }

        // Pad sequences with short length and insert into alignment
        for (int i = 0; i < state.buffer.size(); i++) {
            Pair<String, String> pair = state.buffer.get(i);
            // Each buffered entry is released once read, so the raw text is not held twice while
            // the alignment is built.
            state.buffer.set(i, null); // Clear memory
            String seq = pair.left();

            // If shorter than max
            if (seq.length() < state.maxLen) {
                // Example: with records of length 5 and 8, maxLen is 8 and the first record gets
                // three trailing '-'.
                seq = seq
                        + StringTools.createStringOf(state.maxLen - seq.length(), '-');
            }
            state.addSequenceToAlignment(builder, seq, pair.right());
            // seqNr is the row index given to the builder, so rows keep file order.
            state.seqNr++;
        }
        Alignment finish = builder.finish();
        finish.setName(fileName);
        return new ClcObject[]{finish};
    }

    /**
     * Helper object to keep track of the builder state during import
     */
    static final class ImportState {
        /**
         * Each pair holds the sequence text on the left and the record name on the right.
         */
        private List<Pair<String, String>> buffer = CreateList.of();
        /**
         * Starts at -1 until the first record, so any length, 0 included, replaces it.
         */
        private int maxLen = -1;
        private int seqNr = 0;
        /**
         * Length of the first record added to the alignment; -1 before that.
         */
        private int concensusLength = -1;

        /**
         * Null marks that no record has been added yet; it is set once, together with
         * builder.init, from the first record.
         */
        private Alphabet alphabet = null;

        void addSequenceToBuffer(StringBuilder currSeq, String tmpName) {
            String seq = currSeq.toString();
            buffer.add(Pair.of(seq, tmpName));
            maxLen = Math.max(maxLen, seq.length());
        }

        void addSequenceToAlignment(AlignmentBuilder builder,
                String contentStr, String name) throws ParseException {
            // The alphabet is guessed from the first record alone and applies to all later ones.
            if (alphabet == null) {
                // First encounter
                String alph = AlphabetTools.guessAlphabet(contentStr);
                this.concensusLength = contentStr.length();
                this.alphabet = AlphabetTools.getAlphabet(alph);
                builder.init(alphabet);
            } else {
                // Verify concensusLength
                if (contentStr.length() != concensusLength) {
                    throw new ParseException(
                            "Sequences do not have same length. Invalid FASTA Alignment format. Found length "
                                    + contentStr.length()
                                    + " should have been " + concensusLength, 0);
                }
            }
            builder.addInfo(seqNr, contentStr);
            builder.setName(seqNr, name);
        }

    }

}
