package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.base.report.ReportGraphicsContext;
import com.zalvevio.api.clc.editors.report.WorkbenchReportGraphicsContext;
import com.zalvevio.api.clc.print.fo.viewer.PreviewDialog;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.OutputStream;
import java.io.PipedInputStream;

/**
 * A class to contain the logic to print a report
 * 
 * 
 * This class is different from the other Printers in this package since it is
 * targeted towards reports
 * 
 * 
 */
public class ReportPrinter extends AbstractPrinterGraphical {

	/**
	 * Kept separately so it can be handed to the FO provider, which needs the report itself.
	 */
	private final Report report;

	public ReportPrinter(Report report) {
		super(report, WorkbenchManager.getSharedInstance());
		this.report = report;
	}

	/**
	 * A fresh provider and workbench graphics context are created for every render.
	 */
	private FOReportProvider createFOReportProvider() {
		ReportGraphicsContext graphicsContext = new WorkbenchReportGraphicsContext(manager);
		return new FOReportProvider(manager, model, report, graphicsContext);
	}

	/**
	 * Render a preview of the report
	 * 
	 * @return the {@link PreviewDialog dialog} containing a render of the
	 *         report
	 */
	@Override
	public PreviewDialog renderPreview() {
		// The preview builds the FO in a single call. renderPDF goes through the DOM first so it
		// can check for cancellation between stages.
		FOReportProvider foReportProvider = createFOReportProvider();
		PipedInputStream foDoc = foReportProvider.createFO();
		return createPreview(foDoc);
	}

	/**
	 * Render the report to the given {@link OutputStream outstream}, using the
	 * given {@link TextObservable} as text output
	 * 
	 * @param outStream
	 *            the {@link OutputStream outstream} to write to
	 * @param textUpdater
	 *            the {@link TextObservable} to use for updating the UI
	 * @param progressMeasurer
	 *            the {@link Activity} checked for cancellation
	 */
	@Override
	public void renderPDF(OutputStream outStream, TextObservable textUpdater, Activity progressMeasurer) {
		// Cancellation is checked before each stage. Returning early leaves outStream unwritten
		// and open.
		if (progressMeasurer.shouldStop()) {
			return;
		}
		textUpdater.setText("Creating XML...");

		FOReportProvider foReportProvider = createFOReportProvider();
		PipedInputStream domDoc = foReportProvider.createDOM();
		if (progressMeasurer.shouldStop()) {
			return;
		}

		textUpdater.setText("Applying formatting...");
		PipedInputStream foDoc = foReportProvider.createFO(domDoc);
		if (progressMeasurer.shouldStop()) {
			return;
		}

		textUpdater.setText("Creating PDF...");
		// Only reached when none of the cancellation checks stopped the work.
		createPDF(foDoc, outStream);
	}

}
