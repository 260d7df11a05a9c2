/*
 * Adds interactive print, preview and PDF export to the history printer by delegating to an
 * anonymous AbstractPrinterGraphical whose render hooks call back into this printer. Both hooks
 * run page setup, then createDOM, then the history stylesheet, and finish in a preview dialog or
 * PDF output.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.print.fo.viewer.PreviewDialog;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;

public class HistoryPrinterGraphical extends HistoryPrinter {

	private AbstractPrinterGraphical abstractPrinterUIHelper;

	public HistoryPrinterGraphical(ClcObject object, PrintableHistoryEntry[] entries, WorkbenchManager manager) {
		super(manager.getUserContext(), object, entries);
		abstractPrinterUIHelper = new AbstractPrinterGraphical(object, manager) {
			@Override
			public PreviewDialog renderPreview() {
				prepareModel();
				PipedInputStream in = HistoryPrinterGraphical.this.createDOM();
				in = createFO("print/history2FO.xsl", in);
				return createPreview(in);
			}

			@Override
			public void renderPDF(OutputStream outStream, TextObservable textUpdater, Activity progressMeasurer) {
				prepareModel();
				if (progressMeasurer.shouldStop())
					return;
				textUpdater.setText("Creating XML...");
				PipedInputStream in = HistoryPrinterGraphical.this.createDOM();
				if (progressMeasurer.shouldStop())
					return;
				textUpdater.setText("Applying formatting...");
				in = createFO("print/history2FO.xsl", in);
				if (progressMeasurer.shouldStop())
					return;
				textUpdater.setText("Creating PDF...");
				createPDF(in, outStream);
			}

			// Runs setupPage with model before the DOM is built, so page settings are in place for
			// each render.
			private void prepareModel() {
				HistoryPrinterGraphical.this.setupPage(model);
			}
		};
	}

	/**
	 * Sends memory failures to the UI helper instead of only logging them.
	 */
	@Override
	public void handleOutOfMemory(OutOfMemoryError e) {
		abstractPrinterUIHelper.handleOutOfMemory(e);
	}

	public void print() {
		abstractPrinterUIHelper.print();
	}

	public void preview() {
		abstractPrinterUIHelper.preview();
	}

	public void toPdf(BufferedOutputStream stream, TextObservable textObservable, Activity progressMeasurer)
			throws IOException {
		abstractPrinterUIHelper.toPdf(stream, textObservable, progressMeasurer);
	}

	AbstractPrinterGraphical getAbstractPrinterUIHelper() {
		return abstractPrinterUIHelper;
	}

}
