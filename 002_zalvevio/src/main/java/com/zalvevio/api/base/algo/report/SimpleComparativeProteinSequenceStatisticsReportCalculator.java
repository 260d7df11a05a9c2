/*
 * Builds the protein statistics report for a set of sequences as one root composite with four
 * captioned sections in fixed order: sequence information, amino acid counts, amino acid
 * frequencies and annotation counts. Each section wraps one element produced by the comparative
 * protein base class, which also receives the bus and kai arguments. Between sections the method
 * calls checkStop and then sets progress to 0.0, 0.25, 0.5, 0.75 and finally 1.0.
 */
package com.zalvevio.api.base.algo.report;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.Collections;
import java.util.List;

/**
 * Simple but quite functional calculator of protein measures.
 */
public final class SimpleComparativeProteinSequenceStatisticsReportCalculator extends
        AbstractComparativeProteinSequenceStatisticsReportCalculator {


    /**
     * bus and kai are passed to the base class as given; nothing in this class reads them.
     */
    public SimpleComparativeProteinSequenceStatisticsReportCalculator(final ApplicationContext context,
                                                                      final List<Sequence> sequences,
                                                                      final boolean bus, final String kai)
            throws InterruptedException {
        super(context, sequences, bus, kai);
    }

    @Override
    protected List<ReportElement> createReportElements() throws InterruptedException {
        final ReportCompositeElement reportCompositeElement = new ReportCompositeElement();

        reportCompositeElement.setCaption("Protein statistics");

        checkStop();
        setProgress(0.0);

        final ReportCompositeElement seqInfo = new ReportCompositeElement();
        seqInfo.setCaption("Sequence information");
        seqInfo.addReportElement(getSeqInfo());
        reportCompositeElement.addReportElement(seqInfo);

        checkStop();
        setProgress(0.25);

        final ReportCompositeElement listing = new ReportCompositeElement();
        listing.setCaption("Counts of amino acids");
        listing.addReportElement(getDistributionTable());
        reportCompositeElement.addReportElement(listing);

        checkStop();
        setProgress(0.50);

        final ReportCompositeElement listingFrequencies = new ReportCompositeElement();
        listingFrequencies.setCaption("Frequencies of amino acids");
        // The frequency section uses getDistributionFreq, while the counts section above uses
        // getDistributionTable.
        listingFrequencies.addReportElement(getDistributionFreq());
        reportCompositeElement.addReportElement(listingFrequencies);

        checkStop();
        setProgress(0.75);

        final ReportCompositeElement coding = new ReportCompositeElement();
        coding.setCaption("Counts of annotations");
        coding.addReportElement(getFeatureList());
        reportCompositeElement.addReportElement(coding);

        checkStop();
        // Progress reaches 1.0 only after the last section has been added and the final checkStop
        // has returned.
        setProgress(1.0);

        // The result is an immutable one-element list holding the root composite.
        return Collections.<ReportElement> singletonList(reportCompositeElement);
    }

}
