/*
 * Edits the NCBI API key that NcbiQueryBuilder holds statically, and keeps no copy of it here.
 * getPreferences stores the key under "ncbi_api_key" in a State, and setPreferences writes it
 * back. The text field that getPreferenceView creates shows and edits the key, so that method must
 * run before updateUI or savePreferences.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.search.ncbi.NcbiQueryBuilder;
import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.io.Serializable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("serial")
public class NcbiEUtilitiesPreference extends PreferencePlugin {

	private JTextField ncbiApiKey;
	private JPanel panel = null;

	@Override
	public Serializable getPreferences() {
		State state = new State();
		state.put("ncbi_api_key", NcbiQueryBuilder.getApiKey());
		return state.asSerializable();
	}

	@Override
	public void setPreferences(Serializable current) {
        // A null stored value leaves the current key untouched.
        if (current != null) {
		State state = State.fromSerializable(current);
			NcbiQueryBuilder.setApiKey((String) state.get("ncbi_api_key", String.class));
		}
	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
	}

	public double getVersion() {
        return 1.0d;
    }

	@Override
	public String getClassKey() {
		return "ncbi_eutils_preference";
	}

	@Override
	public String getName() {
		return "NCBI Integration";
	}

	@Override
	public JComponent getPreferenceView() {
		if (panel == null) {
			panel = new JPanel();
			panel.setLayout(new BorderLayout(4, 0));
			panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
			// Forty columns sets only the field's preferred width, and longer keys can still be
			// entered.
			ncbiApiKey = new JTextField(40);
			panel.add(new JLabel("API Key:"), BorderLayout.LINE_START);
			panel.add(ncbiApiKey, BorderLayout.CENTER);
        }
		return panel;
	}

	@Override
	public void updateUI() {
		ncbiApiKey.setText(NcbiQueryBuilder.getApiKey());
	}

	@Override
	public PreferenceGroup getGroup() {
		return PreferenceConstants.ADVANCED;
	}

	public boolean savePreferences() {
		// Whitespace at either end is stripped and a blank field becomes null. For example, "  abc
		// " is saved as "abc", and "   " clears the key by passing null.
		String key = StringUtils.stripToNull(ncbiApiKey.getText());
		NcbiQueryBuilder.setApiKey(key);
		return true;
	}
}
