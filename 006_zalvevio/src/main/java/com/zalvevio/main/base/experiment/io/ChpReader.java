/*
 * Reads a list of CHP expression files into expression arrays, one array per file, through an
 * ExpressionArrayBuilder that collects rows per sample and builds all arrays together at the end.
 * An optional PSI file is read first into a list of probe set IDs, which legacy CHP files need
 * because their rows are matched to those IDs by position. Each CHP file is read through the
 * Fusion registry and handled either as quantification data or as legacy expression data, and any
 * other kind stops the import with an IOException. Once all files are parsed, each built array
 * gets an origin history entry for its source file.
 */
package com.zalvevio.main.base.experiment.io;

import affymetrix.calvin.data.ProbeSetQuantificationData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.fusion.chp.FusionCHPData;
import affymetrix.fusion.chp.FusionCHPDataReg;
import affymetrix.fusion.chp.FusionCHPHeader;
import affymetrix.fusion.chp.FusionCHPLegacyData;
import affymetrix.fusion.chp.FusionCHPQuantificationData;
import affymetrix.fusion.chp.FusionCHPQuantificationDetectionData;
import affymetrix.fusion.chp.FusionExpressionProbeSetResults;

import com.zalvevio.api.base.io.ImportUtils;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.main.base.data.experiment.ExpressionArray;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ChpReader {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ChpReader.class.getSimpleName());

    static {
        // Registers the quantification and legacy readers once, when the class loads, before
        // parseChpFiles passes any file to FusionCHPDataReg.read.
        FusionCHPQuantificationData.registerReader();
        FusionCHPLegacyData.registerReader();
    }

    /**
     * Progress is split evenly among the files, and checkStop is called before each file so a stop
     * request takes effect between files. Values reach the builder as strings and are turned into
     * typed columns there.
     */
    public static List<ExpressionArray> parseChpFiles(List<File> chpFiles, File psiFile, ApplicationContext ctx, Activity progress) throws IOException, InterruptedException {
        ExpressionArrayBuilder builder = new ExpressionArrayBuilder();


        List<String> probeSets = new ArrayList<String>();
        if (psiFile != null) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(psiFile));
                String line = reader.readLine(); // first line is the '#Probe Sets:' header
                // A missing or wrong header line rejects the whole PSI file before any CHP file is
                // opened.
                if (line == null || !line.startsWith("#Probe")) {
                    throw new IOException("Wrong format of psi file. Exptected '#Probe Sets:' but read " + line);
                }
                while ((line = reader.readLine()) != null) {
                    String[] strings = line.split("\\t");
                    // Each data line must have exactly three tab-separated fields, and the middle
                    // one is kept as the probe set ID, so list position i matches probe set i of a
                    // legacy CHP file.
                    if (strings.length != 3) throw new IOException("Wrong format of psi file: " + line);
                    String probeSet = strings[1];
                    probeSets.add(probeSet);
                }
            } finally {
                // Close failures are ignored so that they cannot replace an exception thrown while
                // reading.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }
            }
        }

        List<ExpressionArray> res = new ArrayList<ExpressionArray>();

        for (File chpFile : chpFiles) {
            progress.checkStop();
            // With four files, each child activity covers 0.25 of the parent's progress.
            Activity childProgress = progress.getChildActivity(1.0/chpFiles.size());
            childProgress.setCurrentActivity("Parsing "+chpFile.getName());

            FusionCHPData chp = FusionCHPDataReg.read(chpFile.getAbsolutePath());
            if (chp == null) {
                throw new IOException("Failed to read the file: "+chpFile.getAbsolutePath());
            }

            // The same base object is viewed as each format, and the null checks below choose
            // quantification before legacy.
            FusionCHPQuantificationData quanchp = FusionCHPQuantificationData.fromBase(chp);
            FusionCHPQuantificationDetectionData qdchp = FusionCHPQuantificationDetectionData.fromBase(chp);
            FusionCHPLegacyData legchp = FusionCHPLegacyData.fromBase(chp);

            // Limit errors in this pass are only logged, so they do not stop the import.
            if (qdchp != null) {
                try {
                    int entryCount = qdchp.getEntryCount();
                    for (int i=0; i<entryCount; i++) {
                        qdchp.getQuantificationDetectionEntry(i);
                    }
                } catch (UnsignedOutOfLimitsException e) {
                    LOGGER.error("", e);
                }
            }

            List<SampleColumnEnum<?>> columnEnums = new ArrayList<SampleColumnEnum<?>>();

            columnEnums.add(SampleColumnEnum.PROBE_ID);
            columnEnums.add(SampleColumnEnum.EXPR_VAL);

            // The sample name is the file name without its last extension, so "liver_01.chp"
            // becomes "liver_01" and "a.b.chp" becomes "a.b"; it keys this file's columns in the
            // builder.
            String sampleName = chpFile.getName();
            int dotPos = sampleName.lastIndexOf('.');
            if (dotPos != -1) {
                sampleName = sampleName.substring(0, dotPos);
            }

            if (quanchp != null) {
                // Quantification files give two columns: index 0 holds the probe set name and
                // index 1 holds the value as text.
                builder.addExpressionArray(sampleName, columnEnums);

                try {
                    int entryCount = quanchp.getEntryCount();
                    for (int i=0; i<entryCount; i++) {
                        childProgress.setProgress(i/(double)entryCount);
                        ProbeSetQuantificationData quantificationEntry = quanchp.getQuantificationEntry(i);
                        // Row i rises by one from 0, as the builder requires, because it rejects
                        // rows that arrive out of order.
                        builder.addData(sampleName, i, 0, quantificationEntry.getName());
                        builder.addData(sampleName, i, 1, quantificationEntry.getQuantification()+"");
                    }
                } catch (UnsignedOutOfLimitsException e) {
                    // Here a limit error aborts the import, unlike in the detection pass above.
                    throw new IOException(e.getMessage());
                }
            } else if (legchp != null) {
                FusionCHPHeader header = legchp.getHeader();
                int atype = header.getAssayType();
                // assay type 0 is expression
                if (atype != 0) {
                    throw new IOException("Expresion only: "+chpFile.getName());
                }

                int n = header.getNumProbeSets();
                // Legacy files are given their probe set names by the PSI list, so the list's size
                // must equal the file's probe set count.
                if (psiFile == null) {
                    throw new IOException("For this type of CHP file a PSI file with probe set ids must be provided.");
                }
                if (n != probeSets.size()) {
                    throw new IOException("psi file contained "+probeSets.size()+" probe sets. Found "+n+" in "+chpFile.getName());
                }

                // One results object is reused for every row; a failed read is only logged, and
                // that row is filled from whatever values the object still holds.
                FusionExpressionProbeSetResults psResults = new FusionExpressionProbeSetResults();

                // Columns 2 and 3 take the detection call and its p-value.
                columnEnums.add(SampleColumnEnum.ABS_PRES_CALL);
                columnEnums.add(SampleColumnEnum.ABS_PRES_PVALUE);

                builder.addExpressionArray(sampleName, columnEnums);

                for (int i=0; i<n; i++) {
                    childProgress.setProgress(i/(double)n);

                    try {
                        legchp.getExpressionResults(i, psResults);
                    } catch (UnsignedOutOfLimitsException e) {
                        LOGGER.error("", e);
                    } catch (IOException ioe) {
                        LOGGER.error("", ioe);
                    }

                    String probeSet = null;
                    if (psiFile != null) {
                        probeSet = probeSets.get(i);
                    } else {
                        probeSet = "probeSet " + i;
                    }


                    builder.addData(sampleName, i, 0, probeSet);
                    builder.addData(sampleName , i, 1, ""+ psResults.getSignal());
                    builder.addData(sampleName , i, 2, ""+ psResults.getDetectionString());
                    builder.addData(sampleName , i, 3, ""+ psResults.getDetectionPValue());
                }
            } else {
                throw new IOException("Expression CHP files only: "+chpFile.getName());
            }

            childProgress.setProgress(1);
        }


        // All arrays are built in one call, after every file has been parsed.
        res = builder.createExpressionArrays("Imported from CHP file", ctx);

        // Pairing result i with file i relies on the builder returning arrays in the order their
        // names were first added.
        for (int i=0; i < chpFiles.size(); i++) {
            ExpressionArray ea = res.get(i);
            File chpFile = chpFiles.get(i);
            ImportUtils.addOriginHistoryEntry(chpFile, ea, ctx);
        }

        progress.setProgress(1);

        return res;
    }
}
