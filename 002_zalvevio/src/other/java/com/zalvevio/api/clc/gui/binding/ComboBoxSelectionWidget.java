/*
 * Presents a fixed list of values, or an enum's constants, in a JComboBox and keeps the chosen
 * item in step with a selection property. Each value is wrapped together with a display name.
 * Equality between wrappers uses the value alone, so a new wrapper can select the matching entry
 * already in the list. One ItemBinding object listens to both the combo box and the property, and
 * a flag stops updates from echoing between them.
 */
package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;

public class ComboBoxSelectionWidget<T> extends AbstractSelectionWidget<T> {

    /**
     * Entries are wrappers, so the box shows display names while the property holds the bare
     * values.
     */
    private final JComboBox<Wrapper<T>> comboBox;
    /**
     * May be null, in which case names come from String.valueOf.
     */
    private final Mapper<T, String> nameMapper;

    public static <T> SelectionWidget<T> createForList(WidgetId id, Class<T> type, List<T> atoms) {
        return createForList(id, type, atoms, null);
    }

    public static <T> SelectionWidget<T> createForList(WidgetId id, Class<T> type, List<T> atoms, final Mapper<T, String> nameMapper) {
        // Each atom becomes one wrapper, in list order; duplicates stay as separate entries.
        List<Wrapper<T>> items = MappedCollections.mapDetached(atoms, new Mapper<T, Wrapper<T>>() {
            @Override
            public Wrapper<T> getMappingOf(T item) {
                return new Wrapper<T>(item, getName(item, nameMapper));
            }
        });

        final JComboBox<Wrapper<T>> box = new JComboBox<>(new DefaultComboBoxModel<>(items.toArray(new Wrapper[0])));
        // Up to 25 entries show in the popup before it scrolls.
        box.setMaximumRowCount(25);
        box.setName(id.id);
        box.setToolTipText(id.description);

        box.setRenderer(new ListCellRenderer<Object>() {

            // Captures the box's default renderer before it is replaced, so cells still render the
            // default way and only the tooltip handling is added.
            private final ListCellRenderer<Object> baseRenderer = (ListCellRenderer<Object>) box.getRenderer();

            @Override
            public Component getListCellRendererComponent(JList<?> list,
                                                          Object value,
                                                          int index,
                                                          boolean isSelected,
                                                          boolean cellHasFocus) {
                Component listCellRendererComponent = baseRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Sets the list's tooltip to the rendered entry's display name, so hovering shows
                // the full name even when a cell clips it.
                list.setToolTipText(value.toString());
                return listCellRendererComponent;
            }

        });

        return new ComboBoxSelectionWidget<>(id, type, box, nameMapper);
    }

    public static <E extends Enum<E>> SelectionWidget<E> createForEnum(WidgetId id, Class<E> enumClass) {
        return createForEnum(id, enumClass, null);
    }

    public static <E extends Enum<E>> SelectionWidget<E> createForEnum(WidgetId id, Class<E> enumClass, Mapper<E, String> nameMapper) {
        // Lists the constants in declaration order, as returned by getEnumConstants.
        return createForList(id, enumClass, Arrays.asList(enumClass.getEnumConstants()), nameMapper);
    }

    private static <T> String getName(T item, Mapper<T, String> nameMapper) {
        // Without a mapper an enum constant RED is named "RED", and a null item gets the text
        // "null".
        return nameMapper == null ? String.valueOf(item) : nameMapper.getMappingOf(item);
    }

    private ComboBoxSelectionWidget(WidgetId id,
                                    Class<T> type,
                                    JComboBox<Wrapper<T>> comboBox,
                                    Mapper<T, String> nameMapper) {
        super(id, type);

        this.comboBox = comboBox;
        registerComponent(comboBox);

        this.nameMapper = nameMapper;

        ItemBinding cmd = new ItemBinding() {

            // Shared by both directions of the binding; while either side writes, the listener it
            // triggers returns at once.
            private boolean suppress = false;

            @Override
            public void stateChanged(ChangeEvent e) {
                if (suppress) {
                    return;
                }

                suppress = true;
                // The wrapper built here differs from the list entry but is equal to it by item,
                // so a non-editable JComboBox selects the matching list entry.
                setSelectedItem(selectedItemProperty.getValue());
                suppress = false;
            }

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (suppress) {
                    return;
                }

                // JComboBox reports a DESELECTED event for the old item before SELECTED for the
                // new one, so only SELECTED is acted on and the property is written once per
                // change.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    suppress = true;
                    selectedItemProperty.setValue(getSelectedItem());
                    suppress = false;
                }
            }

            @Override
            public void unbind() {
                // This binding cannot be detached: unbind throws UnsupportedOperationException.
                throw new UnsupportedOperationException();
            }
        };

        // Seeded from the box's current selection before the listeners exist, so this first write
        // notifies neither side.
        selectedItemProperty.setValue(getSelectedItem());
        selectedItemProperty.addChangeListener(cmd);
        comboBox.addItemListener(cmd);
    }

    @Override
    public JComponent getComponent() {
        return comboBox;
    }

    private T getSelectedItem() {
        // Unwraps the selected entry back to the value the property holds.
        return ((Wrapper<T>) comboBox.getSelectedItem()).item;
    }

    private void setSelectedItem(T value) {
        comboBox.setSelectedItem(new Wrapper<>(value, getName(value, nameMapper)));
    }

    /**
     * Equality and hashCode use only the item, ordering uses only the name, and the name is what
     * the combo box displays.
     */
    private static final class Wrapper<T> implements Comparable<Wrapper<T>> {

        final T item;
        final String name;

        Wrapper(T item, String name) {
            this.item = item;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Wrapper)) {
                return false;
            }

            Wrapper<?> other = (Wrapper) o;
            return item == null ? other.item == null : item.equals(other.item);
        }

        @Override
        public int hashCode() {
            return item == null ? 0 : item.hashCode();
        }

        @Override
        public int compareTo(Wrapper<T> o) {
            return name.compareTo(o.name);
        }

        @Override
        public String toString() {
            return Null.toString(name);
        }
    }
}
