package com.zalvevio.api.free.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifiable;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.Collection;
import java.util.List;

/**
 * Extends {@link ClcObject} and {@link ReportIdentifiable}.
 *
 */
public interface Report extends ClcObject, ReportIdentifiable {

    /**
     * Narrows the inherited identifier type to ReportIdentifier.
     */
    @Override
    ReportIdentifier getIdentifier();

    /**
     * Retrieves a list of contained <code>ReportElement</code>s. If no
     * <code>ReportElement</code>s are present, an empty list is returned.
     *
     * @return List of <code>ReportElements</code>
     */
    List<ReportElement> getReportElements();

    /**
     * Report-level counterpart of ReportElement.accept, which visits elements recursively.
     */
    void accept(ReportVisitor visitor);

    /**
     * Removes all contained <code>ReportElement</code>s, leaving the
     * <code>Report</code> empty thereafter.
     */
    void clearReportElements();

    /**
     * Adds a single <code>ReportElement</code>. If a
     * <code>ReportElement</code> with the same identifier and type is already
     * present, the <code>ReportElement</code> is not added and no exception
     * is thrown.
     */
    public void addReportElement(ReportElement reportElementToAdd);

    /**
     * Adds multiple <code>ReportElement</code>s. Behaviour for the individual
     * elements as specified in
     * {@link #addReportElement(com.zalvevio.api.free.datatypes.report.ReportElement)}
     * applies.
     */
    public void addReportElements(Collection<ReportElement> reportElementsToAdd);

    /**
     * Adds a single <code>ReportElement</code> at a specific position.
     * Behaviour as specified in
     * {@link #addReportElement(com.zalvevio.api.free.datatypes.report.ReportElement)}
     * applies.
     */
    public void addReportElement(int index, ReportElement reportElementToAdd);
    
    public void addReportElements(int index,
    Collection<ReportElement> reportElementsToAdd);
    
    /**
     * Returns the <code>SampleReport</code> containing this <code>Report</code>.
     */
    public SampleReport getSampleReport();

    String getHelpSetName();

    String getHelpSetId();

}
