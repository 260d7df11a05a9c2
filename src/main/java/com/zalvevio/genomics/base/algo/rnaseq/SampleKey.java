package com.zalvevio.genomics.base.algo.rnaseq;

import java.util.Objects;

/**
 * One sample of one input report of the combined RNA-Seq report: the id of the report, the id of
 * the sample within that report, and the name the sample is shown with. Two keys are equal when
 * all three are.
 */
public final class SampleKey {

    final String reportId;
    final String sampleId;
    final String sampleName;

    public SampleKey(String reportId, String sampleId, String sampleName) {
        this.reportId = reportId;
        this.sampleId = sampleId;
        this.sampleName = sampleName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SampleKey)) {
            return false;
        }
        SampleKey other = (SampleKey) obj;
        return Objects.equals(reportId, other.reportId) && Objects.equals(sampleId, other.sampleId)
                && Objects.equals(sampleName, other.sampleName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reportId, sampleId, sampleName);
    }

    @Override
    public String toString() {
        return sampleName;
    }
}
