/*
 * Parses a tab-separated metrics export made of blocks. Each block opens with a header line
 * containing "Analysis Name" and is followed by one data line per probe. Every block gets its own
 * ExpressionArrayBuilder and a list of column kinds built from its header; each data line adds the
 * probe id plus whichever of signal, detection call and detection p-value that header declared.
 * Blank lines and lines containing "Metrics Tab" are skipped wherever they appear. At the end each
 * builder becomes one ExpressionArray, kept in block order.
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

/**
 * This class parses a metrics file that contain expression measurements data
 * for one or more arrays.
 * 
 * 
 */
public class MetricsReader {

    public final static String ANALYSIS_NAME = "Analysis Name";
    public final static String PROBE_SET_NAME = "Probe Set Name";
    public final static String SIGNAL = "Signal";
    public final static String DETECTION = "Detection";
    public final static String DETECTION_P_VALUE = "Detection p-value";

    private MetricsReader() {
    }

    /**
     * The first line that is not skipped must be a header line, because data lines write into the
     * current block's builder.
     */
    public static List<ExpressionArray> parse(BufferedReader bufferedReader, ApplicationContext ctx, Activity progressMeasurer) throws IOException, ParseException,
                    PersistenceException {

        List<ExpressionArrayBuilder> builders = new ArrayList<ExpressionArrayBuilder>();
        List<List<SampleColumnEnum<?>>> arrayEnums = new ArrayList<List<SampleColumnEnum<?>>>();

        String line = bufferedReader.readLine();
        // arrayNumber indexes both builders and arrayEnums and rises once per header. The "Probe
        // Set Name" column must come before any value column in the header, so that arrayEnums.get
        // finds this block's list.
        int arrayNumber = -1;
        boolean isNameSet = false;
        String name = null;
        ExpressionArrayBuilder expressionArrayBuilder = null;
        int row = 0;
        // Field positions of the value columns in the latest header, reused for every data line of
        // that block.
        int expColumn = -1;
        int absPressColumn = -1;
        int absPressPValColumn = -1;

        while (line != null) {
            if (line.contains("Metrics Tab") || line.length() == 0) {
                line = bufferedReader.readLine();
                continue;
            }
            if (line.contains(ANALYSIS_NAME)) {
                arrayNumber++;
                expressionArrayBuilder = new ExpressionArrayBuilder();
                builders.add(expressionArrayBuilder);
                isNameSet = false;
                row = 0;
                String[] splitInput = line.split("\t");
                for (int i = 0; i < splitInput.length; i++) {
                    try {
                        if (splitInput[i].contains(PROBE_SET_NAME)) {
                            List<SampleColumnEnum<?>> enums = new ArrayList<SampleColumnEnum<?>>();
                            enums.add(SampleColumnEnum.PROBE_ID);
                            arrayEnums.add(enums);
                        } else if (splitInput[i].equals(SIGNAL)) {
                            arrayEnums.get(arrayNumber).add(SampleColumnEnum.EXPR_VAL);
                            expColumn = i;
                        } else if (splitInput[i].equals(DETECTION)) {
                            arrayEnums.get(arrayNumber).add(SampleColumnEnum.ABS_PRES_CALL);
                            absPressColumn = i;
                        } else if (splitInput[i].equals(DETECTION_P_VALUE)) {
                            arrayEnums.get(arrayNumber).add(SampleColumnEnum.ABS_PRES_PVALUE);
                            absPressPValColumn = i;
                        }

                    } catch (NullPointerException e) {
                        // just incase no feature id's available
                        throw new ParseException("Feature ID's not available for array number " + arrayNumber, 0);
                    }
                }

                line = bufferedReader.readLine();
                continue;

            } else {
                String[] splitInput = line.split("\t");
                // The array name comes from field 1 of the block's first data line, and the array
                // is registered with its kinds only at that point.
                if (!isNameSet) {
                    name = splitInput[1];
                    expressionArrayBuilder.addExpressionArray(name, arrayEnums.get(arrayNumber));
                    isNameSet = true;
                }

                // Field 2 always holds the probe id, written at position 0, so data lines need at
                // least three tab-separated fields.
                expressionArrayBuilder.addData(name, row, 0, splitInput[2]);

                // col counts only the kinds the block declared, in the fixed order signal, call,
                // p-value. A block with Signal and Detection p-value but no Detection writes the
                // p-value at position 2.
                int col = 1;
                if (arrayEnums.get(arrayNumber).contains(SampleColumnEnum.EXPR_VAL)) {
                    expressionArrayBuilder.addData(name, row, col++, splitInput[expColumn]);
                }
                if (arrayEnums.get(arrayNumber).contains(SampleColumnEnum.ABS_PRES_CALL)) {
                    expressionArrayBuilder.addData(name, row, col++, splitInput[absPressColumn]);
                }
                if (arrayEnums.get(arrayNumber).contains(SampleColumnEnum.ABS_PRES_PVALUE)) {
                    expressionArrayBuilder.addData(name, row, col++, splitInput[absPressPValColumn]);
                }
                row++;
            }
            line = bufferedReader.readLine();
        }

        List<ExpressionArray> arrays = new ArrayList<ExpressionArray>();
        for (ExpressionArrayBuilder arrayBuilder : builders) {
            // Each builder holds one array, so only the first created object is kept.
            arrays.add((ExpressionArray) arrayBuilder.createExpressionArrays("Imported from Metrics file", ctx).get(0));
        }
        return arrays;
    }
}
