package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.main.base.data.experiment.ExpressionArray;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;

/**
 *
 * Geo Series Matrix file reader.
 */
public class GeoSeriesMatrixReader {

    private GeoSeriesMatrixReader(){}

    
    /**
     * Reads a Geo Series Matrix file into one {@link ExpressionArray} per sample.<br>
     * The samples in a soft file are presented as columns, so to satisfy the
     * ExpressionArray data scheme, each sample is represented with two columns
     * (ProbeID, ExpressionValue): the probe name of the row and the sample's
     * value for that probe.
     * 
     * @param br {@see java.io.BufferedReader} wrapping the file we want to read
     * @param appContext the {@see com.zalvevio.api.base.session.ApplicationContext} context to operate within
     * @param process the activity the import runs in
     * @return {@see java.util.List} of {@see ExpressionArray} for each of the samples in the input file
     * @throws IOException if there is a problem reading the Geo Series Matrix file
     * @throws ParseException if there is a problem reading the Geo Series Matrix file
     * @throws PersistenceException if there is a problem handling the results
     */
    public static List<ExpressionArray> parseSeriesMatrix(BufferedReader br,
            ApplicationContext appContext, Activity process) throws IOException, ParseException, PersistenceException {
        ExpressionArrayBuilder expArrayBuilder = new ExpressionArrayBuilder();

        //Move pointer to first non-blank line
        String line = br.readLine();
        // Leading blank or whitespace-only lines are skipped, so the emptiness check below sees
        // the first real line.
        while(line!=null && line.trim().isEmpty()) {
            line = br.readLine();
        }

        // A null here means the input had no lines or only blank ones.
        if(line==null)
            throw new ParseException("The file is empty", 0);

        //Check that the file has the minimal expected structural lines
        boolean initContainsLineToSkipTo = false;
        boolean expectedHeaderPresent = false;
        // On exit, line is the header line itself, because the reader only advances when no probe
        // header was seen. A title or accession marker on that same line still counts.
        while(line!=null && !expectedHeaderPresent) {
            if(!initContainsLineToSkipTo) {
                if(line.toLowerCase().contains("!series_title") ||
                        line.toLowerCase().contains("!series_geo_accession") ||
                        line.toLowerCase().contains("!series_matrix_table_begin")) {

                    initContainsLineToSkipTo = true;
                }
            }
            if(line.contains("ID_REF") ||
                    line.contains("Probe Set ID") ||
                    line.contains("Probe_Set_ID") ||
                    line.contains("probeset_id") ||
                    line.contains("ProbeID") ||
                    line.contains("Probe_Id") ) {
                expectedHeaderPresent = true;
            } else {
                line = br.readLine();
            }
        }

        if(!initContainsLineToSkipTo)
            throw new ParseException("Did not find line containing 'Series_title', 'Series_geo_accession'"
                    + " or 'series_matrix_table_begin'"
                    + " before line containing 'ID_REF'", 0);
        if(!expectedHeaderPresent)
            throw new ParseException("Did not find line containing 'ID_REF'", 0);

        // Fields are split on a tab or on two or more whitespace characters, so single spaces stay
        // inside a name. For example "ID_REF\tGSM1\tGSM2" gives three fields and so two samples.
        String[] lineFields = line.split("\t|\\s{2,}");

        if(lineFields.length < 2) {
            throw new IllegalArgumentException("No expression value columns."
                    + " Number columns in matrix file = " + lineFields.length);
        }
        // The first field is the probe column, so there is one sample fewer than there are fields.
        String[] sampleNames = new String[lineFields.length - 1];
        List<SampleColumnEnum<?>> columnTypes = CreateList.of(SampleColumnEnum.PROBE_ID,
                SampleColumnEnum.EXPR_VAL);
        //Every sample gets an array with a probe column and a value column

        for(int col=0;col<sampleNames.length;col++) {
            sampleNames[col] = lineFields[col+1].replaceAll("\"", "");
            expArrayBuilder.addExpressionArray(sampleNames[col], columnTypes);
        }
        line = br.readLine();
        int row = 0;
        // Reading stops at the table end marker, matched case-sensitively at the start of the
        // line, or at end of input.
        while(line!=null && !line.startsWith("!series_matrix_table_end")) {
            lineFields = line.split("\t|\\s{2,}");
            // Rows whose field count differs from the header's are skipped without advancing row,
            // so row indices stay contiguous. String.split drops trailing empty fields, so a row
            // ending in empty values has fewer fields and is skipped too.
            if(lineFields.length==sampleNames.length+1) {
                String probeName = StringTools.removeQuotes(lineFields[0]);
                for(int sample=0;sample<lineFields.length-1; sample++) {
                    // Column 0 holds the probe name and column 1 the value, in the order given by
                    // columnTypes.
                    expArrayBuilder.addData(sampleNames[sample], row, 0, probeName);
                    expArrayBuilder.addData(sampleNames[sample], row, 1, StringTools.removeQuotes(lineFields[sample+1]));
                }
                for(int sample=lineFields.length-1;sample<sampleNames.length;sample++) {
                    expArrayBuilder.addData(sampleNames[sample], row, 0, probeName);
                    expArrayBuilder.addData(sampleNames[sample], row, 1, "");
                }
                row++;
            }
            line = br.readLine();
        }

        return expArrayBuilder.createExpressionArrays("Imported from Geo Series Matrix SOFT file", appContext);
    }

}
