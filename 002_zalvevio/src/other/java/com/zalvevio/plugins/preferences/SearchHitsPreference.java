/*
 * Keeps two positive hit counts, one for normal searches and one labelled NCBI/Uniprot, both 50 by
 * default. getPreferences and setPreferences move them through a State under "normal.hit" and
 * "ncbi.hit". getPreferenceView builds two input fields once, updateUI fills them, and
 * savePreferences copies them back only when both validate.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcPositiveIntegerInputField;

import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class SearchHitsPreference extends PreferencePlugin
{
	private final JLabel normalHitsLabel = new JLabel("Number of hits (normal search):");
	private final JLabel ncbiHitsLabel = new JLabel("Number of hits (NCBI/Uniprot):");

	private ClcPositiveIntegerInputField normalHitsField = null;
	private ClcPositiveIntegerInputField ncbiHitsField = null;

	private int normalHits = 50;
	private int ncbiHits = 50;

	private StandardLayout layout = null;

	public Serializable getPreferences()
	{
		State state = new State();
		state.put("normal.hit", normalHits);
		state.put("ncbi.hit", ncbiHits);
		return state.asSerializable();
	}
	
	public void setPreferences(Serializable old)
	{
		State state = State.fromSerializable(old);
		// The current value is given as the fallback for each key.
		normalHits = (Integer) state.get("normal.hit", Integer.class, Integer.valueOf(normalHits));
		ncbiHits = (Integer) state.get("ncbi.hit", Integer.class, Integer.valueOf(ncbiHits));
	}
	
	
	
	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.framework.preferences.PreferencePlugin#getClassKey()
	 */
	public String getClassKey() {
		return "pref_searchhits";
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.framework.preferences.PreferencePlugin#getName()
	 */
	public String getName() {
		return "Search: Number of hits";
	}

	public double getVersion() {
		return 1.0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.framework.preferences.PreferencePlugin#getPreferenceView()
	 */
	public JComponent getPreferenceView() 
	{
		// The fields and layout are created once; updateUI writes into them without a null check,
		// so this must run first, while savePreferences checks for null.
		if (layout == null)
	    {
	    	normalHitsField = new ClcPositiveIntegerInputField();
	    	ncbiHitsField = new ClcPositiveIntegerInputField();
	    	layout = new StandardLayout();
			layout.addComps(normalHitsLabel, normalHitsField);
			layout.addComps(ncbiHitsLabel, ncbiHitsField);
			normalHitsField.setColumns(4);
			ncbiHitsField.setColumns(4);
	    }
		return layout;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.framework.preferences.PreferencePlugin#updateUI()
	 */
	public void updateUI() 
	{
		normalHitsField.setValue(normalHits);
		ncbiHitsField.setValue(ncbiHits);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.framework.preferences.PreferencePlugin#savePreferences()
	 */
	public boolean savePreferences() {


		// Both fields must exist and validate; if either fails, nothing is stored and false is
		// returned. For example, a normal entry of 100 with an invalid NCBI entry keeps both old
		// values.
		if (normalHitsField != null && normalHitsField.doValidate(normalHitsField) && ncbiHitsField != null && ncbiHitsField.doValidate(ncbiHitsField))
		{
			final int normalHitsVal = normalHitsField.getValue();
			ncbiHits = ncbiHitsField.getValue();
			
			// only accept both if both fields are valid
			normalHits = normalHitsVal;

			
			return true;
		}
		return false;


	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.framework.preferences.PreferencePlugin#getGroup()
	 */
	public PreferenceGroup getGroup()
	{
		return PreferenceConstants.GENERAL;
	}
	
	
	/**
	 * Returns the last saved or restored count, not what is currently typed in the panel.
	 */
	public int getNormalHits()
	{
		return normalHits;
	}


	public int getNcbiHits()
	{
        return ncbiHits;
	}
}
