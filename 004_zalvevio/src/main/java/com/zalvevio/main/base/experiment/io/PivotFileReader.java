/*
 * Reads a delimited pivot file, holding several expression arrays side by side, into one
 * ExpressionArray per platform cell. readPivotFile makes a single pass over the reader. Platform
 * lines create one ExpressionArrayBuilder per platform cell, sample lines collect names, and
 * header rows build each array's column-type list. Every data row after the quoted ID_REF line is
 * then spread across the builders. Builders, sample names and column-type lists are matched by
 * position, so their orders must agree.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.main.base.data.experiment.ExpressionArray;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class PivotFileReader {

    /**
     * Both markers are tested with contains and replace, which treat text literally, so the caret
     * is an ordinary character here and not a regex anchor.
     */
    public static final String sampleMarker = "^SAMPLE=";
    public static final String platformMarker = "^PLATFORM";

    private PivotFileReader() {

    }

    /**
     * The separator is a regular expression for String.split; only the exact quoted-comma string
     * switches marker and header lines to the double-comma split. Platform, sample and header rows
     * must precede the data, because the data loop reads to end of input and so also ends the
     * outer loop.
     */
    public static List<ExpressionArray> readPivotFile(BufferedReader br,
                                                      ApplicationContext appContext, Activity activity, String separator) throws IOException, ParseException, PersistenceException {
        List<ExpressionArrayBuilder> builders = new ArrayList<ExpressionArrayBuilder>();

        List<String> sampleNames = new ArrayList<String>();
        List<List<SampleColumnEnum<?>>> columnTypes = new ArrayList<List<SampleColumnEnum<?>>>();

        String line = br.readLine();
        // Quotes are stripped from the first line only; later lines keep theirs, so the quoted
        // ID_REF prefix test can match them.
        line = line.replaceAll("\"", "");
        // Data row index shared by all builders, counted from 0 over the rows after the ID_REF
        // line.
        int lineNumber = 0;

        while (line != null) {
            if (line.contains(platformMarker)) {
                String[] nsisNames = separator.equals("\",\"") ? line.replaceFirst(",", "").split(",,") : line.split(separator);
                // one builder per platform entry.
                for (int i = 0; i < nsisNames.length; i++) {
                    // Each cell holding the platform marker adds one builder, so a line with three
                    // such cells yields three arrays.
                    if (nsisNames[i].contains(platformMarker)) {
                        builders.add(new ExpressionArrayBuilder());
                    }
                }
                line = br.readLine();
                continue;
            }

            if (line.contains(sampleMarker)) {
                //get names.
                String[] names = separator.equals("\",\"") ? line.replaceFirst(",", "").split(",,") : line.split(separator);
                for (int i = 0; i < names.length; i++) {
                    String tmpVal = names[i].replaceAll("\"", "");
                    tmpVal = tmpVal.replace(sampleMarker, "");
                    // Only cells holding the marker give a name, with quotes and marker removed,
                    // so "^SAMPLE=S1" becomes S1; the n-th name later pairs with the n-th builder.
                    if (names[i].contains(sampleMarker)) {
                        sampleNames.add(tmpVal);
                    }

                }
                line = br.readLine();
                continue;
            }

            // Sample and platform attribute lines carry nothing this reader uses.
            if (line.contains("!Sample") || line.contains("!Platform")) {
                line = br.readLine();
                continue;
            }

            //UNDERSTAND THE COLUMN TYPES
            while (!line.startsWith("\"ID_REF")) {

                String[] vals = separator.equals("\",\"") ? line.replaceFirst(",", "").split(",,") : line.split(separator);

                // could have multiple value-types in the same column of imported file.
                // also need to preserve posistion => which feature, belongs to which column, etc.
                int TellNtype = 0;
                // Within one header row each ID_REF cell opens a new list starting with PROBE_ID,
                // and the k-th VALUE, ABS_CALL or DETECTION P-VALUE cell goes to list k, because
                // TellNtype restarts at 0 per row; other cells are ignored. For example, the rows
                // x,ID_REF,ID_REF then x,VALUE,VALUE then x,ABS_CALL,ABS_CALL give two lists, each
                // holding PROBE_ID, EXPR_VAL, ABS_PRES_CALL.
                for (int m = 0; m < vals.length; m++) {
                    try {
                        if (vals[m].contains("ID_REF")) {

                            List<SampleColumnEnum<?>> nlist = new ArrayList<SampleColumnEnum<?>>();
                            nlist.add(SampleColumnEnum.PROBE_ID);
                            columnTypes.add(nlist);
                        } else {

                            if (vals[m].contains("VALUE")) {
                                columnTypes.get(TellNtype).add(SampleColumnEnum.EXPR_VAL);
                                TellNtype++;
                            } else {
                                if (vals[m].contains("ABS_CALL")) {
                                    columnTypes.get(TellNtype).add(SampleColumnEnum.ABS_PRES_CALL);
                                    TellNtype++;
                                } else {
                                    if (vals[m].contains("DETECTION P-VALUE")) {
                                        columnTypes.get(TellNtype).add(SampleColumnEnum.ABS_PRES_PVALUE);
                                        TellNtype++;
                                    }
                                }
                            }
                        }

                    } catch (NullPointerException ex) {

                        // A NullPointerException during classification is reported as a
                        // ParseException carrying the count of typed cells seen so far in the row.
                        ParseException pe = new ParseException("Feature ID's not available for array number " + TellNtype, 0);
                        throw pe;
                    }
                }
                line = br.readLine();
            }

            //register each array with its name and column types.
            int index = 0;
            // Builder i gets sample name i and column-type list i, so there must be at least as
            // many names and lists as builders.
            for (ExpressionArrayBuilder builder : builders) {
                builder.addExpressionArray(sampleNames.get(index++), columnTypes.get(index - 1));
            }

            // Skips the quoted ID_REF header so the data loop starts at the first data row.
            if (line.startsWith("\"ID_REF")) {
                line = br.readLine();
            }

            while (line != null) {

                String[] splits = line.split(separator);
                List<String> tmpSplitList = new ArrayList<String>();
                // A piece holding both a quote and a comma is unquoted and split on commas into
                // several cells; with a tab separator, the piece "5.2,P" becomes 5.2 and P.
                for (int split = 0; split < splits.length; split++) {
                    // checks for comma inside a cell
                    if (splits[split].contains("\"") && splits[split].contains(",")) {
                        splits[split] = splits[split].replaceAll("\"", "");
                        String[] nsplits = splits[split].split(",");
                        for (int nsplit = 0; nsplit < nsplits.length; nsplit++) {
                            tmpSplitList.add(nsplits[nsplit]);
                        }
                    } else {
                        tmpSplitList.add(splits[split]);
                    }
                }
                splits = tmpSplitList.toArray(new String[0]);
                // The first cell is the probe id, written to column 0 of every builder for this
                // row.
                String comp = splits[0];

                comp = comp.replaceAll("\"", "");

                int arrayNumber = 0;
                for (ExpressionArrayBuilder builder : builders) {
                    builder.addData(sampleNames.get(arrayNumber++), lineNumber, 0, comp);
                }

                arrayNumber = 0;
                int offset = 1;
                // Cells after the probe id are consumed array by array, each array taking as many
                // cells as it has types beyond PROBE_ID, into columns 1 onward. With two arrays
                // typed PROBE_ID, EXPR_VAL, ABS_PRES_CALL and the row p1,5.2,P,3.1,A, the first
                // array gets 5.2 and P from cells 1–2 and the second gets 3.1 and A from cells
                // 3–4.
                for (ExpressionArrayBuilder builder : builders) {
                    int nrRowsToRead = columnTypes.get(arrayNumber).size() - 1;
                    int T = 1;
                    try {
                        for (int i = offset; i < nrRowsToRead + offset; i++) {
                            builder.addData(sampleNames.get(arrayNumber), lineNumber, T++, splits[i].replaceAll("\"", ""));

                        }
                        offset += nrRowsToRead;
                    } catch (java.lang.NullPointerException ex) {
                        throw ex;
                    }
                    arrayNumber++;
                }
                ++lineNumber;
                line = br.readLine();
            }
        }

        List<ExpressionArray> outArrays = new ArrayList<ExpressionArray>();
        for (ExpressionArrayBuilder builder : builders) {
            // Only the first array each builder creates is kept, giving one result per platform
            // cell.
            outArrays.add(builder.createExpressionArrays("Imported from Pivot file", appContext).get(0));
        }
        return outArrays;
    }
}
