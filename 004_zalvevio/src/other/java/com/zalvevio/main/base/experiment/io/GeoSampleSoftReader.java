package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.main.base.data.experiment.ExpressionArray;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for parsing GEO sample SOFT files.
 *
 */
public class GeoSampleSoftReader {

    /**
     * This class only offers static parsing methods and is never instantiated.
     */
    private GeoSampleSoftReader() {}

    /**
     * Reads one or more sample tables from a SOFT file whose first non-blank line must start with
     * ^SAMPLE. Each table becomes an expression array named after the most recent ^SAMPLE header.
     * Blank and whitespace-only lines are ignored throughout.
     */
    public static List<ExpressionArray> parseGeoSampleSoft(
        final BufferedReader reader,
        final ApplicationContext context,
        final Activity activity
    )
            throws IOException, ParseException, PersistenceException
    { // READ HEADER
        ExpressionArrayBuilder builder = new ExpressionArrayBuilder();
        String line = readRequiredLine(reader);
        if (!line.startsWith("^SAMPLE")) {
            throw new ParseException("Invalid header: " + line, 0);
        }
        // This value is set when the loop handles the first line, which is always the ^SAMPLE
        // header.
        String currentSample = null; // next valid sample header name
        // READ BODY
        int colCount = -1;
        while (line != null) {
            // handle sample table
            if(line.toLowerCase().startsWith("!sample_table_begin")) {
                if (currentSample == null) {
                    // Tables without a usable sample name all share this placeholder name.
                    currentSample = "no sample name found";
                }
                // The line after the begin marker is the table's column header. Only its
                // tab-separated field count is used, and it decides how many fields are read from
                // each data row.
                String[] parts = readRequiredLine(reader).split("\\t");
                colCount = parts.length;
                // The four columns are registered in this fixed order whatever the header says.
                // File columns are stored by position.
                List arrayColumns = new ArrayList<>(parts.length);
                arrayColumns.add(SampleColumnEnum.PROBE_ID);
                arrayColumns.add(SampleColumnEnum.EXPR_VAL);
                arrayColumns.add(SampleColumnEnum.ABS_PRES_CALL);
                arrayColumns.add(SampleColumnEnum.ABS_PRES_PVALUE);
                builder.registerArray(currentSample, arrayColumns);

                // handle probe id and expression value line
                line = readRequiredLine(reader);
                int row = 0;
                // The end marker is matched case-insensitively. Reaching end of file before it
                // raises a ParseException from readRequiredLine.
                while(!line.toLowerCase().startsWith("!sample_table_end")) {
                    parts = line.split("\\t");

                    // add all fields for this row
                    for(int col = 0; col < colCount; col++) {
                        // handle quotes around text
                        if(parts[col].startsWith("\"")) {
                            // Only a field starting with a quote goes through removeQuotes. Other
                            // fields are stored exactly as read.
                            builder.addValue(currentSample, row, col, StringTools.removeQuotes(parts[col]));
                        } else {
                            builder.addValue(currentSample, row, col, parts[col]);
                        }
                    }

                    line = readRequiredLine(reader);
                    row++;
                }
                // This is the only read that may return null, so the loop ends normally only when
                // the file ends right after a table's end marker. End of file anywhere else is a
                // ParseException.
                line = readNonBlankLine(reader);
            } else {
                // handle header of sample (containing the sample name)
                if (line.startsWith("^SAMPLE")) {
                    // For example, "^SAMPLE = GSM1" splits into "^SAMPLE " and " GSM1", giving the
                    // name "GSM1". A header without "=" keeps the previous name.
                    final String[] parts = line.split("=");
                    if (parts.length > 1) {
                        currentSample = parts[1].replaceAll("\"", "").trim();
                    }
                }
                line = readRequiredLine(reader);
            }
        }



        return builder.buildExpressionArrays("Imported from Geo Sample SOFT file", context);
    }

    /**
     * Reads a line from the reader, skipping any blank lines. If no line is found, a ParseException is thrown.
     *
     * @param reader the reader to read from
     * @return the first non-blank line of the specified reader
     * @throws IOException    if an I/O error occurs
     * @throws ParseException if the end of the stream is reached before reading a non-blank line.
     */
    private static String readRequiredLine(BufferedReader reader)
            throws IOException, ParseException
    {
        // This converts the null end-of-stream result into a ParseException for callers that need
        // more input.
        final String line = readNonBlankLine(reader);
        if (line == null) {
            throw new ParseException("Unexpected end of file", 0);
        }
        return line;
    }

    /**
     * Reads a line from the reader, skipping any blank lines. If no line is found, null is returned.
     *
     * @param reader the reader to read from
     * @return the first non-blank line of the specified reader or null if the end of the stream is reached.
     * @throws IOException if an I/O error occurs
     */
    private static String readNonBlankLine(BufferedReader reader)
            throws IOException, ParseException
    {
        while (true) {
            final String line = reader.readLine();
            if (line == null) {
                break;
            } else if ((line.trim().length() != 0)) {
                return line;
            }
        }
        return null;
    }
}
