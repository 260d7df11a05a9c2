/*
 * Builds spike-in control plasmids from a sequence file and a concentration file, both tab
 * delimited with a header line that is skipped, and does all of the reading inside the
 * constructor. Each file is parsed into row objects: sequence rows need five columns (name, then
 * sequence in the fifth) and concentration rows need seven (name in the second, concentrations in
 * the fourth and fifth). Both row lists are sorted by name and then paired by index, so the two
 * files may list features in different orders but must hold the same set of names. Shared line
 * counters are advanced by nextLine and read by the row constructors, so error messages report the
 * line being parsed. getSpikeInPlasmids only returns the list built at construction.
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

import org.apache.commons.lang.mutable.MutableLong;

/**
 * Reads spike-ins from two tab delimited files: one with the sequences and one with the concentrations.
 */
final class PairedSpikeInReader extends SpikeInFileReader {

    /**
     * Lazy iterators over the lines after each header; they pull from the readers while the
     * constructor runs, so the readers must stay open until it returns.
     */
    private final Iterator<String> sequenceLines;
    private final Iterator<String> concentrationLines;
    /**
     * Mutable so that nextLine can advance whichever counter it is handed, while the row
     * constructors and parseConcentration read the same object for their messages.
     */
    private final MutableLong sequenceLineNumber;
    private final MutableLong concentrationLineNumber;

    private final List<SpikeInControlPlasmid> spikeIns;

    public PairedSpikeInReader(BufferedReader sequenceReader, BufferedReader concentrationReader)
            throws SpikeInFormatException {
        sequenceLines = sequenceReader.lines().skip(1).iterator();
        concentrationLines = concentrationReader.lines().skip(1).iterator();
        concentrationLineNumber = new MutableLong(1);
        sequenceLineNumber = new MutableLong(1);

        // Must come last, because the row parsing reads the iterators and counters assigned above.
        spikeIns = buildSpikeIns();
    }

    /**
     * Sorting both lists by name makes index i refer to the same feature in both files; for
     * example, sequence order B, A and concentration order A, B both become A, B before pairing.
     */
    private List<SpikeInControlPlasmid> buildSpikeIns() throws SpikeInFormatException {
        List<SequenceRow> sequenceRows = readSequenceRows();
        List<ConcentrationRow> concentrationRows = readConcentrationRows();

        // Checked before the loop so that get(i) on both lists stays in range.
        if (concentrationRows.size() != sequenceRows.size()) {
            throw new SpikeInFormatException("The supplied files has unequal number of features. The sequence file "
                    + "contains " + sequenceRows.size() + " features, while the concentrations file contains "
                    + concentrationRows.size() + "features.");
        }

        List<SpikeInControlPlasmid> spikeInList = new ArrayList<>();
        for (int i = 0; i < sequenceRows.size(); i++) {
            ConcentrationRow concentrationRow = concentrationRows.get(i);
            SequenceRow sequenceRow = sequenceRows.get(i);

            // After sorting, a name present in only one file shows up as a mismatch at the first
            // index where the lists differ; the comparison is exact and case sensitive.
            if (!concentrationRow.getName().equals(sequenceRow.getName())) {
                throw new SpikeInFormatException("The supplied files has an inconsistant naming scheme. " +
                        concentrationRow.getName() + " is not identical to " + sequenceRow.getName());
            }

            // The fourth-column concentration becomes the main value and the fifth becomes a
            // one-element array of further concentrations.
            spikeInList.add(new SpikeInControlPlasmid(concentrationRow.getName(), sequenceRow.getSequence(),
                    concentrationRow.getFirstConcentration(),
                    new double[]{concentrationRow.getSecondConcentration()}));
        }

        return spikeInList;
    }

    /**
     * Reads all sequence rows and returns a list.
     *
     * @return A list of SequenceRows sorted by the name of the feature.
     * @throws SpikeInFormatException if the sequence rows are inconsistent or if they contains invalid data.
     */
    private List<SequenceRow> readSequenceRows() throws SpikeInFormatException {
        List<SequenceRow> rows = new ArrayList<>();

        // Unlike the concentration file, there is no stop at an empty line, so every remaining
        // line must parse as a five-column row.
        while (sequenceLines.hasNext()) {
            String line = nextLine(sequenceLines, sequenceLineNumber);

            rows.add(new SequenceRow(line));
        }

        // Natural String order, which is case sensitive, so "b" sorts after "Z".
        rows.sort(new Comparator<SequenceRow>() {
            @Override
            public int compare(SequenceRow sequenceRow1, SequenceRow sequenceRow2) {
                return sequenceRow1.getName().compareTo(sequenceRow2.getName());
            }
        });

        return rows;
    }

    /**
     * Reads all concentration rows up to the first empty line and returns a list.
     *
     * @return A list of ConcentrationRows sorted by the name of the feature.
     * @throws SpikeInFormatException if the concentration rows are inconsistent or if they contains invalid data.
     */
    private List<ConcentrationRow> readConcentrationRows() throws SpikeInFormatException {
        List<ConcentrationRow> rows = new ArrayList<>();
        while (concentrationLines.hasNext()) {
            String line = nextLine(concentrationLines, concentrationLineNumber);

            // Only a truly empty line ends the table; any lines after it are ignored, while a line
            // of spaces is still parsed as a row.
            if (line.isEmpty()) {
                break;
            }

            rows.add(new ConcentrationRow(line));
        }

        rows.sort(new Comparator<ConcentrationRow>() {
            @Override
            public int compare(ConcentrationRow concentrationRow1, ConcentrationRow concentrationRow2) {
                return concentrationRow1.getName().compareTo(concentrationRow2.getName());
            }
        });

        return rows;
    }

    /**
     * Callers check hasNext first; advancing the iterator and counter together keeps the counter
     * equal to the file line just returned.
     */
    private String nextLine(Iterator<String> lines, MutableLong lineNumber) {
        String line = lines.next();
        lineNumber.increment();

        return line;
    }

    private List<String> splitLine(String line) {
        return StringTools.splitAsListAndTrimEntries(line, '\t');
    }

    @Override
    public List<SpikeInControlPlasmid> getSpikeInPlasmids() {
        return spikeIns;
    }

    /**
     * Turns a ParseException into a format error that names the current concentration line.
     */
    private Double parseConcentration(String number) throws SpikeInFormatException {
        try {
            return parseNumber(number);
        } catch (ParseException e) {
            throw new SpikeInFormatException("Non-number [" + number + "] found in concentration column in line:"
                    + concentrationLineNumber.longValue());
        }
    }

    /**
     * Returns the NumberFormat.
     *
     * @return A number formatter.
     */
    @Override
    public NumberFormat getNumberFormat() {
        // A US format reads a period as the decimal separator, so "1.5" parses the same whatever
        // the default locale.
        return NumberFormat.getNumberInstance(Locale.US);
    }

    /**
     * Holds information from a row in the concentration file.
     */
    private final class ConcentrationRow {
        private final String name;
        private final Double firstConcentration;
        private final Double secondConcentration;

        /**
         * Construct from a line.
         *
         * @param line The line.
         */
        public ConcentrationRow(String line) throws SpikeInFormatException {
            List<String> values = splitLine(line);

            // Exactly seven columns are required even though only the second, fourth and fifth are
            // used.
            if (values.size() != 7) {
                throw new SpikeInFormatException("Invalid number of values in line "
                        + concentrationLineNumber.intValue());
            }

            // The name sits in the second column here but in the first column of the sequence
            // file.
            name = values.get(1);
            firstConcentration = parseConcentration(values.get(3));
            secondConcentration = parseConcentration(values.get(4));
        }

        public String getName() {
            return name;
        }

        public Double getFirstConcentration() {
            return firstConcentration;
        }

        public Double getSecondConcentration() {
            return secondConcentration;
        }
    }

    /**
     * Holds information from a row in the sequence file.
     */
    private final class SequenceRow {
        private final String sequence;
        private final String name;

        /**
         * Construct from a line.
         *
         * @param line The line.
         * @throws SpikeInFormatException if the line is invalid.
         */
        public SequenceRow(String line) throws SpikeInFormatException {
            List<String> values = splitLine(line);

            // Exactly five columns: the name is taken from the first and the sequence from the
            // fifth.
            if (values.size() != 5) {
                throw new SpikeInFormatException("Invalid number of values in line"
                        + sequenceLineNumber.intValue());
            }

            name = values.get(0);

            // The sequence is kept as written, without a case change, and checked with the
            // inherited isValidSequence.
            sequence = values.get(4);
            if (!isValidSequence(sequence)) {
                throw new SpikeInFormatException("The sequence supplied in line " + sequenceLineNumber.intValue() +
                        " contains a non-nucleotide character.");
            }
        }

        public String getName() {
            return name;
        }

        public String getSequence() {
            return sequence;
        }
    }

}
