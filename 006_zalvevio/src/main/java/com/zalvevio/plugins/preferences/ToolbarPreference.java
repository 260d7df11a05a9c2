/*
 * Stores the toolbar icon size and whether tool names are shown, saving both in a State map and
 * editing them on a radio-button panel. init picks a default size from the screen width, and
 * setPreferences then overrides it with any saved values. The panel is built lazily on the first
 * getPreferenceView call; updateUI and savePreferences copy values between the fields and its
 * widgets, and updateUI needs that panel to exist first because the buttons are null until then. A
 * toolMode of 0 hides the toolbar, while 16, 24, 32 and 48 are icon sizes.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.Serializable;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Plugin for storing user specification of toolbar size
 */
public class ToolbarPreference extends PreferencePlugin
{

// Member fields:
    private JRadioButton but0 = null;
    private JRadioButton but16 = null;
    private JRadioButton but24 = null;
    private JRadioButton but32 = null;
    private JRadioButton but48 = null;
    private JCheckBox titleBox = null;
    private JLabel l16, l24, l32, l48;

    private JPanel panel = null;

    /**
     * Null until init or setPreferences assigns it; getToolbarSize, shouldToolBarShow and updateUI
     * unbox it, so one of those must run first.
     */
    private Integer toolMode;
    private Boolean titlesVisible = true;
    private DefaultClcIcon butIconDefault = new DefaultClcIcon("actions/options_3");

// Constants:
    private static final String UKEY_TOOLBARSIZE = "size";
    private static final String UKEY_TITLESVISIBLE = "titles";
     
// Methods:
	/**
     * Gets settings from plugin.
     * This method is used when saving selections to file.
	 * @return Preferences
     * @see #setPreferences(java.io.Serializable)
     */
	public Serializable getPreferences()
	{
        State m = new State();
        // Stored as an Integer under the size key, with 0 meaning the toolbar is hidden.
        m.put(UKEY_TOOLBARSIZE, toolMode);
        m.put(UKEY_TITLESVISIBLE,titlesVisible);
		return m.asSerializable();
	}
	/**
     * Sets preferences from a serialized Object.
	 * This is the plugin counterpart of <code>getPreferences()</code>.
	 * @param preferences Preferences
     * @see #getPreferences()
	 */
	public void setPreferences(final Serializable preferences) {
        State m = State.fromSerializable(preferences);
        // Each key falls back to the current value, so a saved map without a key keeps the default
        // that init chose from the screen width.
        toolMode = m.get(UKEY_TOOLBARSIZE, Integer.class, toolMode);
        titlesVisible = m.get(UKEY_TITLESVISIBLE, Boolean.class, titlesVisible);
    }

	/**
	 *  Gets the name by which this plugin is identified.  Two plugins should always have different class keys.
	 * @return Class key
	 */
	public String getClassKey() {
		return "pref_toolbar";
	}

	public void init(final WorkbenchManager manager) {
		super.init(manager);
        // Small screens get small toolbar icons by default
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // For example, a screen 800 pixels wide gives 16 and one 1280 pixels wide gives 24;
        // exactly 1024 gives 24.
        if(d.width<1024) toolMode = 16;
        else toolMode = 24;
        titlesVisible = true;
    }
	/**
	 * Gets the version of the plugin.
	 * @return Version
	 */
	public double getVersion() { return 1.0; }

	/**
	 * Gets the name of the plugin for display purposes.
	 * @return Name
	 */
	public String getName() {
		return "Toolbar";
	}

	/**
	 * Gets the preference view.
	 * This returns the actual view to be shown in the dialog box.
	 * @return Preference view
	 */
	public JComponent getPreferenceView() {
		if (panel == null) {
			panel = new JPanel ();
			panel.setLayout (new GridBagLayout ());

            but0 = new JRadioButton("Invisible");
            but16 = new JRadioButton("Small");
            but24 = new JRadioButton("Normal");
            but32 = new JRadioButton("Large");
            but48 = new JRadioButton("Largest");
            // The group makes the five size buttons mutually exclusive, so savePreferences sees at
            // most one of them selected.
            ButtonGroup g= new ButtonGroup();
            g.add(but0);
            g.add(but16);
            g.add(but24);
            g.add(but32);
            g.add(but48);

            // Preview icons show the same icon at each size and sit in column 1 beside rows 1 to
            // 4; the Invisible row has no icon.
            l16 = new JLabel(butIconDefault.deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));
            l24 = new JLabel(butIconDefault.deriveIconVariant(ClcIconSize.size24, ClcIconType.NORMAL));
            l32 = new JLabel(butIconDefault.deriveIconVariant(ClcIconSize.size32, ClcIconType.NORMAL));
            l48 = new JLabel(butIconDefault.deriveIconVariant(ClcIconSize.size48, ClcIconType.NORMAL));
            titleBox =new JCheckBox("Show tool names");

			panel.add (but0, new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,0,5), 0,0));
			panel.add (but16, new GridBagConstraints(0, 1, 1, 1, 0.0d, 0.0d,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,0,5), 0,0));
            panel.add (but24, new GridBagConstraints(0, 2, 1, 1, 0.0d, 0.0d,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,0,5), 0,0));
            panel.add (but32, new GridBagConstraints(0, 3, 1, 1, 0.0d, 0.0d,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,0,5), 0,0));
			// This row gets a bottom inset of 5, unlike the rows above it, to leave space before
			// the checkbox.
			panel.add (but48, new GridBagConstraints(0, 4, 1, 1, 0.0d, 0.0d,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,5,5), 0,0));

            panel.add (l16, new GridBagConstraints(1, 1, 1, 1, 0.0d, 0.0d,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,0,5), 0,0));
			panel.add (l24, new GridBagConstraints(1, 2, 1, 1, 0.0d, 0.0d,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,0,5), 0,0));
            panel.add (l32, new GridBagConstraints(1, 3, 1, 1, 0.0d, 0.0d,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,0,5), 0,0));
			panel.add (l48, new GridBagConstraints(1, 4, 1, 1, 0.0d, 0.0d,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,5,5), 0,0));
			// The checkbox sits in row 5 and spans both columns, below the buttons and icons.
			panel.add (titleBox, new GridBagConstraints (0, 5, 2, 1, 0.0d, 0.0d,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (5,5,5,5), 0,0));
        }
        return panel;
	}

	/**
	 * Update user interface
	 */
	public void updateUI() {
		// A null toolMode throws here on unboxing. A value other than 0, 16, 24, 32 or 48 selects
		// no button and leaves the group's earlier selection in place.
		int mode = toolMode;
        if (mode == 0) {
			but0.setSelected(true);
		}
        if(mode == 16){
            but16.setSelected(true);
        }
		if (mode == 24) {
			but24.setSelected(true);
		}
		if (mode == 32) {
			but32.setSelected(true);
		}
        if (mode == 48) {
			but48.setSelected(true);
		}
        titleBox.setSelected(titlesVisible);
	}

	/**
	 *  Places this preference in the View group.
	 */
	public PreferenceGroup getGroup() {
		return PreferenceConstants.VIEW;
	}

	/**
	 * Save preferences.
	 */
	public boolean savePreferences() {
		// Before the panel is built, all the widgets are null, so the stored values are kept and
		// true is still returned.
		if (panel != null) {
			// If no button is selected, toolMode keeps its previous value.
			if (but0.isSelected()) { toolMode = 0; }
            if (but16.isSelected()) { toolMode = 16; }
			if (but24.isSelected()) { toolMode = 24; }
			if (but32.isSelected()) { toolMode = 32; }
            if (but48.isSelected()) { toolMode = 48; }
            titlesVisible = titleBox.isSelected();
        }
        return true;
	}

    public int getToolbarSize() { return toolMode; }

    public boolean isTitlesVisible(){ return titlesVisible; }

    public boolean shouldToolBarShow()
    {
      // Only 0 hides the toolbar; every other size shows it.
      return toolMode != 0;
    }
}
