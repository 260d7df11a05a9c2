package com.zalvevio.genomics.base.io.rnaseq;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControlPlasmid;

import java.io.BufferedReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableLong;

final class TsvSpikeInControlFileReader extends SpikeInControlFileReader {

    private final static char TSV_DELIMITER = '\t';
    private final MutableLong lineNumber;
    private final Iterator<String> iterator;

    private List<SpikeInControlPlasmid> plasmids;

    /** Maintain a set of used names to prevent duplicates. */
    private Set<String> plasmidNames = new HashSet<>();

    TsvSpikeInControlFileReader(BufferedReader tsvFileReader) throws InvalidSpikeInFilesException {
        lineNumber = new MutableLong();
        // The whole input is read into memory here, and the reader is fully consumed before
        // parsing begins.
        iterator = tsvFileReader.lines().collect(Collectors.toList()).iterator();
        // Parsing runs in the constructor, so a malformed file makes construction throw
        // InvalidSpikeInFilesException.
        plasmids = createPlasmidsFromIterator();
    }

    @Override
    public List<SpikeInControlPlasmid> getPlasmids() {
        return plasmids;
    }

    /**
     * Increment internal iterator and internal line number.
     * 
     * @return incremented line
     */
    private String incrementInternalIterator() {
        String next = iterator.next();
        // Incremented before the line is parsed, so error messages give 1-based line numbers.
        lineNumber.increment();
        return next;
    }

    /**
     * Parse internal iterator and convert all lines to Spike-in controls.
     * 
     * @return list of parsed {@code SpikeInControlPlasmid} objects
     * @throws InvalidSpikeInFilesException thrown if the file contains unexpected entries
     */
    private List<SpikeInControlPlasmid> createPlasmidsFromIterator() throws InvalidSpikeInFilesException {
        List<SpikeInControlPlasmid> plasmids = new ArrayList<>();
        while (iterator.hasNext()) {
            final String nextLine = incrementInternalIterator();
            // The first blank or whitespace-only line ends parsing, and any lines after it are
            // ignored. No line is skipped as a header, so the first line must be data.
            if (nextLine.trim().isEmpty()) {
                break;
            }
            SpikeInControlPlasmid plasmid = parseLine(nextLine);
            plasmids.add(plasmid);
        }
        return plasmids;
    }

    /**
     * Parse a line into a {@code SpikeInControlPlasmid}.
     * 
     * @param line the line to convert
     * @return parsed Spike-in plasmid
     * @throws InvalidSpikeInFilesException thrown if the line contains unexpected entries
     */
    private SpikeInControlPlasmid parseLine(String line) throws InvalidSpikeInFilesException {
        List<String> values = splitAsTsv(line);
        return createSpikeInPlasmidFromListOfStrings(values);
    }

    /**
     * Split the given string as tab-separated values, trimming all values.
     * 
     * @param tabString the string to split
     * @return split string
     */
    private List<String> splitAsTsv(String tabString) {
        return StringTools.splitAsListAndTrimEntries(tabString, TSV_DELIMITER);
    }


    private double parseConcentration(String number) throws InvalidSpikeInFilesException {
        try {
            return parse(number);
        } catch (ParseException e) {
            throw new InvalidSpikeInFilesException("Non-number ["+number+"] found in concentration column in line:"+lineNumber.longValue());
        }
    }


    /**
     * Get the number format used to parse concentrations.
     * 
     * @return the number format used.
     */
    @Override
    public NumberFormat getNumberFormat() {
        return NumberFormat.getNumberInstance();
    }

    /**
     * Create a SpikeInControlPlasmid from a list of string.
     *
     * @param line the values of one line: name, sequence and one or more concentrations
     * @return the created spike-in plasmid
     * @throws InvalidSpikeInFilesException thrown if the values are too few, the name is duplicated,
     *         the sequence is invalid or a concentration is not a number
     */
    private SpikeInControlPlasmid createSpikeInPlasmidFromListOfStrings(List<String> line) throws InvalidSpikeInFilesException {
        if (line.size() < 3) {
            throw new InvalidSpikeInFilesException("Too few values in line " + lineNumber.longValue()
                                                   + ". Expected 3 or more values.");
        }
        final String name = line.get(0);
        // Duplicates are detected after trimming and upper-casing, so "ercc-1" and "ERCC-1 "
        // collide. The plasmid still keeps the name as written.
        final String normalizedName = name.trim().toUpperCase();
        if(plasmidNames.contains(normalizedName)){
            throw new InvalidSpikeInFilesException("A spike-in name occurs multiple times: " + name + ". Names must be unique.");
        }
        plasmidNames.add(normalizedName);
        // Upper-cased before validation, so lower-case bases are accepted and stored upper-case.
        String sequence = line.get(1).toUpperCase();
        if (validateSequence(sequence)) {
            final int concentrationOffset = 2;
            final int concentrationCount = line.size()-concentrationOffset;
            double[] concentrations = new double[concentrationCount];
            for (int i = 0; i < concentrationCount; i++) {
                String s = line.get(i+concentrationOffset);
                // A failure here reports the current line number and aborts the whole file.
                double pmol = parseConcentration(s);
                concentrations[i] = pmol;
            }
            // The first concentration is the primary value and the rest become subsequent mixes.
            // For example, "A, ACGT, 15000, 7500" gives 15000 and [7500]. With exactly 3 values,
            // the subsequent array is empty.
            double[] subsequentConcentrations = Arrays.copyOfRange(concentrations, 1, concentrationCount);
            return new SpikeInControlPlasmid(name, sequence, concentrations[0], subsequentConcentrations);
        } else {
            throw new InvalidSpikeInFilesException("The sequence supplied in line " + lineNumber.longValue()
                                                   + " contains a non-nucleotide character.");
        }
    }

}
