/*
 * Sends bug reports to the server through a form panel of hidden fields attached to the page root.
 * The constructor sets the form's action and method, adds hidden inputs for the session id and
 * each report field, and installs a completion handler. submitOrDownloadBugreport stores the
 * callback, fills every field and submits. When the response arrives, the handler checks it for
 * the servlet-exception marker. If the marker is present, the text after it goes to callFailed, or
 * to an alert when no callback is set. Otherwise the whole response goes to callOk, or to an
 * alert. The callback field is shared between the last submit and the handler.
 */
package com.zalvevio.client.thin.gui.bugsubmission;

import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.model.PostParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FormHandler;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.FormSubmitCompleteEvent;
import com.google.gwt.user.client.ui.FormSubmitEvent;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

public class BugSubmissionForm {

    /**
     * Holds the hidden inputs; its response comes back through the handler installed in the
     * constructor.
     */
    private FormPanel formPanel;
    private Hidden sessionID;
    private Hidden bugSubIncludecomprehensivejobnodeinfo;
    private Hidden bugSubDownloadSystemInformation;
    private Hidden bugSubSubmitSystemInformation;
    private Hidden bugSubStacktrace;
    private Hidden bugSubErrordescription;
    /**
     * Set on each submit and read when the response arrives; a second submit before the first
     * completes replaces it.
     */
    private CallBack callBack;
    private Hidden bugSubUserEmail;

    /**
     * Entry 0 is appended to the module base URL as the form action; entry 1 is the form method.
     */
    private static final String[] STRINGS;

    // Decodes the XOR-encoded string table holding the form action and method.
    static {
        String[] decoded = new String[2];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextState = -1;
        decode: while (true) {
            int state = nextState;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            if (length <= 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int cursor = pos;
                    while (true) {
                        char ch = work[cursor];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 62;
                                break;
                            case 1:
                                key = 56;
                                break;
                            case 2:
                                key = 20;
                                break;
                            case 3:
                                key = 126;
                                break;
                            default:
                                key = 19;
                                break;
                        }
                        work[cursor] = (char) (ch ^ key);
                        pos++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        cursor = limit;
                    }
                    phase = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    String value = new String(buffer).intern();
                    int cursor = limit;
                    // State -1 stores slot 0 and moves to state 0, which stores slot 1 and
                    // publishes the table.
                    switch (state) {
                        case 0:
                            target[index] = value;
                            STRINGS = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextState = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }

    /**
     * callOk receives the whole response text; callFailed receives only the text after the
     * servlet-exception marker.
     */
    public interface CallBack {
        void callOk(String s);

        void callFailed(String s);
    }

    public BugSubmissionForm() {
        formPanel = new FormPanel();
        formPanel.setAction(GWT.getModuleBaseURL() + STRINGS[0]);

        formPanel.setMethod(STRINGS[1]);
        // The PostParameters constants become the request parameter names the server reads.
        sessionID = new Hidden(PostParameters.SESSION_ID);
        bugSubIncludecomprehensivejobnodeinfo = new Hidden(PostParameters.BUG_SUB_INCLUDECOMPREHENSIVEJOBNODEINFO);
        bugSubDownloadSystemInformation = new Hidden(PostParameters.BUG_SUB_DOWNLOAD_SYSTEM_INFORMATION);
        bugSubSubmitSystemInformation = new Hidden(PostParameters.BUG_SUB_SUBMIT_SYSTEM_INFORMATION);
        bugSubStacktrace = new Hidden(PostParameters.BUG_SUB_STACKTRACE);
        bugSubErrordescription = new Hidden(PostParameters.BUG_SUB_ERRORDESCRIPTION);
        bugSubUserEmail = new Hidden(PostParameters.BUG_SUB_USER_EMAIL);

        // A FormPanel holds one widget, so all hidden inputs are grouped in this panel.
        VerticalPanel panel = new VerticalPanel();
        panel.add(sessionID);
        panel.add(bugSubIncludecomprehensivejobnodeinfo);
        panel.add(bugSubDownloadSystemInformation);
        panel.add(bugSubSubmitSystemInformation);
        panel.add(bugSubStacktrace);
        panel.add(bugSubErrordescription);
        panel.add(bugSubUserEmail);

        formPanel.setWidget(panel);

        formPanel.addFormHandler(new FormHandler() {
            @Override
            public void onSubmit(FormSubmitEvent event) {
            }

            @Override
            public void onSubmitComplete(FormSubmitCompleteEvent event) {
                String results = event.getResults();

                // A response of the form "prefix" + marker + "msg" yields indexOf at the marker
                // start, and s becomes "msg".
                int indexOf = results.indexOf(ServiceException.ERROR_KEY_FOR_SERVLET_EXCEPTION_PRESENT);
                if (indexOf > -1) {

                    String s = results.substring(indexOf + ServiceException.ERROR_KEY_FOR_SERVLET_EXCEPTION_PRESENT.length());


                    // Without a callback, the message is shown to the user in an alert.
                    if (callBack == null) {
                        Window.alert(s);
                    } else {
                        callBack.callFailed(s);
                    }
                } else {
                    if (callBack == null) {

                        Window.alert(results);
                    } else {
                        callBack.callOk(results);
                    }
                }
            }
        });
        // Attached to the page root so the form is part of the document and can be submitted; each
        // instance adds another form.
        RootPanel.get().add(formPanel);
    }

    /**
     * Passes a null callback, so the result of this call ends up in an alert.
     */
    public void submitOrDownloadBugreport(
            boolean includeJobNodeInfo,
            boolean downloadSystemInfo,
            boolean submitSystemInfo,
            String stacktrace,
            String userEmail,
            String errorDescription) {

        submitOrDownloadBugreport(
                includeJobNodeInfo,
                downloadSystemInfo,
                submitSystemInfo,
                stacktrace,
                userEmail, errorDescription,
                null);
    }

    public void submitOrDownloadBugreport(
            boolean includeJobNodeInfo,
            boolean downloadSystemInfo,
            boolean submitSystemInfo,
            String stacktrace,
            String userEmail,
            String errorDescription,
            CallBack callBack) {

        // Stored before submitting so the completion handler routes this request's result here.
        this.callBack = callBack;

        // The session id is read at submit time, not when the form was built.
        sessionID.setValue(LoginManager.getManager().getSessionID());

        // Booleans are sent as the strings "true" or "false".
        bugSubIncludecomprehensivejobnodeinfo.setValue(Boolean.toString(includeJobNodeInfo));
        bugSubDownloadSystemInformation.setValue(Boolean.toString(downloadSystemInfo));
        bugSubSubmitSystemInformation.setValue(Boolean.toString(submitSystemInfo));
        bugSubStacktrace.setValue(stacktrace);
        bugSubUserEmail.setValue(userEmail);
        bugSubErrordescription.setValue(errorDescription);

        // Returns at once; the result arrives later through onSubmitComplete.
        formPanel.submit();
    }
}
