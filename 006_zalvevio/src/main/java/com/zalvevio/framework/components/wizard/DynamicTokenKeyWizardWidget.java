/*
 * Wizard widget for a dynamic token key that switches between two inner widgets. While the key's
 * values cannot be determined from the input, it shows a plain text field. Once they can, it shows
 * a combo box or a pick list. Each inner widget sits in its own full-width panel, and rootPanel
 * holds whichever panel matches the current availability. Changes in either inner widget are
 * reported to the wizard state as changes of this outer widget. updateWidget and updateParameters
 * delegate to the active widget, and each can be suspended by nested begin/end calls.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyInput;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyStrategyException;
import com.zalvevio.api.clc.gui.wizard.SuspendableWizardWidget;
import com.zalvevio.api.clc.gui.wizard.WidgetChangedCallback;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DynamicTokenKeyWizardWidget extends AbstractKeyWizardWidget<String, DynamicTokenKey> implements SuspendableWizardWidget {

	private final DynamicTokenKeyInput dynamicTokenKeyInput;
	private final TextFieldWizardWidget widgetWhenValuesNotAvailable;

	private final AbstractKeyWizardWidget<String, Key<String>> widgetWhenValuesAvailable;

	/**
	 * Container whose single child is swapped between the two panels below by ensureContains.
	 */
	private final FullWidthPanel rootPanel = new FullWidthPanel();

	private final FullWidthPanel panelWhenValuesNotAvailable = new FullWidthPanel();

	private final FullWidthPanel panelWhenValuesAvailable = new FullWidthPanel();

	/**
	 * GridBagLayout panel that stacks components in one column, each stretched to the panel's
	 * width. allConstraints is reused for every add, and its gridy advances by one per component,
	 * so the next add lands on the row below.
	 */
	private static class FullWidthPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		private final GridBagConstraints allConstraints = new GridBagConstraints();

		public FullWidthPanel() {
			super(new GridBagLayout());
			allConstraints.gridx = 0;
			allConstraints.gridy = 0;
			allConstraints.fill = GridBagConstraints.HORIZONTAL;
			allConstraints.weightx = 1;
		}

		public void setContents(JComponent cmp) {
			clear();
			addContents(cmp);
		}

		public void clear() {
			removeAll();
			allConstraints.gridy = 0;
		}

		public void addContents(JComponent cmp) {
			add(cmp, allConstraints);
			allConstraints.gridy++;
		}

	}

	/**
	 * Adapts a FullWidthPanel to the container interface so an inner widget's addTo places its
	 * component into the panel. Labels and modifiers are dropped, and the indent and spacing
	 * operations throw UnsupportedOperationException.
	 */
	private static class PanelAsWizardWidgetContainer implements WizardWidgetContainer {

		private final FullWidthPanel panel;

		public PanelAsWizardWidgetContainer(FullWidthPanel panel) {
			this.panel = panel;
		}

		@Override
		public void add(JComponent cmp, Modifier modifier) {
			panel.addContents(cmp);
		}

		@Override
		public void addLabeled(String label, JComponent cmp, Modifier modifier) {
			panel.addContents(cmp);
		}

		public void addUnrelated() {
			throw new UnsupportedOperationException();
		}

		public void increaseIndent() {
			throw new UnsupportedOperationException();
		}

		public void decreaseIndent() {
			throw new UnsupportedOperationException();
		}

	}

	private final static Icon WARNING_ICON = new DefaultClcIcon("messages/alert_or_warning_1");

	private final JLabel notAvailableDueToErrorLabel = new JLabel(WARNING_ICON);

	/**
	 * Nesting depth of beginSuspendUpdateParameters calls; updateParameters does nothing while the
	 * depth is above zero.
	 */
	private int suspendUpdateParametersCount = 0;

	private int suspendUpdateWidgetCount = 0;

	public DynamicTokenKeyWizardWidget(WizardState state, DynamicTokenKey key, DynamicTokenKeyInput dynamicTokenKeyInput) {
		super(state, key);
		this.dynamicTokenKeyInput = dynamicTokenKeyInput;
		// All three inner widgets receive this callback, so the wizard state sees the outer widget
		// as the changed one.
		WidgetChangedCallback widgetChangedCallback = new RedirectingWidgetChangedCallback();

		// Create widget for when values are not available

		this.widgetWhenValuesNotAvailable = new TextFieldWizardWidget(state, key, widgetChangedCallback);
		this.widgetWhenValuesNotAvailable.addTo(new PanelAsWizardWidgetContainer(panelWhenValuesNotAvailable));

		// Create widget for when value are available.
		final Source<List<String>> valuesSource = new DynamicTokenKeyAsValuesSource(dynamicTokenKeyInput, key);
		final Mapper<String, String> valueNames = new DynamicTokenKeyAsValueMapper(key);
		final Mapper<String, String> valueDescriptions = new DynamicTokenKeyAsDescriptionMapper(key);

		DoubleInt multiplicity = key.getMultiplicity();
		// When multiplicity.n2 is 1, a combo box is built; otherwise a pick list is built. For the
		// combo box, an n1 of 0 adds a no-selection entry, and the key may override that entry's
		// caption and description with non-null values.
		if (multiplicity.n2 == 1) {
			final ComboBoxWizardWidget.Builder<String> comboBoxBuilder = ComboBoxWizardWidget.begin(state, key).valuesSource(valuesSource).valueNames(valueNames).valueDescriptions(valueDescriptions).lenient()
					.widgetChangedCallback(widgetChangedCallback);

			if (multiplicity.n1 == 0) {
				comboBoxBuilder.includeNoSelectOption();

				String overriddenNoSelectionCaption = key.getCaptionFor(DynamicTokenKey.NO_SELECTION_VALUE);
				if (overriddenNoSelectionCaption != null) {
					comboBoxBuilder.noSelectionOptionName(overriddenNoSelectionCaption);
				}

				String overriddenNoSelectionDescription = key.getDescriptionFor(DynamicTokenKey.NO_SELECTION_VALUE);
				if (overriddenNoSelectionDescription != null) {
					comboBoxBuilder.noSelectionOptionDescription(overriddenNoSelectionDescription);
				}
			}
			this.widgetWhenValuesAvailable = comboBoxBuilder.finish();
		} else {
			this.widgetWhenValuesAvailable = new PickListWizardWidget<String>(state, key, valuesSource, valueNames, widgetChangedCallback);
		}

		this.widgetWhenValuesAvailable.addTo(new PanelAsWizardWidgetContainer(panelWhenValuesAvailable));

		// Add error label to panelWhenValuesNotAvailable
		notAvailableDueToErrorLabel.setVisible(false);

		// Places the warning label to the right of the text field. Adding the field advanced gridy
		// past its row, so gridy steps back one row and gridx moves one column over. weightx 0
		// lets the field keep the extra width. Example: the field at row 0 leaves gridy at 1;
		// after the decrement, the label sits at row 0, column 1.
		panelWhenValuesNotAvailable.allConstraints.weightx = 0;
		panelWhenValuesNotAvailable.allConstraints.gridy--;
		panelWhenValuesNotAvailable.allConstraints.gridx++;
		panelWhenValuesNotAvailable.add(notAvailableDueToErrorLabel, panelWhenValuesNotAvailable.allConstraints);

	}

	private class RedirectingWidgetChangedCallback implements WidgetChangedCallback {
		@Override
		public void widgetChanged(WizardWidget widget) {
			DynamicTokenKeyWizardWidget.this.state.widgetChanged(DynamicTokenKeyWizardWidget.this);
		}
	}

	@Override
	public void addTo(WizardWidgetContainer wwc) {
		final String label = key.getShortDescription();
		final String widgetTooltip = StringTools.getTooltipText(widgetWhenValuesAvailable.getTextForTooltip(key));
		this.rootPanel.setToolTipText(widgetTooltip);
		wwc.addLabeled(label, rootPanel, WizardWidgetContainer.Modifier.HORZ_EXPAND);
	}

	@Override
	public void updateWidget() {
		// While suspended, the whole refresh is skipped, including any panel swap.
		if (suspendUpdateWidgetCount > 0) {
			return;
		}
		final JPanel desiredPanel = getDesiredPanel();
		ensureContains(desiredPanel);

		final WizardWidget activeWidget = getActiveWidget();
		try {
			activeWidget.updateWidget();
			notAvailableDueToErrorLabel.setVisible(false);
		} catch (DynamicTokenKeyStrategyException ex) {
			ensureContains(panelWhenValuesNotAvailable);
			notAvailableDueToErrorLabel.setToolTipText(ex.getMessage());
			notAvailableDueToErrorLabel.setVisible(true);
			widgetWhenValuesNotAvailable.updateWidget();
		}

		final boolean enabled = state.isEnabled();
		rootPanel.setEnabled(enabled);
	}

	@Override
	public void updateParameters(WizardErrorHandler errorHandler) {

		if (suspendUpdateParametersCount > 0) {
			return;
		}

		// If the stored selection holds any value the key no longer offers, the whole selection is
		// cleared and nothing else is written this round. For example, available [a, b] with
		// selected [a, c] empties the key. An empty selection skips this check.
		if (key.areValuesKnown(dynamicTokenKeyInput)) {
			final List<String> availableValues = key.getValues(dynamicTokenKeyInput);
			final List<String> selectedValues = key.getAll();

			if (selectedValues.size() > 0) {

				final Set<String> availableValuesSet = new HashSet<String>(availableValues);

				if (!availableValuesSet.containsAll(selectedValues)) {
					key.putAll(Collections.<String>emptyList());
					return;
				}
			}
		}

		final JPanel desiredPanel = getDesiredPanel();
		// Parameters are read only from the widget currently on screen. Until updateWidget swaps
		// in the panel that matches new availability, nothing is written.
		if (!isRootContains(desiredPanel)) {
			return;
		}

		final WizardWidget activeWidget = getActiveWidget();
		try {
			activeWidget.updateParameters(errorHandler);
		} catch (DynamicTokenKeyStrategyException ex) {
			// Ignore
		}
	}

	@Override
	public void beginSuspendUpdateParameters() {
		suspendUpdateParametersCount++;
	}

	@Override
	public void endSuspendUpdateParameters() {
		// An end without a matching begin throws instead of letting the counter go negative.
		if (suspendUpdateParametersCount == 0) {
			throw new IllegalStateException("Unbalanced suspendUpdateParameters");
		}
		suspendUpdateParametersCount--;
	}

	@Override
	public void beginSuspendUpdateWidget() {
		suspendUpdateWidgetCount++;
	}

	@Override
	public void endSuspendUpdateWidget() {
		if (suspendUpdateWidgetCount == 0) {
			throw new IllegalStateException("Unbalanced suspendUpdateWidget");
		}
		suspendUpdateWidgetCount--;
	}

	private WizardWidget getActiveWidget() {
		if (isValuesAvailable()) {
			return widgetWhenValuesAvailable;
		} else {
			return widgetWhenValuesNotAvailable;
		}
	}

	private JPanel getDesiredPanel() {
		if (isValuesAvailable()) {
			return panelWhenValuesAvailable;
		} else {
			return panelWhenValuesNotAvailable;
		}
	}

	/**
	 * Returns true only when rootPanel holds exactly one component and that component is the given
	 * panel; an empty root or a different child gives false.
	 */
	private boolean isRootContains(JPanel panel) {
		final int componentCount = rootPanel.getComponentCount();
		if (componentCount == 1) {
			final Component comp = rootPanel.getComponent(0);
			if (comp == panel) {
				return true;
			}
		}
		return false;
	}

	private void ensureContains(JPanel panel) {
		if (isRootContains(panel)) {
			return;
		}
		rootPanel.setContents(panel);
		// revalidate makes Swing lay out the newly added child after the swap.
		rootPanel.revalidate();
	}

	/**
	 * Availability is asked of the key on every call, so getActiveWidget and getDesiredPanel
	 * follow changes in the input.
	 */
	private boolean isValuesAvailable() {
		return key.areValuesKnown(dynamicTokenKeyInput);
	}

	/**
	 * Supplies the selectable values by asking the key each time the inner widget requests them.
	 */
	private static class DynamicTokenKeyAsValuesSource implements Source<List<String>> {

		private final DynamicTokenKeyInput dynamicTokenKeyInput;

		private final DynamicTokenKey key;

		public DynamicTokenKeyAsValuesSource(DynamicTokenKeyInput dynamicTokenKeyInput, DynamicTokenKey key) {
			this.dynamicTokenKeyInput = dynamicTokenKeyInput;
			this.key = key;
		}

		@Override
		public List<String> get() {
			return key.getValues(dynamicTokenKeyInput);
		}

	}

	/**
	 * Shows each value by the key's caption for it.
	 */
	private static class DynamicTokenKeyAsValueMapper implements Mapper<String, String> {

		private final DynamicTokenKey key;

		public DynamicTokenKeyAsValueMapper(DynamicTokenKey key) {
			this.key = key;
		}

		@Override
		public String getMappingOf(String source) {
			return key.getCaptionFor(source);
		}

	}

	/**
	 * Gives each value the key's description, which the combo box uses for its entries.
	 */
	private static class DynamicTokenKeyAsDescriptionMapper implements Mapper<String, String> {

		private final DynamicTokenKey key;

		public DynamicTokenKeyAsDescriptionMapper(DynamicTokenKey key) {
			this.key = key;
		}

		@Override
		public String getMappingOf(String source) {
			return key.getDescriptionFor(source);
		}

	}

}
