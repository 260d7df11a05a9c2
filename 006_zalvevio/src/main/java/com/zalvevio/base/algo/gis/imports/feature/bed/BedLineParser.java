/*
 * Base for BED line parsers. Subclasses turn a whitespace-split line into a result, and the shared
 * helpers read the first three columns, turning bad values into InvalidBedLineException.
 */
package com.zalvevio.base.algo.gis.imports.feature.bed;

import com.zalvevio.base.algo.gis.imports.feature.FeatureParserCallbackInternal;

/**
 * Parses a BED entry line
 */
abstract class BedLineParser {

    /**
     * Parses an individual annotation
     * @param entry line split by whitespace
     */
    abstract BedLineParserResult parseLine(String[] entry, int lineNumber, FeatureParserCallbackInternal annotationFileCallback) throws InvalidBedLineException;

    /**
     * A non-numeric end such as "12a" becomes InvalidBedLineException. A line with fewer than
     * three fields would instead hit an array index error, so checkNumberOfColumns must run first.
     */
    protected static int parseChromEnd(final String[] entry) {
        try {
            return Integer.parseInt(entry[BedColumn.CHROM_END.columnIndex()]);
        } catch (NumberFormatException ex) {
            throw new InvalidBedLineException("Chromosome end position is not a valid number");
        }
    }

    /**
     * Values beyond the int range, such as 3000000000, also fail parseInt and are reported as an
     * invalid start.
     */
    protected static int parseChromStart(final String[] entry) {
        try {
            return Integer.parseInt(entry[BedColumn.CHROM_START.columnIndex()]);
        } catch (NumberFormatException ex) {
            throw new InvalidBedLineException("Chromosome start position is not a valid number");
        }
    }

    protected static String parseChromName(final String[] entry) {
        return entry[BedColumn.CHROM.columnIndex()];
    }

    protected static void checkNumberOfColumns(final String[] entry) {
        if (entry.length < 3) {
            throw new InvalidBedLineException("Too few variables. BED-line must contain at least three values.");
        }
    }

}
