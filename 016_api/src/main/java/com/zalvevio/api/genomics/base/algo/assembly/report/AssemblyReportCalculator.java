/*
 * Declares the calls through which assembly code feeds a report calculator. Reads can be recorded
 * as unmatched, matched to a reference by index, matched as a pair with a minimum distance, or
 * matched as half of a broken pair. It also takes read input details and per-reference match
 * lists, and it extends both the general and the scaffold report calculator contracts.
 */
package com.zalvevio.api.genomics.base.algo.assembly.report;

import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.algorithms.report.ReportCalculator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

import java.util.List;

public interface AssemblyReportCalculator
        extends ReportCalculator, ScaffoldReportCalculator {
    String REFERENCE_NUMBER = "referenceNumber";

    void addNoMatch(BasicSequence sequence);

    void addMatch(int referenceIndex, BasicSequence sequence);

    void addPairedMatch(int referenceIndex, BasicSequence sequence1, BasicSequence sequence2, int minDistance);

    void addBrokenPairMatch(int referenceIndex, BasicSequence sequence);

    void addReadInfo(List<ClcObject> inputSequences, AlgoParameters parameters);

    void addMatchListsInfo(KnownEndIterator<ReferenceMatchList> matchLists, Activity activity) throws InterruptedException;

    /**
     * Each remove method takes the same arguments as one of the add methods.
     */
    void removeMatch(int referenceIndex, BasicSequence sequence);

    void removeBrokenPairMatch(int referenceIndex, BasicSequence basicSequence);

    void removePairedMatch(int referenceIndex, BasicSequence sequence1, BasicSequence sequence2, int minDistance);
}
