/*
 * Wraps a JCheckBox as a selection widget whose selected-item property holds one of two
 * caller-supplied values: selectedItem while the box is checked, deselectedItem while it is not.
 * The Boolean factories map checked to TRUE and unchecked to FALSE. The constructor seeds the
 * property from the box, then one binding object listens in both directions and shares a single
 * flag between them, so that an update does not echo back.
 */
package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.util.Null;

import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;

public class CheckBoxSelectionWidget<T> extends AbstractSelectionWidget<T>
{
    public static SelectionWidget<Boolean> createWithLabel(WidgetId wid,
        String label)
    {
        return createWithLabel(wid, label, Boolean.class, Boolean.TRUE,
            Boolean.FALSE);
    }
    
    public static SelectionWidget<Boolean> createWithLabel(WidgetId wid)
    {
        // Uses the widget id's name as the visible label text.
        return createWithLabel(wid, wid.name);
    }

    public static SelectionWidget<Boolean> create(WidgetId wid)
    {
        // A null label leaves the box without text, so componentIncludesName reports false and a
        // form places a separate name label beside it.
        return createWithLabel(wid, null);
    }
    
    public static <T> SelectionWidget<T> create(
        WidgetId wid, Class<T> itemType, T selectedItem, T deselectedItem)
    {
        return createWithLabel(wid, null, itemType, selectedItem, deselectedItem);
    }

    public static <T> SelectionWidget<T> createWithLabel(
        WidgetId wid, String label,
        Class<T> itemType, T selectedItem, T deselectedItem)
    {
        JCheckBox checkBox = new JCheckBox();
        checkBox.setText(label);
        checkBox.setName(wid.id);
        checkBox.setToolTipText(wid.description);
        return new CheckBoxSelectionWidget<T>(
            wid, itemType, checkBox, selectedItem, deselectedItem);
    }

    private final JCheckBox checkBox;

    private CheckBoxSelectionWidget(
        WidgetId wid, Class<T> itemType, JCheckBox checkBox, final T selectedItem, final T deselectedItem)
    {
        super(wid, itemType);
        this.checkBox = checkBox;
        registerComponent(checkBox);
        ItemBinding binding = new ItemBinding()
        {
            private boolean suppressEvents = false;
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                // Writing the property fires stateChanged on this same binding; the flag makes
                // that nested call return at once.
                if (suppressEvents) return;
                suppressEvents = true;
                CheckBoxSelectionWidget.this.selectedItemProperty.setValue(checkBox.isSelected() ? selectedItem : deselectedItem);
                suppressEvents = false;
            }

            @Override
            public void stateChanged(ChangeEvent e)
            {
                if (suppressEvents) return;
                suppressEvents = true;
                // The box is checked only when Null.equals matches the property value to
                // selectedItem, so a value that is neither item unchecks it.
                checkBox.setSelected(Null.equals(
                    CheckBoxSelectionWidget.this.selectedItemProperty.getValue(), selectedItem));
                suppressEvents = false;
            }

            @Override
            public void unbind()
            {
                throw new UnsupportedOperationException();
            }
        };
        // Seeds the property before the listeners are added, so this first write reaches neither
        // direction of the binding; a fresh box is unchecked, giving deselectedItem.
        selectedItemProperty.setValue(checkBox.isSelected() ? selectedItem : deselectedItem);
        checkBox.addItemListener(binding);
        selectedItemProperty.addChangeListener(binding);
    }

    @Override
    public JComponent getComponent()
    {
        return checkBox;
    }

    @Override
    public boolean componentIncludesName()
    {
        return checkBox.getText() != null;
    }
}
