/*
 * Lets the user pick one of the locales NumberFormat supports and applies it as the JVM default.
 * The locales are loaded once, off the event thread, by LocaleLoader. The first updateUI after
 * getPreferenceView starts the load and shows a disabled "Loading.." entry. The loader's
 * UiRefresher then calls updateUI again, which fills the combo box with LocaleItem wrappers and
 * selects the current locale. The persisted state is a HashMap of language, country and variant
 * strings.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;

import java.awt.FlowLayout;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Locale Preference
 */
public class LocalePreference extends PreferencePlugin {

	private JPanel panel;
	private final JLabel styleLabel = new JLabel("Style:");

	private JComboBox<Object> localeCombo;
	private Locale locale = Locale.getDefault();

	/**
	 * Written by LocaleLoader's thread and read here; null means the list has not been loaded yet.
	 */
	Locale[] availableLocales = null;
	/**
	 * True while LocaleLoader is running; savePreferences does not read the combo box while it is
	 * set.
	 */
	boolean loading = false;


	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public Serializable getPreferences() {
		HashMap<String, String> tmp = new HashMap<String, String>();
		tmp.put("language", locale.getLanguage());
		tmp.put("country", locale.getCountry());
		tmp.put("variant", locale.getVariant());

		return tmp;
	}

	/**
	 * {@inheritDoc}
	 */
	public double getVersion() {
		return 1.0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getClassKey() {
		return "pref_locale";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPreferences(Serializable pref) {
		// Only a HashMap is accepted; anything else, including null, leaves the locale as it is.
		// The three strings are passed straight to the Locale constructor.
		if (locale != null && pref instanceof HashMap<?, ?>) {
			String lang = (String) ((HashMap<?, ?>) pref).get("language");
			String country = (String) ((HashMap<?, ?>) pref).get("country");
			String variant = (String) ((HashMap<?, ?>) pref).get("variant");
			setLocale(new Locale(lang, country, variant));
		}
	}

	/**
	 * {@inheritDoc}
	 * Returns "Locale Setting".
	 */
	@Override
	public String getName() {
		return "Locale Setting";
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getPreferenceView() {
		if (panel == null) {
            panel = new JPanel();
            panel.setLayout(new FlowLayout());
			localeCombo = new JComboBox<>();

            panel.add(styleLabel);
            panel.add(localeCombo);
        }
        return panel;
	}

	/**
	 * Loads the available locales in a background thread.
	 */
	private void startLoadingLocales() {
		new LocaleLoader(this).start();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI() {
		if (availableLocales == null) {
			startLoadingLocales();

			DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>(
					new Object[] { "Loading.." });
			localeCombo.setModel(model);
			localeCombo.setEnabled(false);
			return;
		}
		localeCombo.setEnabled(true);
		LocaleItem selectedItem = null;

		DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();
		for (int i = 0; i < availableLocales.length; i++) {
			LocaleItem item = new LocaleItem(availableLocales[i]);
			model.addElement(item);
			// Locale.equals compares the whole locale. If no entry matches, selectedItem stays
			// null and the combo box shows no selection.
			if (availableLocales[i].equals(locale))
				selectedItem = item;
		}
		localeCombo.setModel(model);
		localeCombo.setSelectedItem(selectedItem);
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    public PreferenceGroup getGroup() {
        return PreferenceConstants.GENERAL;
    }

	/**
	 * {@inheritDoc}
	 */
    public boolean savePreferences() {
        if (!loading) {
        	// When the combo box holds a LocaleItem, setLocale applies its locale both to this
        	// preference and as the JVM default.
        	if (localeCombo.getSelectedItem() != null)
                setLocale( ((LocaleItem) localeCombo.getSelectedItem()).getLocale() );
        }
        return true;
    }

    /**
     * Returns the locale set by the preferences.
     */
    public Locale getLocale() {
    	return locale;
    }

    /**
     * Sets the locale and, as a side effect, the default locale of the JVM.
     * @param locale the new locale
     */
    public void setLocale(Locale locale){
    	this.locale = locale;
    	// Changes the default for the whole JVM, so later formatting and display names anywhere in
    	// the process use this locale.
    	java.util.Locale.setDefault(locale);
    }

	/**
	 * Utility class for showing locale info as item in a JComboBox
	 */
	private class LocaleItem {

		private final Locale locale;

		public LocaleItem(Locale newLocale) {
			this.locale = newLocale;
		}

		public Locale getLocale() {
			return locale;
		}

		@Override
		public String toString() {
			return locale.getDisplayName();
		}
	}

}
