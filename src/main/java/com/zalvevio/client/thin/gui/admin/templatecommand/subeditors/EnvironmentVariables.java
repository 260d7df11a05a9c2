/*
 * Edits an external application's environment-variable map as rows of name and value boxes below a
 * header row. Every keystroke or row removal rebuilds the whole map from the rows, in row order.
 * If no map is given, existing entries are not shown, adding rows is disabled, and nothing is
 * written.
 */
package com.zalvevio.client.thin.gui.admin.templatecommand.subeditors;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Edits the environment variables an external application runs with, one name and value a row.
 * The map of the parameters is changed in place: a row with an empty name is left out of it.
 */
public class EnvironmentVariables extends VerticalPanel implements Controllable {

    private final Map<String, String> environmentVariables;
    private final FlexTable table = new FlexTable();
    /**
     * Each element is {name box, value box}; element i is shown in table row i+1, because row 0 is
     * the header.
     */
    private final List<TextBox[]> rows = new ArrayList<TextBox[]>();
    /**
     * Remove buttons, kept so setEnabled can reach them; rows are removed by identity.
     */
    private final List<Button> buttons = new ArrayList<Button>();
    private final Button addButton = new Button("Add variable");

    public EnvironmentVariables(Map<String, String> environmentVariables) {
        super();
        this.environmentVariables = environmentVariables;
        table.setWidget(0, 0, new Label("Name"));
        table.setWidget(0, 1, new Label("Value"));
        if (environmentVariables != null) {
            for (Map.Entry<String, String> entry : environmentVariables.entrySet()) {
                addRow(entry.getKey(), entry.getValue());
            }
        }
        addButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                addRow("", "");
            }
        });
        add(table);
        add(addButton);
        addButton.setEnabled(environmentVariables != null);
    }

    private void addRow(String name, String value) {
        final TextBox nameBox = new TextBox();
        final TextBox valueBox = new TextBox();
        nameBox.setText(name);
        valueBox.setText(value == null ? "" : value);
        final TextBox[] row = new TextBox[] { nameBox, valueBox };
        KeyUpHandler handler = new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                writeToModel();
            }
        };
        nameBox.addKeyUpHandler(handler);
        valueBox.addKeyUpHandler(handler);
        final Button removeButton = new Button("Remove");
        removeButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Looks up the row's current index when clicked, since earlier removals shift it;
                // index 0 means table row 1.
                int index = rows.indexOf(row);
                rows.remove(index);
                buttons.remove(removeButton);
                table.removeRow(index + 1);
                writeToModel();
            }
        });
        rows.add(row);
        buttons.add(removeButton);
        // Computed after adding the row, so a new row goes right below the last one; with two rows
        // already, the new one lands in table row 3.
        int tableRow = rows.size();
        table.setWidget(tableRow, 0, nameBox);
        table.setWidget(tableRow, 1, valueBox);
        table.setWidget(tableRow, 2, removeButton);
    }

    /**
     * Clears the map and refills it from every row. Names are trimmed but values are not, and
     * blank names are skipped. A later row with the same name overwrites an earlier one, so rows
     * ("A","1"), (" ","2"), ("A","3") give {A=3}.
     */
    private void writeToModel() {
        if (environmentVariables == null) {
            return;
        }
        environmentVariables.clear();
        for (TextBox[] row : rows) {
            String name = row[0].getText().trim();
            if (name.length() > 0) {
                environmentVariables.put(name, row[1].getText());
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        for (TextBox[] row : rows) {
            row[0].setEnabled(enabled);
            row[1].setEnabled(enabled);
        }
        for (Button button : buttons) {
            button.setEnabled(enabled);
        }
        // The add button stays disabled without a map, even when enabling.
        addButton.setEnabled(enabled && environmentVariables != null);
    }
}
