/*
 * Collects a bug report through a two-step wizard, a subject and contact step followed by an
 * object-attachment step, and sends it when the wizard finishes. The constructor fills the
 * steps-to-reproduce text from the workbench action log. The creator sets the dialog, submission
 * URL, stack trace and attachment providers through the setters before finish runs, as
 * BugSubmitter.createWizardModel does. On finish the subject step's fields are read and a
 * ClcProcess is started that builds the attachments and calls BugSubmitter.submit. The zip export
 * of the chosen objects comes first, then each provider's attachments.
 */
package com.zalvevio.api.free.util.bugsubmission;

import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Dialog;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * Wizard model for receiving the parameters of submission of a bug. The
 * wizard model does the actual submission of entered data, once finished.
 *
 */
public class BugSubmitWizardModel extends ClcWizardModel {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "BugSubmitWizardModel");
    /**
     * Anonymous subject step that fixes the step ID, the settings key under which the email is
     * remembered, and the title. Its next() casts getModel() to this wizard type to move on to the
     * attach step.
     */
    private SubjectStepModel subjectStep = new SubjectStepModel() {
        @Override
        public String getUniqueStepID() {
            return "bug_subject";
        }

        @Override
        protected String userKey() {
            return "bug_email";
        }

        @Override
        public String getDescription() {
            return "Contact Support";
        }

        @Override
        public ClcWizardStepModel next() {
            return ((BugSubmitWizardModel) this.getModel()).getAttachStep();
        }
    };
    /**
     * Holds whether the user chose to attach objects and which ones. Released in cleanup().
     */
    private ClcObjectAttachStepModel attachStep = new ClcObjectAttachStepModel();
    private Dialog dialog;
    private URL bugURL;
    /**
     * Passed unchanged to the submission, so it stays null if setStackTrace is never called.
     */
    private String stackTrace;
    /**
     * A null list means only the exported objects, if any, are attached.
     */
    private List<BugSubmitter.BugSubmissionAttachmentsProvider> bugSubmissionAttachmentsProviders;

    /**
     * Each action log entry is appended followed by the platform line separator, including the
     * last one. For example, entries "open" and "save" on Unix give "open\nsave\n".
     */
    public BugSubmitWizardModel(WorkbenchManager manager, String helpPropertyId, List<? extends Throwable> throwables) {
        super(manager, helpPropertyId);
        List<String> aLog = manager.getActionManager().getActionLog();
        StringBuffer buf = new StringBuffer();
        String lineSep = Platform.getLineSeparator();
        Iterator<String> enume = aLog.iterator();
        while (enume.hasNext()) {
            String entry = enume.next();
            buf.append(entry).append(lineSep);
        }
        subjectStep.setStepsToReproduce(buf.toString());
    }

    /**
     * Finishing depends only on the subject step being committable, not on which steps have been
     * visited.
     */
    @Override
    public boolean isFinishable(ClcStack<ClcWizardStepModel> stepHistory) {
        return subjectStep.isCommitable();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        attachStep.cleanup();
    }

    @Override
    protected ClcWizardStepModel getFirstStep() {
        this.setFinishable(true);
        return subjectStep;
    }

    /**
     * Exports the objects into a temporary zip marked for deletion at JVM exit. Returns null after
     * logging any export or IO failure instead of throwing, and callers treat null as "no
     * attachment".
     */
    private static File createObjectFile(ExportPlugin exporter, final ClcObject[] objs) {
        try {
            File zipArchiveFile = File.createTempFile("clc_zip", ".zip");
            zipArchiveFile.deleteOnExit();
            //holds all export parameters
            Map<String, Object> properties = new HashMap<>();
            // The exporter receives the target file through the "file" property as well as the
            // stream.
            properties.put("file", zipArchiveFile);

            // The try-with-resources closes and flushes the stream before the file is returned, so
            // the zip is complete when it is reopened for reading.
            try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(zipArchiveFile))) {
                exporter.doExport(objs, os, properties, new ProgressMeasurer());
            }

            return zipArchiveFile;

        } catch (IOException | PersistenceException | ExportException | InterruptedException e) {
            LOGGER.error("Could not save objects: " + Arrays.toString(objs), e);
        }
        return null;
    }

    @Override
    public void finish() {
        super.finish();
        String email = subjectStep.getEmail();
        String product = subjectStep.getProductName();
        String version = subjectStep.getVersion();
        String fversion = subjectStep.getFrameworkVersion();
        String subject = subjectStep.getSubject();
        String steps = subjectStep.getStepsToReproduce();
        // Starts empty; attachFiles fills it inside the background process before submit is
        // called.
        List<AttachMent> attachMents = new ArrayList<>();
        executeSubmitProcess(attachMents, version, fversion, product, email, subject, steps, stackTrace);
        // The dialog is optional and is disposed after the process has been started.
        if (dialog != null) {
            dialog.dispose();
        }

    }

    private void executeSubmitProcess(List<AttachMent> attachMents, String version, String fversion, String product, String email, String subject, String steps, String stack) {
        // A process that cannot be suspended or stopped. Progress stays -1 until run() begins, and
        // the status text is what the process manager can display.
        ClcProcess sproc = new ClcProcess(super.getManager()) {
            private int progress = -1;
            private String status = "";

            public void cleanup() {
            }

            public boolean isSuspendable() {
                return false;
            }

            public boolean isStoppable() {
                return false;
            }

            public int getProgress() {
                return this.progress;
            }

            public String getDescription() {
                return "Send information to Support";
            }

            public String getDescToolTip() {
                return "";
            }

            public String getStatusDescription() {
                return status;
            }

            @Override
            public void run() {
                super.run();
                try {
                    String stacktrace = stack;
                    status = "creating archive";

                    // Progress moves 30 while attaching, 60 while submitting, and 100 in the
                    // finally block.
                    progress = 30;
                    boolean successfulAttachment = attachFiles(attachMents);

                    // When attaching failed, submission is skipped because attachFiles has already
                    // logged and shown the error.
                    if (successfulAttachment) {
                        status = "submitting";
                        progress = 60;

                        BugSubmitter.submit(version, fversion, product,
                                email, subject, steps, stacktrace, BugSubmitWizardModel.this.bugURL, attachMents);
                        status = "thanks!";
                        // Dialogs are posted to the Swing event thread with invokeLater rather
                        // than shown directly from run().
                        SwingUtilities.invokeLater(() -> ClcMessages.showInformation(BugSubmitWizardModel.this.getManager().getCurrentMainFrame(),
                                "Your feedback is important to us.\nThank you for submitting!",
                                "Information sent"));
                    }
                } catch (Exception e) {
                    // Reached when submit throws, including when the server does not answer "OK".
                    status = "cancelled by error";
                    String errorMessage = "An error occurred when submitting the error report. Please try again or contact Support through one of our other channels https://support.example/contact-support/";
                    handleError(e, errorMessage);
                } finally {
                    // Runs on success and on error alike, so the process always ends at 100 and
                    // stops.
                    progress = 100;
                    super.doStop();
                }
            }

            // Returns false after reporting the error. An AttachmentTooLargeException gets its own
            // message asking the user to resend without attachments, and any other exception gets
            // a generic one.
            private boolean attachFiles(List<AttachMent> attachMents) {
                boolean successfulAttachment = true;
                try {
                    BugSubmitWizardModel.this.addAttachments(attachMents);
                } catch (AttachmentTooLargeException e) {
                    status = "files are too large to attach";
                    successfulAttachment = false;
                    String errorMessage = "The selected files are too large to submit. Please re-submit only your message to Support, mentioning that the attachments were too large. Other ways to share your data will be provided.";
                    handleError(e, errorMessage);
                } catch (Exception e) {
                    status = "an error occurred while attaching files";
                    successfulAttachment = false;
                    String errorMessage = "Exception during bug attachment.";
                    handleError(e, errorMessage);
                }
                return successfulAttachment;
            }

            // Logs, shows an error dialog with no parent frame, and marks the process as
            // terminated by error.
            private void handleError(Exception e, String errorMessage) {
                LOGGER.error(errorMessage, e);
                SwingUtilities.invokeLater(() -> ClcMessages.showError(null, "Submit Error", errorMessage, e, null));
                super.setTerminationReason(ClcProcess.TerminationReason.ERROR_OCCURRED);
            }
        };
        // The process is registered with the process manager before it is started.
        super.getManager().getProcessManager().addProcess(sproc);
        sproc.start();
    }

    /**
     * Makes a string out of the stack trace of the throwable given as
     * argument.
     *
     * @param throwable
     * @return
     */
    public static String createStackTraceString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        // Auto-flush is on, and closing the StringWriter has no effect, so the ignored IOException
        // does not change the result.
        PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        pw.close();
        try {
            sw.close();
        } catch (IOException e) {
        }
        return sw.toString();
    }

    /**
     * Exports the selected objects to a zip archive and adds it as an
     * attachment, followed by the attachments of the registered providers.
     *
     * @param attachments
     * @throws Exception
     */
    protected void addAttachments(List<AttachMent> attachments) throws Exception {
        // The zip is built only when the user ticked attach and picked at least one object.
        // Provider attachments are added in every case.
        if (attachStep.getDoAttach()) {
            ClcObject[] objs = attachStep.getObjectList();
            if (objs != null && objs.length > 0) {
                // The zip exporter is looked up by its plugin name "zip".
                ExportPlugin zipExporter = getManager().getExportPluginManager().getExportPlugin("zip");
                addAttachments(zipExporter, objs, attachments);
            }
        }
        addAdditionalAttachments(attachments);
    }

    private void addAdditionalAttachments(List<AttachMent> attachments) {
        if (bugSubmissionAttachmentsProviders != null) {
            for (BugSubmitter.BugSubmissionAttachmentsProvider provider : bugSubmissionAttachmentsProviders) {
                List<AttachMent> additionalAttachments = provider.getAttachmentsForBugSubmission();
                attachments.addAll(additionalAttachments);
            }
        }
    }

    /**
     * Nothing is added when the export returned null, and a FileNotFoundException is only logged.
     * An OutOfMemoryError is turned into AttachmentTooLargeException. The FileInputStream opened
     * here is closed by BugSubmitter.submit in its finally block.
     */
    static void addAttachments(ExportPlugin exporter, final ClcObject[] objs, List<AttachMent> attachments) throws AttachmentTooLargeException {
        File file = createObjectFile(exporter, objs);
        try {
            if (file != null) {
                AttachMent attachment = new AttachMent(new FileInputStream(file), file.getName());
                attachments.add(attachment);
            }
        } catch (FileNotFoundException e) {
            LOGGER.warn("Could not add attachments");
        } //running out of memory means the attachment is too large
        catch (OutOfMemoryError e) {
            throw new AttachmentTooLargeException(e);
        }
    }

    /**
     * Wraps only an OutOfMemoryError, so attachFiles can tell a too-large attachment apart from
     * other failures.
     */
    static class AttachmentTooLargeException extends Exception {

        private static final long serialVersionUID = 1L;

        public AttachmentTooLargeException(OutOfMemoryError e) {
            super(e);
        }
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    @Override
    public String getDescription() {
        return "Contact Support";
    }

    /**
     * Methods to permit other classes to access these steps post-assembly.
     *
     * @return
     */
    SubjectStepModel getSubjectStep() {
        return subjectStep;
    }

    ClcObjectAttachStepModel getAttachStep() {
        return attachStep;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public void setBugSubmissionURL(URL bugSubmissionURL) {
        this.bugURL = bugSubmissionURL;
    }

    /**
     * Stored as given; createWizardModel passes a copy of the static registry here.
     */
    public void setBugSubmissionAttachmentsProviders(List<BugSubmitter.BugSubmissionAttachmentsProvider> bugSubmissionAttachmentsProviders) {
        this.bugSubmissionAttachmentsProviders = bugSubmissionAttachmentsProviders;
    }
}
