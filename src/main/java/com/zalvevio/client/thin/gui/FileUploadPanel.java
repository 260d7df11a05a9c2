/*
 * Keeps a multipart upload form in step with the tree selection and follows the import processes
 * an upload starts. Selecting a folder fills hidden fields with its object and persistence model
 * ids and enables the button. Submitting posts the file, the chosen format and the session to the
 * module base address. The text the server returns is searched for an error marker, or for process
 * ids between start and end tags. The ids go into runningProcesses, which a repeating timer polls;
 * when the last one is done, the selected subtree is loaded again.
 */
package com.zalvevio.client.thin.gui;

import com.zalvevio.client.thin.gui.admin.templatecommand.subeditors.ImportFormatListBox;
import com.zalvevio.client.thin.gui.editors.ClcProgressBar;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceFacade;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.PostParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.TreeListener;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * The import tab: a file of the user's is uploaded, in the chosen import format, into the folder
 * selected in the tree. The server answers with the ids of the import processes it started; the
 * progress bar follows them, and the folder is loaded again when they are done.
 */
@SuppressWarnings("deprecation")
public class FileUploadPanel extends VerticalPanel implements TreeListener {

    /**
     * Period of the repeating progress timer. Each tick sends one request per running process
     * without waiting for earlier answers.
     */
    private static final int CHECK_INTERVAL_MILLISECONDS = 2000;

    private final FormPanel form = new FormPanel();
    private final FileUpload fileUpload = new FileUpload();
    private final ImportFormatListBox formatBox = new ImportFormatListBox(false, null);
    private final Hidden sessionId = new Hidden(PostParameters.SESSION_ID);
    /**
     * These two hidden fields are named with plain literals, unlike the ones whose names come from
     * PostParameters; the form posts them under these names.
     */
    private final Hidden selectedTreeItem = new Hidden("selectedTreeItem");
    private final Hidden selectedPersistenceModel = new Hidden("selectedPersistenceModel");
    private final Label destination = new Label();
    private final Label message = new Label();
    private final Button uploadButton = new Button("Import");
    /**
     * Ranges from 0 to 100. It shows the progress of whichever process answered last, not an
     * average.
     */
    private final ClcProgressBar progressBar = new ClcProgressBar(0, 100, 0);
    /**
     * Ids of the import processes still being followed. Ids are added only in handleResults and
     * removed when a process is done, when its poll fails, or by stopProgressBar.
     */
    private final List<String> runningProcesses = new ArrayList<String>();
    private ModelTree modelTree;
    /**
     * Non-null exactly while processes are being followed. Callbacks check it to drop answers that
     * arrive after stopProgressBar.
     */
    private Timer progressTimer;

    public FileUploadPanel() {
        super();
        form.setAction(GWT.getModuleBaseURL());
        // Multipart encoding is what lets the file field carry the file's content.
        form.setEncoding(FormPanel.ENCODING_MULTIPART);
        form.setMethod(FormPanel.METHOD_POST);
        fileUpload.setName(PostParameters.UPLOAD_FORM_ELEMENT_NAME_FILE);
        formatBox.setName(PostParameters.UPLOAD_FORM_ELEMENT_NAME_IMPORT_PLUGIN);
        // The format list is filled from the server when the panel is built.
        formatBox.populateFromServer();

        VerticalPanel fields = new VerticalPanel();
        fields.add(sessionId);
        fields.add(selectedTreeItem);
        fields.add(selectedPersistenceModel);
        fields.add(destination);
        fields.add(fileUpload);
        fields.add(formatBox);
        fields.add(uploadButton);
        form.setWidget(fields);

        // Disabled until a folder is selected, because the hidden folder fields are empty before
        // that.
        uploadButton.setEnabled(false);
        uploadButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // With no file chosen the name is null or empty, so nothing is posted.
                if (fileUpload.getFilename() == null || fileUpload.getFilename().length() == 0) {
                    message.setText("Choose a file to import");
                    return;
                }
                // The session is read at click time rather than in the constructor, so the current
                // session is sent.
                sessionId.setValue(LoginManager.getManager().getSessionID());
                uploadButton.setEnabled(false);
                message.setText("Uploading " + fileUpload.getFilename());
                form.submit();
            }
        });
        form.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
            @Override
            public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
                // Enables the button again only if a folder is still selected, since the selection
                // may have changed during the upload.
                uploadButton.setEnabled(selectedTreeItem.getValue().length() > 0);
                handleResults(event.getResults());
            }
        });

        progressBar.setVisible(false);
        add(form);
        add(message);
        add(progressBar);
    }

    public void setModelTree(ModelTree modelTree) {
        this.modelTree = modelTree;
        onTreeItemSelected(modelTree == null ? null : modelTree.getLastSelectedItem());
    }

    private void handleResults(String results) {
        // A null answer ends the upload quietly and clears the message.
        if (results == null) {
            message.setText("");
            return;
        }
        int error = results.indexOf(ServiceException.ERROR_KEY_FOR_SERVLET_EXCEPTION_PRESENT);
        if (error > -1) {
            // Everything after the error marker becomes the message. Example: if the marker starts
            // at index 10 and is 5 characters long, the text from index 15 on is shown.
            message.setText(results.substring(error + ServiceException.ERROR_KEY_FOR_SERVLET_EXCEPTION_PRESENT.length()));
            return;
        }
        int start = results.indexOf(PostParameters.PROCESS_ID_PRESENT_START_TAG);
        // Text before the first start tag is shown as the message; if there is no tag, the whole
        // answer is shown.
        message.setText(start > -1 ? results.substring(0, start) : results);
        // Example: for "ok" followed by START a END START b END, the ids a and b are added in that
        // order. A start tag with no later end tag ends the scan and that id is dropped.
        while (start > -1) {
            int idStart = start + PostParameters.PROCESS_ID_PRESENT_START_TAG.length();
            int end = results.indexOf(PostParameters.PROCESS_ID_PRESENT_END_TAG, idStart);
            if (end < 0) {
                break;
            }
            runningProcesses.add(results.substring(idStart, end));
            // Searching from end moves past the id just read, so the loop always advances.
            start = results.indexOf(PostParameters.PROCESS_ID_PRESENT_START_TAG, end);
        }
        if (!runningProcesses.isEmpty()) {
            // Ids from an earlier upload that are still running are kept, so a second upload joins
            // the same list and timer.
            startProgressBar();
        }
    }

    private void startProgressBar() {
        // A timer that is already running simply picks up the new ids; the bar is not reset.
        if (progressTimer != null) {
            return;
        }
        progressBar.setProgress(0);
        progressBar.setVisible(true);
        progressTimer = new Timer() {
            @Override
            public void run() {
                checkProgress();
            }
        };
        progressTimer.scheduleRepeating(CHECK_INTERVAL_MILLISECONDS);
    }

    private void checkProgress() {
        // Iterates over a copy because answers, which arrive later, remove ids. If a poll takes
        // longer than the period, the same id can get two answers.
        for (final String processId : new ArrayList<String>(runningProcesses)) {
            ServiceLocator.getProcessService().getSessionProcess(LoginManager.getManager().getSessionID(), processId,
                    new AsyncCallback<ClcProcessReflection>() {

                        @Override
                        public void onSuccess(ClcProcessReflection result) {
                            if (progressTimer == null) {
                                return;
                            }
                            progressBar.setProgress(result.getProgress());
                            if (result.isDone()) {
                                processDone(processId);
                            }
                        }

                        @Override
                        public void onFailure(Throwable caught) {
                            if (progressTimer != null) {
                                message.setText(caught.getMessage());
                                runningProcesses.remove(processId);
                                if (runningProcesses.isEmpty()) {
                                    stopProgressBar();
                                }
                            }
                        }
                    });
        }
    }

    private void processDone(String processId) {
        // remove returns false for an id that has already been handled, so a done answer that
        // arrives twice is cleaned up only once.
        if (!runningProcesses.remove(processId)) {
            return;
        }
        // The finished process is removed on the server without waiting for an answer.
        ServiceFacade.getFacade().doRemoveTerminatedProcessSilent(processId);
        if (runningProcesses.isEmpty()) {
            stopProgressBar();
            message.setText("");
            if (modelTree != null) {
                // The subtree is reloaded once, when every followed process is done, not after
                // each one.
                modelTree.reLoadLastSelectedSubTree();
            }
        }
    }

    /**
     * Stops following the import processes.
     */
    public void stopProgressBar() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        // Forgets every followed id; this method removes nothing on the server.
        runningProcesses.clear();
        progressBar.setVisible(false);
    }

    @Override
    public void onTreeItemSelected(TreeItem item) {
        Object userObject = item == null ? null : item.getUserObject();
        // Only a folder with an object reference is a valid destination. Any other item, or no
        // item at all, clears the fields and disables the button.
        if (userObject instanceof CLCTreeItem && ((CLCTreeItem) userObject).isFolder()
                && ((CLCTreeItem) userObject).getObjectReference() != null) {
            CLCTreeItem folder = (CLCTreeItem) userObject;
            selectedTreeItem.setValue(folder.getObjectReference().getClcObjectId());
            selectedPersistenceModel.setValue(folder.getObjectReference().getPersistenceModelId());
            destination.setText("Import into " + folder.getTitle());
            uploadButton.setEnabled(true);
        } else {
            selectedTreeItem.setValue("");
            selectedPersistenceModel.setValue("");
            destination.setText("Select a folder to import into");
            uploadButton.setEnabled(false);
        }
    }

    @Override
    public void onTreeItemStateChanged(TreeItem item) {
    }
}
