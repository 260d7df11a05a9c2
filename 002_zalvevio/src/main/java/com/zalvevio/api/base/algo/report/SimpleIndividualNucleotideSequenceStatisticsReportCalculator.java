/*
 * Builds the statistics report for a single nucleotide sequence as one root composite with three
 * captioned sections: sequence information, an annotation table and a nucleotide distribution
 * table. The section contents come from getters of the individual nucleotide base class; this
 * class chooses captions and order. Before each progress update createReportElements calls
 * checkStop, and progress moves through 0.0, 0.33, 0.67 and 1.0.
 */
package com.zalvevio.api.base.algo.report;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.Collections;
import java.util.List;

/**
 * Simple but quite functional calculator of nucleotide sequence measures.
 */

public final class SimpleIndividualNucleotideSequenceStatisticsReportCalculator extends
        AbstractIndividualNucleotideSequenceStatisticsReportCalculator {

    /**
     * Passes the context and the single sequence to the base class, whose setup is declared to
     * throw PersistenceException as well as InterruptedException.
     */
    public SimpleIndividualNucleotideSequenceStatisticsReportCalculator(final ApplicationContext context,
                                                                        final NucleotideSequence sequence)
            throws PersistenceException, InterruptedException {
        super(context, sequence);
    }

    @Override
    protected List<ReportElement> createReportElements() throws InterruptedException {
        final ReportCompositeElement reportCompositeElement = new ReportCompositeElement();

        reportCompositeElement.setCaption("Nucleotide sequence statistics");

        checkStop();
        setProgress(0.0);

        final ReportCompositeElement seqInfo = new ReportCompositeElement();
        seqInfo.setCaption("Sequence information");
        seqInfo.addReportElement(getSeqInfo());
        reportCompositeElement.addReportElement(seqInfo);

        checkStop();
        // With three sections, progress steps by thirds, so 0.33 and 0.67 are rounded values.
        setProgress(0.33);

        final ReportCompositeElement annotation = new ReportCompositeElement();
        annotation.setCaption("Annotation table");
        annotation.addReportElement(getFeatureList());

        reportCompositeElement.addReportElement(annotation);

        checkStop();
        setProgress(0.67);

        // Unlike the other section variables, this one is not final, though it is never
        // reassigned.
        ReportCompositeElement distributionTableElement = new ReportCompositeElement();
        distributionTableElement.setCaption("Nucleotide distribution table");
        distributionTableElement.addReportElement(getDistributionTable());
        reportCompositeElement.addReportElement(distributionTableElement);

        checkStop();
        setProgress(1.0);

        // Returns an immutable list holding only the root composite.
        return Collections.<ReportElement> singletonList(reportCompositeElement);
    }
}
