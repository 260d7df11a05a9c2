/*
 * Shows read-only text from a supplied source in a label, refreshing the text and the enabled
 * state on each widget update. It reports the unique names of the given keys as its parameter keys
 * but never writes parameters.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;

final class LabelWizardWidget implements WizardWidget {

	private final WizardState state;
	private final JLabel label;
	private final Source<String> textSource;
	private final Set<String> parameterKeys;

	/**
	 * A null source is rejected up front because updateWidget calls it unconditionally. Keys
	 * sharing a unique key collapse into one entry of the set.
	 */
	LabelWizardWidget(WizardState state, String name, Source<String> textSource, Set<Key<?>> keys) {
		if (textSource == null) {
			throw new IllegalArgumentException("textSource cannot be null");
		}

		this.state = state;
		this.label = new JLabel();
		this.label.setName(name);
		this.textSource = textSource;
		this.parameterKeys = new HashSet<>(keys.size());

		for (Key<?> key : keys) {
			parameterKeys.add(key.getUniqueKey());
		}
	}

	JLabel getLabel() {
		return this.label;
	}

	@Override
	public void addTo(WizardWidgetContainer wwc) {
		wwc.add(this.label, WizardWidgetContainer.Modifier.NORMAL);
	}

	@Override
	public void updateWidget() {
		// The text is fetched again on every update, so it follows changes in the source.
		this.label.setText(this.textSource.get());
		this.label.setEnabled(this.state.isEnabled());
	}

	@Override
	public void updateParameters(WizardErrorHandler errorHandler) {
		// do nothing
	}

	@Override
	public Set<String> getParameterKeys() {
		return this.parameterKeys;
	}

}
