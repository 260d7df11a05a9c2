/*
 * Holds the theme color choice, a custom-color flag plus the color itself, saves both as a
 * two-element list and pushes the color to ClcThemeColor. getPreferenceView builds the radio
 * buttons and picker lazily. updateUI and savePreferences read those widgets, so the view must
 * exist before updateUI runs.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.gui.theme.ClcThemeColor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Preferences for the theme color of the application.
 */
public class ThemePreference extends PreferencePlugin
{
	private JRadioButton systemColorButton = null;
	private JRadioButton customColorButton = null;
	private ColorPickerLabel colorPicker = null;
	private JPanel panel = null;
	private Color themeColor = ClcThemeColor.getFactoryThemeColor();
	private Boolean useCustomColor = new Boolean(false);
	
	@Override
	public Serializable getPreferences()
	{
		// The order is fixed, with the flag at index 0 and the color at index 1, matching the
		// reads in setPreferences.
		ArrayList<Serializable> values = new ArrayList<Serializable>();
		values.add(useCustomColor);
		values.add(themeColor);
		return values;
	}
	
	public double getVersion()
	{
		return 1;
	}
	
	@Override
	public String getClassKey()
	{
		return "pref_theme";
	}
	
	@Override
	public void setPreferences(Serializable pref)
	{
		// A null preference resets both fields to factory values without calling setThemeColor.
		if (pref == null)
		{
			themeColor = ClcThemeColor.getFactoryThemeColor();
			useCustomColor = new Boolean(false);
		}
		else
		{
			ArrayList<Serializable> values = (ArrayList<Serializable>) pref;
			useCustomColor = (Boolean) values.get(0);
			themeColor = (Color) values.get(1);
		}
		// When the flag is false, the current theme color is left as it is.
		if (useCustomColor)
			ClcThemeColor.setThemeColor(themeColor);
	}
	
	@Override
	public String getName()
	{
		return "Theme Color";
	}
	
	@Override
	public JComponent getPreferenceView()
	{
		if (panel == null)
		{
			panel = new JPanel();
			panel.setLayout(new GridBagLayout());
			
			systemColorButton = new JRadioButton("System Color");
			customColorButton = new JRadioButton("Custom Color:");
			ButtonGroup group = new ButtonGroup();
			group.add(systemColorButton);
			group.add(customColorButton);
			// Picking a color in the label also selects the custom button, so the user need not
			// click it separately.
			colorPicker = new ColorPickerLabel(themeColor, "Select Theme Color:", getManager())
			{
				private static final long serialVersionUID = 9100574061468524468L;
				
				protected void colorChosen(Color color)
				{
					customColorButton.setSelected(true);
				}
			};
			
			// The system button sits in row 0, and the custom button and picker share row 1 in
			// columns 0 and 1.
			panel.add(systemColorButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
			panel.add(customColorButton, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			panel.add(colorPicker, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		}
		return panel;
	}
	
	@Override
	public void updateUI()
	{
		systemColorButton.setSelected(!useCustomColor);
		customColorButton.setSelected(useCustomColor);
	}
	
	@Override
	public PreferenceGroup getGroup()
	{
		return PreferenceConstants.VIEW;
	}
	
	public boolean savePreferences()
	{
		// If the view was never built, the stored values stay as they are and the method still
		// reports success.
		if (panel != null)
		{
			useCustomColor = new Boolean(customColorButton.isSelected());
			// The picker color is stored even when the system button is chosen, so a later switch
			// back to custom keeps it.
			themeColor = colorPicker.getColor();
			if (customColorButton.isSelected())
			{
				ClcThemeColor.setThemeColor(colorPicker.getColor());
			}
			else
			{
				// Fall back to the factory color
				ClcThemeColor.setThemeColor(ClcThemeColor.getFactoryThemeColor());
			}
		}
		return true;
	}
}
