/*
 * Shows a parameter key that takes one of two values as a Swing check box, checked for one value
 * and unchecked for the other. updateWidget copies the key's value into the box and
 * updateParameters writes the matching value back to the key. Each toggle is reported to the
 * wizard state.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * Checkbox widget to represent a parameter with two values (on state: checked, off state: unchecked).
 *
 * @param <T> The value type of the parameter.
 */
final class CheckBoxWidget<T> extends KeyWidget<T, Key<T>> {

    private final JCheckBox checkBox;
    private final T checkedValue, uncheckedValue;

    CheckBoxWidget(final WizardState state, final Key<T> key, final T checkedValue, final T uncheckedValue) {
        super(state, key);
        // Equal values would make the two states indistinguishable: updateWidget would always
        // select the box, and unchecking could never store a different value.
        if (Null.equals(checkedValue, uncheckedValue))
            throw new IllegalArgumentException("checked and unchecked values cannot be equal");
        this.checkBox = new JCheckBox(key.getShortDescription());
        this.checkedValue = checkedValue;
        this.uncheckedValue = uncheckedValue;

        checkBox.setName(key.getUniqueKey());
        checkBox.setToolTipText(StringTools.getTooltipText(key.getLongDescription()));
        // Item events fire on both selection and deselection, so every toggle notifies the state
        // with this widget as the source.
        checkBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                state.widgetChanged(CheckBoxWidget.this);
            }
        });

        // Remove the left margin of the check box
        final Insets margin = checkBox.getMargin();
        // Only the left inset changes, to -2; the top, bottom and right insets keep their current
        // values.
        checkBox.setMargin(new Insets(margin.top, -2, margin.bottom, margin.right));
    }

    public void addTo(WizardWidgetContainer container) {
        container.add(checkBox, WizardWidgetContainer.Modifier.NORMAL);
    }

    public void updateWidget() {
        checkBox.setEnabled(state.isEnabled());

        final T value = key.get();
        // A key value that matches neither configured value cannot be shown, so it is rejected
        // rather than mapped to one of the states.
        if (Null.equals(checkedValue, value))
            checkBox.setSelected(true);
        else if (Null.equals(uncheckedValue, value))
            checkBox.setSelected(false);
        else
            throw new IllegalStateException("Unsupported value: " + value);
    }

    public void updateParameters(WizardErrorHandler handler) {
        key.put(checkBox.isSelected() ? checkedValue : uncheckedValue);
    }

}
