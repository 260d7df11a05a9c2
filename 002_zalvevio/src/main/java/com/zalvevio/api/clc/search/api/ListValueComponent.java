/*
 * Shows a list model's items in a combo box and exchanges the selected item as its toString text.
 * The items are copied once at construction, so later changes to the model do not appear.
 */
package com.zalvevio.api.clc.search.api;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class ListValueComponent<T> implements ValueComponent {

    private JComboBox<T> jComboBox;

    public ListValueComponent(ListDataModel<T> data) {
        ComboBoxModel<T> model = new DefaultComboBoxModel<T>(
                (T[]) data.getData().toArray());
        jComboBox = new JComboBox<>(model);
        // Selecting the first item is deferred to the Swing event thread, and needs at least one
        // item in the model.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                jComboBox.setSelectedIndex(0);
            }
        });
    }

    @Override
    public JComponent getComponent() {
        return jComboBox;
    }

    @Override
    public String getValue() {
        // The toString text returned here is what setValue matches, e.g. an item printing "Human"
        // round-trips as "Human".
        return jComboBox.getSelectedItem().toString();
    }

    @Override
    public void setValue(String value) {
        if (value != null) {
            ComboBoxModel<T> model = jComboBox.getModel();
            // The first item whose toString equals the value is selected; an unmatched value
            // leaves the selection as it was.
            for (int i = 0; i < model.getSize(); i++) {
                if (value.equals(model.getElementAt(i).toString())) {
                    jComboBox.setSelectedIndex(i);
                    return;
                }
            }
        } else {
            // A null value resets to the first item.
            jComboBox.setSelectedIndex(0);
        }
    }
}
