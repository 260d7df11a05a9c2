package com.zalvevio.plugins.preferences;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.table.TabularNumberFormatPreferenceFetcher;
import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.TabularNumberFormatPreference;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcIntegerInputField;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcPositiveIntegerInputField;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Keeps track of preferences for default number formatting for objects shown in tables. 
 *
 */

public class TabularNumberFormatPreferencePlugin extends PreferencePlugin implements TabularNumberFormatPreference
{
    /**
     * Each sample is the previous one divided by ten, from about 12.3 down to about 0.0000123. The
     * preview therefore shows how the chosen digit count treats every magnitude from tens down to
     * hundred-thousandths.
     */
    private static final double[] EXAMPLES = new double[]{12.345678901234567,
            1.2345678901234567, 0.12345678901234568,
            0.012345678901234568, 0.0012345678901234567,
            0.00012345678901234567, 1.2345678901234568e-05
    };

    // Member fields:
    private final JLabel exampleLabel;
    private final ClcIntegerInputField fractionDigitsField;
    private final StandardLayout panel;
    
    // Fields
    private int fractionDigits = 2;
    /**
     * This holds the last digit count that passed validation. The preview keeps a usable value
     * while the field holds invalid text. It starts equal to the default of 2.
     */
    private int lastExample = fractionDigits;

    // Constants
    private static final String UKEY_FRACTION_DIGITS = "fraction_digits";

    // Methods:
    /**
     * Creates a new instance.
     */
    public TabularNumberFormatPreferencePlugin() {
        super();
        fractionDigitsField = new ClcPositiveIntegerInputField();
        fractionDigitsField.setColumns(5);
        // Any edit to the field refreshes the preview, including deletions and attribute changes.
        fractionDigitsField.addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(final DocumentEvent e) {
                updateExampleLabel();
            }

            public void removeUpdate(final DocumentEvent e) {
                updateExampleLabel();
            }

            public void changedUpdate(final DocumentEvent e) {
                updateExampleLabel();
            }
        });
        panel = new StandardLayout();
        panel.addComps(new JLabel("Number of fraction digits: "), fractionDigitsField);
        panel.addComp(new JLabel(""));
        exampleLabel = new JLabel();
        panel.addComps(new JLabel("Examples: "), exampleLabel);
    }

    private void updateExampleLabel() {
        // Only a validated entry is adopted. Otherwise the previous count is reused.
        if(fractionDigitsField.canValidate()) {
             lastExample = fractionDigitsField.getValue();
        }
        // The HTML table lets a single JLabel show one sample per row, right-aligned so the
        // numbers line up.
        StringBuilder sb = new StringBuilder("<html><table valign=top cellpadding=0 cellspacing=0>");
        // This uses the unsaved field value rather than fractionDigits, so the preview follows
        // typing before the user saves.
        final NumberFormat nf = getNumberFormat(Locale.getDefault(), lastExample);
        for (int i = 0; i < EXAMPLES.length; i++)
        {
            sb.append("<tr><td align=right>");
             sb.append(nf.format(EXAMPLES[i]));
            sb.append("</td></tr>");
        }
        sb.append("</table></html>");
        exampleLabel.setText(sb.toString());
    }


    /**
     * Gets settings from plugin.
     * This method is used when saving selections to file.
     * @return Preferences
     * @see #setPreferences(java.io.Serializable)
     */
    public Serializable getPreferences()
    {
        State state = new State();
        state.put(UKEY_FRACTION_DIGITS, fractionDigits);
        return state.asSerializable();
    }

    /**
     * Sets preferences from a serialized Object.
     * This is the plugin counterpart of <code>getPreferences()</code>.
     * @param preferences Preferences
     * @see #getPreferences()
     */
    public void setPreferences(final Serializable preferences)
    {
        final State state = State.fromSerializable(preferences);
        fractionDigits = state.get(UKEY_FRACTION_DIGITS, Integer.class, fractionDigits);
    }

    /**
     *  Gets the name by which this plugin is identified.  Two plugins should always have different class keys.
     * @return Class key
     */
    public String getClassKey() {
        return "tabular_floating_point_format";
    }

    /**
     * Gets the name of the plugin for display purposes.
     * @return Name
     */
    public String getName() {
        return "Number Formatting in Tables";
    }

    /**
     * Gets the version of the plugin.
     * @return Version
     */
    public double getVersion() {
        return 1.0;
    }

    /**
     * Gets the preference view.
     * This returns the actual view to be shown in the dialog box.
     * @return Preference view
     */
    public JComponent getPreferenceView() {
        return panel;
    }

    /**
     * Update user interface
     */
    public void updateUI()
    {
        fractionDigitsField.setValue(fractionDigits);
    }

	/**
	 *  Places this preference in the View group.
	 */
    public PreferenceGroup getGroup() {
        return PreferenceConstants.VIEW;
    }

    /**
     * Save preferences.
     * @return false if preferences could not be validated
     */
    public boolean savePreferences() {
        // Invalid input resets the field to the saved count and returns false. fractionDigits is
        // left unchanged.
        if(fractionDigitsField.canValidate()) {
            fractionDigits = fractionDigitsField.getValue();
            return true;
        }
        fractionDigitsField.setValue(fractionDigits);
        return false;
    }

    /**
     * Formatting for tables uses the saved count, never the current field contents.
     */
    public NumberFormat getNumberFormat(Locale l) {
        return getNumberFormat(l, fractionDigits);
    }

    /**
     * The parameter shadows the field, so callers choose the digit count explicitly.
     */
    private NumberFormat getNumberFormat(final Locale l, final int fractionDigits) {
        return TabularNumberFormatPreferenceFetcher.getDefaultNumberFormat(l, fractionDigits);
    }
}
