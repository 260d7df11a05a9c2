/*
 * One radio button standing for a single value of a key; several of these sharing a ButtonGroup
 * form a choice. The button is selected when the key's value equals its own value. Only a selected
 * button writes its value back, so the other buttons in the group leave the key alone. Only
 * SELECTED events notify the wizard, so switching buttons fires once for the newly chosen button.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

final class RadioButtonWidget<T> extends KeyWidget<T, Key<T>> {
    private final T value;
    private final JRadioButton radioButton;

    RadioButtonWidget(WizardState state, Key<T> key, T value, String description, String longDescription, String uniqueInt, ButtonGroup bg) {
        super(state, key);
        this.value = value;
        this.radioButton = new JRadioButton(description);
        bg.add(this.radioButton);
        // Example: a unique key mode with uniqueInt 2 gives the name mode.2, so the buttons of one
        // key get distinct names.
        this.radioButton.setName(key.getUniqueKey() + "." + uniqueInt);
        this.radioButton.setToolTipText(StringTools.getTooltipText(longDescription));
        this.radioButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    state.widgetChanged(RadioButtonWidget.this);
                }
            }
        });
        Insets margin = radioButton.getMargin();
        radioButton.setMargin(new Insets(margin.top, -2, margin.bottom, margin.right));
    }

    public void addTo(WizardWidgetContainer container) {
        container.add(this.radioButton, WizardWidgetContainer.Modifier.NORMAL);
    }

    public void updateWidget() {
        // equals is called on value, so value must not be null; a null key value leaves the button
        // unselected.
        this.radioButton.setSelected(this.value.equals(key.get()));
        this.radioButton.setEnabled(state.isEnabled());
    }

    public void updateParameters(WizardErrorHandler handler) {
        if(this.radioButton.isSelected()) {
            key.put(this.value);
        }
    }
}
