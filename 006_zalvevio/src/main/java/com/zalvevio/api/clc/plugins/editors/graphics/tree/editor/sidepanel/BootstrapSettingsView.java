/*
 * Builds the side panel for bootstrap-value display: a font selector, a checkbox to show bootstrap
 * values, and two percentage text fields for the bootstrap threshold and the highlight level. Each
 * control is a SidePanelModelViewSynchronizer kept in modelSynchronizers. updateUI copies the
 * BootstrapSettingsModel into all of them through modelChanged, and each control's change callback
 * writes user edits back into the model. The panel is built once in the constructor, so
 * getComponent returns the same panel on every call. Both text fields accept only empty text,
 * which the model stores as null, or an integer from 0 to 100.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class BootstrapSettingsView extends SidePanelView
{


 private static final long serialVersionUID = 3477228242490662306L;
 /**
  * The Unicode greater-than-or-equal sign, placed in the label of the highlight field.
  */
 private static final String GREATER_THAN_OR_EQUAL_TO = "\u2265";
	private final BootstrapSettingsModel bootstrapSettingsModel;
	/**
	 * Every control and disabler added here gets modelChanged on each updateUI call, in the order
	 * it was added.
	 */
	private final List<SidePanelModelViewSynchronizer> modelSynchronizers = new ArrayList<SidePanelModelViewSynchronizer>();
	private ParameterPanel panel = null;
	/**
	 * Shared by both percentage fields. Null or empty text counts as valid and means no value;
	 * otherwise the text must parse as an int from 0 to 100 inclusive. For example, "100" passes,
	 * "101" fails the range check, and "12.5" fails through NumberFormatException.
	 */
	private static final SidePanelModelViewSynchronizer.StringValidator INTEGER_0_TO_100_VALIDATOR = new SidePanelModelViewSynchronizer.StringValidator()
	{
		@Override
		public boolean isValid(String str)
		{
			if (str == null || str.length() == 0)
				return true;
			try
			{
				int parseInt = Integer.parseInt(str);
				if (parseInt >= 0 && parseInt <= 100)
					return true;
			}
			catch (NumberFormatException e)
			{
				return false;
			}
			return false;
		}
	};


	public BootstrapSettingsView(BootstrapSettingsModel model)
	{
		super(model);
		bootstrapSettingsModel = model;
		createUI();
	}


	@Override
	public JComponent getComponent()
	{
		return panel;
	}


	private void createUI()
	{
		// Makes the build idempotent, so controls are never registered or added to the panel
		// twice.
		if (panel != null)
			return;
		panel = new ParameterPanel();
		SidePanelModelViewSynchronizer.FontSelector bootstrapValueFontView = new SidePanelModelViewSynchronizer.FontSelector(bootstrapSettingsModel.getBootstrapValueFontModel(), bootstrapSettingsModel.getBootstrapValueFontModel(), "Bootstrap value font settings");
		// Registering the font selector lets updateUI refresh it along with the other controls.
		modelSynchronizers.add(bootstrapValueFontView);
		panel.addPair(bootstrapValueFontView);
		//show bootstrap values
		{	
			SidePanelModelViewSynchronizer.CheckBox showBootstrapValues = new SidePanelModelViewSynchronizer.CheckBox("Show bootstrap values (%)")
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void modelChanged()
				{
					setSelected(bootstrapSettingsModel.getShowBootstrapValues());
					// The checkbox mirrors the model's flag but is greyed out when the tree
					// carries no bootstrap values.
					setEnabled(bootstrapSettingsModel.hasBootstrapValues());
				}
				
				@Override
				public void componentChanged()
				{
					bootstrapSettingsModel.setShowBootstrapValues(isSelected());
				}
			};
			modelSynchronizers.add(showBootstrapValues);
			panel.addPair(showBootstrapValues);
		}
		// bootstrapThreshold
		{
			// The field's text reaches the model only through componentChangedAfterDelay, and only
			// when it passes the 0 to 100 validator.
			SidePanelModelViewSynchronizer.TextFieldDelayedValidator bootstrapThreshold = new SidePanelModelViewSynchronizer.TextFieldDelayedValidator(600, INTEGER_0_TO_100_VALIDATOR)
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void modelChangedSafe()
				{
					// A null threshold shows as an empty field. Empty text maps back to null
					// through parsePositiveInteger, so clearing the field round-trips to null.
					setText(bootstrapSettingsModel.getBootstrapThreshold() == null ? "" : bootstrapSettingsModel.getBootstrapThreshold().toString());
				}
				
				@Override
				protected void componentChangedAfterDelay()
				{
					String text = getText();
					// Invalid text leaves the model's previous value untouched. This check must
					// come before parsePositiveInteger, which throws on invalid input.
					if (!INTEGER_0_TO_100_VALIDATOR.isValid(text))
						return; // we could also show an error-message in the displayer
					bootstrapSettingsModel.setBootstrapThreshold(parsePositiveInteger(text));
				}
			};
			modelSynchronizers.add(bootstrapThreshold);
			bootstrapThreshold.setColumns(5);
			ParameterPair bootstrapThresholdPanel = new ParameterPair("Bootstrap threshold (%)", bootstrapThreshold);
			// Disables the whole label-and-field pair when there are no bootstrap values. Because
			// it is registered as a synchronizer, this is re-evaluated on every updateUI.
			modelSynchronizers.add(new SidePanelModelViewSynchronizer.JComponentDisabler(bootstrapThresholdPanel)
			{
				private static final long serialVersionUID = 1L;

				@Override
				public boolean shouldDisable()
				{
					return !bootstrapSettingsModel.hasBootstrapValues();
				}
			});
			panel.addPair(bootstrapThresholdPanel);
		}
		//Highlight bootstrap = ...
		{
			// Same pattern as the threshold field, bound to the highlight value instead.
			SidePanelModelViewSynchronizer.TextFieldDelayedValidator highlightBootstrapAbove = new SidePanelModelViewSynchronizer.TextFieldDelayedValidator(600, INTEGER_0_TO_100_VALIDATOR)
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void modelChangedSafe() {
					setText(bootstrapSettingsModel.getHighlightBootstrapAbove() == null ? "" : bootstrapSettingsModel.getHighlightBootstrapAbove().toString());
				}
				
				@Override
				protected void componentChangedAfterDelay() {
					String text = getText();
					if (!INTEGER_0_TO_100_VALIDATOR.isValid(text))
						return; // we could also show an error-message in the displayer
					bootstrapSettingsModel.setHighlightBootstrapAbove(parsePositiveInteger(text));
				}
			};
			modelSynchronizers.add(highlightBootstrapAbove);
			highlightBootstrapAbove.setColumns(5);
			ParameterPair highlightBootstrapAbovePanel = new ParameterPair("Highlight bootstrap " + GREATER_THAN_OR_EQUAL_TO + " (%)", highlightBootstrapAbove);
			modelSynchronizers.add(new SidePanelModelViewSynchronizer.JComponentDisabler(highlightBootstrapAbovePanel)
			{
				private static final long serialVersionUID = 1L;

				@Override
				public boolean shouldDisable()
				{
					return !bootstrapSettingsModel.hasBootstrapValues();
				}
			});
			panel.addPair(highlightBootstrapAbovePanel);
		}
	}


	/**
	 * Pushes the current model state into every registered control, which also re-checks each
	 * disabler.
	 */
	public void updateUI(SidePanelModel model)
	{
		for (SidePanelModelViewSynchronizer modelSynchronizer : modelSynchronizers)
			modelSynchronizer.modelChanged();
	}
	
	
	/**
	 * Turns validated text into an Integer: null or empty text gives null, and "75" gives 75. Any
	 * text failing the 0 to 100 check throws IllegalArgumentException, so callers check validity
	 * first.
	 */
	private Integer parsePositiveInteger(String text)
	{
		if (!INTEGER_0_TO_100_VALIDATOR.isValid(text))
			throw new IllegalArgumentException("Input text was not a valid positive integer");
		return text == null || text.length() == 0 ? null : Integer.valueOf(text);
	}
}
