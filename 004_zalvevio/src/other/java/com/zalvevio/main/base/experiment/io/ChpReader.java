/*
 * Reads CHP expression files into expression arrays. Each file is loaded through the Fusion reader
 * registry and handled either as a quantification file (probe id and value) or as a legacy
 * expression file whose probe set ids come from a tab-separated PSI file read before any CHP file.
 * Values are fed cell by cell into one ExpressionArrayBuilder, keyed by the file name without its
 * extension. Once every file is parsed, the built arrays are paired with the source files by
 * position to record where each came from.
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

    private final static Logger log = ClcLogger.getLogger(ClcLogger.Core,"ChpReader");

    static {
        // Registers both formats with the registry that FusionCHPDataReg.read consults; this runs
        // once when the class loads, before any call to readChpFiles.
        FusionCHPQuantificationData.registerReader();
        FusionCHPLegacyData.registerReader();
    }
    
    /**
     * The probeSetIds file may be null, but legacy files then fail. Any parse failure, unreadable
     * file, non-expression legacy file or probe set count mismatch ends the whole import with an
     * IOException, so no arrays are returned for the other files.
     */
    public static List<ExpressionArray> readChpFiles(List<File> sourceFiles, File probeSetIds, ApplicationContext context, Activity parentActivity) throws IOException, InterruptedException {
        ExpressionArrayBuilder eaBuilder = new ExpressionArrayBuilder();
        List<String> probeSets = new ArrayList<String>();
        if (probeSetIds!=null){
            BufferedReader r = null;
            try{
                r = new BufferedReader(new FileReader(probeSetIds));
                String line = r.readLine();
                // A PSI file that is empty gives a null first line and is rejected, as is one
                // whose first line does not start with "#Probe".
                if (line == null || !line.startsWith("#Probe")){
                    throw new IOException("Wrong format of psi file. Exptected '#Probe Sets:' but read "+line);
                }
                while ((line = r.readLine())!=null){
                    String[] parts = line.split("\\t");
                    // Every data line must split into exactly three tab-separated fields; only the
                    // middle one is kept, so a line "a<TAB>id<TAB>b" adds "id". File order is
                    // kept, so the k-th data line names legacy row k.
                    if (parts.length!=3){
                        throw new IOException("Wrong format of psi file: "+line);
                    }
                    probeSets.add(parts[1]);
                }
            } finally {
                if (r !=null){
                    try{
                        r.close();
                    } catch (IOException e){
                        // ignore
                    }
                }
            }
            
        }
        List<List<String>> arrayNames = new ArrayList<List<String>>();
        for (File f : sourceFiles){
            // A stop request is honoured between files, not inside a file's row loop.
            parentActivity.checkStop();
            // Each file gets an equal share of the parent's progress, for example 0.25 each for
            // four files; with no files the loop body never runs.
            Activity activity = parentActivity.getChildActivity(1.0/sourceFiles.size());
            activity.setCurrentActivity("Parsing "+f.getName());
            FusionCHPData baseObject = FusionCHPDataReg.read(f.getAbsolutePath());
            if (baseObject == null){
                throw new IOException("Failed to read the file: "+f.getAbsolutePath());
            }
            // The quantification view wins when present. The legacy view is used only when it is
            // null.
            FusionCHPQuantificationData quantification = FusionCHPQuantificationData.fromBase(baseObject);
            FusionCHPQuantificationDetectionData detection = FusionCHPQuantificationDetectionData.fromBase(baseObject);
            FusionCHPLegacyData legacy = FusionCHPLegacyData.fromBase(baseObject);
            if (detection!=null){
                try {
                    int entryCount = detection.getEntryCount();
                    // entries are read but their values are not used
                    for (int i=0; i<entryCount; i++){
                        detection.getQuantificationDetectionEntry(i);
                    }
                    
                } catch (UnsignedOutOfLimitsException e) {
                    log.error("", e);
                }
            }
            List<SampleColumnEnum> columns = new ArrayList<SampleColumnEnum>();
            columns.add(SampleColumnEnum.PROBE_ID);
            columns.add(SampleColumnEnum.EXPR_VAL);
            String name = f.getName();
            // "sample1.CHP" becomes "sample1"; a name without a dot is kept whole. This name keys
            // the array in the builder.
            int dot = name.lastIndexOf('.');
            if (dot!=-1){
                name = name.substring(0,dot);
            }
            if (quantification != null){
                // Quantification arrays have two columns: row i gets the entry name in column 0
                // and its value as text in column 1.
                eaBuilder.registerArray(name, columns);
                try {
                    int entryCount = quantification.getEntryCount();
                    for (int i=0; i<entryCount; i++){
                        activity.setProgress(((double)i)/entryCount);
                        ProbeSetQuantificationData quantificationEntry = quantification.getQuantificationEntry(i);
                        eaBuilder.addValue(name, i, 0, quantificationEntry.getName());
                        eaBuilder.addValue(name, i, 1, ""+quantificationEntry.getQuantification());
                    }
                } catch (UnsignedOutOfLimitsException e) {
                    // Only the message of the original exception is carried over.
                    throw new IOException(e.getMessage());
                }
            } else if (legacy != null) {
                FusionCHPHeader header = legacy.getHeader();
                int assayType = header.getAssayType();
                // Any assay type other than 0 is rejected.
                if (assayType != 0){
                    throw new IOException("Expresion only: "+f.getName());
                }
                int probeSetCount = header.getNumProbeSets();
                if (probeSetIds == null){
                    throw new IOException("For this type of CHP file a PSI file with probe set ids must be provided.");
                }
                // The header's probe set count must equal the number of PSI data lines, since rows
                // are matched to ids by index.
                if (probeSetCount!=probeSets.size()){
                    throw new IOException("psi file contained "+probeSets.size() + " probe sets. Found "+probeSetCount+" in "+f.getName());
                }
                // One results object is reused and overwritten for every row. A failed read is
                // only logged and the loop continues.
                FusionExpressionProbeSetResults expressionResults = new FusionExpressionProbeSetResults(); 
                // Legacy arrays carry four columns: id, signal, detection call and detection
                // p-value.
                columns.add(SampleColumnEnum.ABS_PRES_CALL);
                columns.add(SampleColumnEnum.ABS_PRES_PVALUE);
                eaBuilder.registerArray(name, columns);
                for (int i=0; i<probeSetCount; i++){
                    activity.setProgress(((double)i)/probeSetCount);
                    try {
                        legacy.getExpressionResults(i, expressionResults);
                    } catch (UnsignedOutOfLimitsException e) {
                        log.error("", e);
                    } catch (IOException e) {
                        log.error("", e);
                    }
                    String probeSetId = null;
                    if (probeSetIds != null){
                        probeSetId = probeSets.get(i);
                    } else {
                        probeSetId = "probeSet "+i;
                    }
                    eaBuilder.addValue(name, i, 0, probeSetId);
                    eaBuilder.addValue(name, i, 1, ""+expressionResults.getSignal());
                    eaBuilder.addValue(name, i, 2, ""+expressionResults.getDetectionString());
                    eaBuilder.addValue(name, i, 3, ""+expressionResults.getDetectionPValue());
                }

            } else {
                throw new IOException("Expression CHP files only: "+f.getName());
            }
            // Marks this file's share as done even when entryCount is zero and the loop never
            // reported progress.
            activity.setProgress(1);
        }
        List<ExpressionArray> eas = eaBuilder.buildExpressionArrays("Imported from CHP file", context);
        // Pairs the i-th built array with the i-th source file to attach its origin history entry.
        for (int i=0; i<sourceFiles.size(); i++){
            ExpressionArray ea = eas.get(i);
            ImportUtils.addOriginHistoryEntry(sourceFiles.get(i), ea, context);
        }
        parentActivity.setProgress(1);
        return eas;
    }
    
}
