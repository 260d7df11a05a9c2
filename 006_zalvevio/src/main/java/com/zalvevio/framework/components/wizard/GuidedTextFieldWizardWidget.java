/*
 * Binds a guided string key to a text input whose search guides come from a pluggable source,
 * which by default is the key's own guide list. Every document edit reports the widget to the
 * wizard state. updateWidget copies the key's first value into the field, and updateParameters
 * validates the text and writes it back to the key.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.free.algorithm.wizard.InputError;
import com.zalvevio.api.free.framework.searching.SearchGuide;
import com.zalvevio.api.free.gui.GuidedTextInputComponent;

import java.awt.Component;
import java.util.List;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A wizard widget that allows entering strings containing search guide commands.
 */
public class GuidedTextFieldWizardWidget extends AbstractKeyWizardWidget<String, GuidedStringKey> {

	private final GuidedTextInputComponent displayWidget;

	public GuidedTextFieldWizardWidget(final WizardState state, GuidedStringKey key) {
		this(state, key, DefaultSearchGuidesSource.DEFAULT_INSTANCE);
	}

	public GuidedTextFieldWizardWidget(final WizardState state, final GuidedStringKey key, final SearchGuidesSource searchGuidesSource) {
		super(state, key);

		// The anonymous subclass forwards each getGuides call to the source, passing this widget's
		// key.
		displayWidget = new GuidedTextInputComponent("", false) {
			private static final long serialVersionUID = 1L;
			@Override
			protected List<SearchGuide> getGuides() {
				return searchGuidesSource.getSearchGuides(key);
			}
		};
		displayWidget.setToolTipText(StringTools.getTooltipText(getTextForTooltip((Key) key)));
		// Inserts, removals and attribute-only changes all go through one update method, so any
		// edit reports this widget as changed to the wizard state.
		displayWidget.addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				update();
			}

			private void update() {
				state.widgetChanged(GuidedTextFieldWizardWidget.this);
			}

		});
		displayWidget.setName(key.getUniqueKey());
	}

	@Override
	public void addTo(WizardWidgetContainer wwc) {
		wwc.addLabeled(key.getShortDescription(), displayWidget, WizardWidgetContainer.Modifier.HORZ_EXPAND);
	}

	@Override
	public void updateWidget() {
		// Only the first of the key's values is shown, and a key with no values gives null text.
		displayWidget.setText(formatValues(key.getAll()));
		displayWidget.setEnabled(state.isEnabled());
	}

	@Override
	public void updateParameters(WizardErrorHandler errorHandler) {
		String value = displayWidget.getText();
		// Validation runs only while the wizard state is enabled; a failing value adds an
		// illegal-input error prefixed with the key's short description and a space, and the early
		// return leaves the key untouched.
		if (state.isEnabled()) {
			String error = getValidationError(value);
			if (error != null) {
				errorHandler.put(InputError.createIllegalInputError(key.getShortDescription() + ' ' + error, new Component[] { displayWidget }));
				return;
			}
		}

		// Empty text is stored as null rather than as an empty string, so clearing the field
		// clears the key.
		if (value.length() == 0) {
			key.put(null);
		} else {
			key.put(value);
		}
		// Reached only after a value has been stored, so value-count checks see the new value.
		postValueCountErrors(errorHandler, displayWidget);
	}

	private String formatValues(List<String> values) {
		if (values.isEmpty()) {
			return null;
		}
		return values.get(0);
	}

	GuidedTextInputComponent getComponent() {
		return displayWidget;
	}

	/**
	 * Lets callers supply search guides per key; the two-argument constructor uses the default
	 * instance, which returns the key's own guides.
	 */
	public interface SearchGuidesSource {
		public List<SearchGuide> getSearchGuides(GuidedStringKey key);
	}

	private static class DefaultSearchGuidesSource implements SearchGuidesSource {
		public static final SearchGuidesSource DEFAULT_INSTANCE = new DefaultSearchGuidesSource();
		@Override
		public List<SearchGuide> getSearchGuides(GuidedStringKey key) {
			return key.getGuides();
		}
	}
}
