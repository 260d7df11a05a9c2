package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algo.export.pdfhistory.PdfHistoryExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.pagesetup.PageSetup;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.clc.print.fo.HistoryPrinter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.util.Map;

/**
 * Plugin to export the history of an element to pdf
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

    public String getDescription() {
        return "Export the history of an element in Portable Document Format";
    }

    @Override
    public boolean canExport(Class<?>[] descriptors) {
        // Accepts exactly one descriptor, and only when it is a ClcObject that is neither a
        // FileObject nor a FolderObject. A null array or any other count returns false.
        return (
                descriptors != null &&
                        descriptors.length == 1 &&
                        ClcObject.class.isAssignableFrom(descriptors[0]) &&
                        !FileObject.class.isAssignableFrom(descriptors[0]) &&
                        !FolderObject.class.isAssignableFrom(descriptors[0])
        );
    }

    /**
     * Create the correct filefilter.
     *
     * @return The filter object, never null.
     */
    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"pdf"}, "History PDF (.pdf)");
    }

    /**
     * Execute the export.
     *
     * @param theObjects    List of selected objects.
     * @param output        Stream to write to.
     * @param options       Map of named options. Contents are dependent on the plugin implementation.
     * @param theParentProc The Activity created for this export for reporting progress and checking cancel.
     * @return True if the export was successful, false otherwise.
     */
    @Override
    public boolean doExport(ClcObject[] theObjects, BufferedOutputStream output, Map<String, Object> options, Activity theParentProc) throws IOException, PersistenceException, InterruptedException {
        // Only the first object's history is exported. This relies on canExport having allowed
        // exactly one element.
        HistoryPdfPrinter printer = createHistoryPrinter(theObjects[0]);
        boolean anOK = printer.exportPdf(theParentProc, output);
        if (anOK)
            return true;
        else
            return false;
    }

    /**
     * Parameters for the export
     */
    private PdfHistoryExportAlgoParameters parameters;

    /**
     * Retrieve an <b>Algoparameters</b> object which will be used to collect parameters from user.
     *
     * @param parameters The parent AlgoParameters
     * @return Algoparameters with any parameters needed by the plugin.
     */
    @Override
    public ExportAlgoParameters getParameters(AlgoParameters parameters) {
        // Kept in a field because exportPdf reads the page setup from it. getParameters must
        // therefore run before doExport, or that read finds no parameters.
        this.parameters = new PdfHistoryExportAlgoParameters(parameters, false);
        return this.parameters;
    }

    private HistoryPdfPrinter createHistoryPrinter(ClcObject obj) {
        HistoryEntry theEntries[] = (HistoryEntry[]) obj.getHistory().getEntries().toArray(new HistoryEntry[0]);

        // the history that we send to the printer better be chronological
        HistoryPrinter.PrintableHistoryEntry[] theChronological = new HistoryPrinter.PrintableHistoryEntry[theEntries.length];

        for (int i = 0; i < theEntries.length; i++) {
            // Fills the array in reverse order. With three entries, slot 0 gets entry 2, slot 1
            // gets entry 1 and slot 2 gets entry 0.
            theChronological[i] = HistoryPrinter.createPrintableHistoryEntry(obj, theEntries[theEntries.length-i-1], true);
        }
        return new HistoryPdfPrinter(obj, theChronological);
    }

    /**
     * A history printer with pdf export using pagesetup parameters
     */
    private final class HistoryPdfPrinter extends HistoryPrinter {

        public HistoryPdfPrinter(ClcObject theObj, PrintableHistoryEntry[] theEvents) {
            super(PdfHistoryExportPlugin.this.getApplicationContext().getUserContext(), theObj, theEvents);
        }

        public boolean exportPdf(Activity theParent, BufferedOutputStream theStream) {

            // Applies the user's page setup before any XML is built, so every later stage lays out
            // against it.
            PageSetup thePS = PdfHistoryExportPlugin.this.parameters.pageSetupKey.getSetup();
            PageSetupModel aModel = new PageSetupModel(thePS);
            super.setupPage(aModel);

            // Cancellation is checked between stages, and a stop returns false. Once createPDF
            // starts there is no further check, and the method returns true.
            if(theParent.shouldStop())
                return false;

            theParent.setCurrentActivity("Creating XML...");
            PipedInputStream theDOM = createDOM();

            if(theParent.shouldStop())
                return false;

            theParent.setCurrentActivity("Applying formatting...");
            // Each stage consumes the piped stream from the stage before it. Here the DOM stream
            // is transformed with the given stylesheet.
            PipedInputStream theFO = createFO("print/history2FO.xsl", theDOM);

            if(theParent.shouldStop())
                return false;

            theParent.setCurrentActivity("Creating PDF...");
            createPDF(theFO, theStream);

            return true;
        }
    }
}
