/*
 * Builds a form for editing license manager connection settings, filled from the
 * LicenseServerConfiguration given to the constructor and read back as a new configuration by
 * getConfiguration. The panel is the action listener of the enable checkbox, both discovery radio
 * buttons, the borrowing checkbox and the custom-username checkbox, so each click on one of them
 * runs enableStuff, which greys out the controls that do not apply to the current choices. The
 * constructor sets only selection states and does not call enableStuff, so a caller wanting
 * enabled states to match the loaded configuration must call it after construction. All controls
 * go into one GridBagLayout through a single reused GridBagConstraints whose fields change between
 * add calls, so each add depends on the values left by the earlier ones.
 */
package com.zalvevio.framework.license.serversettings;

import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.baseimplementation.license.LicenseServerConfiguration;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

public class LicenseServerSettingsPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 8301688277797618052L;

	/**
	 * Master switch: when cleared, enableStuff disables every other control except the
	 * custom-username field and its label, whose state follows useCustomUsernameBox alone.
	 */
	public JCheckBox useServerBox = new JCheckBox("Enable license manager connection");

	private JTextField hostField;

    private JLabel hostLabel;
    private JLabel portLabel;

	/**
	 * The two radios share a ButtonGroup and are seeded as opposites from isAutoDiscoverEnabled,
	 * so exactly one is selected after construction.
	 */
	private JRadioButton manualRadio;
	private JRadioButton automaticRadio;
	/**
	 * Holds the port as an Integer from its SpinnerNumberModel; getConfiguration relies on that
	 * when it casts getValue to Integer.
	 */
	private JSpinner portField;

	private JTextArea borrowDescr;
	private JCheckBox disableBorrowBox;

	private JLabel customUsernameLabel;
	private JCheckBox useCustomUsernameBox;
	private JTextField customUsernameField;

	public LicenseServerSettingsPanel(LicenseServerConfiguration conf) {
		useServerBox.setOpaque(false);
		useServerBox.addActionListener(this);
		useServerBox.setSelected(conf.isUseLicenseServerEnabled());

		automaticRadio = new JRadioButton("Automatically detect license manager.");
		automaticRadio.setOpaque(false);
		automaticRadio.addActionListener(this);
		automaticRadio.setSelected(conf.isAutoDiscoverEnabled());

		manualRadio = new JRadioButton("Manually specify license manager:");
		manualRadio.setOpaque(false);
		manualRadio.addActionListener(this);
		manualRadio.setSelected(!conf.isAutoDiscoverEnabled());

		disableBorrowBox = new JCheckBox("Disable license borrowing");
		disableBorrowBox.setOpaque(false);
		disableBorrowBox.addActionListener(this);
        disableBorrowBox.setSelected(conf.isBorrowDisabled());

		ButtonGroup radios = new ButtonGroup();
		radios.add(automaticRadio);
		radios.add(manualRadio);

		hostLabel = new JLabel("Hostname/IP-address:");
		portLabel = new JLabel("Port:");

		hostField = new JTextField();
		hostField.setColumns(18);
		hostField.setText(conf.getHost());

		useCustomUsernameBox = new JCheckBox("Use custom username when requesting a license");
        useCustomUsernameBox.setOpaque(false);
        useCustomUsernameBox.addActionListener(this);
        useCustomUsernameBox.setSelected(conf.useCustomUsername());

        customUsernameLabel = new JLabel("Username:");
        customUsernameField = new JTextField();
        customUsernameField.setColumns(18);
        customUsernameField.setText(conf.getCustomUsername());

		// The bounds 1 to 65535 are the valid TCP port range; the SpinnerNumberModel constructor
		// throws IllegalArgumentException if the stored port lies outside them, for example a port
		// of 0.
		Integer value = conf.getPort();
		Integer min = 1;
		Integer max = 65535;
		Integer step = 1;
		SpinnerNumberModel model = new SpinnerNumberModel(value, min, max, step);
		portField = new JSpinner(model);
		// The "0" pattern shows the port without grouping separators, so 8080 is displayed as 8080
		// rather than 8,080.
		JSpinner.NumberEditor editor = new JSpinner.NumberEditor(portField, "0");
		portField.setEditor(editor);

		setLayout(new GridBagLayout());
		setOpaque(false);
		setBorder(new EmptyBorder(0, 10, 0, 40));

		setLayout(new GridBagLayout());

		// Column 0 is never used, so the grid starts at column 1; this checkbox spans four columns
		// while the later full-width rows span three.
		GridBagConstraints c = new GridBagConstraints(
				// .anchor = NORTHWEST: align to top
				// .insets = (2,0,10,2): leave space below 'useServerBox'
				1, 0, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 0, 10, 2), 0, 0);

        // horizontal insets for radio buttons and associated fields:
        int indent1 = 20;
        // indent1 offsets the radios and checkboxes under the top checkbox; indent2 (plus 2 for
        // the labels) pushes the label and field rows further right beneath them.
        int indent2 = 50;

        // Add check box: "enable license manager":

		add(useServerBox, c);

		c.insets = new Insets(2, indent1, 5, 2);
		c.gridy++;
		c.gridx = 1;
        c.gridwidth = 3;
        c.weightx = 0.1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;

        // Add radio button: "automatically detect server":

        add(automaticRadio, c);

		c.insets = new Insets(5, indent1, 5, 2);
		c.gridy++;

        // Add radio button: "manually specify server":

        add(manualRadio, c);

		// Each label-and-field row uses two cells: the label in column 2 anchored EAST so its text
		// sits against the field, and the field in column 3 anchored WEST.
		c.insets = new Insets(2, 2 + indent2, 2, 2);
		c.gridy++;
		c.gridx = 2;
		c.gridwidth = 1;
		c.weightx = 0.5;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;

        // Add text field: "server hostname or IP address":

        add(hostLabel, c);

		// gridwidth 1 and fill NONE carry over from the label, so the field keeps its 18-column
		// preferred width.
		c.gridx = 3;
		c.insets = new Insets(2,2,2,2);
		c.weightx = 0.6;
        c.anchor = GridBagConstraints.WEST;

        add(hostField, c);

		c.gridy++;
		c.gridx = 2;
		c.insets = new Insets(2,2 + indent2,2,2);
		c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;

        // Add number spinner: "server port:"

        add(portLabel, c);

		// weightx is still 0.6 from the host field, for both the port label and the spinner.
		c.gridx = 3;
		c.insets = new Insets(2,2,2,2);
        c.anchor = GridBagConstraints.WEST;

        add(portField, c);

		// The 20-pixel top inset sets the username section apart from the server rows above it.
		c.insets = new Insets(20, indent1, 5, 2);
		c.gridy++;
		c.gridx = 1;
        c.gridwidth = 3;
        c.weightx = 0.1;

        // Add check box: "use custom username", for specifying that requested licenses
        // should be associated with a particular user name:

        add(useCustomUsernameBox, c);

		c.insets = new Insets(2, 2 + indent2, 2, 2);
		c.gridy++;
		c.gridx = 2;
		c.gridwidth = 1;
		c.weightx = 0.5;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;

        // Add text field: "custom username":

        add(customUsernameLabel, c);

		c.insets = new Insets(2,2,2,2);
		c.gridx = 3;
		c.weightx = 0.6;
        c.anchor = GridBagConstraints.WEST;

        add(customUsernameField, c);

        c.insets = new Insets(20, indent1, 0, 10);
        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 3;
        c.weightx = 0.1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;
        add(disableBorrowBox, c);

        c.gridy++;
        c.insets = new Insets(2, indent2, 5, 10);
        // HORIZONTAL fill lets the description area stretch across its three columns instead of
        // taking only its preferred width.
        c.fill = GridBagConstraints.HORIZONTAL;
        borrowDescr = AbstractTwoToneDialog.createJTextArea();
        borrowDescr.setFont(CLCStyles.FONT_SMALL);
        borrowDescr.setText("If you choose this option, users of this computer will not be able to borrow licenses from the license manager.");

        add(borrowDescr, c);

        // An empty label with weighty 1.0 in the last row takes all spare vertical space, which
        // keeps the rows above at the top of the panel.
        c.gridy++;
        c.weighty = 1.0;
        add(new JLabel(), c);
	}

	/**
	 * Builds a fresh configuration from the current control state; host and username are trimmed,
	 * and values of disabled controls are still read, for example the host text is returned even
	 * when automatic detection is chosen.
	 */
	public LicenseServerConfiguration getConfiguration() {
        return new LicenseServerConfiguration(useServerBox.isSelected(), automaticRadio.isSelected(), hostField.getText().trim(), ((Integer) portField.getValue()).intValue(),
                disableBorrowBox.isSelected(), useCustomUsernameBox.isSelected(), customUsernameField.getText().trim());
	}

	/**
	 * Enabled states come from three selections: the enable box gates the radios, borrowing
	 * controls and username checkbox; host and port need both the enable box and the manual radio;
	 * the username field and label follow only the username checkbox. Example: enable ticked with
	 * automatic chosen leaves the radios enabled and host and port disabled.
	 */
	public void enableStuff() {
		automaticRadio.setEnabled(useServerBox.isSelected());
		manualRadio.setEnabled(useServerBox.isSelected());
		hostField.setEnabled(manualRadio.isSelected() && useServerBox.isSelected());
		portField.setEnabled(manualRadio.isSelected() && useServerBox.isSelected());
		hostLabel.setEnabled(manualRadio.isSelected() && useServerBox.isSelected());
		portLabel.setEnabled(manualRadio.isSelected() && useServerBox.isSelected());
		disableBorrowBox.setEnabled(useServerBox.isSelected());
		borrowDescr.setEnabled(useServerBox.isSelected());
        useCustomUsernameBox.setEnabled(useServerBox.isSelected());
        customUsernameField.setEnabled(useCustomUsernameBox.isSelected());
        customUsernameLabel.setEnabled(useCustomUsernameBox.isSelected());
    }

	/**
	 * Every registered control ends up here, so any toggle recomputes all enabled states, not only
	 * the ones it affects.
	 */
	public void actionPerformed(ActionEvent e) {
		enableStuff();
	}
}
