/*
 * Writes one Report to a PDF through ReportPrinter and reports the outcome through flags shared
 * with PdfExportPlugin.doExport. On success, both result and finished are set. On an IOException,
 * only finished is set; the caller's activity is stopped, a warning goes to the plugin's list, and
 * the failure is reported against the "file" property. All fields are assigned once in the
 * constructor.
 */
package com.zalvevio.plugins.exportplugins;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.print.fo.ReportPrinter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.plugins.actions.export.ExportErrorReporter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

class ReportPdfTask implements Runnable {
	
	final ClcObject clcObject;
	final BufferedOutputStream stream;
	final TextObservable textUpdater;
	final Activity progressMeasurer;
	final AtomicBoolean result;
	final AtomicBoolean finished;
	final Activity act; 
	final Map<String, Object> properties;
	final PdfExportPlugin plugin; 
	ReportPdfTask(PdfExportPlugin plugin, ClcObject clcObject,
			BufferedOutputStream stream, TextObservable textUpdater,
			Activity progressMeasurer, AtomicBoolean result,
			AtomicBoolean finished, Activity activity,
			Map<String, Object> properties) {

		this.plugin = plugin;
		this.clcObject = clcObject;
		this.stream = stream;
		this.textUpdater = textUpdater;
		this.progressMeasurer = progressMeasurer;
		this.result = result;
		this.finished = finished;
		this.act = activity;
		this.properties = properties;
	}

	@Override
	public void run() {
		try {
			// The cast depends on PdfExportPlugin starting this task only for objects that passed
			// its instanceof Report check.
			new ReportPrinter(((Report) clcObject)).toPdf(stream,
					textUpdater, progressMeasurer);
			result.set(true);
			finished.set(true);
		} catch (IOException e) {
			// finished is set before the error handling, so the waiting loop in doExport can end
			// even if the reporting that follows takes time.
			finished.set(true);
			act.stopProcess();
			
			plugin.warnings.add("Failed exporting " + ((File) properties.get("file")) + ".");
			ExportErrorReporter.reportWriteFailure((File) properties.get("file"), e);
		}
	}
}
