/*
 * Imports reads through the inherited importer, changing only the parameter interpreter, the read
 * group platform, the history entry and the identifying values. Both aReadGroup overrides forward
 * to the platform-taking variants with ReadGroupPlatform.GENEREADER. As a result, every read group
 * requested through them carries that platform.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport.GeneReaderNgsImportParams;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.IlluminaNgsImportParams;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.ngsimport.illumina.IlluminaNgsImportAlgo;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * GeneReader import, built on the Illumina importer with the GeneReader read group platform.
 */
public class GeneReaderNgsImportAlgo extends IlluminaNgsImportAlgo {

    public static long serialVersionUID = 7636532242898678441L;

    public GeneReaderNgsImportAlgo(ApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "QIAGEN GeneReader Sequencing Import";
    }

    @Override
    protected IlluminaNgsImportParams getInterpreter(AlgoParameters algoParameters) {
        // Returns a subclass of the parent's interpreter type, so the inherited import logic reads
        // its parameters through GeneReaderNgsImportParams.
        return new GeneReaderNgsImportParams(algoParameters);
    }

    @Override
    protected String getInterpretterClassKey() {
        return "GeneReaderNgsImportParams";
    }

    @Override
    protected ReadGroup aReadGroup(String groupName) {
        return aReadGroup(ReadGroupPlatform.GENEREADER, groupName);
    }

    @Override
    protected ReadGroup aReadGroup(String groupName, PairedSequenceListTools.ReadOrientation orientation,
                                   int minDistance, int maxDistance) {
        return aReadGroup(ReadGroupPlatform.GENEREADER, groupName, orientation, minDistance, maxDistance);
    }

    @Override
    protected void addHistory(ClcObject clcObject, List<File> usedFiles, int numberOfReads, IlluminaNgsImportParams interpreter) {
        // The history entry is built and attached inside a single no-undo block.
        clcObject.startNoUndoBlock();
        // Collects the unique key of every interpreter key except discardSequenceNames, compared
        // by reference. This set is what createEnrichedEntryIgnoring receives, so
        // discardSequenceNames is the only interpreter key kept out of it.
        Set<String> keys = new HashSet<>();
        for (Key key : interpreter.getKeyObjects()) {
            if (key != interpreter.discardSequenceNames) {
                keys.add(key.getUniqueKey());
            }
        }
        HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntryIgnoring(clcObject, this, keys);
        // Adds one "Original resource" parameter per used file, holding that file's path.
        for (File file : usedFiles) {
            historyEntry.addParameterEntry("Original resource", file.getPath());
        }
        clcObject.addHistory(historyEntry);
        clcObject.endNoUndoBlock();
    }

    protected boolean showDiscardQualityScores() {
        return false;
    }

    @Override
    public String getClassKey() {
        // Identifies this importer apart from the parent importer's class key.
        return "ngs_import_genereader";
    }

    @Override
    public double getVersion() {
        return 1.1;
    }

    public int getPriority() {
        return 70;
    }
}
