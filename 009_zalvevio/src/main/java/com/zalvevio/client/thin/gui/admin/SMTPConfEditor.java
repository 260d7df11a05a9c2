/*
 * Edits an SMTPConfiguration in place. The constructor copies the stored server, sender address,
 * authentication flag, user name and password into widgets and lays them out in a grid, then
 * registers listeners. After that, any text change or checkbox click runs updateModel, which
 * writes every field back to the same conf object, so the caller sees edits without a separate
 * save step. User name and password sit in authGrid, which is shown in authPanel only while the
 * authentication box is checked. Labels come from the static encodedStrings table.
 */
package com.zalvevio.client.thin.gui.admin;

import com.zalvevio.client.thin.model.admin.configuration.system.SMTPConfiguration;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class SMTPConfEditor extends VerticalPanel implements Controllable {

    private CheckBox useAuthentication;

    private TextBox userName;

    private TextBox outGoingSMTPServer;

    private TextBox password;

    private TextBox tempEmailAddress;

    /**
     * Shared with the caller and mutated directly by updateModel; it must be non-null, since the
     * constructor reads it immediately.
     */
    private SMTPConfiguration conf;

    /**
     * A fixed slot in the main grid at row 3, column 1; it holds either authGrid or nothing.
     */
    private HorizontalPanel authPanel;

    /**
     * Built once and moved in and out of authPanel, so its text boxes keep their contents while
     * hidden.
     */
    private Grid authGrid;

    public SMTPConfEditor(SMTPConfiguration conf) {
        this.conf = conf;
        authPanel = new HorizontalPanel();
        outGoingSMTPServer = new TextBox();
        userName = new TextBox();
        tempEmailAddress = new TextBox();
        // Declared as a TextBox but created as a PasswordTextBox, so the input is masked.
        password = new PasswordTextBox();
        useAuthentication = new CheckBox();
        // The widgets are filled from conf before any listener is registered below.
        useAuthentication.setChecked(conf.isUseAuthentication());
        outGoingSMTPServer.setText(conf.getOutGoingSMTPServer());
        userName.setText(conf.getUserName());
        password.setText(conf.getPassword());
        tempEmailAddress.setText(conf.getSenderEmailAddress());

        // Rows 0 to 2 hold label and input pairs, and row 3 holds the authentication panel under
        // the input column.
        Grid table = new Grid(4, 4);
        ClickListener chList = createChList();
        ChangeListener changeList = createChangeList();

        table.setText(0, 0, encodedStrings[5]);
        table.setWidget(0, 1, outGoingSMTPServer);
        // Unlike the plain text cells in column 0, this label also carries a hover title.
        Label l = new Label(encodedStrings[1]);
        l.setTitle(encodedStrings[3]);
        table.setWidget(1, 0, l);
        table.setWidget(1, 1, tempEmailAddress);
        table.setText(2, 0, encodedStrings[2]);

        table.setWidget(2, 1, useAuthentication);

        add(table);
        useAuthentication.addClickListener(chList);
        userName.addChangeListener(changeList);
        outGoingSMTPServer.addChangeListener(changeList);
        password.addChangeListener(changeList);
        tempEmailAddress.addChangeListener(changeList);

        authGrid = new Grid(4, 4);
        authGrid.setText(0, 0, encodedStrings[4]);
        authGrid.setWidget(0, 1, userName);
        authGrid.setText(1, 0, encodedStrings[0]);
        authGrid.setWidget(1, 1, password);

        table.setWidget(3, 1, authPanel);
        // The initial visibility of the credentials mirrors the stored flag, and the click
        // listener keeps it in step afterwards.
        if (useAuthentication.isChecked()) {
            authPanel.add(authGrid);
        }
    }

    private ChangeListener createChangeList() {
        return new ChangeListener() {

            // The same listener serves all four text boxes, since updateModel does not care which
            // one changed.
            public void onChange(Widget sender) {
                updateModel();
            }
        };
    }

    /**
     * Writes all five values on every event, so conf always matches the whole form; user name and
     * password are written even while authentication is off and their grid is hidden.
     */
    private void updateModel() {
        conf.setOutGoingSMTPServer(outGoingSMTPServer.getText());
        conf.setPassword(password.getText());
        conf.setUseAuthentication(useAuthentication.isChecked());
        conf.setUserName(userName.getText());
        conf.setSenderEmailAddress(tempEmailAddress.getText());
    }

    private ClickListener createChList() {
        ClickListener click = new ClickListener() {

            public void onClick(Widget sender) {
                // The checkbox state is read after the click has toggled it, so checked means the
                // user has just turned authentication on.
                if (useAuthentication.isChecked()) {
                    authPanel.add(authGrid);
                } else {
                    // Clearing only detaches the grid, so checking the box again shows the
                    // previous credentials.
                    authPanel.clear();
                }
                // The model update comes after the layout change and records the new
                // authentication flag.
                updateModel();
            }

        };
        return click;
    }

    /**
     * Toggles the server field, the authentication checkbox and both credential fields.
     */
    public void setEnabled(boolean enabled) {
        outGoingSMTPServer.setEnabled(enabled);
        useAuthentication.setEnabled(enabled);
        userName.setEnabled(enabled);
        password.setEnabled(enabled);
    }

    private static final String[] encodedStrings;

    // Decodes the XOR-masked string table used by this editor.
    static {
        // Six slots, filled in order from 0 to 5.
        String[] result = new String[6];
        String[] target = result;
        int index = 0;
        String encoded = "";
        // Starting at -1 sends the first pass to the default branch, which fills slot 0.
        int nextCase = -1;
        decode: while (true) {
            int currentCase = nextCase;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // State 0 unmasks one character, and state 1 checks whether pos has reached limit.
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        // The key repeats every five positions: for example pos 3 gives key 118,
                        // and pos 8 gives 8 % 5 = 3 and the same key.
                        switch (pos % 5) {
                        case 0:
                            key = 55;
                            break;
                        case 1:
                            key = 84;
                            break;
                        case 2:
                            key = 126;
                            break;
                        case 3:
                            key = 118;
                            break;
                        default:
                            key = 5;
                            break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        // A character was just read, so limit is at least one and the inner loop
                        // ends after that one character.
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                // When pos reaches limit the buffer is complete and becomes an interned string.
                if ((limit = limit) <= pos) {
                    String value = new String(buffer).intern();
                    int end = limit;
                    // Case k fills slot k + 1 and queues case k + 1; case 4 fills the last slot,
                    // slot 5.
                    switch (currentCase) {
                    case 0:
                        target[index] = value;
                        target = result;
                        index = 2;
                        encoded = "";
                        nextCase = 1;
                        continue decode;
                    case 1:
                        target[index] = value;
                        target = result;
                        index = 3;
                        encoded = "";
                        nextCase = 2;
                        continue decode;
                    case 2:
                        target[index] = value;
                        target = result;
                        index = 4;
                        encoded = "";
                        nextCase = 3;
                        continue decode;
                    case 3:
                        target[index] = value;
                        target = result;
                        index = 5;
                        encoded = "";
                        nextCase = 4;
                        continue decode;
                    case 4:
                        target[index] = value;
                        // The static final field is assigned only on this exit path, once the
                        // table is full.
                        encodedStrings = result;
                        break decode;
                    default:
                        target[index] = value;
                        target = result;
                        index = 1;
                        encoded = "";
                        nextCase = 0;
                        continue decode;
                    }
                }
                state = 0;
            }
        }
    }
}
