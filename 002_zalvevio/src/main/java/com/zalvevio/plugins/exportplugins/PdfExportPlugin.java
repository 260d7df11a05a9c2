/*
 * Exports a single Report as a PDF. The pd field keeps the last print dialog across calls on the
 * same plugin instance. When that dialog was marked "never show again", the next report is
 * exported directly with the earlier settings. exportReport runs a ReportPdfTask inside a
 * cancellable busy dialog, and the task reports through shared result and finished flags and the
 * package-visible warnings list. doExport then handles stop and cancel and polls finished before
 * returning result.
 */
package com.zalvevio.plugins.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.clc.datatypes.report.AbstractReport;
import com.zalvevio.api.clc.print.PrintDialog;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PdfExportPlugin extends ExportPlugin implements WarningAble {


	@Override
	public boolean canExport(Class<?>[] cls) {
		// Any AbstractReport subtype passes here, but doExport only starts an export when the
		// object is a Report instance.
		return cls != null && cls.length == 1 && AbstractReport.class.isAssignableFrom(cls[0]);
	}

	/**
	 * This field is kept between calls so that the next doExport can read shouldNeverShowAgain
	 * from the previous dialog.
	 */
	private PrintDialog pd = null;
	/**
	 * The list is package-visible so ReportPdfTask can append failures. Nothing here clears it, so
	 * warnings build up over the plugin's lifetime.
	 */
	List<String> warnings = new LinkedList<String>();

	@Override
	public ChannelDescription<AbstractReport> canExport() {
		return new ChannelDescription<AbstractReport>("Reports", "Reports",
				AbstractReport.class, "input-elements");
	}
	
	public ClcFileFilter createFileFilter() {
		return new ClcFileFilter(new String[] { "pdf" },
				"Portable Document Format (.pdf)");
	}

	@Override
	public boolean exportOnEventDispatchThread() {
		return true;
	}

	@Override
	public boolean doExport(ClcObject[] objects,
			final BufferedOutputStream stream,
			final Map<String, Object> properties, final Activity act)
			throws IOException, PersistenceException {
		final Activity progress = new ProgressMeasurer();
		final AtomicBoolean result = new AtomicBoolean(false);
		final AtomicBoolean finished = new AtomicBoolean(false);
		
		if (objects != null && objects.length == 1 && objects[0] instanceof Report) {
			// reuse the previous settings when the user asked not to be shown the dialog again
			if (pd != null && pd.shouldNeverShowAgain()) {
				exportReport(stream, properties, progress, objects[0], result,
						finished, act);
			} else {
				// The anonymous subclass starts the export only when the user confirms. Closing
				// the dialog any other way leaves finished false.
				pd = new PrintDialog(WorkbenchManager.getSharedInstance()
						.getCurrentMainFrame(), new PrintSetting[] {
						PrintSetting.VIEW, PrintSetting.CANVAS },
						WorkbenchManager.getSharedInstance(), "Export",
						"ExportPdf", 2) {
					private static final long serialVersionUID = -1438340619737704131L;

					@Override
					protected void confirmPressed() {
						super.confirmPressed();
						exportReport(stream, properties, progress, objects[0],
								result, finished, act);
					}

				};
				pd.setShowNeverAgain("Apply these settings for subsequent reports in this export");
				pd.setVisible(true);
			}
		}
		// A stop requested through the busy dialog closes the stream, deletes the target file and
		// returns true.
		if (progress.shouldStop()) {
			stream.close();
			((File) properties.get("file")).delete();
			return true;
		}
		
		// A cancelled dialog is recorded as a warning and stops the caller's activity. Returning
		// false here skips the wait loop.
		if (pd.getLastUserResponse() == ClcDialog.USER_CANCELLED) {
			warnings.add("Cancelled");
			act.stopProcess();
			
			return false;
		}

		// The loop waits at most 300 × 300 ms, about 90 seconds, for the task to set finished.
		int retry = 300;
		try {
			while (retry > 0 && !finished.get()) {
				Thread.sleep(300);
				retry--;
			}
		} catch (InterruptedException ie) {
			// stop waiting when interrupted
		}


		return result.get();
	}

	private void exportReport(final BufferedOutputStream stream,
			final Map<String, Object> properties, final Activity progress,
			final ClcObject object, final AtomicBoolean result,
			final AtomicBoolean finished, final Activity act) {
		// The same TextObservable goes to both the busy dialog and the task, so text updates from
		// the printer show up in the dialog.
		final TextObservable textObservable = new TextObservable();
		BusyDialog.showBusyMessageWithLabelAndCancelOption("Exporting with "
				+ getName(), WorkbenchManager.getSharedInstance()
				.getCurrentMainFrame(), textObservable, progress, true,
				new ReportPdfTask(this, object, stream, textObservable, progress,
						result, finished, act, properties));
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getName() {
		return "PDF";
	}

	@Override
	public String getDescription() {
		return "Export reports in Portable Document Format";
	}

	@Override
	public String getClassKey() {
		return "pdf";
	}

	@Override
	public List<String> getWarnings() {
		return warnings;
	}

}
