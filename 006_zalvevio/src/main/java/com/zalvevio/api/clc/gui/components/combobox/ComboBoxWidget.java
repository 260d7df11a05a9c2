/*
 * Wraps a Swing combo box around entities that a subclass supplies and whose selection the
 * subclass stores. The model rebuilds its entries from getAvailableItems on each query and wraps
 * each entity in a ComboBoxItem. User choices flow out through the item listener to
 * setSelectedItem, and update pushes the subclass's selection back into the box.
 */
package com.zalvevio.api.clc.gui.components.combobox;

import com.zalvevio.api.clc.util.model.AbstractComboBoxModel;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public abstract class ComboBoxWidget<T> {
    private final JComboBox<ComboBoxItem> comboBox = new JComboBox<>(new ComboBoxItemAsComboBoxModel());

    protected abstract List<? extends T> getAvailableItems();

    protected abstract T getSelectedItem();

    protected abstract void setSelectedItem(T entity);

    public ComboBoxWidget() {
        // Forwards each selection change to the subclass as the unwrapped entity, or as null when
        // the selection is cleared.
        comboBox.addItemListener(e -> {
            ComboBoxItem item = (ComboBoxItem) comboBox.getSelectedItem();
            if (item != null) {
                T entity = item.getEntity();
                setSelectedItem(entity);
            } else {
                setSelectedItem(null);
            }
        });
    }

    public void update() {
        T selectedItem = getSelectedItem();
        if (selectedItem != null) {
            // A fresh wrapper works here because ComboBoxItem equality is by entity, so it matches
            // the wrapper the model returns for the same entity.
            comboBox.setSelectedItem(new ComboBoxItem(selectedItem));
        } else {
            comboBox.setSelectedItem(null);
        }
    }

    public JComponent getComponent() {
        return comboBox;
    }

    private class ComboBoxItemAsComboBoxModel extends AbstractComboBoxModel<ComboBoxItem> {
        private static final long serialVersionUID = 1L;

        @Override
        public int getSize() {
            return getAvailableItems().size();
        }

        @Override
        public ComboBoxItem getElementAt(int index) {
            T item = getAvailableItems().get(index);
            return new ComboBoxItem(item);
        }
    }

    private class ComboBoxItem {
        private final T entity;

        public ComboBoxItem(T entity) {
            this.entity = entity;
        }

        public T getEntity() {
            return entity;
        }

        @Override
        public int hashCode() {
            return entity.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ComboBoxWidget<?>.ComboBoxItem that) {
                return entity.equals(that.entity);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return getForDisplay(entity);
        }
    }

    /**
     * Subclasses can override this to change the caption shown for each entity, since
     * ComboBoxItem.toString delegates here.
     */
    protected String getForDisplay(T entity) {
        return entity.toString();
    }
}
