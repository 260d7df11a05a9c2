/*
 * Renders a report to PDF, optionally followed by its change history. The report is built as a DOM
 * stream, turned into formatted FO through FOReportProvider, and fed to the inherited PDF
 * creation. exportToStream applies the page setup from the parameters and writes the whole PDF
 * into memory through writePdf. Only after that does it copy the bytes to the target stream and
 * close it. The Activity is checked between stages, and once it reports a stop, writePdf returns
 * early and exportToStream skips the write. The inner history printer reuses the enclosing
 * printer's page model, so page setup comes before any writing.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algo.export.pdf.PdfExportAlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.UserContext;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.clc.print.fo.AbstractPrinter;
import com.zalvevio.api.clc.print.fo.FOReportProvider;
import com.zalvevio.api.clc.print.fo.HistoryPrinter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;

import org.slf4j.Logger;

public class ReportPdfPrinter extends AbstractPrinter {
	private final static Logger logger = ClcLogger.getLogger(ClcLogger.Core, ReportPdfPrinter.class);
	
	private final Report report;
	private final ApplicationContext appContext;
	private final PdfExportAlgoParameters pdfParameters;
	
	/**
	 * The superclass gets the user context taken from the application context. The application
	 * context itself is also kept, for building the report graphics and the FO provider.
	 */
	public ReportPdfPrinter(ApplicationContext appContext, Report report, PdfExportAlgoParameters pdfParameters) {
		super(appContext.getUserContext(), report);
		this.appContext = appContext;
		this.report = report;
		this.pdfParameters = pdfParameters;
	}

	@Override
	public void handleOutOfMemory(OutOfMemoryError ex) {
		// Only logs the error. The export then carries on and writes whatever bytes already
		// reached the in-memory buffer.
		logger.error("Out of memory exporting " + getObject(), ex);		
	}
	
	/**
	 * The file stream is wrapped and handed on. exportToStream closes it in its finally block once
	 * it gets past the stop check.
	 */
	public void exportToFile(File f, Activity foCreator) throws IOException {
		BufferedOutputStream pdfOut = new BufferedOutputStream(new FileOutputStream(f));
		exportToStream(pdfOut, foCreator);
	}
	
	public void exportToStream(BufferedOutputStream pdfOut, Activity theActivity) throws IOException {
		PageSetupModel model = null;

		theActivity.setCurrentActivity("Setting up page");
		// The page geometry comes from the setup stored under the parameters' page setup key.
		model = new PageSetupModel(pdfParameters.pageSetupKey.getSetup());

		// The page setup is applied before writePdf runs, because both the report provider and the
		// history printer build on the printer's model.
		setupPage(model);

		// The PDF is built fully in memory first, so the output stream receives bytes only after
		// rendering has finished without a stop request.
		ByteArrayOutputStream temp = new ByteArrayOutputStream();

		try{
			theActivity.setCurrentActivity("Exporting...");
			writePdf(temp, theActivity);
			theActivity.setCurrentActivity("Done exporting.");
		}catch (OutOfMemoryError ex) {
			handleOutOfMemory(ex);
		}
        // A stop request ends the export here, before any byte reaches pdfOut.
        if(theActivity.shouldStop()){
        	return;
        }
		try {
			temp.flush();
			byte[] tempArray = temp.toByteArray();
			pdfOut.write(tempArray);
		} finally {
			// Close failures are swallowed so that the buffer still gets closed and any exception
			// from the write itself is the one that propagates.
			try {
				pdfOut.close();
			} catch (IOException ignore) {
			}
			try {
				temp.close();
			} catch (IOException ignore) {
			}
		}
	}
	
	/**
	 * Runs three stages, each after a stop check: build the DOM stream, apply formatting to get
	 * FO, then render the PDF into out. The current stage is published through setCurrentActivity
	 * before each step.
	 */
	public void writePdf(OutputStream out, Activity foCreator){
		if(foCreator.shouldStop()){
			return;
		}
		
    	foCreator.setCurrentActivity("Creating XML...");
    	HeadlessReportGraphics rg = new HeadlessReportGraphics(appContext);
    	FOReportProvider frp = new FOReportProvider(appContext, model, report, rg);
    	PipedInputStream foStream = frp.createDOM();

    	if(foCreator.shouldStop()){
    		return;
    	}
    	
    	foCreator.setCurrentActivity("Applying formatting...");
    	PipedInputStream formatedStream = frp.createFO(foStream);
    	
    	if(foCreator.shouldStop()){
    		return;
    	}    	

        // When history is included, the report FO stream and the history FO stream are combined
        // through createPDFFromMultiple. Otherwise only the report stream is rendered.
        if((Boolean) pdfParameters.includeHistory.get()){
        	foCreator.setCurrentActivity("Creating history...");
        	InputStream historyStream = createHistoryStream();
        	foCreator.setCurrentActivity("Creating PDF...");
    		createPDFFromMultiple(out, formatedStream, historyStream);
        }
        else{
        	foCreator.setCurrentActivity("Creating PDF...");
    		createPDF(formatedStream, out);
        }
    	
    }
	
	private InputStream createHistoryStream(){
		
		// Entries are reversed when printed. With stored entries e0, e1, e2, printable index 0
		// gets e2, so the last stored entry comes first.
		HistoryEntry[] entries = (HistoryEntry[]) report.getHistory().getEntries().toArray(new HistoryEntry[0]);
		HistoryPrinter.PrintableHistoryEntry[] printableEntries = new HistoryPrinter.PrintableHistoryEntry[entries.length];
		for (int i = 0; i < entries.length; i++) {
			printableEntries[i] = HistoryPrinter.createPrintableHistoryEntry(report, entries[entries.length - i - 1], true);
		}
		
		HistoryDocumentPrinter printer = new HistoryDocumentPrinter(appContext.getUserContext(), report, printableEntries);
		return printer.buildHistoryStream();
	}
	
	/**
	 * Exposes the HistoryPrinter DOM and FO steps and applies the enclosing printer's page model,
	 * so the history pages share the report's page setup.
	 */
	private class HistoryDocumentPrinter extends HistoryPrinter{
		public HistoryDocumentPrinter(UserContext userContext, ClcObject object, HistoryPrinter.PrintableHistoryEntry[] history) {
			super(userContext, object, history);
			// uses the page setup of the enclosing report printer
			setupPage(ReportPdfPrinter.this.model);
		}
		
		/**
		 * Chains createDOM into createFO and returns the formatted stream, ready for PDF
		 * rendering.
		 */
		public PipedInputStream buildHistoryStream(){
			PipedInputStream domStream = createDOM();
			PipedInputStream foStream = createFO(domStream);
			return foStream;
		}
	}

}
