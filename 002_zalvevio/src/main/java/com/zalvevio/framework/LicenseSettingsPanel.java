/*
 * Builds a form for license server settings from a LicenseSettings, seeding every control from its
 * getters. Each check box and radio button reports to actionPerformed, which recomputes which
 * controls are enabled. getSettings reads the controls back into a new LicenseSettings. The
 * constructor does not apply the enabling rules itself, so a caller has to call
 * updateEnabledStates once after construction for the initial state to match the loaded settings.
 */
package com.zalvevio.framework;

import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.baseimplementation.license.LicenseSettings;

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

/**
 * Panel for editing network license settings.
 */
public class LicenseSettingsPanel extends JPanel implements ActionListener {
    private static final long serialVersionUID = 8301688277797618052L;
    /**
     * Public, so outside code can read or change the server box directly; setSelected does not
     * fire an ActionEvent, so updateEnabledStates must be called after such a change.
     */
    public JCheckBox licenseServerCheckBox = new JCheckBox("Enable license server connection");
    private JTextField hostnameField;
    private JLabel hostLabel;
    private JLabel portLabel;
    private JRadioButton manualRadio;
    private JRadioButton autoRadio;
    private JSpinner portSpinner;
    private JTextArea borrowingNoteArea;
    private JCheckBox disableBorrowingCheckBox;
    private JLabel usernameLabel;
    private JCheckBox customUsernameCheckBox;
    private JTextField usernameField;

    public LicenseSettingsPanel(LicenseSettings settings) {
        licenseServerCheckBox.setOpaque(false);
        licenseServerCheckBox.addActionListener(this);
        licenseServerCheckBox.setSelected(settings.isUseServer());

        autoRadio = new JRadioButton("Automatically detect license server.");
        autoRadio.setOpaque(false);
        autoRadio.addActionListener(this);
        autoRadio.setSelected(settings.isAutoDiscover());

        manualRadio = new JRadioButton("Manually specify license server:");
        manualRadio.setOpaque(false);
        manualRadio.addActionListener(this);
        // Manual is seeded with the negation of auto-discover, so exactly one of the two grouped
        // radios starts selected.
        manualRadio.setSelected(!settings.isAutoDiscover());

        disableBorrowingCheckBox = new JCheckBox("Disable license borrowing");
        disableBorrowingCheckBox.setOpaque(false);
        disableBorrowingCheckBox.addActionListener(this);
        disableBorrowingCheckBox.setSelected(settings.isDisableBorrow());

        ButtonGroup group = new ButtonGroup();
        group.add(autoRadio);
        group.add(manualRadio);

        hostLabel = new JLabel("Hostname/IP-address:");
        portLabel = new JLabel("Port:");

        hostnameField = new JTextField();
        hostnameField.setColumns(18);
        hostnameField.setText(settings.getServerIp());

        customUsernameCheckBox = new JCheckBox("Use custom username when requesting a license");
        customUsernameCheckBox.setOpaque(false);
        customUsernameCheckBox.addActionListener(this);
        customUsernameCheckBox.setSelected(settings.isUseCustomUsername());

        usernameLabel = new JLabel("Username:");

        usernameField = new JTextField();
        usernameField.setColumns(18);
        usernameField.setText(settings.getUsername());

        // SpinnerNumberModel requires min <= value <= max, so a stored port of 0 or above 65535
        // makes the model constructor throw IllegalArgumentException rather than clamp the value.
        Integer port = new Integer(settings.getServerPort());
        Integer min = new Integer(1);
        Integer max = new Integer(65535);
        Integer step = new Integer(1);
        SpinnerNumberModel model = new SpinnerNumberModel(port, min, max, step);

        portSpinner = new JSpinner(model);
        // Pattern "0" shows the port as plain digits, e.g. 8080 rather than 8,080 with a grouping
        // separator.
        JSpinner.NumberEditor editor = new JSpinner.NumberEditor(portSpinner, "0");
        portSpinner.setEditor(editor);

        setLayout(new GridBagLayout());
        setOpaque(false);
        setBorder(new EmptyBorder(0, 10, 0, 40));

        setLayout(new GridBagLayout());
        // The server box starts at column 1 spanning four columns; later rows use column 1 for
        // indented options, column 2 for right-aligned labels and column 3 for left-aligned
        // fields.
        GridBagConstraints c = new GridBagConstraints(1, 0, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 0, 10, 2), 0, 0);

        int indent = 20;
        int xShift = 50;

        // License server box
        add(licenseServerCheckBox, c);
        // This 20-pixel indent applies to the auto-detect radio placed next, setting it in under
        // the server box.
        c.insets = new Insets(2, indent, 5, 2);

        // Auto-detect button
        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 3;
        c.weightx = 0.1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;
        add(autoRadio, c);

        // Manual radio button
        c.insets = new Insets(5, indent, 5, 2);
        c.gridy++;
        add(manualRadio, c);

        // Host field
        c.insets = new Insets(2, 2 + xShift, 2, 2);
        // Labels get left inset 2 + 50 = 52 and anchor EAST, so they sit right-aligned against the
        // fields in column 3, which anchor WEST.
        c.gridy++;
        c.gridx = 2;
        c.gridwidth = 1;
        c.weightx = 0.5;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        add(hostLabel, c);

        c.gridx = 3;
        c.insets = new Insets(2, 2, 2, 2);
        c.weightx = 0.6;
        c.anchor = GridBagConstraints.WEST;
        add(hostnameField, c);

        c.gridy++;
        c.gridx = 2;
        c.insets = new Insets(2, 2 + xShift, 2, 2);
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        add(portLabel, c);
        c.gridx = 3;
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        add(portSpinner, c);

        c.insets = new Insets(20, indent, 5, 2);
        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 3;
        c.weightx = 0.1;
        add(customUsernameCheckBox, c);

        c.insets = new Insets(2, 2 + xShift, 2, 2);
        c.gridy++;
        c.gridx = 2;
        c.gridwidth = 1;
        c.weightx = 0.5;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        add(usernameLabel, c);

        c.insets = new Insets(2, 2, 2, 2);
        c.gridx = 3;
        c.weightx = 0.6;
        c.anchor = GridBagConstraints.WEST;
        add(usernameField, c);

        c.insets = new Insets(20, indent, 0, 10);
        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 3;
        c.weightx = 0.1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;
        add(disableBorrowingCheckBox, c);

        c.gridy++;
        c.insets = new Insets(2, xShift, 5, 10);
        // Fill HORIZONTAL lets the note text area stretch across its three columns instead of
        // keeping its preferred width.
        c.fill = GridBagConstraints.HORIZONTAL;

        borrowingNoteArea = AbstractTwoToneDialog.createJTextArea();
        borrowingNoteArea.setFont(CLCStyles.FONT_SMALL);
        borrowingNoteArea.setText("If you choose this option, users of this computer will not "
                        + "be able to borrow licenses from the License Server.");
        add(borrowingNoteArea, c);

        c.gridy++;
        // An empty label with weighty 1.0 takes all leftover height, keeping the rows packed at
        // the top of the panel.
        c.weighty = 1.0;
        add(new JLabel(), c);
    }

    /**
     * Hostname and username are trimmed, so "  host " is saved as "host". The cast to Integer
     * holds because the spinner model was built from Integer values. Arguments follow the same
     * order as the getters used to seed the controls.
     */
    public LicenseSettings getSettings() {
        return new LicenseSettings(licenseServerCheckBox.isSelected(), autoRadio.isSelected(), hostnameField.getText().trim(),
                ((Integer)portSpinner.getValue()).intValue(), disableBorrowingCheckBox.isSelected(), customUsernameCheckBox.isSelected(), usernameField.getText().trim());
    }

    /**
     * Host, port and their labels need both the server box and the manual radio. The username
     * field and label follow only the custom-username box, so they stay enabled when the server
     * box is cleared while the custom box is still checked.
     */
    public void updateEnabledStates() {
        autoRadio.setEnabled(licenseServerCheckBox.isSelected());
        manualRadio.setEnabled(licenseServerCheckBox.isSelected());

        hostnameField.setEnabled(manualRadio.isSelected() && licenseServerCheckBox.isSelected());
        portSpinner.setEnabled(manualRadio.isSelected() && licenseServerCheckBox.isSelected());
        hostLabel.setEnabled(manualRadio.isSelected() && licenseServerCheckBox.isSelected());
        portLabel.setEnabled(manualRadio.isSelected() && licenseServerCheckBox.isSelected());

        disableBorrowingCheckBox.setEnabled(licenseServerCheckBox.isSelected());
        borrowingNoteArea.setEnabled(licenseServerCheckBox.isSelected());

        customUsernameCheckBox.setEnabled(licenseServerCheckBox.isSelected());
        usernameField.setEnabled(customUsernameCheckBox.isSelected());
        usernameLabel.setEnabled(customUsernameCheckBox.isSelected());
    }

    /**
     * Every check box and radio registered with this listener lands here, so each click recomputes
     * all enabled states from scratch.
     */
    public void actionPerformed(ActionEvent e) {
        updateEnabledStates();
    }
}
