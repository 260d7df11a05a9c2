/*
 * Holds the sample and report built by ReadCounter and tracks which of them a caller has fetched.
 * Each getter marks its object as handed over, and cleanup disposes only what was never fetched,
 * so a fetched object becomes the caller's to manage.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.datatypes.report.EmptyReportElementVisitor;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;

public class ReadCounterResults implements Cleanupable {
    private final SmallRnaSample smallRnaSample;
    private boolean hasReturnedSmallRnaSample;
    
    private final ReportElement tagCountReportElement;
    private boolean hasReturnedTagCountReportElement;
    
    public ReadCounterResults(SmallRnaSample smallRnaSample, ReportElement tagCountReportElement) {
        this.smallRnaSample = smallRnaSample;
        this.tagCountReportElement = tagCountReportElement;
    }

    public SmallRnaSample getSmallRnaSample() {
        hasReturnedSmallRnaSample = true;
        return smallRnaSample;
    }

    public ReportElement getTagCountReportElement() {
        hasReturnedTagCountReportElement = true;
        return tagCountReportElement;
    }

    @Override
    public void cleanup() {
        if(!hasReturnedSmallRnaSample) {
            TemporaryObjectManager.triggerDispose(smallRnaSample);
        }

        if(!hasReturnedTagCountReportElement) {
            // Dispose plots in histogram
            tagCountReportElement.accept(new EmptyReportElementVisitor() {

                @Override
                public void visitComposite(ReportCompositeElement element) {
                    element.acceptInChildren(this);
                }

                @Override
                public void visitGraphicsElement(ReportGraphicsElement element) {
                    ClcObject plot = element.getOriginLink();
                    TemporaryObjectManager.triggerDispose(plot);
                }
            });
        }

    }
}
