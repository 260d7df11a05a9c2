/*
 * Reads a BED text file line by line and turns each data line into a Feature that is passed to the
 * callback together with its chromosome name. Blank lines, browser lines and track lines are
 * dropped, and malformed lines are reported to the callback as skipped entries. Fields are split
 * on whitespace and read by their position, using the BedColumn ordinals. When the block columns
 * are present and consistent, the feature's region is built from blocks; otherwise it spans
 * chromStart to chromEnd. Progress is reported to the Activity as the characters read so far
 * divided by the file's uncompressed length.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FeatureParserCallback;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for BED files.
 */
public class BedFileParser
{

    /**
     * Enumeration of known BED columns.
     */
    private static enum BedColumn
    {
        /**
         * Constant order must match BED field order, because parse reads each field with
         * ordinal(): CHROM is field 0, BLOCK_COUNT is field 9 and BLOCK_STARTS is field 11.
         * Reordering the constants would change which field each column reads.
         */
        CHROM("chrom"),
        CHROM_START("chromStart"),
        CHROM_END("cchromEnd"),
        NAME("name"),
        SCORE("score"),
        STRAND("strand"),
        THICK_START("thickStart"),
        THICK_END("thickEnd"),
        ITEM_RGB("itemRgb"),
        BLOCK_COUNT("blockCount"),
        BLOCK_SIZES("blockSizes"),
        BLOCK_STARTS("blockStarts");

        /**
         * In parse this key is read only for SCORE, where it becomes the annotation key.
         */
        public final String annotationKey;

        private BedColumn(final String annotationKey)
        {
            this.annotationKey = annotationKey;
        }
    }

    /**
     * Parse a bed file.
     *
     * @param fileToRead The bed file to read
     * @param callback   The callback to use for handling data
     * @param activity   For setting progress information
     * @throws IOException                          If parsing failed
     * @throws InterruptedException                 If the user stopped the operation
     * @throws ChromosomeRangeViolationException If a chromosome position falls outside the allowed range
     */
    public static void parse(final File fileToRead, final FeatureParserCallback callback, final Activity activity)
            throws IOException, InterruptedException, ChromosomeRangeViolationException
    {
        // Closed in the finally block, so the reader is released on every exit, including stop
        // requests and exceptions thrown by the callback.
        final LineNumberReader in = new LineNumberReader(FileUtil.getBufferedReader(fileToRead));
        final String filename = fileToRead.getName();
        final long uncompressedSize = FileUtil.getUncompressedLength(fileToRead);
        long read = 0;
        String blocksizesPart = null;
        String blockstartsPart = null;
        List<Integer> blocksizes = null;
        List<Integer> blockstarts = null;
        activity.setCurrentActivity("Parsing file");
        try
        {
            String line;
            int truncatedNameCount = 0;
            while ((line = in.readLine()) != null)
            {
                activity.checkStop();
                // Adds one for the line terminator that readLine strips. Counting happens before
                // trimming, so the progress ratio follows raw line lengths.
                read += line.length() + 1;
                line = line.trim();

                // After trimming, blank and whitespace-only lines are dropped without a skip
                // notice.
                if ("".equalsIgnoreCase(line))
                {
                    continue;
                }
                // Both prefix checks are case-insensitive, because the line is lowercased before
                // the test.
                if (line.toLowerCase().startsWith("browser"))
                {
                    // These are placed on top sometimes, and will be ignored
                    activity.setProgress((double)read / (double)uncompressedSize);
                    continue;
                }
                if (line.toLowerCase().startsWith("track"))
                {
                    // Header line, not needed
                    activity.setProgress((double)read / (double)uncompressedSize);
                    continue;
                }

                // Set from inside the column switch. It is checked after the field loop because a
                // continue inside the switch would only advance the for loop, not the while loop.
                boolean skipLine = false;
                final String[] parts = line.split("\\s+");
                // With fewer than three fields there is no chrom, start and end. Past this check,
                // fields 0 to 2 always exist.
                if (parts.length < 3)
                {
                    callback.skippedLine(new FormatReaderSkippedEntry(line, in.getLineNumber(), filename,
                            "Line does not comply with format for BED", ""));
                    continue;
                }
                final String chromosome = parts[BedColumn.CHROM.ordinal()];
                int chromStart = -1;
                try
                {
                    chromStart = Integer.parseInt(parts[BedColumn.CHROM_START.ordinal()]);
                }
                catch (NumberFormatException e)
                {
                    callback.skippedLine(new FormatReaderSkippedEntry(line, in.getLineNumber(), filename,
                            "Chromosome start position is not a valid number", ""));
                    continue;
                }
                int chromEnd = -1;
                try
                {
                    // Start and end are only parsed here. Their order relative to each other is
                    // not checked.
                    chromEnd = Integer.parseInt(parts[BedColumn.CHROM_END.ordinal()]);
                }
                catch (NumberFormatException e)
                {
                    callback.skippedLine(new FormatReaderSkippedEntry(line, in.getLineNumber(), filename,
                            "Chromosome end position is not a valid number", ""));
                    continue;
                }
                // The name field is optional and becomes an empty string when absent. Names longer
                // than 80 characters are cut, so a 100-character name keeps its first 80
                // characters and adds one to the counter that is logged at the end.
                String name = (parts.length > BedColumn.NAME.ordinal() ? parts[BedColumn.NAME.ordinal()] : "");
                if (name.length() > 80)
                {
                    name = name.substring(0, 80);
                    truncatedNameCount++;
                }
                // A missing strand field, or a null from fromShortString, ends up as UNDEFINED.
                Region.Strand strand = (parts.length > BedColumn.STRAND.ordinal() ? Region.Strand.fromShortString(parts[BedColumn.STRAND.ordinal()]) : null);
                strand = (strand != null ? strand : Region.Strand.UNDEFINED);
                // Stays 0 when the line has no blockCount field. Any block sizes or starts then
                // fail the count check unless they are empty lists.
                int blockCount = 0;
                // Default region, kept unless block columns replace it further down.
                Region region = new Region(chromStart, chromEnd, strand);
                List<SimpleInterval> blocks = new ArrayList<SimpleInterval>();
                final List<ClcKeyValue> annotations = new ArrayList<ClcKeyValue>();
                // Starts at field 3 because chrom, start and end are already parsed. NAME (3) and
                // STRAND (5) have no case in the switch, so they pass through untouched, having
                // been read above.
                for (int i = 3; i < parts.length; i++)
                {
                    // Fields past the twelve known columns go to the else branch as generic
                    // annotations.
                    if (i < BedColumn.values().length)
                    {
                        final BedColumn column = BedColumn.values()[i];
                        switch (column)
                        {
                            // The score is stored as raw text, without being parsed.
                            case SCORE:
                                annotations.add(new ClcKeyValue(column.annotationKey, parts[i]));
                                break;
                            // The thick range and colour fields are accepted but not stored.
                            case THICK_START:
                            case THICK_END:
                            case ITEM_RGB:
                                // Empty on purpose
                                break;
                            case BLOCK_COUNT:
                                try
                                {
                                    // Reads the same field as parts[i], since i equals the
                                    // BLOCK_COUNT ordinal here.
                                    blockCount = Integer.parseInt(parts[BedColumn.BLOCK_COUNT.ordinal()]);
                                }
                                catch (NumberFormatException e)
                                {
                                    callback.skippedLine(new FormatReaderSkippedEntry(line, in.getLineNumber(), filename, "Block count is not a valid number", ""));
                                    skipLine = true;
                                    // Setting i to parts.length ends the field loop after this
                                    // pass, and skipLine makes the while loop drop the line.
                                    i = parts.length; // Stop this loop
                                }
                                break;
                            case BLOCK_SIZES:
                                blocksizesPart = parts[BedColumn.BLOCK_SIZES.ordinal()];
                                if (blocksizesPart != null)
                                {
                                    blocksizes = new ArrayList<Integer>();
                                    final String[] items = StringTools.split(blocksizesPart, ',');
                                    // BLOCK_COUNT (field 9) is visited before BLOCK_SIZES (field
                                    // 10), so blockCount is already set here. With blockCount 2,
                                    // the value "100,200" passes, while "100" causes the line to
                                    // be skipped.
                                    if (items.length != blockCount)
                                    {
                                        // Error
                                        callback.skippedLine(new FormatReaderSkippedEntry(line, in.getLineNumber(), filename,
                                                "Invalid entry for number of block sizes: ", ""));
                                        i = parts.length; // Stop this loop
                                        skipLine = true;
                                    }
                                    else
                                    {
                                        for (final String item : items)
                                        {
                                            // Each item is pattern-checked before parseInt, so a
                                            // NumberFormatException after a match is treated as a
                                            // broken invariant (AssertionError) rather than as bad
                                            // input.
                                            if (StringTools.isJavaInteger(item))
                                            {
                                                // Ok
                                                try
                                                {
                                                    blocksizes.add(Integer.parseInt(item));
                                                }
                                                catch (NumberFormatException e)
                                                {
                                                    throw new AssertionError("Matched pattern for Integer, but a NumberFormatException was thrown when the value was passed.");
                                                }
                                            }
                                            else
                                            {
                                                // Error
                                                callback.skippedLine(new FormatReaderSkippedEntry(line, in.getLineNumber(), filename,
                                                        "Block size entry is not a valid number", ""));
                                                i = parts.length; // Stop this loop
                                                skipLine = true;
                                                // This break leaves only the item loop. The
                                                // assignment to i above is what ends the field loop.
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            case BLOCK_STARTS:
                                // Same count and number checks as block sizes, but items are
                                // validated with the INTEGER pattern.
                                blockstartsPart = parts[BedColumn.BLOCK_STARTS.ordinal()];
                                if (blockstartsPart != null)
                                {
                                    blockstarts = new ArrayList<Integer>();
                                    final String[] items = StringTools.split(blockstartsPart, ',');
                                    if (items.length != blockCount)
                                    {
                                        // Error
                                        callback.skippedLine(new FormatReaderSkippedEntry(line, in.getLineNumber(), filename,
                                                "Invalid entry for number of block starts. ", ""));
                                        i = parts.length; // Stop this loop
                                        skipLine = true;
                                    }
                                    else
                                    {
                                        for (final String item : items)
                                        {
                                            if (StringTools.INTEGER.matcher(item).matches())
                                            {
                                                // Ok
                                                try
                                                {
                                                    blockstarts.add(Integer.parseInt(item));
                                                }
                                                catch (NumberFormatException e)
                                                {
                                                    throw new AssertionError("Matched pattern for Integer, but a NumberFormatException was thrown when the value was passed.");
                                                }
                                            }
                                            else
                                            {
                                                // Error
                                                callback.skippedLine(new FormatReaderSkippedEntry(line, in.getLineNumber(), filename,
                                                        "Block start entry is not a valid number", ""));
                                                i = parts.length; // Stop this loop
                                                skipLine = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    else
                    {
                        // All other columns become annotations.
                        annotations.add(new ClcKeyValue("Unknown" + (i + 1 - BedColumn.values().length), parts[i]));
                    }
                }

                if (skipLine)
                {
                    continue;
                }

                // Feature over the plain chromStart to chromEnd region. It is replaced below when
                // blocks apply.
                Feature feature = new Feature(name, region, "BED");

                // Blocks are used only when both the sizes and starts columns were read and both
                // lists hold exactly blockCount entries. Otherwise the plain-region feature from
                // above is kept.
                if ((blocksizesPart != null) && (blockstartsPart != null))
                {
                    if (
                            (blocksizes != null) && (blocksizes.size() == blockCount) &&
                                    (blockstarts.size() == blockCount)
                            )
                    {
                        for (int i = 0; i < blockCount; i++)
                        {
                            // Block starts are offsets from chromStart. With chromStart 1000,
                            // starts "0,500" and sizes "100,200", the intervals are 1000–1100 and
                            // 1500–1700, each carrying the line's strand.
                            blocks.add(new SimpleInterval(chromStart + blockstarts.get(i),
                                    chromStart + blockstarts.get(i) + blocksizes.get(i), strand));
                        }
                        region = new Region(blocks);
                        feature = new Feature(name, region, "BED");
                    }
                }
                else
                {
                    // Without block columns, the region is rebuilt from chromStart and chromEnd
                    // with the line's strand.
                    region = new Region(chromStart, chromEnd, strand);
                    feature = new Feature(name, region, "BED");
                }
                // The annotations collected in the field loop are attached whichever region was
                // chosen.
                feature.addAnnotations(annotations);

                // The chromosome is passed alongside the feature rather than inside it.
                callback.handleFeature(chromosome, feature);
                activity.setProgress((double)read / (double)uncompressedSize);
            }
            // Truncations are logged once for the whole file rather than per line.
            if (truncatedNameCount > 0)
            {
                ClcLogger.Core.info("Number of truncated names, which exceed the maximal lenght of 80: "+truncatedNameCount);
            }
            // Forces progress to completion once every line has been read, whatever the last ratio
            // was.
            activity.setProgress(1);
        }
        finally
        {
            in.close();
        }
    }
}
