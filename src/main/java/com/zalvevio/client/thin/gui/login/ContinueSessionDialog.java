/*
 * Modal dialog with a countdown label and two buttons. showContinueSessionDialog centers and shows
 * it, and callers update the count through setStatusText. Continue hides the dialog and logs in
 * again through the cookie, while Log out hides it and logs out, both through the LoginManager.
 */
package com.zalvevio.client.thin.gui.login;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.zalvevio.client.thin.helper.LoginManager;

/**
 * Shown shortly before the session times out: the user keeps the session alive or logs out.
 * The status text counts the seconds left.
 */
public class ContinueSessionDialog extends DialogBox {

    private final LoginManager manager;
    private final Label statusText = new Label();

    public ContinueSessionDialog(LoginManager manager) {
        // Not auto-hidden and modal, so a click outside neither closes the dialog nor reaches the
        // page behind it.
        super(false, true);
        this.manager = manager;
        setText("Session timeout");
        Button continueButton = new Button("Continue session", new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                selectContinue();
            }
        });
        Button cancelButton = new Button("Log out", new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                selectCancel();
            }
        });
        HorizontalPanel buttons = new HorizontalPanel();
        buttons.add(continueButton);
        buttons.add(cancelButton);
        VerticalPanel panel = new VerticalPanel();
        panel.add(new Label("Seconds left of the session:"));
        panel.add(statusText);
        panel.add(buttons);
        setWidget(panel);
    }

    public void showContinueSessionDialog() {
        center();
    }

    public void setStatusText(String text) {
        statusText.setText(text);
    }

    /**
     * Renews the session through the session cookie; the renewed login restarts the session timer.
     */
    private void selectContinue() {
        hide();
        manager.doCookieLogin();
    }

    public void selectCancel() {
        // The dialog is hidden before the logout is started, so it does not stay open over the
        // logged-out page.
        hide();
        manager.doLogout();
    }
}
