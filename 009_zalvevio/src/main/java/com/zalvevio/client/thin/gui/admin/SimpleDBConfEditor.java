/*
 * Edits one SimpleDBPersistenceModelConf inside a collapsible DisclosurePanel. The header
 * summarises database name, driver, username and host, and the grid pairs labels with inputs for
 * host, driver, port, database name, username and password. A single change listener writes just
 * the field that changed into conf and refreshes the header, while presaveAction copies every
 * field at once before a save. Two optional checkboxes act immediately: the enabled box sets
 * conf's enabled flag, and the rebuild-index box adds or removes conf from a set owned by the
 * caller.
 */
package com.zalvevio.client.thin.gui.admin;

import com.zalvevio.client.thin.gui.editors.TextBoxWithLabel;
import com.zalvevio.client.thin.helper.StyleHelper;
import com.zalvevio.client.thin.model.admin.configuration.system.SimpleDBPersistenceModelConf;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import java.util.Set;

public class SimpleDBConfEditor extends ConfigurationPanel implements Controllable, Saveable {

    /**
     * Edited in place: the constructor, the listeners and presaveAction all write into this same
     * object.
     */
    private SimpleDBPersistenceModelConf conf;

    private TextBox host;

    private TextBox port;

    private TextBox username;

    private PasswordTextBox password;

    private TextBox databaseName;

    /**
     * Entries follow the order of conf.getDrivers(), so a list index is also an index into that
     * array.
     */
    private ListBox drivers;

    private DisclosurePanel disclosurePanel;

    private Grid discContent;

    /**
     * Shown above the disclosure panel only when requested, but it is always created and always
     * covered by setEnabled.
     */
    private CheckBox enabledButton;

    /**
     * Placed in the grid only when conf is already in the caller's rebuild set.
     */
    private CheckBox initialRebuildIndex;

    /**
     * Convenience form with the enabled box shown, the panel open and no rebuild set, so the
     * rebuild row never appears.
     */
    public SimpleDBConfEditor(SimpleDBPersistenceModelConf conf) {
        this(conf, true, true, null);
    }

    public SimpleDBConfEditor(final SimpleDBPersistenceModelConf conf, boolean showEnabledButton, boolean discOpen, final Set<SimpleDBPersistenceModelConf> initialRebuildIndexOnNewSimpleDBConfs) {
        // The rebuild row needs a non-null set that already contains conf, as judged by the set's
        // equals and hashCode.
        boolean rebuildIndex = (initialRebuildIndexOnNewSimpleDBConfs != null && initialRebuildIndexOnNewSimpleDBConfs.contains(conf));
        initialRebuildIndex = new CheckBox();
        // Starts checked, because showing the row implies conf is already in the set.
        initialRebuildIndex.setValue(true);
        // The listener is attached in every case, but the box only becomes clickable in the grid
        // when rebuildIndex holds, which guarantees the set is non-null.
        initialRebuildIndex.addClickListener(createListener(conf, initialRebuildIndexOnNewSimpleDBConfs));
        // Seven rows of label and widget; row 6 stays empty unless the rebuild option is shown.
        discContent = new Grid(7, 2);
        this.conf = conf;
        // discOpen decides whether the panel starts expanded, and the header text is recomputed on
        // every field change.
        disclosurePanel = new DisclosurePanel(getDiscTitle(conf), discOpen);
        disclosurePanel.setAnimationEnabled(true);
        discContent.setStyleName(StyleHelper.getName(discContent));
        enabledButton = createCheckBox(conf);

        ChangeListener changeList = createChList();

        // TextBoxWithLabel is assignable to the TextBox field, so from here on it is handled like
        // the other text boxes.
        host = new TextBoxWithLabel(encodedStrings[5]);
        port = new TextBox();
        username = new TextBox();
        password = new PasswordTextBox();
        databaseName = new TextBox();

        // One shared width string from the table keeps the five inputs aligned.
        host.setWidth(encodedStrings[7]);
        port.setWidth(encodedStrings[7]);
        username.setWidth(encodedStrings[7]);
        password.setWidth(encodedStrings[7]);
        databaseName.setWidth(encodedStrings[7]);

        drivers = new ListBox(false);
        // A single-selection list filled in array order, which setItemSelected below and
        // setSelectedDriver in the listener both rely on.
        for (int i = 0; i < conf.getDrivers().length; i++) {
            drivers.addItem(conf.getDrivers()[i]);

        }
        drivers.setStyleName(StyleHelper.getName(this, drivers));

        host.addChangeListener(changeList);
        port.addChangeListener(changeList);
        username.addChangeListener(changeList);
        password.addChangeListener(changeList);
        databaseName.addChangeListener(changeList);
        drivers.addChangeListener(changeList);

        host.setText(conf.getHost());
        port.setText(conf.getPort());
        username.setText(conf.getUsername());
        password.setText(conf.getPassword());
        databaseName.setText(conf.getDatabaseName());
        // getSelectedDriver must be a valid index into getDrivers().
        drivers.setItemSelected(conf.getSelectedDriver(), true);

        // The labels in column 0 line up row by row with the widgets set in column 1: host,
        // driver, port, database name, username, password.
        discContent.setText(0, 0, encodedStrings[2]);
        discContent.setText(1, 0, encodedStrings[8]);
        discContent.setText(2, 0, encodedStrings[6]);
        discContent.setText(3, 0, encodedStrings[1]);
        discContent.setText(4, 0, encodedStrings[3]);
        discContent.setText(5, 0, encodedStrings[4]);

        discContent.setWidget(0, 1, host);
        discContent.setWidget(1, 1, drivers);
        discContent.setWidget(2, 1, port);
        discContent.setWidget(3, 1, databaseName);
        discContent.setWidget(4, 1, username);
        discContent.setWidget(5, 1, password);

        // Row 6 reverses the layout, with the checkbox in column 0 and its caption in column 1.
        if (rebuildIndex) {
            discContent.setWidget(6, 0, initialRebuildIndex);
            discContent.setText(6, 1, encodedStrings[0]);
        }
        disclosurePanel.setContent(discContent);
        if (showEnabledButton) {
            add(enabledButton);
        }
        add(disclosurePanel);
    }

    /**
     * Builds the header summary; null values appear as the text null through string concatenation.
     */
    private String getDiscTitle(SimpleDBPersistenceModelConf conf) {
        return conf.getDatabaseName() + "" + conf.getDriver() + "" + conf.getUsername() + "" + conf.getHost();
    }

    /**
     * Keeps the caller's set in step with the box: checked adds dbConf, unchecked removes it, and
     * set semantics make a repeated add or remove harmless.
     */
    private ClickListener createListener(final SimpleDBPersistenceModelConf dbConf, final Set<SimpleDBPersistenceModelConf> initialRebuildIndexOnNewSimpleDBConfs) {
        return new ClickListener() {
            @Override
            public void onClick(Widget sender) {
                if (initialRebuildIndex.isChecked()) {
                    initialRebuildIndexOnNewSimpleDBConfs.add(dbConf);
                } else {
                    initialRebuildIndexOnNewSimpleDBConfs.remove(dbConf);
                }
            }
        };
    }

    /**
     * One listener serves all six inputs; it tells them apart by the identity of the sender and
     * writes only the matching property.
     */
    private ChangeListener createChList() {
        ChangeListener change = new ChangeListener() {

            public void onChange(Widget sender) {
                if (sender == host) {
                    conf.setHost(host.getText());
                } else if (sender == port) {
                    conf.setPort(port.getText());
                } else if (sender == username) {
                    conf.setUsername(username.getText());
                } else if (sender == password) {
                    conf.setPassword(password.getText());
                } else if (sender == databaseName) {
                    conf.setDatabaseName(databaseName.getText());
                } else if (sender == drivers) {
                    // Stores the list position, not the driver text.
                    conf.setSelectedDriver(drivers.getSelectedIndex());
                }
                ((HasText) disclosurePanel.getHeader()).setText(getDiscTitle(conf));
            }

        };
        return change;
    }

    /**
     * Turns all eight controls on or off together, including both checkboxes even when they are
     * not displayed.
     */
    public void setEnabled(boolean enabled) {
        host.setEnabled(enabled);
        port.setEnabled(enabled);
        username.setEnabled(enabled);
        password.setEnabled(enabled);
        databaseName.setEnabled(enabled);
        drivers.setEnabled(enabled);
        enabledButton.setEnabled(enabled);
        initialRebuildIndex.setEnabled(enabled);
    }

    /**
     * Uses the ClickHandler API and reads the value from the event source; the enabled flag is
     * written on click, so presaveAction does not need to handle it.
     */
    private CheckBox createCheckBox(final SimpleDBPersistenceModelConf conf) {
        CheckBox box = new CheckBox();
        box.setValue(conf.isEnabled());
        box.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                conf.setEnabled(((CheckBox) event.getSource()).getValue());
            }
        });

        return box;
    }

    /**
     * Copies every input regardless of which change events have fired, so edits whose change event
     * has not yet fired are captured too.
     */
    @Override
    public void presaveAction() {
        conf.setHost(host.getText());
        conf.setPort(port.getText());
        conf.setUsername(username.getText());
        conf.setPassword(password.getText());
        conf.setDatabaseName(databaseName.getText());
        conf.setSelectedDriver(drivers.getSelectedIndex());
        ((HasText) disclosurePanel.getHeader()).setText(getDiscTitle(conf));

    }

    private static final String[] encodedStrings;

    // Decodes the XOR-masked string table used by this editor.
    static {
        // Nine slots, filled in order from 0 to 8.
        String[] result = new String[9];
        String[] target = result;
        int index = 0;
        String encoded = "";
        // Starting at -1 routes the first pass to the default branch, which fills slot 0.
        int nextCase = -1;
        decode: while (true) {
            int currentCase = nextCase;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // State 0 unmasks one character, and state 1 checks whether pos has reached limit and
            // the string is finished.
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
                        // The key repeats with period five: for example pos 9 gives 9 % 5 = 4, the
                        // default branch, and key 86.
                        switch (pos % 5) {
                        case 0:
                            key = 18;
                            break;
                        case 1:
                            key = 105;
                            break;
                        case 2:
                            key = 81;
                            break;
                        case 3:
                            key = 51;
                            break;
                        default:
                            key = 86;
                            break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        // A character was just read, so limit is at least one and the loop leaves
                        // after that single character.
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                // Reaching limit means the buffer is fully unmasked, and it is turned into an
                // interned string.
                if ((limit = limit) <= pos) {
                    String value = new String(buffer).intern();
                    int end = limit;
                    // Case k fills slot k + 1 and queues case k + 1; case 7 fills slot 8, the last
                    // one.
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
                        target = result;
                        index = 6;
                        encoded = "";
                        nextCase = 5;
                        continue decode;
                    case 5:
                        target[index] = value;
                        target = result;
                        index = 7;
                        encoded = "";
                        nextCase = 6;
                        continue decode;
                    case 6:
                        target[index] = value;
                        target = result;
                        index = 8;
                        encoded = "";
                        nextCase = 7;
                        continue decode;
                    case 7:
                        target[index] = value;
                        // This is the only exit from the loop, so the static final table is
                        // assigned once, after every slot is set.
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
