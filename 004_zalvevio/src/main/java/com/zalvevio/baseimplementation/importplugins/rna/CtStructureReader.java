/*
 * Reads a ct text file of RNA secondary structures line by line and hands each resulting sequence,
 * with its structures attached, to a SequenceConsumer. parse walks the lines. A header line closes
 * the structure being read and may deliver the current sequence and start a new CtSequenceBuilder.
 * Each six-column line after a header sets one base letter and its pairing partner in that
 * builder. finishStructure must run after each structure's data lines, and build only after the
 * last of them. LengthTrackingConsumer remembers each delivered name and length, so a later header
 * for a sequence already delivered does not start another builder.
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructures;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Parses a ct file and imports the sequence and structure information in this file.
 */
public class CtStructureReader {

    /**
     * Reports structures that finishStructure rejects; those errors are logged and parsing
     * continues.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "CtReader");


    /**
     * Same as the four-argument read with a null activity.
     */
    static public void read(Reader reader, SequenceConsumer sc, ApplicationContext context) throws IOException,
            ParseException, PersistenceException {
        read(reader, sc, null, context);
    }


    /**
     * Each call wraps the consumer in a fresh LengthTrackingConsumer, so name and length tracking
     * spans only this one stream, and nothing here closes the reader.
     */
    static public void read(Reader reader, SequenceConsumer consumer, Activity activity, ApplicationContext context)
            throws IOException, ParseException, PersistenceException {
        parse(reader, new LengthTrackingConsumer(consumer), activity, context);
    }


    /**
     * A bad energy, column count, partner number or base letter stops the import with a
     * ParseException. A structure rejected by finishStructure is only logged. A header must come
     * before the first data line, or the null builder causes a NullPointerException.
     */
    private static void parse(Reader reader, LengthTrackingConsumer consumer, Activity activity, ApplicationContext context) throws IOException,
            PersistenceException, ParseException {
        LengthTrackingConsumer trackingConsumer = consumer;
        BufferedReader br = new BufferedReader(reader);
        int nucNo, ifoldBefore, baseBp;
        double minFoldingEnergy;

        CtSequenceBuilder sequenceBuilder = null;

        String line = br.readLine();
        // nucNo is the 1-based position of the next data line within the current structure; it
        // stays -1 until a header sets it to 1.
        nucNo = -1;
        // Counts every data line in the file without resetting per structure, and serves only as
        // the offset reported in a ParseException.
        ifoldBefore = 0;
        while (line != null) {
            // Trimming first keeps leading spaces from producing an empty first token.
            String[] words = line.trim().split("(\\s)+");

            // A header line starts a new structure, possibly of a new sequence.
            if ((line.indexOf("dG") > -1) || (line.indexOf("=") > -1) || (line.indexOf("Energy") > -1)) {
                // Header tokens are taken by position, so "120 dG = -35.2 tRNA" gives length 120,
                // energy -35.2 and name tRNA; a header with fewer than five tokens throws
                // ArrayIndexOutOfBoundsException.
                String sequenceName = words[4];
                int sequenceLength = Integer.parseInt(words[0]);
                boolean startNew = false;
                // Or is this another structure of a sequence that was already read?
                if (!trackingConsumer.hasLength(sequenceName, sequenceLength)) {
                    // A new builder starts only if the consumer has not yet received this name and
                    // length and the current builder is not of the same name and length; otherwise
                    // the header only adds a structure to the current builder.
                    if (sequenceBuilder != null) {
                        if (sequenceBuilder.name.equals(sequenceName) && (sequenceBuilder.pairing.length == sequenceLength)) {
                            // A part of the same sequence. Only add structure information.
                        } else {
                            startNew = true;
                        }
                    } else {
                        startNew = true;
                    }
                }
                // The previous header's structure is closed first; if it is pseudoknotted or
                // rejected, that structure is dropped but its sequence is kept.
                try {
                    if (sequenceBuilder != null) {
                        sequenceBuilder.finishStructure();
                    }
                } catch (ParseException pe) {
                    LOGGER.error("", pe);
                }
                if (startNew) {
                    if (sequenceBuilder != null) {
                        // Delivering the old builder also records its name and length for later
                        // hasLength checks.
                        trackingConsumer.consume(sequenceBuilder.build());
                    }
                    sequenceBuilder = new CtSequenceBuilder(sequenceName, sequenceLength,
                            AlphabetTools.guessAlphabet("s"), context);
                }

                try {
                    // A non-numeric energy token aborts the whole import; resetting nucNo to 1
                    // makes the following lines refill positions from the start.
                    minFoldingEnergy = Double.parseDouble(words[3]);
                    sequenceBuilder.setEnergy(minFoldingEnergy);
                    nucNo = 1;
                } catch (NumberFormatException e) {
                    throw new ParseException(
                            "Error during parsing. Missing minimum free energy information.", ifoldBefore);
                }
            } else {
                // If the line contains column information, add it.
                if ((words.length == 1) && (words[0].equals(""))) {
                    // A blank or whitespace-only line trims to an empty string, which splits into
                    // one empty token, so it is skipped.
                    line = br.readLine();
                    continue;
                }
                if (words.length == 0) {
                    line = br.readLine();
                    continue;
                }
                // Each data line needs exactly six columns: token 1 is the base letter, and token
                // 4 is the 1-based partner, where 0 means unpaired.
                if (words.length != 6) {
                    throw new ParseException("Error in the number of columns.", ifoldBefore);
                }
                ifoldBefore++;
                try {
                    // The position comes from nucNo, not from column 0. On the third line after a
                    // header, "3 G 2 4 18 3" pairs indices 2 and 17. A position or partner beyond
                    // the header length throws ArrayIndexOutOfBoundsException.
                    baseBp = Integer.parseInt(words[4]);
                    if (baseBp == 0) {
                        sequenceBuilder.unpair(nucNo - 1);
                    } else {
                        sequenceBuilder.pair(nucNo - 1, Integer.parseInt(words[4]) - 1);
                    }
                } catch (NumberFormatException e) {
                    throw new ParseException("Error during parsing. Missing base pair information.", ifoldBefore);
                }
                nucNo++;
                // A base token longer than one character aborts the import, even though its
                // pairing is already stored.
                if (words[1].length() != 1) {
                    throw new ParseException("Error during parsing. Invalid sequence information: "
                            + words[1], ifoldBefore);
                }
                // Letters are collected only while the builder holds no finished structure, so
                // later structures of the same sequence add only pairings.
                if (sequenceBuilder.structures.isEmpty()) {
                    sequenceBuilder.appendSequence(words[1]);
                }
            }

            line = br.readLine();
        }
        // After the last line, the open structure is closed and the final builder delivered; input
        // with no header delivers nothing.
        if ((line == null) && (sequenceBuilder != null)) {
            try {
                sequenceBuilder.finishStructure();
            } catch (ParseException pe) {
                LOGGER.error("", pe);
            }
            trackingConsumer.consume(sequenceBuilder.build());
        }
    }


    /**
     * Forwards sequences to the wrapped consumer while keeping the last delivered length for each
     * name; a repeated name overwrites the earlier entry.
     */
    public static class LengthTrackingConsumer {

        private final Map<String, Integer> lengths = new HashMap<>();

        private final SequenceConsumer consumer;


        LengthTrackingConsumer(SequenceConsumer consumer) {
            this.consumer = consumer;
        }


        /**
         * True only if a sequence of this exact name and length was delivered; the same name with
         * another length counts as new.
         */
        boolean hasLength(String name, int length) {
            Integer l = lengths.get(name);
            return l != null && l == length;
        }


        void consume(Sequence sequence) throws PersistenceException {
            // The length is recorded before forwarding, so it stays recorded even if the wrapped
            // consumer throws.
            lengths.put(sequence.getName(), sequence.getLength());
            consumer.consume(sequence);
        }
    }

    /**
     * Collects one sequence's letters and its structures; the data lines of each structure rewrite
     * pairing, and each finishStructure turns the current pairing and energy into an RnaStructure.
     */
    public static class CtSequenceBuilder {

        private final String name;
        private final SequenceBuilder builder;
        private final List<RnaStructure> structures;
        /**
         * Index i holds the 0-based partner of position i, or -1 if unpaired; sized from the
         * header length, it starts as all zeros and is reused for every structure of the sequence.
         */
        private final int[] pairing;
        private double energy = Double.NaN;
        /**
         * Counts structures rejected as pseudoknotted; build reports it in the history comment.
         */
        private int pseudoknotCount = 0;
        private final ApplicationContext context;


        CtSequenceBuilder(String name, int length, String alphabet, ApplicationContext context) {
            builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
            builder.setAlphabet(null);
            pairing = new int[length];
            structures = new ArrayList<RnaStructure>();
            this.name = name;
            this.context = context;
        }


        /**
         * Only structures already added by finishStructure are attached. Name, history and
         * structures are set in a no-undo block. With pseudoknotCount 2, the comment reads "Failed
         * to import 2 structures with pseudoknots."
         */
        Sequence build() throws PersistenceException {
            Sequence sequence = builder.finish();
            sequence.startNoUndoBlock();
            sequence.setName(name);
            HistoryEntry history = new HistoryEntry("Imported from ct file", context);
            if (pseudoknotCount > 0) {
                if (pseudoknotCount == 1) {
                    history.setComment("Failed to import " + pseudoknotCount + " structure with pseudoknots.");
                } else if (pseudoknotCount > 1) {
                    history.setComment("Failed to import " + pseudoknotCount + " structures with pseudoknots.");
                }
            }
            sequence.addHistory(history);
            RnaStructures.setStructures(sequence, new RnaStructures(structures));
            sequence.endNoUndoBlock();
            return sequence;
        }


        /**
         * A pseudoknot is counted and thrown as ParseException, and an IllegalArgumentException
         * from building the structure is rethrown as ParseException with offset 0.
         */
        void finishStructure() throws ParseException {
            try {
                // @TODO Rather than using the naive O(n^2) algorithm here, we can check both pairing to be
                // consistent in the following way:
                // Let i be index and j = pairing[i].
                // 1. Check that if j != -1, then pairing[j] == i
                // 2. Check that if pairing[k] != -1 and i < k then i < pairing[k] and pairing[k] < j
                for (int i = 0; i < pairing.length; i++) {
                    // For a pair (i, j) with i < j, a position between them whose partner lies
                    // beyond j crosses it. Pairs (0,5) and (2,7) give pairing[2]=7 > 5, a
                    // pseudoknot. Unpaired entries are -1 and fail the first test.
                    if (pairing[i] > i) {
                        for (int j = i + 1; j < pairing[i]; j++) {
                            if (pairing[j] > pairing[i]) {
                                pseudoknotCount++;
                                throw new ParseException("Secondary structure contains pseudoknots and are therefore ignored. Only sequence information is imported.",
                                        0);
                            }
                        }
                    }
                }

                // The energy is scaled by ten and truncated, so -12.34 becomes -123, and a NaN
                // energy casts to 0.
                RnaStructure structure = new RnaStructure(RnaStructure.formatEnergy(energy),
                        pairing, RnaStructureTools.createStructureElements(pairing, (int) (10.0 * energy)),
                        new Date(), 0);

                structures.add(structure);

            } catch (IllegalArgumentException iae) {
                throw new ParseException(iae.getMessage(), 0);
            }
        }


        void appendSequence(String seq) throws PersistenceException {
            builder.addSequenceData(seq);
        }


        /**
         * Setting both ends makes the partner's entry correct before its own line arrives; that
         * line then pairs them again, or with a 0 unpairs only itself.
         */
        void pair(int a, int b) {
            pairing[a] = b;
            pairing[b] = a;
        }


        /**
         * Clears only this position; a partner that still points here keeps its value.
         */
        void unpair(int a) {
            pairing[a] = -1;
        }


        public void setEnergy(double energy) {
            this.energy = energy;
        }

    }
}
