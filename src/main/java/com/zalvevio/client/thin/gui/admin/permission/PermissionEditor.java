/*
 * Builds an editable table from a permission configuration, one row per granted-groups entry, and
 * writes each edit straight into the entry objects of that configuration. Add appends a new entry
 * to the configuration's list and a row for it. Remove takes the entry out of the list and
 * rebuilds the whole table. save() drops entries without a key and sends the configuration to the
 * server; when the answer is a permission configuration, it becomes the new one before the
 * rebuild. The status label shows "Saved" after a save and is emptied by the next edit.
 */
package com.zalvevio.client.thin.gui.admin.permission;

import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.permission.GrantedGroups;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.permission.KeyType;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.permission.ServerApiPermissionConfiguration;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Edits the permissions of the server API: one row for each protected command or
 * sub-configuration, with the groups granted it as a comma separated list. The configuration is
 * saved on the server as a whole.
 */
public class PermissionEditor extends VerticalPanel {

    /**
     * Not final: a successful save replaces it with the server's answer, and the handlers read it
     * through this field, so later edits and removals reach the new object.
     */
    private ServerApiPermissionConfiguration configuration;
    private final FlexTable table = new FlexTable();
    private final Button addButton = new Button("Add");
    private final Button saveButton = new Button("Save");
    private final Label status = new Label();

    public PermissionEditor(ServerApiPermissionConfiguration configuration) {
        super();
        this.configuration = configuration;
        addButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // A new entry starts as a command with an empty key; unless a key is typed, it is
                // dropped at the next save.
                GrantedGroups entry = new GrantedGroups(KeyType.COMMAND, "");
                PermissionEditor.this.configuration.getGrantedGroups().add(entry);
                addRow(entry);
            }
        });
        saveButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                save();
            }
        });
        HorizontalPanel buttons = new HorizontalPanel();
        buttons.add(addButton);
        buttons.add(saveButton);
        add(table);
        add(buttons);
        add(status);
        build();
    }

    private void build() {
        // The table is rebuilt from scratch, with row 0 as the header and each entry's row
        // appended after it.
        table.removeAllRows();
        table.setText(0, 0, "Kind");
        table.setText(0, 1, "Key");
        table.setText(0, 2, "Groups");
        // A null list is replaced by an empty one here, so Add, Remove and save can rely on the
        // list existing after any build.
        if (configuration.getGrantedGroups() == null) {
            configuration.setGrantedGroups(new ArrayList<GrantedGroups>());
        }
        for (GrantedGroups entry : configuration.getGrantedGroups()) {
            addRow(entry);
        }
    }

    private void addRow(final GrantedGroups entry) {
        final ListBox kind = new ListBox();
        for (KeyType keyType : KeyType.values()) {
            kind.addItem(keyType.name());
        }
        if (entry.getKeyType() != null) {
            // The items were added in KeyType.values() order, so the ordinal is the item index;
            // the change handler maps the index back the same way.
            kind.setSelectedIndex(entry.getKeyType().ordinal());
        }
        final TextBox key = new TextBox();
        key.setText(entry.getKey() == null ? "" : entry.getKey());
        final TextBox groups = new TextBox();
        groups.setText(join(entry.getGroupNames()));
        ChangeHandler handler = new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                // A change to any one of the three fields rewrites all three values of the entry,
                // so the entry always matches its row.
                entry.setKeyType(KeyType.values()[kind.getSelectedIndex()]);
                entry.setKey(key.getText().trim());
                entry.setGroupNames(split(groups.getText()));
                status.setText("");
            }
        };
        kind.addChangeHandler(handler);
        key.addChangeHandler(handler);
        groups.addChangeHandler(handler);
        Button remove = new Button("Remove");
        remove.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // The table is rebuilt from the list rather than deleting a single row.
                configuration.getGrantedGroups().remove(entry);
                build();
            }
        });
        // getRowCount() is one past the last row, so the new row goes at the end.
        int row = table.getRowCount();
        table.setWidget(row, 0, kind);
        table.setWidget(row, 1, key);
        table.setWidget(row, 2, groups);
        table.setWidget(row, 3, remove);
    }

    private static String join(Set<String> names) {
        StringBuilder text = new StringBuilder();
        if (names != null) {
            for (String name : names) {
                // Names are separated by a comma and a space, so a and b become "a, b"; null gives
                // empty text.
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(name);
            }
        }
        return text.toString();
    }

    private static Set<String> split(String text) {
        Set<String> names = new HashSet<String>();
        // Splits on commas, trims each name and skips empty ones; for example, " a, b,,c " gives
        // a, b and c. The HashSet also drops duplicates and keeps no order.
        for (String name : text.split(",")) {
            if (name.trim().length() > 0) {
                names.add(name.trim());
            }
        }
        return names;
    }

    private void save() {
        saveButton.setEnabled(false);
        // Keyless entries are collected first and removed after the loop, because removing while
        // iterating the list would break the loop. They leave the local list before the call,
        // whatever its outcome.
        List<GrantedGroups> unnamed = new ArrayList<GrantedGroups>();
        for (GrantedGroups entry : configuration.getGrantedGroups()) {
            if (entry.getKey() == null || entry.getKey().length() == 0) {
                unnamed.add(entry);
            }
        }
        configuration.getGrantedGroups().removeAll(unnamed); // a row without a key protects nothing
        ServiceLocator.getAdminService().setServerConfiguration(LoginManager.getManager().getSessionID(), configuration,
                new AsyncCallback<ServerConfiguration>() {

                    @Override
                    public void onSuccess(ServerConfiguration result) {
                        saveButton.setEnabled(true);
                        // Any other answer keeps the local configuration, which is then redrawn as
                        // it stands.
                        if (result instanceof ServerApiPermissionConfiguration) {
                            configuration = (ServerApiPermissionConfiguration) result;
                        }
                        build();
                        status.setText("Saved");
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        saveButton.setEnabled(true);
                        ExceptionHelper.dealWithThrowable(caught);
                    }
                });
    }
}
