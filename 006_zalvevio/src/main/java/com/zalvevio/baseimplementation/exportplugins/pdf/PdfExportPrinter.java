/*
 * Renders a report to PDF by turning it into an XML document, then into formatting objects, and
 * finally into PDF bytes, optionally followed by the report's history. toPdf prepares the page
 * setup, buffers the whole PDF in memory and writes it to the target only if the activity has not
 * been stopped. renderPDF checks for a stop request between stages and returns early without
 * output. The nested history provider is given the printer's page model, so the history pages get
 * the same page setup as the report.
 */
package com.zalvevio.baseimplementation.exportplugins.pdf;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.UserContext;
import com.zalvevio.api.clc.base.algo.export.pdf.PdfExportAlgoParameters;
import com.zalvevio.api.clc.base.report.ReportGraphicsContext;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.clc.print.fo.AbstractPrinter;
import com.zalvevio.api.clc.print.fo.FOReportProvider;
import com.zalvevio.api.clc.print.fo.HistoryPrinter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.baseimplementation.exportplugins.pdf.headless.HeadlessReportGraphicsContext;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.util.List;

import org.slf4j.Logger;

public class PdfExportPrinter extends AbstractPrinter {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, PdfExportPrinter.class);

    private final ApplicationContext applicationContext;
    private final Report report;
    private final PdfExportAlgoParameters parameters;

    /**
     * The base printer's user context is taken from the application context. The report is also
     * kept here for the XML and history steps.
     */
    public PdfExportPrinter(final ApplicationContext applicationContext, final Report report, final PdfExportAlgoParameters parameters) {
        super(applicationContext.getUserContext(), report);
        this.applicationContext = applicationContext;
        this.report = report;
        this.parameters = parameters;
    }

    @Override
    public void handleOutOfMemory(OutOfMemoryError e) {
        // Only logs the failure together with the exported object. toPdf calls this when rendering
        // runs out of memory and then carries on to its write step.
        LOGGER.error("Out of memory exporting " + getObject(), e);
    }

    /**
     * Opens the file and hands the buffered stream to the overload below, whose finally block
     * closes it, also when the export is stopped.
     */
    public void toPdf(final File file, Activity progressMeasurer) throws IOException {
        final BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
        toPdf(stream, progressMeasurer);
    }

    /**
     * When the activity was stopped, nothing is written but fOut is still closed, so a target file
     * is left empty.
     */
    public void toPdf(BufferedOutputStream fOut, Activity progressMeasurer) throws IOException {
        progressMeasurer.setCurrentActivity("Setting up page");
        final PageSetupModel pageSetupModel = new PageSetupModel(parameters.pageSetupKey.getSetup());
        setupPage(pageSetupModel);
        // The PDF is produced in memory first, so a stopped export never sends partial output to
        // fOut.
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            progressMeasurer.setCurrentActivity("Exporting...");
            renderPDF(stream, progressMeasurer);
            progressMeasurer.setCurrentActivity("Done exporting.");
        } catch (OutOfMemoryError e) {
            handleOutOfMemory(e);
        }
        try {
            if (progressMeasurer.shouldStop()) {
                return;
            }
            stream.flush();
            fOut.write(stream.toByteArray());
        } finally {
            // Each close has its own try, so a failure closing fOut does not skip closing the
            // buffer.
            try {
                fOut.close();
            } catch (IOException e) {
                //ignore
            }
            try {
                stream.close();
            } catch (IOException e) {
                //ignore
            }
        }
    }

    public void renderPDF(final OutputStream outStream, Activity progressMeasurer) {
        // A stop request is honoured before each stage; returning early leaves outStream without
        // any bytes from this call.
        if (progressMeasurer.shouldStop()) {
            return;
        }
        progressMeasurer.setCurrentActivity("Creating XML...");
        // The headless context renders the report's plots without a screen, using a font
        // adjustment ratio of 0.7.
        ReportGraphicsContext graphicsContext = new HeadlessReportGraphicsContext(applicationContext, 0.7f);
        // Passes the inherited page model together with the report and the headless graphics
        // context.
        FOReportProvider foReportProvider = new FOReportProvider(applicationContext, model, report, graphicsContext);
        final PipedInputStream domDoc = foReportProvider.createDOM();
        if (progressMeasurer.shouldStop()) {
            return;
        }
        progressMeasurer.setCurrentActivity("Applying formatting...");
        // The stream from createDOM is fed straight into createFO, so the two steps form one chain
        // of piped streams.
        final PipedInputStream foDoc = foReportProvider.createFO(domDoc);
        if (progressMeasurer.shouldStop()) {
            return;
        }
        // With history included, the report's FO stream and the history FO stream are combined
        // into one PDF; otherwise only the report's FO is rendered.
        if (parameters.includeHistory.get()) {
            progressMeasurer.setCurrentActivity("Creating history...");
            final InputStream historyInputStream = createHistory();
            progressMeasurer.setCurrentActivity("Creating PDF...");
            createPDFFromMultiple(outStream, foDoc, historyInputStream);
        } else {
            progressMeasurer.setCurrentActivity("Creating PDF...");
            createPDF(foDoc, outStream);
        }
    }

    private InputStream createHistory() {
        final History hist = report.getHistory();
        final List<HistoryEntry> entries = hist.getEntries();
        // Entries are turned into printable entries in reverse order: with entries a, b, c, the
        // printer receives c, b, a.
        final HistoryEntry[] entriesArray = entries.toArray(new HistoryEntry[0]);
        HistoryPrinter.PrintableHistoryEntry[] printerEntries = new HistoryPrinter.PrintableHistoryEntry[entriesArray.length];
        for (int i = 0; i < entriesArray.length; i++) {
            printerEntries[i] = HistoryPrinter.createPrintableHistoryEntry(report, entriesArray[entriesArray.length - i - 1], true);
        }
        HistoryFOProvider historyFOProvider = new HistoryFOProvider(applicationContext.getUserContext(), report, printerEntries);
        final PipedInputStream historyFoInputStream = historyFOProvider.createFO();
        return historyFoInputStream;
    }

    /**
     * An inner class so it can read the outer printer's model, which it applies as its own page
     * setup so the history pages use the report's settings.
     */
    private class HistoryFOProvider extends HistoryPrinter {

        public HistoryFOProvider(UserContext userContext, ClcObject object, PrintableHistoryEntry[] entries) {
            super(userContext, object, entries);
            setupPage(PdfExportPrinter.this.model);
        }

        /**
         * Chains the inherited createDOM and createFO the same way renderPDF does for the report,
         * and returns the formatting-object stream.
         */
        public PipedInputStream createFO() {
            final PipedInputStream domIn = createDOM();
            final PipedInputStream foIn = createFO(domIn);
            return foIn;
        }
    }
}
