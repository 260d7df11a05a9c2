/*
 * Registers with the LoginManager as both login and logout listener. update sets the label and the
 * button from a session, or from null when logged out, and the loggedIn flag then decides whether
 * the button logs in or out. Failed logins and failed logouts leave the display unchanged.
 */
package com.zalvevio.client.thin.gui.login;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.zalvevio.client.thin.helper.ILoginListener;
import com.zalvevio.client.thin.helper.ILogoutListener;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;

/**
 * Shows who is logged in, with a button to log out, or to log in when nobody is.
 */
public class LogInOutPanel extends HorizontalPanel implements ILoginListener, ILogoutListener {

    private final Label userLabel = new Label();
    private final Button button = new Button();
    private boolean loggedIn;

    public LogInOutPanel() {
        LoginManager manager = LoginManager.getManager();
        // The casts select the addListener overload for each listener interface.
        manager.addListener((ILoginListener) this);
        manager.addListener((ILogoutListener) this);
        button.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                if (loggedIn) {
                    LoginManager.getManager().doLogout();
                } else {
                    LoginManager.getManager().doLogin();
                }
            }
        });
        add(userLabel);
        add(button);
        // The first state comes from the manager, so a panel created after a login already shows
        // the user.
        update(manager.isLoggedIn() ? manager.getLoginSession() : null);
    }

    private void update(CLCClientSession session) {
        // A null session means logged out: empty name and a "Log in" button.
        loggedIn = session != null;
        userLabel.setText(loggedIn ? session.getUsername() : "");
        button.setText(loggedIn ? "Log out" : "Log in");
    }

    @Override
    public void loginSucceeded(CLCClientSession clientSession) {
        update(clientSession);
    }

    @Override
    public void loginFailedNotAuthorized(NotAuthorizedException exception) {
    }

    @Override
    public void loginFailedServiceException(Throwable throwable) {
    }

    @Override
    public boolean logoutImminent(CLCClientSession clientSession) {
        // Answers true without changing anything; the display changes only in logoutSucceeded.
        return true;
    }

    @Override
    public void logoutSucceeded() {
        update(null);
    }

    @Override
    public void logoutFailed(Throwable caught) {
    }
}
