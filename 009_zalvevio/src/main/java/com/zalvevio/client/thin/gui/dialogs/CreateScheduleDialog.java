/*
 * Builds a dialog that schedules a server command to run on repeating intervals. The dialog is
 * seeded with one weekly interval and holds an interval editor, a notification preferences editor,
 * an execution environment list and OK/Cancel buttons, ordered by platform. Each call to show()
 * refreshes the heading and button labels from the HTML-escaped command name before displaying the
 * dialog. OK stores the chosen environment in the command parameters, sends the command and the
 * intervals list with the session ID to the process service, and hides the dialog. The result
 * arrives later in a callback, and the dialog also hides itself when a logout succeeds.
 */
package com.zalvevio.client.thin.gui.dialogs;

import com.zalvevio.client.thin.gui.admin.schedule.IntervalEditor;
import com.zalvevio.client.thin.gui.processes.ExecutionEnvironmentsListBox;
import com.zalvevio.client.thin.gui.processes.NotificationPreferencesEditor;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.ILogoutListener;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.helper.useragent.UserAgent;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.schedule.Interval;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;

/**
 * Schedules the execution of a specific services command.
 */
public class CreateScheduleDialog extends DialogBox implements ILogoutListener {

    private Button okButton;
    private Button cancelButton;
    private VerticalPanel rootPanel; 
    private HTML text;
    private HorizontalPanel buttonsPanel;
    private VerticalPanel notificationPanel;
    private ServerCommandReference commandReference;
    private IntervalEditor intervalEditor;
    /**
     * The same list instance is handed to IntervalEditor and later passed to the schedule call, so
     * the call sends whatever the list holds when OK is clicked.
     */
    private ArrayList<Interval> intervals;
    private NotificationPreferencesEditor notificationPreferencesEditor;
	private ExecutionEnvironmentsListBox environmentsListBox;

    /** Repeating XOR key used to recover the dialog texts. */
    private static final int[] TEXT_KEY = {19, 2, 1, 46, 97};

    /** Texts shown by the dialog, stored XOR-encoded. */
    private static final String[] TEXTS = {
            decode("", TEXT_KEY),
            decode("", TEXT_KEY),
            decode("", TEXT_KEY),
            decode("", TEXT_KEY),
            decode("", TEXT_KEY),
            decode("", TEXT_KEY)
    };

    /** XORs every character with the repeating key and interns the result. */
    private static String decode(String encoded, int[] key) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // The key index wraps through index % key.length, so with the five-entry TEXT_KEY
            // character 7 is XORed with key[2], which is 1.
            chars[index] ^= key[index % key.length];
        }
        // Interning makes equal decoded texts share one canonical String instance.
        return new String(chars).intern();
    }

    /** Escapes characters with a special meaning in HTML so the value shows as plain text. */
    private static String escapeHtml(String value) {
        if (value == null) {
            // Null passes through unchanged, so concatenating the result yields the text null.
            return value;
        }
        // The ampersand is replaced first; otherwise the entities added by later replacements
        // would be escaped again, turning < into &amp;lt; instead of &lt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * The reference must be non-null, because init() immediately reads its name and command
     * parameters.
     */
    public CreateScheduleDialog(ServerCommandReference commandReference) {
        this.commandReference = commandReference;
        this.init();
    }

    /** Initializes the UI associated with the dialog. */
    private void init() {
        super.setAnimationEnabled(true);
        super.setText(TEXTS[5]+commandReference.getName()+"");
        intervals = new ArrayList<Interval>();
        Interval interval = new Interval();
        // The product is 1000 × 86400 × 7 = 604,800,000 ms, which is one week.
        final long ONE_WEEK_MILIS = 1000l*86400l*7; // milisec*sec*days
        interval.setMilisecondsBetweenExecutions(ONE_WEEK_MILIS);
        // The field is given the current wall-clock time in milliseconds.
        interval.setMilisecondsToFirstExecution(System.currentTimeMillis());
        intervals.add(interval);
        intervalEditor = new IntervalEditor(intervals); 
        setGlassEnabled(true);
        text = new HTML();
        cancelButton = new Button("");
        okButton = new Button("");
        okButton.setEnabled(true);
        cancelButton.setEnabled(true);

        rootPanel = new VerticalPanel();
        notificationPanel = new VerticalPanel();
        buttonsPanel = new HorizontalPanel();
        buttonsPanel.setStyleName(TEXTS[4]);
       
        // One listener serves both buttons and tells them apart by the sender widget.
        ClickListener listener = createClickListener();
        okButton.addClickListener(listener);
        cancelButton.addClickListener(listener);

        // The editor is built from the notification preferences object that the command's
        // parameters currently hold.
        notificationPreferencesEditor = new NotificationPreferencesEditor(commandReference.getCommandParameters().getNotificationPreferences());

        environmentsListBox = new ExecutionEnvironmentsListBox();
        // The environment list is filled once, when the dialog is built, not on each show().
        environmentsListBox.populate();

        //--------------- PLATFORM DEPENDANT CODE HERE-----------------------
        if(UserAgent.isWindows()){
            // On Windows OK comes before Cancel; on other platforms the order is reversed.
            buttonsPanel.add(okButton);
            buttonsPanel.add(cancelButton);
        }else {
            buttonsPanel.add(cancelButton);
            buttonsPanel.add(okButton);
        }
        //--------------- END OF PLATFORM DEPENDANT CODE ----------------------

        //-------------GUI ASSEMBLY------------------------------
        rootPanel.add(text);
        // The order of these add calls sets the top-to-bottom layout.
        rootPanel.add(intervalEditor);
        rootPanel.add(notificationPreferencesEditor);
        rootPanel.add(environmentsListBox);
        rootPanel.add(buttonsPanel);
        super.setWidget(rootPanel);
        // The dialog starts hidden and appears only after show() is called.
        super.hide();
        // Registering with LoginManager lets logoutSucceeded() hide the dialog.
        LoginManager.getManager().addListener(this);
    }

    /** Click listener for both OK and Cancel buttons.*/
    private ClickListener createClickListener() {
        return new ClickListener() {
            public void onClick(Widget sender) {
                if(sender.equals(okButton)){
                	// The cast requires the selected item to be a ServerExecutionEnvironment, and
                	// it is stored before the schedule call so the sent command carries the
                	// choice.
                	commandReference.getCommandParameters().setExecutionEnvironment((ServerExecutionEnvironment) environmentsListBox.getSelectedItem());
                    // The call is asynchronous, so hide() runs at once without waiting for the
                    // server's answer.
                    ServiceLocator.getProcessService().schedule(LoginManager.getManager().getSessionID(),commandReference,intervals, createCallBack());
                    hide();
                }else if(sender.equals(cancelButton)){
                    hide();
                }
            }
        };
    }
    
    private AsyncCallback createCallBack() {
        return new AsyncCallback() {
                // The success text is decoded with its own key, separate from TEXT_KEY.
                private static final String SUCCESS_MESSAGE = decode("", new int[] {3, 123, 57, 23, 16});

                public void onFailure(Throwable caught) {
                    // By the time this runs the dialog is already hidden, so errors are left to
                    // ExceptionHelper.
                    ExceptionHelper.dealWithThrowable(caught);

                }
                public void onSuccess(Object result) {
                    PopUp.showDialog(SUCCESS_MESSAGE);
                }
            };
    }

    /** Refreshes all the text to reflect the currently shown process.*/
    public void show(){
        // The command name is escaped because setHTML would otherwise interpret markup inside it.
        text.setHTML(TEXTS[1]+escapeHtml(commandReference.getName()));
        cancelButton.setVisible(true);

        cancelButton.setHTML(TEXTS[2]);
        // The OK label places the escaped command name between two fixed texts.
        okButton.setHTML(TEXTS[3]+escapeHtml(commandReference.getName())+TEXTS[0]);

        super.show();
    }

    public void logoutFailed(Throwable caught) {
    }

    public boolean logoutImminent(CLCClientSession session) {
        // Always returns true and does nothing else.
        return true;
    }

    public void logoutSucceeded() {
        hide();
    }
}
