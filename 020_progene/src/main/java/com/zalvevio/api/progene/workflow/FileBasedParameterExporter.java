package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.workflow.ParameterisedWorkflow;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.free.gui.components.ClcFileExportChooser;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;

/**
 * A base class for parameter exporters that write to a file.
 */
public abstract class FileBasedParameterExporter implements WorkflowParameterExporter {

    protected final WorkbenchManager manager;

    private ClcFileFilter fileFilter;

    public FileBasedParameterExporter(WorkbenchManager workbenchManager) {
        this.manager = workbenchManager;
    }

    @Override
    public final void exportParameters(final ParameterisedWorkflow pWorkflow, final Activity activity) throws WorkflowParameterExportException {

        // The file is chosen before any work starts. Null means the dialog was cancelled or one of
        // the file checks failed.
        final File exportFile = getExportFile(pWorkflow.getWorkflow());

        if (exportFile == null) {
            // user discarded
            activity.setProgress(1.0);
            return;
        }

        // The worker cannot throw a checked exception out of Runnable.run, so the failure is
        // stored here and rethrown after the busy dialog returns.
        final AtomicReference<WorkflowParameterExportException> ex = new AtomicReference<WorkflowParameterExportException>(null);
        BusyDialog.showBusyMessageWithProgress("Export", manager.getCurrentMainFrame(), activity, new Runnable() {
            @Override
            public void run() {
                try {
                    exportToFile(pWorkflow, activity, exportFile);
                } catch (WorkflowParameterExportException e) {
                    ClcLogger.Workflow.error("failed to export parameters", e);
                    ex.set(e);
                } finally {
                    // Runs on both success and failure, so the activity always ends at 1.0.
                    activity.setProgress(1.0);
                }
            }
        });

        // Only an error recorded before showBusyMessageWithProgress returned is seen here.
        if (ex.get() != null) {
            throw ex.get();
        }
    }

    protected abstract void exportToFile(ParameterisedWorkflow pWorkflow, Activity activity, File exportFile) throws WorkflowParameterExportException;

    protected File getExportFile(Workflow workflow) {

        ClcFileExportChooser chooser = FileChooserFactory.getClcFileExportChooser("Export", null, workflow.getName());
        // Tracks the filter the user picks in the chooser. The suffix added on approval comes from
        // this field.
        chooser.addPropertyChangeListener("fileFilterChanged", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                fileFilter = (ClcFileFilter)evt.getNewValue();
            }
        });

        ClcFileFilter theFileFilter = getFileFilter();
        // When a filter is supplied, the accept-all option is removed, so only that filter is
        // offered.
        if (theFileFilter != null) {
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.addChoosableFileFilter(theFileFilter);
        }
        chooser.setMultiSelectionEnabled(false);
        chooser.showSaveDialog(manager.getCurrentMainFrame());

        File file;
        JFrame frame;
        if (chooser.userApproved()) {
            frame = manager.getCurrentMainFrame();
            if (chooser.userApproved()) {
                file = chooser.getSelectedFile();
                // The file is returned only if the existence check returns true and the
                // illegal-character check returns false. Otherwise null is returned, the same as a
                // cancel.
                if (ClcFileExportChooser.checkForFileExistance(frame, file) && !ClcFileExportChooser.checkIllegalChars(frame, file)) {
                    return fileFilter.ensureSuffix(chooser.getSelectedFile());
                }
            }
        }

        return null;
    }

    public String getName() {
        // The display name is the description of the subclass's file filter.
        return getFileFilter().getDescription();
    }

    protected abstract ClcFileFilter getFileFilter();

}
