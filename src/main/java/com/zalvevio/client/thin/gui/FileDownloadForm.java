package com.zalvevio.client.thin.gui;

import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.model.PostParameters;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * A hidden form that fetches the file an export process wrote: it posts the session and the id
 * of the terminated export process to the download servlet, and the browser saves what it sends.
 * The form posts to the module's base address: the servlet's own path is not given in the tree.
 */
public class FileDownloadForm extends FormPanel {

    private final Hidden sessionId = new Hidden(PostParameters.SESSION_ID);
    private final Hidden processId = new Hidden(PostParameters.DOWNLOAD_FORM_ELEMENT_NAME_TERMINATED_EXPORT_PROCESS_ID);

    public FileDownloadForm() {
        super();
        setAction(GWT.getModuleBaseURL());
        setMethod(METHOD_POST);
        VerticalPanel panel = new VerticalPanel();
        panel.add(sessionId);
        panel.add(processId);
        setWidget(panel);
    }

    /**
     * Downloads the file of the given terminated export process. A form is only sent from the
     * page, so one whose panel is not shown moves to the page first.
     */
    public void download(String terminatedExportProcessId) {
        if (!isAttached()) {
            RootPanel.get().add(this);
        }
        sessionId.setValue(LoginManager.getManager().getSessionID());
        processId.setValue(terminatedExportProcessId);
        submit();
    }
}
