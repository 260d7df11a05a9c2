/*
 * Builds the nucleotide statistics report for a set of sequences as one root composite holding
 * four captioned sections: sequence information, nucleotide counts, nucleotide frequencies and
 * annotation counts. The section content comes from getters of the comparative nucleotide base
 * class, while this class fixes only captions and order. createReportElements calls checkStop
 * before each progress update, and progress advances in quarters from 0.0 to 1.0.
 */
package com.zalvevio.api.base.algo.report;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.Collections;
import java.util.List;

/**
 * Calculator of sequence statistics for several nucleotide sequences compared.
 */

public final class SimpleComparativeNucleotideSequenceStatisticsReportCalculator extends
        AbstractComparativeNucleotideSequenceStatisticsReportCalculator {

    /**
     * Hands the context and sequence list unchanged to the base class.
     */
    public SimpleComparativeNucleotideSequenceStatisticsReportCalculator(final ApplicationContext context,
            final List<Sequence> sequences) throws InterruptedException {
        super(context, sequences);
    }

    @Override
    protected List<ReportElement> createReportElements() throws InterruptedException {
        final ReportCompositeElement reportCompositeElement = new ReportCompositeElement();

        reportCompositeElement.setCaption("Nucleotide sequence statistics");

        checkStop();
        // Progress is reported before any section is built, so it reads 0.0 while sequence
        // information is being gathered.
        setProgress(0.0);

        final ReportCompositeElement seqInfo = new ReportCompositeElement();
        seqInfo.setCaption("Sequence information");
        seqInfo.addReportElement(getSeqInfo());

        reportCompositeElement.addReportElement(seqInfo);

        checkStop();
        setProgress(0.25);

        final ReportCompositeElement listing = new ReportCompositeElement();
        listing.setCaption("Counts of nucleotides");
        // Raw counts and frequencies are separate sections, filled by getDistributionTable and
        // getDistributionTableFreq.
        listing.addReportElement(getDistributionTable());
        reportCompositeElement.addReportElement(listing);

        checkStop();
        setProgress(0.50);

        final ReportCompositeElement listingFrequencies = new ReportCompositeElement();
        listingFrequencies.setCaption("Frequencies of nucleotides");
        listingFrequencies.addReportElement(getDistributionTableFreq());
        reportCompositeElement.addReportElement(listingFrequencies);

        checkStop();
        setProgress(0.75);

        final ReportCompositeElement coding = new ReportCompositeElement();
        coding.setCaption("Counts of annotation");
        coding.addReportElement(getFeatureList());
        reportCompositeElement.addReportElement(coding);

        checkStop();
        setProgress(1.0);

        // Collections.singletonList returns an immutable list, so callers always receive exactly
        // this one root element.
        return Collections.<ReportElement> singletonList(reportCompositeElement);

    }

}
