/*
 * Exports the history of one element as a PDF. canExport accepts exactly one element class that is
 * neither a file nor a folder. doExport shows a print-settings dialog; confirming it opens a
 * cancellable busy dialog whose task builds a graphical history printer and writes the PDF into
 * the given stream. The dialog callbacks report back to doExport through two shared flags, result
 * and finished. doExport polls finished for a bounded time and then returns result.
 */
package com.zalvevio.plugins.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.clc.print.PrintDialog;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.clc.print.fo.HistoryPrinter;
import com.zalvevio.api.clc.print.fo.HistoryPrinterGraphical;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.actions.export.ExportErrorReporter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class HistPdfExportPlugin extends ExportPlugin {

	@Override
	public boolean canExport(Class<?>[] cls) {
		// The check needs a non-null array of length one whose class is a ClcObject subtype.
		// FileObject and FolderObject subtypes are excluded, so an array of two classes or a
		// folder class returns false.
		return cls != null && cls.length == 1 && ClcObject.class.isAssignableFrom(cls[0])
				&& !FileObject.class.isAssignableFrom(cls[0]) && !FolderObject.class.isAssignableFrom(cls[0]);
	}

	public ClcFileFilter createFileFilter() {
		return new ClcFileFilter(new String[] { "pdf" }, "History PDF (.pdf)");
	}

	@Override
	public boolean exportOnEventDispatchThread() {
		return true;
	}

	@Override
	public boolean doExport(ClcObject[] objects, final BufferedOutputStream stream, final Map<String, Object> properties,
			Activity activity) throws IOException, PersistenceException {
		// A fresh ProgressMeasurer is used instead of the passed activity. The busy dialog's
		// cancel option acts on this measurer, and the check after the dialog reads it.
		final Activity progress = new ProgressMeasurer();
		final AtomicBoolean result = new AtomicBoolean(false);
		// finished is set on success, on write failure and on cancel. result is set only on
		// success or cancel, so only a failed write leaves doExport returning false.
		final AtomicBoolean finished = new AtomicBoolean(false);

		if (objects != null && objects.length == 1) {
			final TextObservable textObservable = new TextObservable();
			PrintDialog pd = new PrintDialog(WorkbenchManager.getSharedInstance().getCurrentMainFrame(),
					new PrintSetting[] { PrintSetting.VIEW, PrintSetting.CANVAS },
					WorkbenchManager.getSharedInstance(), "Export History", "ExportHistory",
					2) {
				private static final long serialVersionUID = 3037885959892380845L;

				@Override
				protected void confirmPressed() {
					super.confirmPressed();
					BusyDialog.showBusyMessageWithLabelAndCancelOption("Exporting with " + HistPdfExportPlugin.this.getName(),
							WorkbenchManager.getSharedInstance().getCurrentMainFrame(), textObservable, progress, true,
							new Runnable() {
								@Override
								public void run() {
									// The printer is built inside the task, so the history is read
									// only after the user confirms the dialog.
									HistoryPrinterGraphical printer = createHistoryPrinter(objects[0]);
									try {
										printer.toPdf(stream, textObservable, progress);
										result.set(true);
										finished.set(true);
									} catch (IOException e) {
										finished.set(true);
										// result stays false here, so doExport returns false once
										// it sees finished.
										ExportErrorReporter.reportWriteFailure((File) properties.get("file"), e);
									}
								}
							});
				}

				@Override
				protected void cancelPressed() {
					super.cancelPressed();
					try {
						stream.close();
					} catch (IOException e) {
					}
					if (properties.containsKey("file")) {
						((File) properties.get("file")).delete();
					}
					// Cancelling the dialog counts as a handled export: the stream is closed, the
					// target file is deleted, and doExport returns true.
					result.set(true);
					finished.set(true);
				}
			};
			pd.setVisible(true);
		}

		// If the busy dialog's cancel stopped the measurer, the partial output is discarded and
		// the export is treated as done.
		if (progress.shouldStop()) {
			stream.close();
			((File) properties.get("file")).delete();
			return true;
		}
		// The loop makes at most 300 waits of 300 ms, about 90 seconds. After that, result is
		// returned as it stands, which is false unless the task has already succeeded.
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

	private HistoryPrinterGraphical createHistoryPrinter(ClcObject obj) {
		// Entries are copied in reverse order: with entries [a, b, c], printable index 0 gets c
		// and index 2 gets a.
		HistoryEntry[] historyEntries = obj.getHistory().getEntries().toArray(new HistoryEntry[0]);
		HistoryPrinter.PrintableHistoryEntry[] printableEntries = new HistoryPrinter.PrintableHistoryEntry[historyEntries.length];
		for (int i = 0; i < historyEntries.length; i++) {
			printableEntries[i] = HistoryPrinter.createPrintableHistoryEntry(obj,
					historyEntries[historyEntries.length - i - 1], true);
		}
		return new HistoryPrinterGraphical(obj, printableEntries, WorkbenchManager.getSharedInstance());
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getName() {
		return "History PDF";
	}

	@Override
	public String getDescription() {
		return "Export the history of an element in Portable Document Format";
	}

	@Override
	public String getClassKey() {
		return "history_pdf";
	}

}
