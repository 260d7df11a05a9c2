/*
 * Runs one import as a workbench process, either by giving the whole ImporterData to the server
 * import executer or by importing each local file through an ImportTaskRunner. The runner is
 * created only in the local branch of run. Until then, progress, status, stop, suspend, resume and
 * the output, log and message getters fall back to defaults. The runner receives this process as
 * its ImportCallbacks, so shouldImport, onError and importEntries answer for it. Server imports
 * report status through statusText and cannot be stopped or suspended.
 */
package com.zalvevio.plugins.actions.importer;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.OutputReference;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.actions.ImporterData;
import com.zalvevio.api.free.actions.ServerImportExecuterManager;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.MemoryUtil;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.ImportCallbacks;
import com.zalvevio.baseimplementation.ImportTaskRunner;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;

import org.slf4j.Logger;

final class ImporterProcess extends ClcProcess implements ImportCallbacks, OutputReference {
    private static final Logger LOG = ClcLogger.getLogger(ClcLogger.Core, "ImporterProcess");
    private final WorkbenchManager workbenchManager;
    private final ImporterData importerData;
    /**
     * Null until run takes the local branch, which is why every method that uses it checks for
     * null first.
     */
    private ImportTaskRunner worker;
    /**
     * Null means the user has not been asked yet; the first answer is cached, so it applies to
     * every later file in this process.
     */
    private Boolean importNgsFiles;
    /**
     * Only set on the server branch of run, so it stays null before the upload starts.
     */
    private String statusText;

    ImporterProcess(WorkbenchManager workbenchManager, ImporterData importerData) {
        super(workbenchManager);
        this.workbenchManager = workbenchManager;
        this.importerData = importerData;
        this.setIcon(new DefaultClcIcon("actions/next_folder"));
    }

    public void cleanup() {
    }

    public int getProgress() {
        return this.worker == null ? 0 : this.worker.getProgress();
    }

    /**
     * Checks in order: the runner's own status, then the server upload text, else a fixed
     * placeholder.
     */
    public String getStatusDescription() {
        if(this.worker != null) {
            return this.worker.getStatusDescription();
        } else if(this.importerData.isExecuteOnServer()) {
            return this.statusText;
        } else {
            return "Initializing";
        }
    }

    public String getDescription() {
        return this.importerData.isExecuteOnServer()?"Import uploader":"Import";
    }

    public String getDescToolTip() {
        return "tooltip";
    }

    public boolean isStoppable() {
        return !this.importerData.isExecuteOnServer();
    }

    /**
     * Forwards the stop to the runner before the base class; run also calls this when it ends, so
     * it runs even without a user request.
     */
    public void doStop() {
        if(this.worker != null) {
            this.worker.stop();
        }

        super.doStop();
    }

    public void doSuspend() {
        if(this.worker != null) {
            this.worker.setSuspended(true);
        }

        super.doSuspend();
    }

    public void doResume() {
        if(this.worker != null) {
            this.worker.setSuspended(false);
        }

        super.doResume();
    }

    public boolean isSuspendable() {
        return !this.importerData.isExecuteOnServer();
    }

    /**
     * Does its work only while the data is flagged finished, and clears that flag first, so a
     * second run on the same data does nothing unless the flag is set again.
     */
    public void run() {
        super.run();
        if(this.importerData.isFinished()) {
            this.importerData.setFinished(false);
            if(this.importerData.isExecuteOnServer()) {
                this.statusText = "Uploading";
                // The call blocks, so the status reads "Uploading" until importFiles returns.
                ServerImportExecuterManager.getExecuter().importFiles(this.importerData);
                this.statusText = "Done uploading";
            } else {
                this.worker = new ImportTaskRunner(this.getWorkbenchManager(), this);
                // If no persistence structures are given, no file is imported and the termination
                // reason is left as it was; otherwise only the first structure is used.
                if(this.importerData.getStorePersistenceStructures() != null) {
                    PersistenceStructure persistenceStructure = this.importerData.getStorePersistenceStructures()[0];
                    // The local import type picks the mode: MANUAL passes the chosen importer,
                    // EXTERNAL sets useExternal, AUTO sets autoOnly; any other value leaves a null
                    // importer and both flags false.
                    ImportPlugin importPlugin = this.importerData.getLocalImportType() == ImporterData.IMPORTTYPE.MANUAL?this.importerData.getImporter():null;
                    boolean useExternal = this.importerData.getLocalImportType() == ImporterData.IMPORTTYPE.EXTERNAL;
                    boolean autoOnly = this.importerData.getLocalImportType() == ImporterData.IMPORTTYPE.AUTO;
                    // One non-null result is enough. With three files where only the second
                    // returns a list, the import still counts as a success. An empty file array
                    // leaves success false.
                    boolean success = false;
                    File[] localFiles = this.importerData.getLocalFiles();
                    int fileCount = localFiles.length;

                    for(int index = 0; index < fileCount; ++index) {
                        File source = localFiles[index];
                        List elems = this.worker.importFile(source, importPlugin, useExternal, autoOnly, persistenceStructure);
                        if(elems != null) {
                            success = true;
                        }
                    }

                    if(!success) {
                        this.setTerminationReason(ClcProcess.TerminationReason.ERROR_OCCURRED);
                    }
                }
            }

            // Ends the process on both branches once the import or upload returns.
            this.doStop();
        }

    }

    final WorkbenchManager getWorkbenchManager() {
        return this.workbenchManager;
    }

    /**
     * Outside NGS products this always answers true without asking. Otherwise the first call shows
     * a confirm dialog, and a return value of 3 makes this and all later calls return false. The
     * file is used only in the prompt text.
     */
    public boolean shouldImport(File file) {
        if(this.importNgsFiles == null) {
            if(!ProgramInfo.isNgsProduct()) {
                this.importNgsFiles = Boolean.TRUE;
            } else if(ClcMessages.showConfirm(this.getWorkbenchManager().getCurrentMainFrame(), "The file " + file.getName() + " seems to contain high-throughput sequencing data. This kind of data should be imported using one of the specialized import actions." + Platform.getLineSeparator() + "Skip this file and all files like it?", "Special data", 0, ClcMessages.getDimensionForLongMessage(), null) == 3) {
                this.importNgsFiles = Boolean.FALSE;
            } else {
                this.importNgsFiles = Boolean.TRUE;
            }
        }

        return this.importNgsFiles.booleanValue();
    }

    /**
     * Out-of-memory is recognised only when it is the cause of the exception, not the exception
     * itself. Every other error queues the failure dialog and returns false.
     */
    public boolean onError(Exception e, File file, String message) {
        // Out of memory: tell the user, then shut the workbench down.
        if(e.getCause() instanceof OutOfMemoryError) {
            // A failure while collecting garbage is only logged, so the memory dialog is still
            // shown.
            try {
                MemoryUtil.runGC();
            } catch (Exception gcException) {
                LOG.error("", gcException);
            }

            ClcDialog dialog = new ClcDialog(this.getWorkbenchManager().getCurrentMainFrame(), "OK", null, null);

            StringBuilder sb;
            String note;
            try {
                sb = (new StringBuilder()).append("<html>Could not import file since the application is out of memory.<BR> Please contact ").append(StringResources.SUPPORT_MAIL).append(" for guidance. <BR> At this point it is necessary to restart the workbench. <BR><BR>");
                // The extra note depends on getImportType, while run chooses the mode from
                // getLocalImportType.
                if(this.importerData.getImportType() == ImporterData.IMPORTTYPE.MANUAL) {
                    note = "Please note that you have chosen to force the import to be done with a specific importer, this might cause this error, consider using automatic import";
                } else {
                    note = "";
                }
            } catch (Exception messageException) {
                throw messageException;
            }

            dialog.setComponent(new JLabel(sb.append(note).toString()));
            dialog.setSize(320, 280);
            dialog.setTitle("Not enough memory");
            dialog.setLocationRelativeTo(this.getWorkbenchManager().getCurrentMainFrame());
            dialog.setModal(true);
            // The dialog is modal, so the exit action and System.exit wait until the user closes
            // it, and the method does not return on this path.
            dialog.setVisible(true);
            WorkbenchManager bm = this.getWorkbenchManager();
            bm.getActionManager().getAction("exit_action").actionPerformed(new ActionEvent(this, 0, ""));
            System.exit(0);
        }

        // The failure dialog is passed to Edt.execute rather than built on this thread.
        Edt.execute(new ImportFailureTask(this, e, message));
        return false;
    }

    public void importEntries(List<String> dir, ImportPlugin plugin) {
        for(String filename : dir) {
            int y = this.getWorkbenchManager().getMainFrame().getHeight();
            // Each entry gets its own "Warning" frame placed 220 pixels above the main frame's
            // bottom edge; with a height of 900 it sits at x 30, y 680, sized 320 by 150.
            this.getWorkbenchManager().getMainFrame().postMessageFrame("Warning", filename, 30, y - 220, 320, 150);
        }

    }

    public List<String> getOutputReferences(ApplicationContext applicationContext) {
        // A new empty list is returned when no local runner exists, for example after a server
        // upload.
        return this.worker != null?this.worker.getOutputReferences(applicationContext):new LinkedList();
    }

    public AlgoLog getLogs(ApplicationContext applicationContext) {
        return this.worker != null?this.worker.getLogs(applicationContext):null;
    }

    public List<String> getMessages(ApplicationContext applicationContext) {
        return (List)(this.worker != null?this.worker.getMessages(applicationContext):new LinkedList());
    }

    public List<ThinException> getServerExceptions() {
        return Collections.emptyList();
    }
}
