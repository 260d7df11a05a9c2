/*
 * Builds and shows a dialog that gathers a bug report (an optional email, a free-text description,
 * an optional stack trace and a checkbox choice) and hands it to a BugSubmissionForm to be
 * submitted or downloaded. The constructors build the widget tree and register the dialog with the
 * LoginManager so that a successful logout hides it. Both action buttons set the download and
 * submit flags before createReport runs, and setButtonsEnabled reads the download flag to pick
 * between a status line and a separate information dialog. One shared callback re-enables the
 * buttons and closes or reports. All visible texts come from a static table filled in the class
 * initializer.
 */
package com.zalvevio.client.thin.gui.bugsubmission;

import com.zalvevio.client.thin.gui.dialogs.ConfirmationDialog;
import com.zalvevio.client.thin.gui.dialogs.PopUp;
import com.zalvevio.client.thin.gui.images.BusyImage;
import com.zalvevio.client.thin.gui.images.EnablealbleImage;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.ILogoutListener;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.useragent.UserAgent;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 *
 * Dialog shown when user wishes to submit report of ThinClient Bug
 */
public class BugSubmitDialog extends DialogBox implements ILogoutListener {
    private Button submitButton;
    private Button cancelButton;
    private VerticalPanel rootPanel;
    private HorizontalPanel buttonsPanel;
    private VerticalPanel advPanel;
    private HorizontalPanel statusPanel;
    /**
     * An empty value means no trace was supplied: init then picks the other heading, and
     * createAdvPanel leaves out the stack section.
     */
    private String stackTrace;
    private TextArea errorDesc;
    private Button downlButton;
    /**
     * The two action buttons set download and submit together, one true and one false, just before
     * createReport; both stay false until the first click, and setButtonsEnabled reads download
     * again later.
     */
    private boolean download;
    private boolean submit;
    private CheckBox includecomprehensivejobnodeinfo;
    /**
     * Created once in init and reused for every report sent from this dialog.
     */
    private BugSubmissionForm.CallBack callBack;
    private HTML status;
    private EnablealbleImage submitBusyImage;
    private TextBox userEmail;
    /**
     * Indexed 0 to 19 throughout the class; filled by the static initializer before any instance
     * can exist.
     */
    private static final String[] strings;

    /**
     * A non-empty trace adds a collapsible stack section and selects the trace-specific heading; a
     * trace containing a newline is rendered as HTML, otherwise as a plain label.
     */
    public BugSubmitDialog(String stackTraceInformation) {
        this.stackTrace = stackTraceInformation;
        init();
    }

    public BugSubmitDialog() {
        this.stackTrace = "";
        init();
    }

    /**
     * stackTrace must already be set, because createAdvPanel and the heading choice both read it;
     * status and submitBusyImage are created first because setButtonsEnabled writes to them.
     */
    private void init() {
        statusPanel = new HorizontalPanel();
        userEmail = new TextBox();
        userEmail.setWidth(strings[16]);
        submitBusyImage = new BusyImage();
        submitBusyImage.setEnabled(true);
        status = new HTML();

        // Made before any button exists, so a click can never hand a null callback to
        // BugSubmissionForm.
        callBack = createCallBack();
        super.setAnimationEnabled(true);
        super.setText(strings[13]);
        download = false;
        submit = false;

        rootPanel = new VerticalPanel();
        advPanel = createAdvPanel();

        Grid gridRoot = new Grid(1, 1);
        gridRoot.setWidget(0, 0, rootPanel);
        setWidget(gridRoot);

        // After this registration, logoutSucceeded hides the dialog when the session ends.
        LoginManager.getManager().addListener(this);


        cancelButton = createCancelBut();
        submitButton = createSubmitBut();
        downlButton = createDownlBut();

        buttonsPanel = new HorizontalPanel();
        buttonsPanel.setStyleName(strings[15]);

        // Button order depends on the platform: on Windows, submit comes first and cancel last;
        // elsewhere the order is reversed, with download in the middle either way.
        if (UserAgent.isWindows()) {
            buttonsPanel.add(submitButton);
            buttonsPanel.add(downlButton);
            buttonsPanel.add(cancelButton);
        } else {
            buttonsPanel.add(cancelButton);
            buttonsPanel.add(downlButton);
            buttonsPanel.add(submitButton);
        }

        statusPanel.add(submitBusyImage);
        statusPanel.add(status);

        HTML html = new HTML(strings[11]);
        rootPanel.add(html);
        html = new HTML(strings[17]);
        rootPanel.add(html);

        html = new HTML(strings[10]);
        rootPanel.add(html);
        rootPanel.add(userEmail);

        String reportHeading;
        // For example, a non-empty trace selects table entry 18 as the heading over the
        // description box; without one, entry 9 is used.
        if (!stackTrace.equals("")) {
            reportHeading = strings[18];
        } else {
            reportHeading = strings[9];
        }
        html = new HTML(reportHeading);
        rootPanel.add(html);
        this.errorDesc = new TextArea();
        errorDesc.setStyleName(strings[14]);

        rootPanel.add(errorDesc);


        // The advanced options, the checkbox and any stack trace, start collapsed under this
        // panel.
        DisclosurePanel disclosurePanel;
        disclosurePanel = new DisclosurePanel(strings[12]);
        disclosurePanel.setAnimationEnabled(true);
        disclosurePanel.setContent(advPanel);
        rootPanel.add(disclosurePanel);

        rootPanel.add(statusPanel);
        rootPanel.add(buttonsPanel);
        // center also shows the popup, so constructing an instance displays it at once.
        this.center();
    }

    @Override
    public void logoutFailed(Throwable caught) {
        //ignore
    }

    /**
     * Returning true never blocks a logout, even while a report is in progress.
     */
    @Override
    public boolean logoutImminent(CLCClientSession session) {
        //allow logout        
        return true;
    }

    @Override
    public void logoutSucceeded() {
        //be neat -> close dialog if open
        this.hide();
    }

    /**
     * Failure re-enables the buttons and keeps the dialog open with the reason in a popup, so the
     * user can retry. Success re-enables them, closes the dialog and shows a popup only when the
     * reason is non-empty.
     */
    private BugSubmissionForm.CallBack createCallBack() {
        return new BugSubmissionForm.CallBack() {

            @Override
            public void callFailed(String reason) {
                setButtonsEnabled(true);
                PopUp.showDialog(reason);

            }

            @Override
            public void callOk(String reason) {
                setButtonsEnabled(true);
                BugSubmitDialog.this.hide();
                if(!"".equals(reason)){
                    PopUp.showDialog(reason);
                }
            }
        };
    }

    /**
     * The checkbox starts checked, and its state is read only when a report is created; the stack
     * section is added only for a non-empty trace.
     */
    private VerticalPanel createAdvPanel() {
        VerticalPanel vertPanel = new VerticalPanel();
        includecomprehensivejobnodeinfo = new CheckBox(strings[1]);
        includecomprehensivejobnodeinfo.setChecked(true);
        includecomprehensivejobnodeinfo.setTitle(strings[3]);
        vertPanel.add(includecomprehensivejobnodeinfo);

        if (!this.stackTrace.equals("")) {
            //Stack disclosure panel
            DisclosurePanel stackDisclPanel = null;
            stackDisclPanel = new DisclosurePanel(strings[2]);
            stackDisclPanel.setAnimationEnabled(true);
            Widget w;
            // The newline test chooses the rendering: for "a\nb", indexOf returns 1, so
            // ExceptionHelper formats the trace into a left-aligned grid cell; for "abc", it
            // returns -1 and a plain Label is used.
            int cn = stackTrace.indexOf("\n");
            if (cn > -1) {
                //The html way
                Grid grA = new Grid(1, 1);
                grA.setHTML(0, 0, ExceptionHelper.stackTraceToHtml(stackTrace));
                grA.getCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_LEFT);
                w = grA;
            } else {
                //no newline -> plain label
                w = new Label(stackTrace);
            }
            stackDisclPanel.setContent(w);
            vertPanel.add(stackDisclPanel);
        }

        return vertPanel;
    }

    private Button createSubmitBut() {
        // Clearing download before createReport keeps setButtonsEnabled on the status-line path
        // and skips the close timer.
        Button submBut = new Button(strings[0]);
        submBut.addClickListener(new ClickListener() {

            public void onClick(Widget w) {

                download = false;
                submit = true;
                createReport();

            }
        });

        return submBut;
    }

    private Button createDownlBut() {
        // Setting download to true makes createReport hide this dialog, show the information
        // dialog and start the close timer.
        Button button = new Button(strings[19]);
        button.addClickListener(new ClickListener() {

            public void onClick(Widget w) {

                download = true;
                submit = false;
                createReport();
            }
        });


        return button;
    }

    /**
     * Buttons are disabled before the form is called so that a second click cannot start another
     * report; a new BugSubmissionForm is made each time, and its outcome arrives later through
     * callBack.
     */
    private void createReport() {
        setButtonsEnabled(false);

        BugSubmissionForm bsf = new BugSubmissionForm();
        //this sets a call-back -> gets called when gwt is ready from the call
        bsf.submitOrDownloadBugreport(includecomprehensivejobnodeinfo.isChecked(), download, submit, stackTrace, userEmail.getText(), errorDesc.getText(), callBack);

        // For downloads the dialog is also closed by the timer, whether or not the callback has
        // run yet.
        if (download) {
            createCloseTimer();
        }
    }

    /**
     * One-shot timer: after 5000 ms it re-enables the buttons and hides the dialog, leaving it
     * ready if shown again.
     */
    private void createCloseTimer() {
        int delay = 5000;
        // specify millisoconds delay.
        Timer t = new Timer() {

            public void run() {
                setButtonsEnabled(true);
                BugSubmitDialog.this.hide();
            }
        };
        t.schedule(delay);
    }

    /**
     * With true, the status text is cleared; with false, a download hides this dialog and opens an
     * information dialog, while a submit shows busy text in the status line. Either way, all three
     * buttons and the busy image end up with the enabled state b.
     */
    private void setButtonsEnabled(boolean b) {
        if (b) {
            status.setHTML("");
        } else {
            // Depends on the flag set by the clicked button, so the flags must be set before
            // createReport calls this method.
            if (download) {
                this.hide();
                ConfirmationDialog cd = new ConfirmationDialog();
                cd.showInformationDialog(null, null, strings[7], strings[8], strings[5]);
            } else {
                status.setHTML(strings[6]);

            }

        }

        submitButton.setEnabled(b);
        downlButton.setEnabled(b);
        cancelButton.setEnabled(b);
        submitBusyImage.setEnabled(b);
    }

    /**
     * Cancel only hides the dialog; it does not touch a report already handed to
     * BugSubmissionForm.
     */
    private Button createCancelBut() {
        Button cancBut = new Button(strings[4]);
        cancBut.addClickListener(new ClickListener() {

            public void onClick(Widget w) {

                BugSubmitDialog.this.hide();
            }
        });

        return cancBut;
    }

    // Decodes the string table used by this dialog.
    static {
        // slot is the next table index and step picks the switch case; starting at -1 sends the
        // first value to the default case, which fills slot 0, and each case k then fills slot
        // k+1, so slots 0 to 19 are filled in order.
        String[] table = new String[20];
        String[] target = table;
        int slot = 0;
        String encoded = "";
        int step = -1;
        decode:
        while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int ready;
            // When ready is 1, the loop first checks whether pos has reached limit; when it is 0,
            // it transforms one character at pos before checking.
            if (length <= 1) {
                ready = 0;
            } else {
                ready = 1;
            }
            while (true) {
                if (ready == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        // The key cycles every five positions through 14, 23, 82, 85 and 9; for
                        // example, the character at position 7 gives 7 % 5 = 2, so it is XORed
                        // with 82.
                        switch (pos % 5) {
                            case 0:
                                key = 14;
                                break;
                            case 1:
                                key = 23;
                                break;
                            case 2:
                                key = 82;
                                break;
                            case 3:
                                key = 85;
                                break;
                            default:
                                key = 9;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        // With a non-zero limit this break always runs, so each pass transforms
                        // exactly one character, then ready goes back to 1 and the length check
                        // repeats.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    ready = 1;
                    continue;
                }
                if (limit <= pos) {
                    // Interning makes equal texts share one instance; the value is then stored
                    // according to the current step.
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[slot] = value;
                            target = table;
                            slot = 2;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            target[slot] = value;
                            target = table;
                            slot = 3;
                            encoded = "";
                            step = 2;
                            continue decode;
                        case 2:
                            target[slot] = value;
                            target = table;
                            slot = 4;
                            encoded = "";
                            step = 3;
                            continue decode;
                        case 3:
                            target[slot] = value;
                            target = table;
                            slot = 5;
                            encoded = "";
                            step = 4;
                            continue decode;
                        case 4:
                            target[slot] = value;
                            target = table;
                            slot = 6;
                            encoded = "";
                            step = 5;
                            continue decode;
                        case 5:
                            target[slot] = value;
                            target = table;
                            slot = 7;
                            encoded = "";
                            step = 6;
                            continue decode;
                        case 6:
                            target[slot] = value;
                            target = table;
                            slot = 8;
                            encoded = "";
                            step = 7;
                            continue decode;
                        case 7:
                            target[slot] = value;
                            target = table;
                            slot = 9;
                            encoded = "";
                            step = 8;
                            continue decode;
                        case 8:
                            target[slot] = value;
                            target = table;
                            slot = 10;
                            encoded = "";
                            step = 9;
                            continue decode;
                        case 9:
                            target[slot] = value;
                            target = table;
                            slot = 11;
                            encoded = "";
                            step = 10;
                            continue decode;
                        case 10:
                            target[slot] = value;
                            target = table;
                            slot = 12;
                            encoded = "";
                            step = 11;
                            continue decode;
                        case 11:
                            target[slot] = value;
                            target = table;
                            slot = 13;
                            encoded = "";
                            step = 12;
                            continue decode;
                        case 12:
                            target[slot] = value;
                            target = table;
                            slot = 14;
                            encoded = "";
                            step = 13;
                            continue decode;
                        case 13:
                            target[slot] = value;
                            target = table;
                            slot = 15;
                            encoded = "";
                            step = 14;
                            continue decode;
                        case 14:
                            target[slot] = value;
                            target = table;
                            slot = 16;
                            encoded = "";
                            step = 15;
                            continue decode;
                        case 15:
                            target[slot] = value;
                            target = table;
                            slot = 17;
                            encoded = "";
                            step = 16;
                            continue decode;
                        case 16:
                            target[slot] = value;
                            target = table;
                            slot = 18;
                            encoded = "";
                            step = 17;
                            continue decode;
                        case 17:
                            target[slot] = value;
                            target = table;
                            slot = 19;
                            encoded = "";
                            step = 18;
                            continue decode;
                        // The last case fills slot 19 and is the only one that publishes the table
                        // to strings and leaves the outer loop.
                        case 18:
                            target[slot] = value;
                            strings = table;
                            break decode;
                        default:
                            target[slot] = value;
                            target = table;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                // Not all characters are processed yet, so the next pass transforms the one at
                // pos.
                ready = 0;
            }
        }
    }
}
