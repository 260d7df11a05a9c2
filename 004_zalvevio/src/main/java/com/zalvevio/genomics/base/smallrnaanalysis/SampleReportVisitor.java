package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.clc.datatypes.report.ClcReportVisitor;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportFrontPageStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportLinkElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.smallrnaanalysis.combine.CombineReportUtils;
import com.zalvevio.api.genomics.base.smallrnaanalysis.combine.UnexpectedTableStructureException;

import org.apache.commons.collections4.Bag;
import org.apache.commons.collections4.bag.TreeBag;

/**
 * A visitor (see {@link ClcReportVisitor}) that visits the sub-report per sample
 * of a parent report from combine small RNA samples.
 * Subclasses implement the {@link #processTable} method to parse relevant tables.
 * The {@link #getCurrentSample()} method can be called inside {@link #processTable}
 * to get the name of the sample currently being processed.
 * Unexpected table structures are passed on to the {@link ErrorHandler}, so the visitor
 * will run to completion despite parse issues.
 * <p>
 * To get the overview of samples in the combined report - for example to get the number
 * of samples - invoke {@link #getSampleCounts}.
 */
public abstract class SampleReportVisitor implements ClcReportVisitor {
    private final SampleIdentifierRegistry registry;
    private final ErrorHandler errorHandler;
    /**
     * TreeBag keeps sample names in sorted order and counts repeats, so a name seen in two
     * sub-reports has count 2.
     */
    private final Bag<String> sampleCounts = new TreeBag<>();
    private String currentSample;

    public SampleReportVisitor(SampleIdentifierRegistry registry, ErrorHandler errorHandler) {
        this.registry = registry;
        this.errorHandler = errorHandler;
    }

    /**
     * Run this visitor on the provided report. 
     * Unexpected table structures found by the subclass processing are reported
     * to the error handler and the report is still visited in full.
     */
    public void processReport(Report report) {
        // Record current sample name and visit subreport
        currentSample = CombineReportUtils.getSampleName(report);
        // Counted before visiting, so a sample is included even when every table in it fails to
        // parse.
        sampleCounts.add(currentSample);
        report.accept(this);
        // Cleared so that getCurrentSample throws outside processReport instead of returning a
        // stale name.
        currentSample = null;
    }

    /**
     * Get the name of the sample (sub-report) currently being visited.
     * Can be called by {@link #processTable} during parsing.
     */
    protected String getCurrentSample() {
        // Only set while processReport is visiting a sub-report.
        if (currentSample == null) {
            throw new IllegalStateException("No current sample");
        }
        return currentSample;
    }

    /**
     * Get the {@link SampleIdentifier2} of the {@link #getCurrentSample}.
     */
    protected SampleIdentifier2 getSample() {
        return registry.identifierFor(getCurrentSample());
    }

    /**
     * This method is called for every table in the report.
     * Designed for subclass override.
     */
    protected abstract void processTable(
        ReportTableElement el, String[] columnNames, int rowCount, String tableTag
    ) throws UnexpectedTableStructureException;

    /**
     * Overriding implementation of this method just catches any {@link UnexpectedTableStructureException}
     * and submits it to the {@link ErrorHandler}.
     * Instead override {@link #processTable}.
     */
    @Override
    public void visitTableElement(ReportTableElement el, String[] columnNames, int rowCount, String tableTag) {
        // Only the message reaches the error handler. Other exceptions propagate and stop the
        // visit.
        try {
            processTable(el, columnNames, rowCount, tableTag);
        } catch (UnexpectedTableStructureException e) {
            errorHandler.handle(e.getMessage());
        }
    }

    /**
     * The remaining callbacks are deliberate no-ops. Only tables carry data, and subclasses read
     * their rows from the table model themselves.
     */
    @Override
    public void visit(Report r) { }

    @Override
    public void visit(ReportElement e) { }

    @Override
    public void visitReport(Report r, int depth) { }

    @Override
    public void visitComposite(ReportCompositeElement el, int width, String caption) { }

    @Override
    public void visitFrontPageStringElement(ReportFrontPageStringElement e, String string) { }

    @Override
    public void visitGraphicsElement(ReportGraphicsElement el, ClcObject object) { }

    @Override
    public void visitLinkElement(ReportLinkElement el, String string) { }

    @Override
    public void visitStringElement(ReportStringElement el, String string) { }

    @Override
    public void visitTextElement(ReportTextElement el, String string) { }

    @Override
    public void visitTableRow(String[] row) { }

    /**
     * Return the names of the samples processed so far, each counted once per processed report.
     */
    public Bag<String> getSampleCounts() {
        // Returns the internal bag itself, so later processReport calls show up in it.
        return sampleCounts;
    }
}
