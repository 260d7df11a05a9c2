/*
 * Reads spike-in control plasmids from a single tab-delimited table, parsing every line during
 * construction until the first blank line or the end of input. There is no header skipping, so
 * each line before the blank one must hold a name, a sequence and at least one concentration.
 * Names must be unique regardless of case and surrounding spaces, sequences are upper-cased and
 * validated, and concentrations are parsed in the default locale's number format.
 */
package com.zalvevio.genomics.base.io.rnaseq;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControlPlasmid;

import java.io.BufferedReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.mutable.MutableLong;

/**
 * Reads spike-ins from a 'table' file.
 * <p>
 * Each line should contain a name, a sequence and one or more concentrations. The columns are assumed to be tab
 * delimited.
 */
final class SpikeInTableReader extends SpikeInFileReader {

    private final MutableLong lineNumber;

    private final Iterator<String> lines;
    private List<SpikeInControlPlasmid> spikeIns;
    /**
     * Trimmed, upper-cased names seen so far; "abc" and " ABC" count as the same name.
     */
    private Set<String> seenNames = new HashSet<>();

    SpikeInTableReader(BufferedReader reader) throws SpikeInFormatException {
        lineNumber = new MutableLong();
        // The whole input is collected into memory first, so the reader is fully consumed during
        // construction.
        lines = reader.lines().collect(Collectors.toList()).iterator();
        spikeIns = readSpikeIns();
    }

    @Override
    public List<SpikeInControlPlasmid> getSpikeInPlasmids() {
        return spikeIns;
    }

    private String nextLine() {
        String line = lines.next();
        lineNumber.increment();

        return line;
    }

    private List<SpikeInControlPlasmid> readSpikeIns() throws SpikeInFormatException {
        List<SpikeInControlPlasmid> spikeIns = new ArrayList<>();

        while (lines.hasNext()) {

            String line = nextLine();

            // A line holding only whitespace ends the table, and any lines after it are ignored.
            if (line.trim().isEmpty()) {
                break;
            }

            SpikeInControlPlasmid spikeIn = parseLine(line);
            spikeIns.add(spikeIn);
        }

        return spikeIns;
    }

    private SpikeInControlPlasmid parseLine(String line) throws SpikeInFormatException {
        List<String> values = splitLine(line);

        return buildSpikeIn(values);
    }

    private List<String> splitLine(String line) {
        return StringTools.splitAsListAndTrimEntries(line, '\t');
    }

    private Double parseConcentration(String number) throws SpikeInFormatException {
        try {
            return parseNumber(number);
        } catch (ParseException e) {
            throw new SpikeInFormatException("Non-number [" + number + "] found in concentration column in line:"
                    + lineNumber.longValue());
        }
    }

    /**
     * Returns a number formatter for the default locale.
     *
     * @return A number formatter.
     */
    @Override
    public NumberFormat getNumberFormat() {
        // The accepted decimal and grouping separators follow the JVM default locale, unlike the
        // fixed US format of the paired reader.
        return NumberFormat.getNumberInstance();
    }

    private SpikeInControlPlasmid buildSpikeIn(List<String> values) throws SpikeInFormatException {
        // Three or more columns guarantee at least one concentration, so concentrations.get(0)
        // below cannot fail.
        if (values.size() >= 3) {
            String name = values.get(0);
            String nameAsKey = name.trim().toUpperCase();

            // The duplicate check runs before the sequence is validated, so a repeated name is
            // reported even when its sequence is also invalid.
            if (seenNames.contains(nameAsKey)) {
                throw new SpikeInFormatException("A spike-in name occurs multiple times: " + name + ". Names must be unique.");
            }
            seenNames.add(nameAsKey);

            String sequence = values.get(1).toUpperCase();
            if (!isValidSequence(sequence)) {
                throw new SpikeInFormatException("The sequence supplied in line " + lineNumber.longValue() +
                        " contains a non-nucleotide character.");
            }

            List<Double> concentrations = new ArrayList<>();
            for (int i = 2; i < values.size(); i++) {
                concentrations.add(parseConcentration(values.get(i)));
            }

            // For values [name, seq, 1, 2, 3], the first concentration 1.0 becomes the main value
            // and {2.0, 3.0} become the further concentrations; with exactly three columns that
            // array is empty.
            return new SpikeInControlPlasmid(name, sequence, concentrations.get(0),
                    concentrations.stream().skip(1).mapToDouble(Double::doubleValue).toArray());
        } else {
            throw new SpikeInFormatException("Too few values in line " + lineNumber.longValue() +
                    ". Expected 3 or more values.");
        }
    }

}
