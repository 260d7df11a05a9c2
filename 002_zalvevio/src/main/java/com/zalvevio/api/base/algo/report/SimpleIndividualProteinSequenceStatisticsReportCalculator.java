/*
 * Builds the statistics report for a single protein sequence as one root composite with three
 * captioned sections: sequence information, an annotation table and an amino acid distribution
 * table. The individual protein base class supplies each section's element and also receives the
 * bus and kai arguments. createReportElements calls checkStop before every progress update, moving
 * from 0.0 through 0.33 and 0.67 to 1.0. Unlike the other calculators here, this class is not
 * final, so a subclass may override createReportElements.
 */
package com.zalvevio.api.base.algo.report;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.Collections;
import java.util.List;

/**
 * Simple but quite functional calculator of protein report.
 */
public class SimpleIndividualProteinSequenceStatisticsReportCalculator extends
        AbstractIndividualProteinSequenceStatisticsReportCalculator {

    /**
     * Forwards all four arguments to the base class unchanged.
     */
    public SimpleIndividualProteinSequenceStatisticsReportCalculator(final ApplicationContext context,
                                                                     final ProteinSequence sequence,
                                                                     final boolean bus, final String kai)
            throws PersistenceException, InterruptedException {
        super(context, sequence, bus, kai);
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
        // Progress steps in thirds for the three sections; 0.33 and 0.67 are rounded.
        setProgress(0.33);

        final ReportCompositeElement annotation = new ReportCompositeElement();
        annotation.setCaption("Annotation table");
        annotation.addReportElement(getFeatureList());

        reportCompositeElement.addReportElement(annotation);

        checkStop();
        setProgress(0.67);

        ReportCompositeElement distributionTableElement = new ReportCompositeElement();
        distributionTableElement.setCaption("Amino acid distribution table");
        distributionTableElement.addReportElement(getDistributionTable());
        reportCompositeElement.addReportElement(distributionTableElement);

        checkStop();
        setProgress(1.0);

        // The returned list is immutable and holds only the root composite.
        return Collections.<ReportElement> singletonList(reportCompositeElement);
    }
}
