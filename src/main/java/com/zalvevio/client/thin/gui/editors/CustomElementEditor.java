/*
 * Builds one table row per custom attribute, with the attribute key in column 0 and an input field
 * in column 1. The boolean flag wins first, then a non-empty list of valid values, and a text box
 * covers the rest. Each edit writes the new text straight into the attribute and then calls
 * parent.ChildHasChanged. The fields and editable lists run in parallel in row order, so
 * setEnabled can keep the attributes that are not editable disabled.
 */
package com.zalvevio.client.thin.gui.editors;

import java.util.ArrayList;
import java.util.List;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.zalvevio.client.thin.model.editor.elementinfo.CustomThinAttribute;

/**
 * Edits the custom attributes of a data object in place: a check box for a boolean attribute, a
 * list for one with a set of valid values, a text box for the rest. Each change is reported to the
 * {@link ElementInfoEditor}.
 */
public class CustomElementEditor extends FlexTable implements Controllable {

    private final ElementInfoEditor parent;
    private final List<FocusWidget> fields = new ArrayList<FocusWidget>();
    /**
     * Parallel to fields: entry i is the editable flag of field i.
     */
    private final List<Boolean> editable = new ArrayList<Boolean>();

    public CustomElementEditor(CustomThinAttribute[] attributes, ElementInfoEditor parent) {
        this.parent = parent;
        // A null array leaves the table empty.
        if (attributes == null) {
            return;
        }
        for (CustomThinAttribute attribute : attributes) {
            addRow(attribute);
        }
    }

    private void addRow(final CustomThinAttribute attribute) {
        // Each attribute is appended as a new last row.
        int row = getRowCount();
        setText(row, 0, attribute.getClassKey());
        // A null value is shown as empty text.
        String value = attribute.getValue() == null ? "" : attribute.getValue();
        FocusWidget field;
        String[] validValues = attribute.getValidEnumValues();
        if (attribute.isBooleanTypeSelected()) {
            final CheckBox checkBox = new CheckBox();
            // Only the text "true", in any case, checks the box; any other value, including empty,
            // leaves it unchecked.
            checkBox.setValue(Boolean.valueOf(value));
            checkBox.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    changed(attribute, String.valueOf(checkBox.getValue()));
                }
            });
            field = checkBox;
        } else if (validValues != null && validValues.length > 0) {
            final ListBox listBox = new ListBox();
            for (int i = 0; i < validValues.length; i++) {
                listBox.addItem(validValues[i]);
                // Selects the entry equal to the stored value; when none matches, no index is set
                // here and the attribute keeps its value until the user picks one.
                if (validValues[i].equals(value)) {
                    listBox.setSelectedIndex(i);
                }
            }
            listBox.addChangeHandler(new ChangeHandler() {
                @Override
                public void onChange(ChangeEvent event) {
                    // Reports the text of the selected item, which is one of the valid values.
                    changed(attribute, listBox.getItemText(listBox.getSelectedIndex()));
                }
            });
            field = listBox;
        } else {
            final TextBox textBox = new TextBox();
            textBox.setText(value);
            // Fires on every key release, so the attribute follows each keystroke.
            textBox.addKeyUpHandler(new KeyUpHandler() {
                @Override
                public void onKeyUp(KeyUpEvent event) {
                    changed(attribute, textBox.getText());
                }
            });
            field = textBox;
        }
        // Attributes that are not editable start disabled.
        field.setEnabled(attribute.isEditable());
        setWidget(row, 1, field);
        fields.add(field);
        editable.add(Boolean.valueOf(attribute.isEditable()));
    }

    private void changed(CustomThinAttribute attribute, String newValue) {
        attribute.setValue(newValue);
        parent.ChildHasChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        for (int i = 0; i < fields.size(); i++) {
            // A field is enabled only when the editor is enabled and its attribute is editable.
            fields.get(i).setEnabled(enabled && editable.get(i).booleanValue());
        }
    }
}
