/*
 * Groups a mature small RNA sample with its reference sample, a sequence list and a report element
 * so they can be passed around as one value. The four are fixed at construction, and each getter
 * returns the reference that was given to the constructor.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSample;

public class SmallRnaSampleBundle {

    private final SmallRnaMatureSample sample;
    private final SmallRnaReferenceSample referenceSample;
    private final SequenceList sequences;
    private final ReportCompositeElement reportElement;

    /**
     * No argument is checked, so a null passed here is returned as is by the matching getter.
     */
    public SmallRnaSampleBundle( SmallRnaMatureSample sample, SmallRnaReferenceSample referenceSample, SequenceList sequences, ReportCompositeElement reportElement )
    {
        this.sample = sample;
        this.referenceSample = referenceSample;
        this.sequences = sequences;
        this.reportElement = reportElement;
    }

    public SmallRnaMatureSample getSample() {
        return sample;
    }

    public SmallRnaReferenceSample getReferenceSample() {
        return referenceSample;
    }

    public ReportCompositeElement getReportElement() {
        return reportElement;
    }

    public SequenceList getSequences() {
        return sequences;
    }
}
