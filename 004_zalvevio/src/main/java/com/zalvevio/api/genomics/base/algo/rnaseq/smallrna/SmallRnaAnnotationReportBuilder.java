/*
 * Declares how small RNA annotation results reach a Report. An implementation receives the
 * parameters, the miRBase list with species and the other sources, then each sample. Next come
 * per-match annotations with coordinates, subject, annotated sequence, score and count, plus
 * unannotated counts per sample. createReport builds the result. The interface itself enforces no
 * call order, and it extends Cleanupable.
 */
package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.io.rnaseq.smallrna.SmallRnaMatchScorer;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;

import java.util.List;

public interface SmallRnaAnnotationReportBuilder extends Cleanupable {
    public void setParameters(AlgoParameters parms);

    public void registerMiRBase(SequenceList mirBase, List<String> species);

    public void registerOtherSources(List<? extends ClcObject> sources);

    public void registerSample(SmallRnaSample sample);

    public void registerAnnotation(SmallRnaSample sample, int fstart, int fend, int sstart, int send, ClcObject subject, BasicSequence annotate, SmallRnaMatchScorer.Score score, int count);

    void registerUnannotated(SmallRnaSample mySample, int unc);

    public Report createReport();
}
