/*
 * Offers a fixed list of values, or all constants of an enum, in a JComboBox and binds the chosen
 * value to the widget's selected-item property. Each value is wrapped with its display name, taken
 * from the optional name mapper or else from String.valueOf. The box holds these wrappers, shows
 * their names and uses the names as per-row tooltips. Wrapper equality looks only at the value,
 * which lets the property side select an entry by building a new wrapper. One binding object syncs
 * both directions, with a shared flag that stops each update from echoing back.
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

public class ComboBoxSelectionWidget<T> extends AbstractSelectionWidget<T>
{
    public static <T> SelectionWidget<T> createForList(
        WidgetId wid, Class<T> itemType, List<T> items)
    {
        return createForList(wid, itemType, items, null);
    }

    public static <T> SelectionWidget<T> createForList(
            
        WidgetId wid, Class<T> itemType, List<T> items, Mapper<T, String> nameMapper)
    {
        List<Wrapper<T>> wrappers = MappedCollections.mapDetached(
            items,
            
            new Mapper<T, Wrapper<T>>()
            {
                
                @Override
                public Wrapper<T> getMappingOf(T source)
                {
                    return new Wrapper<T>(source,
                        getName(source, nameMapper));
                }
            }
        );
        final JComboBox<Wrapper<T>> box = new JComboBox<Wrapper<T>>(
            new DefaultComboBoxModel<Wrapper<T>>(
                wrappers.toArray(new Wrapper[0])));
        // Up to 25 entries show before the popup scrolls.
        box.setMaximumRowCount(25);
        box.setName(wid.id);
        box.setToolTipText(wid.description);
        ListCellRenderer<? super Wrapper<T>> tooltipRenderer;
        tooltipRenderer = new ListCellRenderer<Object>()
        {
            // Captured before setRenderer replaces it, so each cell is still drawn by the box's
            // original renderer.
            private final ListCellRenderer<Object> baseRenderer = (ListCellRenderer<Object>) box.getRenderer();
            @Override
            public Component getListCellRendererComponent(JList<?> list,
                    Object value, int index, boolean isSelected,
                    boolean cellHasFocus)
            {
                Component listCell = baseRenderer.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
                // Puts the rendered entry's display name on the list as its tooltip;
                // Wrapper.toString supplies that name.
                list.setToolTipText(value.toString());
                return listCell;
            }
        };
        box.setRenderer(tooltipRenderer);

        return new ComboBoxSelectionWidget<T>(wid,
            itemType, box, nameMapper);
    }


    public static <E extends Enum<E>> SelectionWidget<E> createForEnum(WidgetId wid, Class<E> enumType)
    {
        return createForEnum(wid, enumType, null);
    }

    public static <E extends Enum<E>> SelectionWidget<E> createForEnum(WidgetId wid, Class<E> enumType, 
        Mapper<E, String> nameMapper)
    {
        // Entries follow the enum's declaration order, as returned by getEnumConstants.
        return createForList(wid, enumType, Arrays.asList(enumType.getEnumConstants()), nameMapper);
    }

    private static <T> String getName(T item, Mapper<T, String> nameMapper)
    {
        // Without a mapper, a null item is shown as the text null.
        return nameMapper == null ? String.valueOf(item) : nameMapper.getMappingOf(item);
    }
    
    private final JComboBox<Wrapper<T>> comboBox;
    private final Mapper<T, String> nameMapper;

    private ComboBoxSelectionWidget(
        WidgetId wid, Class<T> itemType, JComboBox<Wrapper<T>> comboBox,
        Mapper<T, String> nameMapper)
    {
        super(wid, itemType);
        this.comboBox = comboBox;
        registerComponent(comboBox);

        this.nameMapper = nameMapper;

        Widget.ItemBinding binding;
        binding = new Widget.ItemBinding()
        {
            private boolean suppress = false;
            @Override
            public void stateChanged(ChangeEvent e)
            {
                if (suppress)
                {
                    return;
                }
                suppress = true;
                setSelectedItem(selectedItemProperty.getValue());
                suppress = false;
            }

            @Override
            public void itemStateChanged(ItemEvent e)
            {
                if (suppress)
                {
                    return;
                }
                // A new choice fires DESELECTED for the old entry and SELECTED for the new one;
                // acting only on SELECTED writes the property once per choice.
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    suppress = true;
                    selectedItemProperty.setValue(getSelectedItem());
                    suppress = false;
                }
            }

            @Override
            public void unbind()
            {
                throw new UnsupportedOperationException();
            }
        };
        // A non-empty DefaultComboBoxModel built from an array starts with its first entry
        // selected, so for an enum with constants A, B and C the property starts at A.
        selectedItemProperty.setValue(getSelectedItem());
        selectedItemProperty.addChangeListener(binding);
        comboBox.addItemListener(binding);
    }

    @Override
    public JComponent getComponent()
    {
        return comboBox;
    }

    private T getSelectedItem()
    {
        return ((Wrapper<T>) comboBox.getSelectedItem()).item;
    }

    private void setSelectedItem(T item)
    {
        // The new wrapper matches the listed one by item alone, whatever its name. For a
        // non-editable JComboBox, an item that is not in the list leaves the selection unchanged,
        // while the property keeps the unmatched value.
        comboBox.setSelectedItem(new Wrapper<T>(item,
            getName(item, nameMapper)));
    }

    /**
     * Pairs a value with its display name; equals and hashCode use only the value, while ordering
     * and toString use the name.
     */
    private static final class Wrapper<T> implements Comparable<Wrapper<T>>
    {
        final T item;
        final String name;
        Wrapper(T item, String name)
        {
            this.item = item;
            this.name = name;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this)
            {
                return true;
            }
            if (!(obj instanceof Wrapper))
            {
                return false;
            }
            Wrapper<?> other = (Wrapper<?>)obj;
            return item == null ? other.item == null : item.equals(other.item);
        }

        @Override
        public int hashCode()
        {
            return item == null ? 0 : item.hashCode();
        }

        @Override
        public int compareTo(Wrapper<T> o)
        {
            return name.compareTo(o.name);
        }

        @Override
        public String toString()
        {
            return Null.toString(name);
        }
    }

}
