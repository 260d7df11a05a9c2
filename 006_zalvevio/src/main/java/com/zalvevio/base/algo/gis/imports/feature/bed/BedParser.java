package com.zalvevio.base.algo.gis.imports.feature.bed;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.base.algo.gis.imports.feature.FeatureParserCallbackInternal;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;

/**
 * Parses an annotation file, calling provided callback for each parsed Feature.
 *
 * Parsing is done as follows:
 * 1. Try strict parsing - this enforces a valid BED file
 * 2. If line could not be parsed strictly, try lenient parsing - this is more flexible
 * 3. If the lenient mode failed, or if the problem was an invalid BED file issue, skip line.
 */
public class BedParser {

    private static final String WHITESPACE_REGEXP = "\\s+";
    private static final String TRACK_HEADER_PREFIX = "track";
    private static final String BROWSER_HEADER_PREFIX = "browser";

    public static void parse(File file, final FeatureParserCallbackInternal callback, final Activity activity, final AlgoMessenger algoPoster) throws IOException, InterruptedException, ChromosomeRangeViolationException {

        final String fileName = file.getName();
        // The uncompressed length is the progress denominator, since bytesRead counts decoded
        // characters.
        long fileLength = FileUtil.getUncompressedLength(file);
        // The reader is closed even when parsing is stopped or throws.
        try (BufferedReader bufferedReader = FileUtil.getBufferedReader(file)) {
            parse(callback, activity, algoPoster, fileName, fileLength, bufferedReader);
        }

    }

    public static void parse(final FeatureParserCallbackInternal callback, final Activity activity, final AlgoMessenger algoPoster, final String fileName, long fileLength, final BufferedReader bufferedReader) throws IOException, InterruptedException, ChromosomeRangeViolationException {
        LineNumberReader reader = new LineNumberReader(bufferedReader);
        long bytesRead = 0;
        activity.setCurrentActivity("Parsing file");

        BedLineParser strictBedLineParser = new StrictBedLineParser();
        BedLineParser lenientBedLineParser = new LenientBedLineParser();
        int numberOfTruncatedNames = 0;
        int numberOfNonStandardFeatures = 0;

        for (String text = reader.readLine(); text != null; text = reader.readLine()) {
            activity.checkStop();
            // Counted before trim so surrounding whitespace still contributes. It counts
            // characters, not bytes, so progress is approximate for multibyte text.
            bytesRead += text.length();
            text = text.trim(); // for ease of programming: trim the string first so that we don't have to handle that repeatedly.
            // For header and blank lines the separator is not counted and progress is not updated.
            if (!isHeaderOrEmptyLine(text)) {

                // Splitting on runs of any whitespace accepts tab- and space-separated files, but
                // a field that contains spaces is split into several.
                final String[] values = text.split(WHITESPACE_REGEXP); // get all values of the line
                try {
                    // getLineNumber is 1-based for the line just read, e.g. 1 after the first
                    // readLine.
                    BedLineParserResult strictParserResult = strictBedLineParser.parseLine(values, reader.getLineNumber(), callback);
                    if ( strictParserResult.isParseSuccessful() ) {
                       // Strict parse was successful. This is the case where the file contains a valid BED-line.
                       if ( strictParserResult.isFeatureNameIsTruncated() ) {
                            numberOfTruncatedNames++;
                       }
                       callback.handleFeature(strictParserResult.getChromosomeName(), strictParserResult.getFeature());
                    } else {
                        // Strict parse was unsuccessful. Try lenient parse now.
                        final BedLineParserResult lenientParserResult = lenientBedLineParser.parseLine(values, reader.getLineNumber(), callback);
                        // A lenient parse either succeeds or throws, so its result is used without
                        // checking isParseSuccessful.
                        callback.handleFeature(lenientParserResult.getChromosomeName(), lenientParserResult.getFeature());  // try and parse the BED file annotation line as "plain text"
                        numberOfNonStandardFeatures++;
                    }
                } catch (InvalidBedLineException ex) {
                    callback.skippedLine(new FormatReaderSkippedEntry(text, reader.getLineNumber(), fileName, ex.getMessage(), ""));
                }

                activity.setProgress(bytesRead, fileLength);
                bytesRead++; // the line separator of course also adds to the total when reading the file content
            }
        }
        // Problems are reported once as totals after the loop, not once per line.
        if (numberOfTruncatedNames > 0) {
            final String message = "Number of truncated names, which exceed the maximal length: "+numberOfTruncatedNames;
            ClcLogger.Core.info(message);
            algoPoster.postMessage(message);
        }
        if (numberOfNonStandardFeatures > 0) {
            String message = String.format("%d lines in imported BED file %s were interpreted as non-standard annotations.", numberOfNonStandardFeatures, fileName);
            algoPoster.postMessage(message);

        }

        activity.setProgress(1.0);
    }

    private static boolean isHeaderOrEmptyLine(String text) {
        // This is a case-insensitive prefix test, so any line beginning with, e.g., "Track" or
        // "browserX" is treated as a header.
        return "".equals(text) || text.toLowerCase().startsWith(BROWSER_HEADER_PREFIX) || text.toLowerCase().startsWith(TRACK_HEADER_PREFIX);
    }

}
