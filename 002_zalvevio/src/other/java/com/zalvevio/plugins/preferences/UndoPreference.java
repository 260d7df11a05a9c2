/*
 * Keeps an undo limit, saves it as a plain Integer and hands it to the workbench manager when
 * preferences are loaded. Saving from the view only updates the stored field.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcNonNegativeIntegerInputField;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.FlowLayout;
import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The preference for defining the undo limit.
 */
public class UndoPreference extends PreferencePlugin
{
	private JLabel limitLabel = new JLabel("Undo limit:");
	private ClcNonNegativeIntegerInputField limitField = null;
	private int undoLimit = 500;
	private JPanel panel = null;
	
	@Override
	public Serializable getPreferences()
	{
		return new Integer(undoLimit);
	}
	
	@Override
	public void setPreferences(Serializable pref)
	{
		// A null preference keeps the current limit, 500 by default, and leaves the manager
		// untouched.
		if (pref != null)
		{
			undoLimit = (Integer) pref;
			manager.setUndoLimit(undoLimit);
		}
	}
	
	@Override
	public void init(WorkbenchManager manager)
	{
		super.init(manager);
	}
	
	public double getVersion()
	{
		return 1;
	}
	
	@Override
	public String getClassKey()
	{
		return "pref_undo";
	}
	
	@Override
	public String getName()
	{
		return "Undo Support";
	}
	
	@Override
	public JComponent getPreferenceView()
	{
		if (panel == null)
		{
			limitField = new ClcNonNegativeIntegerInputField();
			panel = new JPanel();
			panel.setLayout(new FlowLayout());
			panel.add(limitLabel);
			panel.add(limitField);
			limitField.setColumns(4);
		}
		return panel;
	}
	
	@Override
	public void updateUI()
	{
		// Needs getPreferenceView to have run first, since limitField is created there.
		limitField.setValue(undoLimit);
	}
	
	@Override
	public PreferenceGroup getGroup()
	{
		return PreferenceConstants.GENERAL;
	}
	
	public boolean savePreferences()
	{
		// Returns false when the view was never built or the field fails validation, and the
		// stored limit then stays unchanged.
		if (limitField != null && limitField.doValidate(limitField))
		{
			// The new value is not passed to manager.setUndoLimit here, because that call is made
			// only in setPreferences.
			undoLimit = limitField.getValue();
			return true;
		}
		return false;
	}
	
	public int getUndoLimit()
	{
		return undoLimit;
	}
}
