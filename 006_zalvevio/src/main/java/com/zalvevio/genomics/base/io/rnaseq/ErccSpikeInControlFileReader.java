/*
 * Builds the list of spike-in control plasmids from two tab-separated ERCC files, one holding
 * sequences and one holding concentrations. All the work happens in the constructor. Each file's
 * header is skipped, every remaining line is parsed by an inner line-parser class, each list is
 * sorted by name, and the two sorted lists are zipped entry by entry into plasmids. Two mutable
 * line counters are shared with the inner parsers so that any error message names the file line
 * being parsed. The finished list is kept in a field and returned as is by getPlasmids.
 */
package com.zalvevio.genomics.base.io.rnaseq;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControlPlasmid;

import java.io.BufferedReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.mutable.MutableLong;

/**
 * <p>
 * A {@link SpikeInControlFileReader} that reads the standard two-file ERCC format.
 * </p>
 * File one (the sequenece file) must have the following format:
 *
 * <pre>
 * "Subgroup	ERCC ID	subtype	ERCC Sequence Length	Plasmid Sequence (5' -> 3') (per NCBI DQ459430)"
 * "ERCC-53-Se	ERCC-00053-C031	IVT	1060	GAA... [nucleotides]"
 * ...
 * </pre>
 * <p>
 * And file two (the concentrations file) must have the following format:
 *
 * <pre>
 * "Subgroup	ERCC ID	subtype	concentration in Mix 1 (attomoles/ul)	concentration in Mix 2 (attomoles/ul)	expected fold-change ratio (Mix 1/Mix 2)	log2(Mix 1/Mix 2)"
 * "ERCC-53-Se	ERCC-00053-C031	IVT	256000	512000.000000001	0.5	-1"
 * ...
 * </pre>
 * </p>
 * <p>
 * Both files are parsed completely, sorted by name and then merged entry by entry.
 * </p>
 *
 */
final class ErccSpikeInControlFileReader extends SpikeInControlFileReader {

    private final Iterator<String> sequences;
    private final Iterator<String> concentrations;
    /**
     * The counters are mutable objects, so the inner parser classes and parseConcentration read
     * the same value that incrementIterator updates.
     */
    private final MutableLong lineNumberSequences;
    private final MutableLong lineNumberConcentrations;

    /**
     * The delimiter used in the file format.
     */
    private static final char TSV_DELIMITER = '\t';

    private final List<SpikeInControlPlasmid> plasmids;

    public ErccSpikeInControlFileReader(BufferedReader sequences, BufferedReader concentrations) throws InvalidSpikeInFilesException {
        // skip(1) drops the header row; with the counters starting at 1, the first data line
        // raises its counter to 2, which matches its line number in the file.
        this.sequences = sequences.lines().skip(1).iterator();
        this.concentrations = concentrations.lines().skip(1).iterator();
        this.lineNumberConcentrations = new MutableLong(1);
        this.lineNumberSequences = new MutableLong(1);		// The line number starts with 1 because header is skipped

        // The lazy line iterators are drained here rather than in getPlasmids, because the import
        // algorithm closes both readers as soon as construction returns.
        this.plasmids = mergeStreams();
    }

    private List<SpikeInControlPlasmid> mergeStreams() throws InvalidSpikeInFilesException {
        List<ErccSequenceFileLineParser> erccSequences = parseSequenceStream();
        List<ErccConcentrationFileLineParser> erccConcentrations = parseConcentrationStream();
        // Counts are compared before names, so a file with one extra line fails here whatever that
        // line's name is.
        if (erccConcentrations.size() != erccSequences.size()) {
            throw new InvalidSpikeInFilesException("The supplied files has unequal number of features. "
                    + "The sequence file contains " + erccSequences.size() + " features, "
                    + "while the concentrations file contains " + erccConcentrations.size() + " features."   );
        }
        List<SpikeInControlPlasmid> plasmids = new ArrayList<>();

        // Both lists are sorted by name, so index i pairs the same feature as long as the name
        // sets match. For example, sequence names [A, B] against concentration names [A, C] fail
        // at i = 1 with a naming error.
        for (int i = 0; i < erccSequences.size(); i++) {
            ErccConcentrationFileLineParser conc = erccConcentrations.get(i);
            ErccSequenceFileLineParser seq = erccSequences.get(i);
            if (!conc.getName().equals(seq.getName())) {
                throw new InvalidSpikeInFilesException("The supplied files has an inconsistant naming scheme. "
                        + conc.getName() + " is not identical to " + seq.getName());
            }
            // Mix 1 becomes the main concentration and Mix 2 is passed as the only entry of the
            // extra-concentration array; the fold-change and log2 columns are never read.
            plasmids.add(new SpikeInControlPlasmid(conc.getName(), seq.getSequence(), conc.getMix1(), new double[] {conc.getMix2()}));
        }

        return plasmids;
    }

    private List<ErccSequenceFileLineParser> parseSequenceStream() throws InvalidSpikeInFilesException {
        List<ErccSequenceFileLineParser> erccSequences = new ArrayList<>();
        // Unlike in the concentration file, blank lines are not skipped here; each line goes to
        // the parser, which rejects any line that does not split into exactly five fields.
        while (sequences.hasNext()) {
            String seq = incrementIterator(sequences, lineNumberSequences);
            ErccSequenceFileLineParser erccSequence = new ErccSequenceFileLineParser(seq);
            erccSequences.add(erccSequence);
        }
        // String.compareTo gives a case-sensitive ordering, and List.sort is stable, so duplicate
        // names keep their file order.
        erccSequences.sort(new Comparator<ErccSequenceFileLineParser>() {
            @Override
            public int compare(ErccSequenceFileLineParser o1, ErccSequenceFileLineParser o2) {
                return o1.getName().compareTo(o2.getName());
            }
        } );
        return erccSequences;
    }

    private List<ErccConcentrationFileLineParser> parseConcentrationStream() throws InvalidSpikeInFilesException {
        List<ErccConcentrationFileLineParser> erccConcentrations = new ArrayList<>();
        while(concentrations.hasNext()) {
            String conc = incrementIterator(concentrations, lineNumberConcentrations);
            // The first empty line ends the concentration data; any lines after it are neither
            // parsed nor counted.
            if (conc.isEmpty()) {
                break;
            }
            ErccConcentrationFileLineParser erccConcentration = new ErccConcentrationFileLineParser(conc);
            erccConcentrations.add(erccConcentration);
        }
        erccConcentrations.sort(new Comparator<ErccConcentrationFileLineParser>() {

            @Override
            public int compare(ErccConcentrationFileLineParser o1, ErccConcentrationFileLineParser o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        return erccConcentrations;
    }

    /**
     * The counter is incremented after next(), so it holds the number of the line just returned
     * when the parsers build their error messages.
     */
    private String incrementIterator(Iterator<String> iter, MutableLong lineCounter) {
        String line = iter.next();
        lineCounter.increment();
        return line;
    }

    private List<String> splitAsTSV(String line) {
        return StringTools.splitAsListAndTrimEntries(line, TSV_DELIMITER);
    }

    @Override
    public List<SpikeInControlPlasmid> getPlasmids() {
        return plasmids;
    }

    /**
     * Delegates to the base-class parse with the US number format. "256000" and "512000.000000001"
     * parse, "256,000" gives 256000 through grouping, and "18abc" is rejected because the whole
     * string must be consumed.
     */
    private double parseConcentration(String number) throws InvalidSpikeInFilesException {
        try {
            return parse(number);
        } catch (ParseException e) {
            throw new InvalidSpikeInFilesException("Non-number [" + number + "] found in concentration column in line"
                    + ":" + lineNumberConcentrations.longValue());
        }
    }

    /**
     * Holds one concentration line. The line must split into exactly seven trimmed fields, but
     * only the name and the two mix columns are kept.
     */
    private final class ErccConcentrationFileLineParser {

        private static final int MIX_2_COLUMN = 4;
        private static final int MIX_1_COLUMN = 3;
        private static final int NAME_COLUMN = 1;
        private final String name;
        private final double mix1;
        private final double mix2;

        public ErccConcentrationFileLineParser(String line) throws InvalidSpikeInFilesException {
            List<String> splitLine = splitAsTSV(line);
            if (splitLine.size() != 7) {
                throw new InvalidSpikeInFilesException("Invalid number of values in line "
                        + lineNumberConcentrations.intValue());
            }
            this.name = splitLine.get(NAME_COLUMN);
            this.mix1 = parseConcentration(splitLine.get(MIX_1_COLUMN));
            this.mix2 = parseConcentration(splitLine.get(MIX_2_COLUMN));
        }

        public String getName() {
            return this.name;
        }

        public Double getMix1() {
            return this.mix1;
        }

        public Double getMix2() {
            return this.mix2;
        }
    }

    /**
     * Holds one sequence line. It needs exactly five fields and a sequence that passes the
     * base-class DNA alphabet check, or construction throws with the current line number.
     */
    private final class ErccSequenceFileLineParser {

        private static final int SEQUENCE_COLUMN = 4;
        private static final int NAME_COLUMN = 0;
        private final String name;
        private final String sequence;

        public ErccSequenceFileLineParser(String line) throws InvalidSpikeInFilesException {
            List<String> splitLine = splitAsTSV(line);
            if (splitLine.size() != 5) {
                throw new InvalidSpikeInFilesException("Invalid number of values in line "
                        + lineNumberSequences.intValue());
            }
            this.name = splitLine.get(NAME_COLUMN);
            this.sequence = splitLine.get(SEQUENCE_COLUMN);
            if (!validateSequence(this.sequence)) {
                throw new InvalidSpikeInFilesException("The sequence supplied in line " + lineNumberSequences.intValue()
                + " contains a non-nucleotide character.");
            }
        }

        public String getName() {
            return this.name;
        }

        public String getSequence() {
            return this.sequence;
        }
    }

    /**
     * Returns a new US-locale format on each call, so '.' is the decimal point and ',' the
     * grouping separator whatever the default locale is.
     */
    @Override
    public NumberFormat getNumberFormat() {
        return NumberFormat.getNumberInstance(Locale.US);
    }
}
