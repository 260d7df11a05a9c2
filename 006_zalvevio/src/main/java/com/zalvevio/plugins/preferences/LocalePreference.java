/*
 * Lets the user choose the default Java locale from those NumberFormat supports, and stores it as
 * language, country and variant strings in a HashMap. The locale list loads on a background
 * thread. Until it arrives, updateUI shows a disabled "Loading.." entry, and the thread then calls
 * updateUI again on the Swing event thread to fill in the real list. setLocale also changes the
 * JVM-wide default through Locale.setDefault. getPreferenceView creates the combo box, so it must
 * run before updateUI or savePreferences.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.FlowLayout;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LocalePreference extends PreferencePlugin {

    private static final String UKEYLANG = "language";
    private static final String UKEYCOUNTRY = "country";
    private static final String UKEYVARIANT = "variant";
    private static final String CLASS_KEY = "pref_locale";

    private JPanel prefPanel;

    private final JLabel localeLabel = new JLabel("Style:");

    private JComboBox<Object> localeBox;
    /**
     * Starts as the JVM default locale, so getPreferences returns that until something is set.
     */
    private Locale locale = Locale.getDefault();

    public Serializable getPreferences() {
        HashMap<String,Object> map = new HashMap<String, Object>();
        map.put(UKEYLANG, locale.getLanguage());
        map.put(UKEYCOUNTRY, locale.getCountry());
        map.put(UKEYVARIANT, locale.getVariant());
        return map;
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return CLASS_KEY;
    }

    public void setPreferences(Serializable current) {

        // A value that is not a HashMap is ignored. A missing key gives null here, and the Locale
        // constructor throws NullPointerException on a null argument.
        if(locale != null && current instanceof HashMap<?, ?>) {
            String language = (String) ((HashMap<?,?>)current).get(UKEYLANG);
            String country = (String) ((HashMap<?,?>)current).get(UKEYCOUNTRY);
            String variant = (String) ((HashMap<?,?>)current).get(UKEYVARIANT);
            setLocale(new Locale(language, country, variant));
        }
    }

    public String getName() {
        return "Locale Setting";
    }

    public JComponent getPreferenceView() {
        if(prefPanel == null) {
            prefPanel = new JPanel();
            prefPanel.setLayout(new FlowLayout());
            localeBox = new JComboBox<Object>();
            prefPanel.add(localeLabel);
            prefPanel.add(localeBox);
        }

        return prefPanel;
    }

    /**
     * Stays null until the loader thread fills it. updateUI treats null as not yet loaded and
     * starts a load.
     */
    private Locale[] locales = null;
    /**
     * Checked by savePreferences so that no selection is applied while the loader thread is
     * running.
     */
    private boolean isRunning = false;

    private void populateLocales() {

        Thread t = new Thread() {

            public void run() {
                super.run();

                isRunning = true;

                locales = NumberFormat.getAvailableLocales();
                // Sorted by display name, ignoring case, in the current default locale, so
                // "english (united states)" comes before "french (france)" whatever the capitals.
                Arrays.sort(locales, new Comparator<Locale>() {
                    @Override
                    public int compare(final Locale a, final Locale b) {
                        return a.getDisplayName().toLowerCase().compareTo(b.getDisplayName().toLowerCase());
                    }
                });

                // Swing components must be changed on the event dispatch thread, so the refresh is
                // queued there rather than run on this loader thread.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        updateUI();
                    }
                });

                isRunning = false;
            }          
        };
        
        t.start();       
    }

    public void updateUI() {

        if(locales == null) {

            // Every call made while locales is still null starts another loader thread.
            populateLocales();

            DefaultComboBoxModel<Object> tmpM = new DefaultComboBoxModel<Object>(new Object[] { "Loading.." });
            localeBox.setModel(tmpM);
            localeBox.setEnabled(false);

        } else {
            localeBox.setEnabled(true);

            LocalePreference.LocaleItem startLoc = null;

            DefaultComboBoxModel<Object> cModel = new DefaultComboBoxModel<Object>();
            for(int i = 0; i < locales.length; i++) {
                LocaleItem lItem = new LocaleItem(locales[i]);
                cModel.addElement(lItem);

                // The current locale is matched with equals. If nothing matches, startLoc stays
                // null and the combo shows no selection.
                if(locales[i].equals(locale)) {
                    startLoc = lItem;
                }
            }

            localeBox.setModel(cModel);
            localeBox.setSelectedItem(startLoc);
        }
    }

    @Override
    public PreferenceGroup getGroup() {
        return PreferenceConstants.GENERAL;
    }

    public boolean savePreferences() {
        // While the loader runs, or when nothing is selected, the locale is left unchanged.
        if(!isRunning && localeBox.getSelectedItem() != null) {
            setLocale(((LocalePreference.LocaleItem)localeBox.getSelectedItem()).getLocale());            
        }
        return true;
    }

    /**
     * @return the locale
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * @param locale the locale to set
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
        Locale.setDefault(locale);
    }

    /* 
     * Extension for the combo box model to separate the title and the locale object.
     */
    private class LocaleItem {

        private final Locale locale;

        public LocaleItem(Locale locale) {
            this.locale = locale;
        }

        public Locale getLocale() {
            return this.locale;
        }

        @Override
        public String toString() {
            return locale.getDisplayName();
        }
    }


     /**
      * Looks up the registered plugin by its class key and returns its locale. If the plugin is
      * not found or has no locale, the JVM default is returned.
      */
     public static Locale getLocale(WorkbenchManager manager) {
        LocalePreference prefs = (LocalePreference) manager.getPreferenceManager().getPluginById(CLASS_KEY);
        if (prefs != null && prefs.locale != null) {
            return prefs.locale;
        }
        return Locale.getDefault();
    }
}
