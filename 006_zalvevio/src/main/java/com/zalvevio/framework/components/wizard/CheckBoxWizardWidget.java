/*
 * Binds a single-valued key to one check box that maps checked and unchecked to two given,
 * distinct values. Toggling the box notifies the wizard state. updateWidget sets the box from the
 * key's current value, and updateParameters writes the matching value back.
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

final class CheckBoxWizardWidget<T> extends AbstractKeyWizardWidget<T, Key<T>> {

	// Never null
	private final JCheckBox checkBox;

	// The value to set if checked; never equal to the unchecked value
	private final T checkedValue;

	private final T uncheckedValue;

	CheckBoxWizardWidget(final WizardState state, final Key<T> key, final T checkedValue, final T uncheckedValue) {
		super(state, key);

		// If the two values were equal, a key value could not tell updateWidget which state to
		// show, so construction refuses them.
		if (Null.equals(checkedValue, uncheckedValue)) {
			throw new IllegalArgumentException("checked and unchecked values cannot be equal");
		}

		this.checkBox = new JCheckBox(key.getShortDescription());

		this.checkedValue = checkedValue;
		this.uncheckedValue = uncheckedValue;

		checkBox.setName(key.getUniqueKey());

		checkBox.setToolTipText(StringTools.getTooltipText(getTextForTooltip(key)));
		
		checkBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				state.widgetChanged(CheckBoxWizardWidget.this);
			}
		});
		
		// Reduce the left margin of the check box
		Insets defaultInset = checkBox.getMargin();
		// Only the left inset changes: it is set to -2 pixels, and the default top, bottom and
		// right are kept.
		checkBox.setMargin(new Insets(defaultInset.top, -2, defaultInset.bottom, defaultInset.right));
	}

	JCheckBox getCheckBox() {
		return checkBox;
	}

	@Override
	public void addTo(final WizardWidgetContainer wwc) {
		wwc.add(checkBox, WizardWidgetContainer.Modifier.NORMAL);
	}

	@Override
	public void updateWidget() {
		checkBox.setEnabled(state.isEnabled());
		T value = key.get();
		// The checked value is tested first. Any value matching neither one throws, so the key
		// must hold one of the two whenever the widget is refreshed.
		if (Null.equals(checkedValue, value)) {
			checkBox.setSelected(true);
		}
		else if (Null.equals(uncheckedValue, value)) {
			checkBox.setSelected(false);
		}
		else {
			throw new IllegalStateException("Unsupported value: " + value);
		}
	}

	@Override
	public void updateParameters(final WizardErrorHandler errorHandler) {

		key.put(checkBox.isSelected() ? checkedValue : uncheckedValue);
	}

}
