package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructures;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.BasePair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Importer responsible for importing sequences from col format files.
 */
public class ColImporter {

    /**
     * A sequence builder and base pairs, that might be turned into a sequence.
     */
    public static class PendingSequence {

        private final SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        private final List<RnaStructure> structures;
        private List<BasePair> basePairs;
        private String name;
        private double energy;
        private ApplicationContext context;

        /**
         * @param context Application context used for the history entry.
         */
        PendingSequence(ApplicationContext context) {
            builder.setAlphabet(null);
            basePairs = new ArrayList<BasePair>();
            structures = new ArrayList<RnaStructure>();
            // NaN marks an energy that was never set. It is still passed to formatEnergy when a
            // structure is added.
            energy = Double.NaN;
            this.context = context;
        }

        /**
         * Generates a sequence from the builder.
         *
         * @return The newly generated sequence.
         * @throws PersistenceException
         */
        Sequence build() throws PersistenceException {
            Sequence sequence;
            sequence = builder.finish();
            {
                sequence.startNoUndoBlock();
                if (name != null) {
                    sequence.setName(name);
                }
            }

            // The history entry and structures are added inside the no-undo block opened after
            // naming.
            final HistoryEntry entry = new HistoryEntry("Imported from col file",context);
            {
                sequence.addHistory(entry);
                // Structures are attached only if at least one block produced base pairs.
                if (!structures.isEmpty()) {
                    RnaStructures.setStructures(sequence, new RnaStructures(structures));
                }
            }
            sequence.endNoUndoBlock();
            return sequence;
        }

        /**
         * Adds a structure to the pending Sequence using the basepairs added with
         * the addBasePair method.
         * @param length The length of the structure to be added.
         * @throws ParseException
         */
        void addStructure(int length) throws ParseException {
            try {
                // A block without base pairs adds no structure. The sequence is still built, just
                // without structures.
                if (basePairs.isEmpty()) {
                    return;
                }
            } catch (IllegalArgumentException ex) {
                throw ex;
            }
            // The table holds -1 for unpaired positions. Each pair is written in both directions,
            // and both indexes must lie in [0, length).
            int[] pairs = new int[length];
            Arrays.fill(pairs, -1);

            for (BasePair basePair : basePairs) {
                pairs[basePair.p1] = basePair.p2;
                pairs[basePair.p2] = basePair.p1;
            }

            final RnaStructure rnaStructure;
            try {
                rnaStructure = new RnaStructure(
                    RnaStructure.formatEnergy(energy),
                    pairs,
                    RnaStructureTools.createStructureElements(pairs),
                    new Date(),
                    0);
            } catch (IllegalArgumentException ex) {
                // Structure validation errors are reported as parse errors at offset 0.
                throw new ParseException(ex.getMessage(), 0);
            }
            structures.add(rnaStructure);
        }

        /**
         * Sets the energy used for structures added afterwards.
         * @param energy
         */
        void setEnergy(double energy) {
            this.energy = energy;
        }

        /**
         * Appends data to the pending sequence's SequenceBuilder.
         * @param data The string to be appened
         * @throws PersistenceException
         */
        void appendData(String data) throws PersistenceException {
            builder.addSequenceData(data);
        }

        /**
         * Adds basepair to the pending structure.
         * @param pair BasePair to be added.
         */
        void addBasePair(BasePair pair) {
            basePairs.add(pair);
        }

        /**
         * Sets the Pending sequence name.
         * @param name Name of the pending sequence.
         */
        void setName(String name) {
            this.name = name;
        }

        /**
         * Clears all pending base pairs.
         */
        void clearBasePairs() {
            // A new list is assigned rather than the old one being emptied.
            basePairs = new ArrayList<BasePair>();
        }
    }

    /**
     * Consumer that keep track of the names of sequences seen.
     */
    public static class TrackingConsumer {

        private final SequenceConsumer consumer;
        private final Set<String> seenNames;

        TrackingConsumer(SequenceConsumer consumer) {
            this.consumer = consumer;
            seenNames = new HashSet<String>();
        }

        /**
         * Accept the sequence and pass it to the internal consumer.
         *
         * @param sequence Sequence to be passed to internal consumer.
         * @throws PersistenceException
         */
        void accept(Sequence sequence) throws PersistenceException {
            // Every accepted name is recorded before the sequence is handed to the wrapped
            // consumer.
            seenNames.add(sequence.getName());
            consumer.consume(sequence);
        }
    }

    /**
     * Imports sequences using the reader, without an activity.
     *
     * @param reader Reader that the sequences are read from.
     * @param consumer Receives the imported sequences.
     * @param context Application context used for the history entries.
     * @throws IOException
     * @throws ParseException
     * @throws PersistenceException
     */
    public static void importSequences(Reader reader, SequenceConsumer consumer,
            ApplicationContext context)  throws IOException,ParseException,PersistenceException {
        importSequences(reader, consumer, null, context);
    }

    /**
     * Imports sequences, using the reader
     *
     * @param reader Reader that the sequences are read from.
     * @param consumer Passes sequences to an internal consumer.
     * @param activity Activity the import runs in; not used by the parser.
     * @param context Application context used for the history entries.
     * @throws IOException
     * @throws ParseException
     * @throws PersistenceException
     */
    public static void importSequences(Reader reader, SequenceConsumer consumer, Activity activity,
            ApplicationContext context) throws IOException, ParseException, PersistenceException {

        TrackingConsumer consuming = new TrackingConsumer(consumer);
        parseRecords(reader, consuming, activity, context);
    }

    /*
     * Reads a header up to a "==========" line, then for each structure a block of
     * column definitions, a "----------" line, the residue rows and a "**********" line.
     */
    private static void parseRecords(Reader reader, TrackingConsumer consuming, Activity activity,
            ApplicationContext context)
            throws IOException, ParseException, PersistenceException {
        BufferedReader buffed = new BufferedReader(reader);

        String line;
        line = buffed.readLine();
        boolean inHeader = true;
        boolean inLoop = false;
        // The counter starts at -1 and is incremented first, so error offsets are 0-based line
        // indexes.
        int lineNumber = -1;
        int residueColumn = -1;
        int seqPosColumn = -1;
        int alignBeginningColumn = -1;
        int alignPosColumn = -1;

        PendingSequence pending = null;

        int structCount = 0;
        String name = null;
        double energy = Double.NaN;

        while (line != null) {
            lineNumber++;
            // Surrounding whitespace is trimmed, then the line is split on whitespace runs. A
            // blank line yields a single empty token.
            String[] row = line.trim().split("(\\s)+");
            if (inHeader) {

                // The header ends only at a line of exactly two tokens whose last characters are
                // ten '=' signs.
                if ((row.length == 2) && (line.toLowerCase().matches(".*=========="))) {
                    inHeader = false;
                }
                line = buffed.readLine();
                continue;

            } else if (line.toLowerCase().matches(".*----------")) {

                if (residueColumn == -1) {
                    throw new ParseException("Missing residue information: ", lineNumber);
                }
                line = buffed.readLine();
                inLoop = true;

                // This flag is true when the entry name has changed, or when either name is
                // unknown. In that case the finished sequence is passed on and a new one is
                // started. A block whose ENTRY matches the pending name adds another structure to
                // the same sequence.
                boolean samePendingName = true;
                if ((pending != null) && (name != null) && (pending.name != null)) {
                    samePendingName = !pending.name.equals(name);
                }
                if (samePendingName && (pending != null)) {

                    consuming.accept(pending.build());
                    pending = new PendingSequence(context);
                    pending.setName(name);

                }

                if (pending == null) {
                    pending = new PendingSequence(context);

                }
                // Energy and name come from the definition lines read before this dash line.
                pending.setEnergy(energy);
                pending.setName(name);
                // Pairs are cleared for each block so that a structure holds only its own block's
                // pairs, while the structures themselves accumulate.
                pending.clearBasePairs();

                continue;
            } else if (row.length == 2 && row[1].indexOf("**********") > -1) {

                // structCount is the number of residue rows in the block and becomes the length of
                // the pair table, so every pair index must fall below it.
                pending.addStructure(structCount);
                // Column indexes are reset after each block, so every block must define its own
                // columns. The residue check at the dash line enforces this.
                residueColumn = -1;
                seqPosColumn = -1;
                alignBeginningColumn = -1;
                alignPosColumn = -1;

                inLoop = false;
                structCount = 0;
                line = buffed.readLine();
                continue;
            }

            if (!inLoop) {
                // In the definition block, any line with fewer than three tokens is rejected,
                // including blank lines.
                if (row.length < 3) {
                    throw new ParseException("Error during parsing. ", lineNumber);
                } else if (row.length == 4 && (line.toUpperCase().matches(".*COL"))) {
                    throw new ParseException("Error during parsing. ", lineNumber);
                } else if (row[1].equals("TYPE")) {
                    if (!(row[2].equals("RNA") ||row[2].equals("DNA") || row[2].equals("PROTEIN"))) {
                        throw new ParseException("Error during parsing. Not a valid sequence type: " + row[2], lineNumber);
                    }
                    line = buffed.readLine();
                } else if (row.length >=3 && (row[1].equals("ENTRY"))) {
                    name = row[2];
                    line = buffed.readLine();
                } else if (row.length >=3 && (row[1].equals("Energy") || row[1].equals("ENERGY"))) {
                    try {
                        // Energy and name carry over to later blocks until a new ENERGY or ENTRY
                        // line replaces them.
                        energy = Double.parseDouble(row[2]);
                    } catch (NumberFormatException ex) {
                        // an unparsable energy keeps the previous value
                    }
                    line = buffed.readLine();
                } else if (row.length == 4 && row[3].equals("label")) {
                    // Label definitions are skipped.
                    try {
                        line = buffed.readLine();
                    } catch (NumberFormatException ex) {
                        throw new ParseException("Error during parsing: " + row[2], lineNumber);
                    }

                } else if (row.length == 4 && row[3].equals("residue")) {
                    try {
                        // Column numbers from the definitions are used directly as indexes into
                        // the split residue rows.
                        residueColumn = Integer.parseInt(row[2]);
                        line = buffed.readLine();
                    } catch (NumberFormatException ex) {
                        throw new ParseException("Error during parsing: " + row[2], lineNumber);
                    }
                } else if (row.length == 4 && row[3].equals("seqpos")) {
                    try {
                        seqPosColumn = Integer.parseInt(row[2]);
                        line = buffed.readLine();
                    } catch (NumberFormatException ex) {
                        throw new ParseException("Error during parsing: " + row[2], lineNumber);
                    }
                } else if (row.length == 4 && row[3].equals("alignpos")) {
                    try {
                        alignBeginningColumn = Integer.parseInt(row[2]);
                        line = buffed.readLine();
                    } catch (NumberFormatException ex) {
                        throw new ParseException("Error during parsing: " + row[2], lineNumber);
                    }
                } else if (row.length == 4 && row[3].equals("align_bp")) {
                    try {
                        alignPosColumn = Integer.parseInt(row[2]);
                        line = buffed.readLine();
                    } catch (NumberFormatException ex) {
                        throw new ParseException("Error during parsing: " + row[2], lineNumber);
                    }
                } else {

                    line = buffed.readLine();
                }
            } else {

                structCount++;
                // Residues are appended only while the pending sequence has no structures, so
                // later blocks for the same entry add pairs but no sequence data.
                if (pending.structures.isEmpty()) {
                    pending.appendData(row[residueColumn]);
                }
                // Without an alignpos column, align_bp is read as a 1-based sequence position and
                // shifted to 0-based. A "." means the residue is unpaired.
                if ((alignPosColumn > -1) && (alignBeginningColumn == -1)) {
                    if (!row[alignPosColumn].equals(".")) {
                        int p1 = Integer.parseInt(row[seqPosColumn]) - 1;
                        int p2 = Integer.parseInt(row[alignPosColumn]) - 1;

                        pending.addBasePair(new BasePair(p1, p2));
                    }
                } else if ((alignPosColumn > -1) && (alignBeginningColumn != -1)) {
                    if (!row[alignPosColumn].equals(".")) {
                        try {

                            int p1 = Integer.parseInt(row[seqPosColumn]) - 1;
                            int p2 = Integer.parseInt(row[alignPosColumn]) - 1;
                            int p1New = Integer.parseInt(row[alignBeginningColumn]) - 1;

                            // The partner is moved by this row's offset between seqpos and
                            // alignpos. For seqpos 5, alignpos 7 and align_bp 20: p1 = 4, p1New =
                            // 6, and the partner is 19 + 4 - 6 = 17.
                            pending.addBasePair(new BasePair(p1, p2 + p1 - p1New));
                        } catch (NumberFormatException ex) {
                            throw new ParseException("Expected integer for position index: ", lineNumber);
                        }
                    }
                }

                line = buffed.readLine();
            }
        }

        // The last pending sequence is passed on once input ends.
        if (line == null) {

            consuming.accept(pending.build());

        }

    }
}
