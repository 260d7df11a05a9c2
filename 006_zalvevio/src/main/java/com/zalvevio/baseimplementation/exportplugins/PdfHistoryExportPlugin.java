/*
 * Exports the history of one element as a PDF. getParameters stores the page-setup parameters in a
 * field. doExport then builds a BackgroundHistoryPrinter from the element's history entries and
 * runs its print pipeline, which reads that field, so getParameters must be called first. print
 * sets up the page, builds the XML, applies the XSL formatting and renders the PDF into the
 * stream, checking between steps whether the activity should stop.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.pagesetup.PageSetup;
import com.zalvevio.api.clc.base.algo.export.pdfhistory.PdfHistoryExportAlgoParameters;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.clc.print.fo.HistoryPrinter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.util.Map;
import java.util.Optional;

/**
 * An export plug-in to export the history of an <code>ClcObject</code> in PDF.
 * 
 */
public class PdfHistoryExportPlugin extends ExportPlugin {

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "history_pdf";
    }

    @Override
    public String getName() {
        return "History PDF";
    }

    @Override
    public boolean canExport(Class<?>[] objectTypes) {
        // Exactly one element is accepted, and files and folders are excluded even though they are
        // ClcObjects.
        return (objectTypes != null && objectTypes.length == 1 && ClcObject.class.isAssignableFrom(objectTypes[0])
                && !FileObject.class.isAssignableFrom(objectTypes[0]) && !FolderObject.class.isAssignableFrom(objectTypes[0]));
    }

    /**
     * Create the file filter used for chosing files to save history to.
     * 
     * @return a FileFilter that shows *.pdf
     */
    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] {"pdf"}, "History PDF (.pdf)");
    }

    @Override
    public String getDescription() {
        return "Export the history of an element in Portable Document Format";
    }

    @Override
    public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, final Map<String, Object> properties, Activity activity)
            throws IOException, PersistenceException, InterruptedException {
        // Only the first object is used; canExport limits the selection to one element.
        BackgroundHistoryPrinter printer = createPrinter(objects[0]);
        // The result is false when the activity was stopped before PDF creation began, and true
        // otherwise.
        boolean doPrint = printer.print(activity, stream);
        return doPrint;
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters parameters) {
        // Kept in a field because the inner printer reads its page setup key during print.
        pdfHistoryExportAlgoParameters = new PdfHistoryExportAlgoParameters(parameters, false);
        return pdfHistoryExportAlgoParameters;
    }
    
    @Override
    public Optional<String> getHelpID() {
        return Optional.of("Export_history");
    }

    /**
     * Create the back-group printer.
     * 
     * @param object
     *            the object to print
     * @return the background printer
     */
    private BackgroundHistoryPrinter createPrinter(ClcObject object) {

        History hist = object.getHistory();
        HistoryEntry[] entries = hist.getEntries().toArray(new HistoryEntry[0]);
        HistoryPrinter.PrintableHistoryEntry[] printerEntries = new HistoryPrinter.PrintableHistoryEntry[entries.length];
        // entries are printed newest first
        for (int i = 0; i < entries.length; i++) {
            // The index runs backwards through entries: with three entries, printerEntries[0] gets
            // entries[2], printerEntries[1] gets entries[1] and printerEntries[2] gets entries[0].
            printerEntries[i] = HistoryPrinter.createPrintableHistoryEntry(object, entries[entries.length - i - 1], true);
        }
        return new BackgroundHistoryPrinter(object, printerEntries);

    }

    /**
     * The background printer, writing the history as PDF to a stream.
     * 
     */
    private final class BackgroundHistoryPrinter extends HistoryPrinter {

        public BackgroundHistoryPrinter(ClcObject object, PrintableHistoryEntry[] printerEntries) {
            // As a non-static inner class the printer takes the user context from the enclosing
            // plug-in's application context, and later reads the enclosing plug-in's parameter
            // field.
            super(PdfHistoryExportPlugin.this.getApplicationContext().getUserContext(), object, printerEntries);
        }

        /**
         * Prints the history to the given stream.
         * 
         * @return <code>false</code> if the activity was stopped
         */
        public boolean print(Activity activity, BufferedOutputStream stream) {
            // pdfHistoryExportAlgoParameters must already be set by getParameters; otherwise this
            // dereference throws NullPointerException.
            PageSetup pageSetup = pdfHistoryExportAlgoParameters.pageSetupKey.getSetup();
            PageSetupModel pageSetupModel = new PageSetupModel(pageSetup);
            setupPage(pageSetupModel);
            // Only createPDF receives the output stream, so a stop detected at any of these checks
            // returns false before anything is written to it.
            if (activity.shouldStop()) {
                return false;
            }
            activity.setCurrentActivity("Creating XML...");
            PipedInputStream in = createDOM();
            if (activity.shouldStop()) {
                return false;
            }
            activity.setCurrentActivity("Applying formatting...");
            in = createFO("print/history2FO.xsl", in);
            if (activity.shouldStop()) {
                return false;
            }
            activity.setCurrentActivity("Creating PDF...");
            // No stop check follows PDF creation, so once this step starts the method returns
            // true.
            createPDF(in, stream);

            return true;
        }

    }

    /** The page setups for the history export algo parameters. */
    private PdfHistoryExportAlgoParameters pdfHistoryExportAlgoParameters;

}
