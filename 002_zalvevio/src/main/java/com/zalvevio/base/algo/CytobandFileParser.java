/*
 * Reads a tab-separated cytoband file and passes each valid row to the callback as a CytobandImpl
 * under its chromosome name. Values are found by column name through a header list. The header
 * defaults to chrom, chromStart, chromEnd, name and gieStain, and any line starting with '#'
 * replaces it. Rows whose field count differs from the header, or whose start or end is not an
 * integer, are reported to the callback as skipped. Progress is the characters of data lines read
 * so far divided by the uncompressed file length.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.CytobandParserCallback;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.datatypes.bioinformatics.cytoband.CytobandImpl;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parser for cytoband files.
 */
public class CytobandFileParser
{
    /**
     * Names checked in addition to every CytobandColumn key each time a header line is read. With
     * the array empty, only the enum keys are required.
     */
    private final String[] requiredColumns = new String[]{};

    /**
     * A header may list the columns in any order, because each value is fetched with
     * header.indexOf of its key. For example, with the header
     * "#name\tchrom\tchromStart\tchromEnd\tgieStain", the row "b1\tchr2\t0\t100\tgneg" yields a
     * band named b1 from 0 to 100 on chr2.
     */
    @SuppressWarnings({"unchecked"})
    public void parse(final File fileToRead, final CytobandParserCallback callback, final String sequenceNamePrefix, final Activity activity)
            throws IOException, InterruptedException, ChromosomeRangeViolationException
    {
        final String filename = fileToRead.getName();
        final long uncompressedSize = FileUtil.getUncompressedLength(fileToRead);
        final LineNumberReader in = new LineNumberReader(FileUtil.getBufferedReader(fileToRead));
        try
        {
            //tracking
            activity.setCurrentActivity("Scanning for header line");
            final SingleLong read = new SingleLong(0);

            //defaults if not header
            List<String> header = Arrays.asList(new String[]{"chrom", "chromStart", "chromEnd", "name", "gieStain"});

            activity.setCurrentActivity("Reading data");
            // Header lines are handled before the progress count, so they do not add to it.
            for (String line = in.readLine(); line != null; line = in.readLine())
            {
                if (line.startsWith("#"))
                {
                    //Header line replaces the default columns
                    header = StringTools.splitAsList(line.substring(1), '\t');
                    final Set<String> headerSet = new HashSet<String>(header);
                    for (final CytobandColumn column : CytobandColumn.values())
                    {
                        if (!headerSet.contains(column.annotationKey))
                        {
                            throw new IOException("Missing " + column.annotationKey + " column");
                        }
                    }
                    for (final String annotationKey : requiredColumns)
                    {
                        if (!headerSet.contains(annotationKey))
                        {
                            throw new IOException("Missing " + annotationKey + " column");
                        }
                    }
                    continue;
                }
                activity.checkStop();
                // This will overflow when filesize is > 2^63-1  (apx 8 exabytes).
                read.n += line.length() + 1;
                activity.checkStop();
                activity.setProgress((double)read.n / (double)uncompressedSize);

                //Extract columns
                final String text = line.trim();
                // The line is trimmed before splitting, so leading or trailing whitespace does not
                // create extra empty fields.
                final List<String> columns = StringTools.splitAsList(text, '\t');

                //Data quality
                if (columns.size() != header.size())
                {
                    callback.skippedLine(new FormatReaderSkippedEntry(text, in.getLineNumber(), filename, "Illegal value count", ". Expected " + header.size() + ", was " + columns.size() + "."));
                    continue;
                }

                final String chrom = columns.get(header.indexOf(CytobandColumn.CHROM.annotationKey));
                final String name = columns.get(header.indexOf(CytobandColumn.NAME.annotationKey));
                final String gieStain = columns.get(header.indexOf(CytobandColumn.GIE_STAIN.annotationKey));

                //Positions are parsed to ints
                final Integer start = parseInteger(columns.get(header.indexOf(CytobandColumn.CHROM_START.annotationKey)));
                final Integer end = parseInteger(columns.get(header.indexOf(CytobandColumn.CHROM_END.annotationKey)));

                // A non-numeric start or end comes back from parseInteger as null, and the row is
                // skipped.
                if (start == null || end == null)
                {
                    //Start or end is not a number
                    callback.skippedLine(new FormatReaderSkippedEntry(text, in.getLineNumber(), filename, "Invalid start or end position", ""));
                    continue;
                }

                callback.handleCytoband(chrom, new CytobandImpl(name, start, end, gieStain));
            }

            //Success. Notify progress
            activity.setProgress(1.0);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Returns null instead of throwing, so the caller can report a bad position as a skipped row.
     */
    private Integer parseInteger(final String in)
    {
        try
        {
            return Integer.parseInt(in);
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
    }

    /**
     * Enumeration of known cytoband columns.
     */
    private static enum CytobandColumn
    {
        /**
         * Every key must appear in any '#' header line, and the row values are looked up by these
         * names.
         */
        CHROM("chrom"),
        CHROM_START("chromStart"),
        CHROM_END("chromEnd"),
        NAME("name"),
        GIE_STAIN("gieStain");

        public final String annotationKey;

        private CytobandColumn(final String annotationKey)
        {
            this.annotationKey = annotationKey;
        }
    }
}
