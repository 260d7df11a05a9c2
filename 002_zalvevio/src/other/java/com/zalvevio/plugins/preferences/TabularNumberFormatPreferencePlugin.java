package com.zalvevio.plugins.preferences;

import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.TabularNumberFormatPreference;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcIntegerInputField;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcPositiveIntegerInputField;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A preference plugin for setting number format in tables.
 */
public class TabularNumberFormatPreferencePlugin extends PreferencePlugin implements TabularNumberFormatPreference
{
	// /////////////////////////////////////////////////////////////////////
	// STATIC VARIABLES
	// /////////////////////////////////////////////////////////////////////
	
	/**
	 * Some sample values for demonstration.
	 */
	private static final double sampleValues[] = { 12.345678901234567, 1.2345678901234567, 0.12345678901234568, 0.012345678901234568, 0.0012345678901234567, 0.00012345678901234567, 1.2345678901234568e-05 };
	
	// /////////////////////////////////////////////////////////////////////
	// CLASS VARIABLES
	// /////////////////////////////////////////////////////////////////////
	
	/**
	 * The field for type the number of fraction digits.
	 */
	private final ClcIntegerInputField fractionDigitsField;
	
	/**
	 * Shows a preview on high-precision examples of how the current choice of precision affects the formatting of
	 * floating point values.
	 */
	private final JLabel exampleLabel;
	
	/**
	 * The layout of this plugin.
	 */
	private final StandardLayout layout;
	
	/**
	 * Current setting for number of fraction digits in the controlled fields.
	 */
	private int fractionDigits = 2;
	
	/**
	 * The digits currently shown in the current state of the GUI.
	 * May differ from actual settings when the user starts typing, but before applying the change.
	 */
	private int currentDigits = fractionDigits;
	
	// /////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	// /////////////////////////////////////////////////////////////////////
	
	/**
	 * Constructor that builds the panel.
	 */
	public TabularNumberFormatPreferencePlugin()
	{
		// Must be created before the listener is attached and before the layout is built, because
		// both use this field.
		fractionDigitsField = new ClcPositiveIntegerInputField();
		fractionDigitsField.setColumns(5);
		
		// Every edit refreshes the preview only. The applied value changes only in
		// savePreferences.
		fractionDigitsField.addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(@SuppressWarnings("hiding") DocumentEvent ev)
			{
				updateExamples();
			}
			
			@Override
			public void removeUpdate(DocumentEvent ev)
			{
				updateExamples();
			}
			
			@Override
			public void changedUpdate(DocumentEvent ev)
			{
				updateExamples();
			}
		});
		
		layout = new StandardLayout();
		
		layout.addComps(new JLabel("Number of fraction digits: "), fractionDigitsField);
		layout.addComp(new JLabel(""));
		exampleLabel = new JLabel();
		layout.addComps(new JLabel("Examples: "), exampleLabel);
	}
	
	// /////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	// /////////////////////////////////////////////////////////////////////
	
	/**
	 * Updates the example according to the settings currently in the dialog. Does not apply the change, only the
	 * visible examples.
	 */
	private void updateExamples()
	{
		// While the text does not validate, the preview keeps the last valid digit count instead
		// of failing.
		if (fractionDigitsField.canValidate())
		{
			currentDigits = fractionDigitsField.getValue();
		}
		
		StringBuilder examples = new StringBuilder("<html><table valign=top cellpadding=0 cellspacing=0>");
		
		// The preview uses the default locale. Tables get the locale passed to getNumberFormat.
		NumberFormat format = createFormat(Locale.getDefault(), currentDigits);
		
		for (int i = 0; i < sampleValues.length; i++)
		{
			// Right-aligned cells make samples with the same digit count line up on the right.
			examples.append("<tr><td align=right>");
			examples.append(format.format(sampleValues[i]));
			examples.append("</td></tr>");
		}
		
		examples.append("</table></html>");
		exampleLabel.setText(examples.toString());
	}
	
	// /////////////////////////////////////////////////////////////////////
	// GET/SET METHODS
	// /////////////////////////////////////////////////////////////////////
	
	@Override
	public Serializable getPreferences()
	{
		State state = new State();
		state.put("fraction_digits", fractionDigits);
		return state.asSerializable();
	}
	
	@Override
	public void setPreferences(Serializable pref)
	{
		State state = State.fromSerializable(pref);
		// If the key is missing, the current value (initially 2) is kept.
		this.fractionDigits = (Integer) state.get("fraction_digits", Integer.class, Integer.valueOf(this.fractionDigits));
	}
	
	@Override
	public String getClassKey()
	{
		return "tabular_floating_point_format";
	}
	
	@Override
	public String getName()
	{
		return "Number Formatting in Tables";
	}
	
	public double getVersion()
	{
		return 1.0;
	}
	
	@Override
	public JComponent getPreferenceView()
	{
		return layout;
	}
	
	@Override
	public void updateUI()
	{
		// Discards any unapplied typing and shows the last saved value again.
		fractionDigitsField.setValue(fractionDigits);
	}
	
	@Override
	public PreferenceGroup getGroup()
	{
		return PreferenceConstants.VIEW;
	}
	
	public boolean savePreferences()
	{
		// Invalid input is thrown away. The field is reset to the saved value and false reports
		// that nothing was stored.
		if (fractionDigitsField.canValidate())
		{
			fractionDigits = fractionDigitsField.getValue();
		}
		else
		{
			fractionDigitsField.setValue(fractionDigits);
			return false;
		}
		return true;
	}
	
	@Override
	public NumberFormat getNumberFormat(Locale locale)
	{
		// Built from the saved value, not from text still being typed. Each call returns a new
		// format.
		return createFormat(locale, fractionDigits);
	}
	
	/**
	 * Creates an appropriately configured number format.
	 * @param locale the locale to use
	 * @param nDigits the number of fraction Digits
	 * @return the format
	 */
	private NumberFormat createFormat(Locale locale, int nDigits)
	{
		NumberFormat format = NumberFormat.getInstance(locale);
		// Min equal to max gives exactly nDigits fraction digits. With 2, 1.2345678901234567 shows
		// as 1.23 in an English locale.
		format.setMinimumFractionDigits(nDigits);
		format.setMaximumFractionDigits(nDigits);
		
		// Scientific format used for very small and very large values
		DecimalFormat engExpFormat = new DecimalFormat("#.#E0", new DecimalFormatSymbols(locale));
		// The scientific form uses the same fraction digit count as the fixed form.
		engExpFormat.setMinimumFractionDigits(nDigits);
		engExpFormat.setMaximumFractionDigits(nDigits);
		
		// Threshold below which a value is considered a small number
		int expBase = nDigits / 2 + nDigits % 2;
		// expBase is nDigits divided by two, rounded up. With nDigits 2, expBase is 1 and the
		// exponent is 1 - 1 - 2 = -2. With 4 it is 2 - 1 - 4 = -3.
		double smallNumber = NumericTools.pow10(expBase - 1 - nDigits);
		
		// The scientific format is passed first and the fixed format second. The superclass
		// pattern only governs methods AdaptiveNumberFormat does not override.
		NumberFormat enoFormat = new AdaptiveNumberFormat(this, "##.##E00", new DecimalFormatSymbols(locale), smallNumber, engExpFormat, format);
		
		return enoFormat;
	}
	
}
