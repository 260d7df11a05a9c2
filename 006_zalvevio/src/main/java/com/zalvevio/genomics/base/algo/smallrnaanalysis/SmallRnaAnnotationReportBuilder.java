package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.genomics.base.io.smallrna.SmallRnaMatchScorer;

import java.util.List;

/**
 * Interface for classes that add small RNA annotation results to a report.
 */
public interface SmallRnaAnnotationReportBuilder extends Cleanupable {
    /**
     * Set the algorithm parameters
     * @param parameters the algorithm parameters
     */
    public void setParameters(AlgoParameters parameters);

    /**
     * Register the backing miRBase sequences and names
     * @param sequences the miRBase sequences
     * @param names the names of the miRBase sequences
     */
    public void registerMiRBase(SequenceList sequences, List<String> names);

    /**
     * Register other sources used for annotation
     * @param otherSources a list of other sources
     */
    public void registerOtherSources(List<? extends ClcObject> otherSources);

    /**
     * Register a sample
     * @param sample information about the sample
     */
    public void registerSample(SmallRnaSample sample);

    /**
     * Register annotation for the small RNA at row number <code>rowIndex</code>
     * @param sample the small RNA sample
     * @param rowIndex the row index
     * @param score score for the annotation
     * @param mismatchCount number of mismatches in alignment
     */
    public void registerAnnotation(SmallRnaSample sample, int rowIndex, int startInRow, int endInRow, int ref, ClcObject invertedRef, BasicSequence refSeq, SmallRnaMatchScorer.Score score, int mismatchCount);

    /**
     * Records small RNAs that could not be annotated
     * @param sample the small RNA sample the count is for
     * @param unannotatedCount number of unannotated
     */
    public void registerUnannotated(SmallRnaSample sample, int unannotatedCount);

    /**
     * Build a report from the registered information
     * @return a report
     */
    public Report createReport();
}
