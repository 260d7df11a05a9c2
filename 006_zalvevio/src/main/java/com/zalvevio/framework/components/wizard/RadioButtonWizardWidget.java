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

/**
 * A <code>WizardWidget</code> for one value for a bound <code>ParameterKey</code>. The widget provides a radio
 * button. When the button is selected, the bound key is assigned a given value.
 *
 * Create all <code>RadioButtonWizardWidget</code>s bound to the same <code>ParameterKey</code> with the same
 * <code>ButtonGroup</code>.
 *
 * @param <T> Type of <code>Key</code> value
 */
final class RadioButtonWizardWidget<T> extends AbstractKeyWizardWidget<T, Key<T>> {

    private final JRadioButton button;

    private final T value;

    RadioButtonWizardWidget(final WizardState state, final Key<T> key, final T value, final String text,
                            final String hint, final String name, final ButtonGroup group) {
        super(state, key);

        this.value = value;

        this.button = new JRadioButton(text);
        group.add(button);
        button.setName(key.getUniqueKey() + "." + name);
        button.setToolTipText(StringTools.getTooltipText(hint));
        // Only selection reports a change. The deselection of the previous button in the same
        // group is ignored, so one click reports once.
        button.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                final boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                if(selected) {
                    state.widgetChanged(RadioButtonWizardWidget.this);
                }
            }
        });
        final Insets defaultInset = button.getMargin();
        // Only the left margin is overridden. Top, bottom and right keep the button's default
        // margin.
        button.setMargin(new Insets(defaultInset.top, -2, defaultInset.bottom, defaultInset.right));
    }

    JRadioButton getButton() {
        return button;
    }

    @Override
    public void addTo(final WizardWidgetContainer container) {
        container.add(button, WizardWidgetContainer.Modifier.NORMAL);
    }

    @Override
    public void updateWidget() {
        // value must not be null. A null key value simply leaves the button unselected.
        button.setSelected(value.equals(key.get()));
        button.setEnabled(state.isEnabled());
    }

    @Override
    public void updateParameters(WizardErrorHandler errorHandler) {
        // An unselected button leaves the key alone, so only the selected button of a group writes
        // it.
        if(button.isSelected()) {
            key.put(value);
        }
    }
}
