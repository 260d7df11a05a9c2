/*
 * Runs an import as a background process, either by passing the whole ImporterData to the server
 * import executer or by creating a local Importer and feeding it each local file. Once the
 * Importer exists, progress, status text, stop, suspend, outputs, logs and messages are delegated
 * to it; before then, and for server runs, the progress counter and upload status fields answer
 * instead. For local runs, run downloads any cloud sources into the data's local file slot,
 * imports every local file into the first store persistence structure, finalizes, then deletes the
 * downloads. As the importer's callback handler it asks once about NGS files, shows failure
 * dialogs on the event thread and posts warnings.
 */
package com.zalvevio.plugins.actions.importer;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.io.ImportUtils;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.OutputReference;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.base.transfer.cloud.s3.SafeFileS3Facade;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.actions.ImporterData;
import com.zalvevio.api.free.actions.ServerImportExecuterManager;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.transfer.CloudFileTransferWorkbenchHelperFacade;
import com.zalvevio.api.free.util.MemoryUtil;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JLabel;

import org.slf4j.Logger;

final class ImporterProcess extends ClcProcess implements ImporterCallbackHandler, OutputReference {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ImporterProcess");
	private final WorkbenchManager workbenchManager;

	/**
	 * Details of what shall be imported.
	 */
	private final ImporterData data;

	/**
	 * In principle the progress of the importer is described by the field
	 * <code>importer</code>. However, if the work is delegated to the server,
	 * and we are at this point still uploading the files, then
	 * <code>importer</code> is not initialized. In this case this field is used
	 * to report progress.
	 */
	private AtomicInteger progress = new AtomicInteger(0);

	/**
	 * Points to the importer, when work has started.
	 */
	private Importer importer;

	/**
	 * Tri-state field. This is set to true/false, when the user asks about
	 * importing NGS files. If there are no NGS files ask, then this stays
	 * <code>null</code>.
	 */
	private Boolean importNgsFiles;

	/**
	 * String containing the status of uploads, if we are executing on a server.
	 */
	private String uploadStatus;

	/**
	 * Constructor.
	 * 
	 * @param manager
	 *            a {@link WorkbenchManager}.
	 * @param importerData
	 *            an {@link ImporterData}.
	 */
	ImporterProcess(WorkbenchManager manager, ImporterData importerData) {
		super(manager);
		workbenchManager = manager;
		this.data = importerData;
		setIcon(new DefaultClcIcon("actions/next_folder"));
	}

	/**
	 * Empty: downloaded cloud files are removed at the end of run by cleanupCloudFiles instead.
	 */
	@Override
	public void cleanup() {
	}

	@Override
	public int getProgress() {
		// Server runs never create an importer, so the counter set by run (5 while uploading, 100
		// when done) is reported; local runs create the importer at once.
		if (importer == null) {
			return progress.get();
		}// if
		return importer.getProgress();
	}

	public String getStatusDescription() {
		// Activity text of the importer wins; for server runs uploadStatus stays null until run
		// starts the upload branch.
		if (importer != null) {
			return importer.getCurrentActivity();
		} else if (data.isExecuteOnServer()) {
			return uploadStatus;
		} else {
			return "Initializing";
		}// else
	}

	@Override
	public String getDescription() {
		if (data.isExecuteOnServer()) {
			return "Import uploader";
		} else {
			return "Import";
		}// else
	}

	public String getDescToolTip() {
		return "tooltip";
	}

	/**
	 * Only local runs can be stopped; the server branch is one blocking importFiles call and never
	 * creates an importer.
	 */
	@Override
	public boolean isStoppable() {
		return !data.isExecuteOnServer();
	}

	@Override
	public void doStop() {
		// Forwards to the importer first, then to the base process; run also calls this at its
		// end, so normal completion takes the same path.
		if (importer != null) {
			importer.doStop();
		}// if
		super.doStop();
	}

	@Override
	public void doSuspend() {
		// Before the importer exists only the base process state changes.
		if (importer != null) {
			importer.setSuspended(true);
		}// if
		super.doSuspend();
	}// doSuspend()

	@Override
	public void doResume() {
		if (importer != null) {
			importer.setSuspended(false);
		}// if
		super.doResume();
	}// doResume()

	@Override
	public boolean isSuspendable() {
		return !data.isExecuteOnServer();
	}

	@Override
	public void run() {
		super.run();
		// Proceeds only when the data is flagged finished, which ImporterService sets; clearing
		// the flag makes any later call of run return at once.
		if (!data.isFinished()) {
			return;
		}
		data.setFinished(false);
		if (data.isExecuteOnServer()) {
			uploadStatus = "Uploading";
			progress.set(5);
			try {
				ServerImportExecuterManager.getExecuter().importFiles(data);
			} catch (ServiceException ex) {
				// The error is shown, but the status still becomes done and progress 100
				// afterwards.
				handleException(ex, null, "Server import failed");
			}// try
			uploadStatus = "Done uploading";
			progress.set(100);
		} else {
			// Created before the download, because downloadCloudFiles reports its activity through
			// the importer.
			importer = new Importer(getManager(), this);
			// Without store structures nothing is imported and only doStop runs.
			if (data.getStorePersistenceStructures() != null) {
				// Must come before the loop, since it may replace the local files with the
				// downloaded ones.
				downloadCloudFiles();
				// Only the first structure is used as the insertion point.
				PersistenceStructure ps = data.getStorePersistenceStructures()[0];
				ImportPlugin forcedPlugin = null;
				// MANUAL forces the plugin stored in the data; for other types null is passed.
				if (data.getLocalImportType() == ImporterData.IMPORTTYPE.MANUAL) {
					forcedPlugin = data.getImporter();
				}
				boolean forceImportAsExternalFile = (data.getLocalImportType() == ImporterData.IMPORTTYPE.EXTERNAL);
				boolean createExternalFileOnFailure = data.createExternalFileOnFailure();
				// A null id counts as a failure, but the loop goes on. For example, with three
				// files where the second returns null, all three are attempted and the whole
				// process ends as ERROR_OCCURRED.
				boolean fileImported = true;
				for (File file : data.getLocalFiles()) {
					String id = importer.importAndInsertFile(file, forcedPlugin, forceImportAsExternalFile, createExternalFileOnFailure, ps);
					if (id == null) {
						fileImported = false;
					}
				}// for
				if (!fileImported) {
					setTerminationReason(ClcProcess.TerminationReason.ERROR_OCCURRED);
				}
				// Finalized after all files and before cleanup, so the downloaded files still
				// exist while finalizing.
				importer.finalizeImports();
				cleanupCloudFiles();
			}// if
		}// else
		doStop();
	}// run()

	/**
	 * In case the set contains cloud files, this downloads them, translates
	 * them to a list of {@link ImportUtils.FileDownloaded}s, and puts that in
	 * the local file slot of the {@link ImporterData}.
	 */
	private void downloadCloudFiles() {
		List<ClcCloudFileUrl> cloudFileUrls = getCloudFileUrls();
		// With no cloud URLs among the server files, nothing happens and the local files stay
		// untouched.
		if (!cloudFileUrls.isEmpty()) {
			// now download and translate
			try {
				importer.setActivity("Downloading cloud files");
				List<ImportUtils.FileDownloaded> downloadedFilesForImport = new ArrayList<ImportUtils.FileDownloaded>();
				// Maps each cloud URL to the local file or folder it was downloaded to, reporting
				// through the importer's activity.
				Map<ClcCloudFileUrl, File> downloadedFiles = CloudFileTransferWorkbenchHelperFacade.getInstance()
						.downloadCloudFilesToLocalFiles(cloudFileUrls, importer.getActivity());
				for (Map.Entry<ClcCloudFileUrl, File> entry : downloadedFiles.entrySet()) {
					ClcCloudFileUrl clcUrl = entry.getKey();
					File localFile = entry.getValue();
					ImportUtils.FileDownloaded df;
					// For a folder download, the sub folder for this URL is located inside it and
					// the root folder is recorded, so cleanup can remove the whole tree.
					if (localFile.isDirectory()) {
						Path downloadFolder = SafeFileS3Facade.locateCloudDownloadSubFolder(clcUrl, localFile.toPath());
						df = new ImportUtils.FileDownloaded(downloadFolder.toString(), clcUrl, downloadFolder.toFile());
					} else {
						df = new ImportUtils.FileDownloaded(localFile.getPath(), clcUrl);
					}
					downloadedFilesForImport.add(df);
				}
				importer.setActivity("Download complete");
				// Replaces the previous local files entirely; the run loop then iterates over
				// these.
				data.setLocalFiles(downloadedFilesForImport.toArray(new ImportUtils.FileDownloaded[0]));
			} catch (InterruptedException | ServiceException ex) {
				handleException(ex, null, "Cloud download failed");
			}
		}// if
	}

	private List<ClcCloudFileUrl> getCloudFileUrls() {
		// Keeps only server entries whose URL parses to a cloud file URL; other entries are
		// dropped without notice.
		return data.getServerFiles().stream()
				.flatMap(c -> ImporterProcess.isCloudFileUrl(c).stream())
				.toList();
	}

	/**
	 * Returns empty when the URL is empty, fails to parse (the exception is swallowed), or parses
	 * to another kind of ClcUrl.
	 */
	public static Optional<ClcCloudFileUrl> isCloudFileUrl(ClcUrlBean c) {
		String url = c.getUrl();
		if (!Null.isEmpty(url)) {
			try {
				ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(url);
				if (clcUrl instanceof ClcCloudFileUrl clcCloudFileUrl) {
					return Optional.of(clcCloudFileUrl);
				}
			} catch (InvalidClcUrlException ex) {
			}
		}
		return Optional.empty();
	}

	/**
	 * If the inputs involve cloud files, they have been download and shall
	 * therefore be deleted.
	 */
	private void cleanupCloudFiles() {
		// Only FileDownloaded entries are deleted; plain local files are left alone. If any were
		// found, the local file slot is emptied afterwards.
		boolean cloudImport = false;
		for (File localFile : data.getLocalFiles()) {
			if (localFile instanceof ImportUtils.FileDownloaded) {
				ImportUtils.FileDownloaded fileDownloaded = (ImportUtils.FileDownloaded) localFile;
				cloudImport = true;
				// The recorded root folder of a folder download goes first, then the entry itself
				// if it still exists.
				if (fileDownloaded.downloadedRootFolder != null) {
					FileUtil.deleteDirectory(fileDownloaded.downloadedRootFolder);
				}
				if (localFile.exists()) {
					if (localFile.isDirectory()) {
						if (FileUtil.deleteDirectory(localFile)) {
							LOGGER.warn("Deletion of dir failed: " + localFile.getPath());
						}
					} else if (!localFile.delete()) {
						LOGGER.warn("Deletion of file failed: " + localFile.getPath());
					}
				}
			}
		}// for
		if (cloudImport) {
			data.setLocalFiles(new File[0]);
		}
	}

	private WorkbenchManager getManager() {
		return workbenchManager;
	}

	@Override
	public boolean importThisNgsFile(File file) {
		// Asked at most once per process; the cached answer applies to every later NGS file, and
		// non-NGS products import without asking.
		if (importNgsFiles == null) {
			if (!ProgramInfo.isNgsProduct()) {
				importNgsFiles = true;
			} else {
				int answer = ClcMessages.showConfirm(getManager().getCurrentMainFrame(),
						"The file " + file.getName()
								+ " seems to contain high-throughput sequencing data. This kind of data should be imported using one of the specialized import actions."
								+ Platform.getLineSeparator() + "Skip this file and all files like it?",
						"Special data", 0,
						ClcMessages.getDimensionForLongMessage(), null);
				// Only this return value skips; any other answer imports.
				if (answer == 3) {
					importNgsFiles = false;
				} else {
					importNgsFiles = true;
				}// else
			}// else
		}// if
		return importNgsFiles;
	}// importThisNgsFile()

	@Override
	public boolean handleException(final Exception e, File f, String message) {
		// On out of memory it tries a GC, shows a modal dialog, triggers the exit action and calls
		// System.exit(0), so it never reaches the return.
		if (e.getCause() instanceof OutOfMemoryError) {
			//try and save some memory. This may actually work
			try {
				MemoryUtil.runGC();
			} catch (Exception e1) {
				LOGGER.error("", e1);
			}

			// show warning dialog and inform user to restart workbench
			ClcDialog memerror = new ClcDialog(getManager().getCurrentMainFrame(), "OK", null, null);
			memerror.setComponent(new JLabel(
					"<html>" + "Could not import file since the application is out of memory.<BR> "
							+ "Please contact " + StringResources.SUPPORT_MAIL + " for guidance. <BR> "
							+ "At this point it is necessary to restart the workbench. <BR><BR>"
							+ (data.getImportType() == ImporterData.IMPORTTYPE.MANUAL ?
							"Please note that you have chosen to force the import to be done with a specific importer, this might cause this error, consider using automatic import"
							: "")));

			memerror.setSize(320, 280);
			memerror.setTitle("Not enough memory");
			memerror.setLocationRelativeTo(getManager().getCurrentMainFrame());
			memerror.setModal(true);
			memerror.setVisible(true);
			getManager().getActionManager().getAction("exit_action").actionPerformed(new ActionEvent(this, 0, ""));
			System.exit(0);
		}// if
		// The dialog comes from the handler registered for the exception's class and is scheduled
		// on the event thread, so this returns false without waiting for it.
		Edt.execute(new Runnable() {
			public void run() {
				GuiExceptionHandler exceptionHandler = (GuiExceptionHandler) getManager()
						.getExceptionHandlerRegister().getHandler(e.getClass());
				exceptionHandler.showOperationFailedDialog(null, e, "Import failed",
						message);
			}// run()
		});

		return false;
	}// handleException()

	@Override
	public boolean handleUserException(final Exception e, File f, final String headline,
			final String details) {
		// Same pattern as handleException, using the headline and details given by the caller.
		Edt.execute(new Runnable() {
			public void run() {
				GuiExceptionHandler exceptionHandler = (GuiExceptionHandler) getManager()
						.getExceptionHandlerRegister().getHandler(e.getClass());
				exceptionHandler.showOperationFailedDialog(null, e, headline, details);
			}
		});
		return false;
	}// handleUserException()

	@Override
	public void handleWarnings(List<String> warnings, ImportPlugin importer) {
		for (String warning : warnings) {
			// Each warning gets its own message frame, 320 by 150, at x 30 and 220 above the main
			// frame's bottom; for example, a frame 900 high puts it at y 680.
			int fh = getManager().getMainFrame().getHeight();
			getManager().getMainFrame().postMessageFrame("Warning", warning, 30, fh - 220, 320, 150);
		}// for
	}// handleWarnings()

	@Override
	public List<String> getOutputReferences(ApplicationContext appContext) {
		// Without an importer, output references and messages are new empty lists, while getLogs
		// returns null.
		if (importer != null) {
			return importer.getOutputReferences(appContext);
		} else {
			return new LinkedList<String>();
		}// else
	}// getOutputReferences()

	@Override
	public AlgoLog getLogs(ApplicationContext appContext) {
		if (importer != null) {
			return importer.getLogs(appContext);
		} else {
			return null;
		}// else
	}// getLogs()

	@Override
	public List<String> getMessages(ApplicationContext appContext) {
		if (importer != null) {
			return importer.getMessages(appContext);
		} else {
			return new LinkedList<String>();
		}// else
	}// getMessages()
}// ImporterProcess
