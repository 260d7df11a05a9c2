/*
 * Exports a report as PDF. getParameters builds PdfExportAlgoParameters and keeps it in a field.
 * export later passes that same object, together with the application context and the report, to
 * PdfExportPrinter, which writes the PDF to the stream with the given activity. getParameters
 * therefore has to run before export on the same instance.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.algo.export.pdf.ClcExportContext;
import com.zalvevio.api.clc.base.algo.export.pdf.PdfExportAlgoParameters;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.baseimplementation.exportplugins.pdf.PdfExportPrinter;
import com.zalvevio.baseimplementation.exportplugins.report.AbstractReportExportPlugin;

import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * An export plug-in to export reports in PDF.
 * 
 */
public class PdfExportPlugin extends AbstractReportExportPlugin {

    /** The class key. */
    public static final String CLASS_KEY = "export_pdf";

    /** The version. */
    public static final double VERSION = 1.0;

    /**
     * Constructor.
     */
    public PdfExportPlugin() {
    }

    /**
     * Returns the name.
     * 
     * @return the name
     */
    public String getName() {
        return "PDF";
    }

    /**
     * Returns the version.
     * 
     * @return the version
     */
    public double getVersion() {
        return VERSION;
    }

    /**
     * Returns the class key.
     * 
     * @return the class key
     */
    public String getClassKey() {
        return CLASS_KEY;
    }

    /** The pdf export algo parameters. */
    private PdfExportAlgoParameters pdfExportAlgoParameters;

    public String getDescription() {
        return "Export reports in Portable Document Format";
    }

    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] {"pdf"}, "Portable Document Format (.pdf)");
    }

    /**
     * Each call replaces the stored parameters, so the most recent call decides the settings the
     * next export uses.
     */
    public ExportAlgoParameters getParameters(AlgoParameters parameters) {
        pdfExportAlgoParameters = new PdfExportAlgoParameters(parameters);
        return pdfExportAlgoParameters;
    }

    protected void export(Report report, BufferedOutputStream stream, ClcExportContext ctx, Activity activity) throws IOException,
            InterruptedException, ExportException {
        ApplicationContext applicationContext = getApplicationContext();
        // The stored parameters are passed as they are; if getParameters was never called on this
        // instance, the field is still null at this point.
        PdfExportPrinter printer = new PdfExportPrinter(applicationContext, report, pdfExportAlgoParameters);
        // Errors from writing or converting propagate as the declared IOException,
        // InterruptedException or ExportException; nothing is caught here.
        printer.toPdf(stream, activity);
    }
}
