/*
 * Builds a modal log-in dialog with user name and password fields, a status label and a button,
 * and passes the typed texts to the LoginManager when the button is clicked or Enter is released
 * in the password field. The dialog registers itself as the manager's login listener the first
 * time it is shown, and the manager's callbacks then set its state. On success the password and
 * status are cleared and the dialog hides. A refused login empties the password and shows the
 * refusal, while a service failure shows the error and keeps what was typed.
 */
package com.zalvevio.client.thin.gui.login;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.zalvevio.client.thin.helper.ILoginListener;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;

/**
 * Asks the user for user name and password and logs in through the login manager.
 */
public class LoginDialog extends DialogBox implements ILoginListener {

    private final LoginManager manager;
    private final TextBox userName = new TextBox();
    private final PasswordTextBox password = new PasswordTextBox();
    private final Label status = new Label();
    /**
     * Set once the dialog is registered with the manager, so that showing it again does not add it
     * a second time.
     */
    private boolean listening;

    public LoginDialog(LoginManager manager) {
        // DialogBox(autoHide, modal): clicks outside do not close it, and it is modal.
        super(false, true);
        this.manager = manager;
        setText("Log in");
        Grid fields = new Grid(2, 2);
        fields.setText(0, 0, "User name");
        fields.setWidget(0, 1, userName);
        fields.setText(1, 0, "Password");
        fields.setWidget(1, 1, password);
        Button login = new Button("Log in", new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                login();
            }
        });
        // Only the password field reacts to Enter, so a user who fills both fields in order can
        // submit without the mouse.
        password.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
                    login();
                }
            }
        });
        VerticalPanel panel = new VerticalPanel();
        panel.add(fields);
        panel.add(status);
        panel.add(login);
        setWidget(panel);
    }

    private void login() {
        // The old message is wiped before the new attempt, so any text shown afterwards comes from
        // this attempt's callback.
        status.setText("");
        manager.doLogin(userName.getText(), password.getText());
    }

    private void listen() {
        if (!listening) {
            manager.addListener(this);
            listening = true;
        }
    }

    public void showLoginDialog() {
        listen();
        center();
        userName.setFocus(true);
    }

    public void showLoginDialog(Widget parent) {
        listen();
        showRelativeTo(parent);
        userName.setFocus(true);
    }

    /**
     * Keeps the user name, so the next showing offers it again, but never the password.
     */
    public void clearAndClose() {
        password.setText("");
        status.setText("");
        hide();
    }

    @Override
    public void loginSucceeded(CLCClientSession clientSession) {
        clearAndClose();
    }

    @Override
    public void loginFailedNotAuthorized(NotAuthorizedException exception) {
        password.setText("");
        // Without a message from the exception, a fixed text still tells the user the login was
        // refused.
        status.setText(exception.getMessage() != null ? exception.getMessage() : "Login refused");
    }

    @Override
    public void loginFailedServiceException(Throwable throwable) {
        // Unlike a refusal, this keeps the password, since the failure is not about the
        // credentials.
        status.setText(throwable != null && throwable.getMessage() != null ? throwable.getMessage() : "Login failed");
    }
}
