/*
 * Receives a message describing a report whose structure a combiner did not expect.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.combine;

public interface UnexpectedReportStructureCallback {
    public void onUnexpectedReportStructure(String message);
}
