/*
 * Builds the first page of the license wizard: four radio choices in one ButtonGroup, each with an
 * action command and a short description beneath it. The constructor checks once whether the
 * license directory is writable. If it is not, the choices are replaced by a red notice and
 * validateStep rejects every choice. Each click on a choice calls back into this step, which asks
 * the wizard to refresh its buttons. validateStep gates the current choice, and getNextStep maps
 * the selected command to the step that follows.
 */
package com.zalvevio.framework;

import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * First step in the LicenseWizard: the user chooses how to obtain a license. Each radio button's
 * action command selects the step that getNextStep returns. Configuring the license server is
 * done in LicenseServerSettingsDialog and finishes the wizard, so the license is checked out again.
 */
class WelcomeStep extends WizardStepPanel implements ActionListener {

    private static final long serialVersionUID = 1L;
    /**
     * Holds all four choices, so at most one is selected at a time. getNextStep reads the chosen
     * action command from its selection.
     */
    private final ButtonGroup buttonGroup = new ButtonGroup();
    private final JRadioButton serverButton;
    /**
     * Fixed at construction, so a change in directory permissions while this step is shown is not
     * picked up.
     */
    private final boolean writable;

    public WelcomeStep(LicenseWizard wizard) {
        super(wizard, "You need a license...");
        // Without write access to the license directory no license can be installed.
        writable = wizard.licenseManager != null && wizard.licenseManager.isLicenseDirWritable();

        JRadioButton evalButton = createButton("Request an evaluation license", "eval");
        JRadioButton downloadButton = createButton("Download a license", "download");
        JRadioButton fileButton = createButton("Import a license from a file", "file");
        // Kept in a field because canGoNext and validateStep both test whether this choice is
        // selected.
        serverButton = createButton("Configure license server connection", "server");
        // Preselecting a button gives the group a selection from the start, which getNextStep
        // relies on.
        evalButton.setSelected(true);
        // A plugin that offers no evaluation starts on the download choice.
        if (wizard.isPlugin() && !wizard.getPlugin().isEvaluationAvailable()) {
            // This must happen before the addOption calls below, since addOption copies each
            // button's enabled state to its description.
            evalButton.setEnabled(false);
            downloadButton.setSelected(true);
        }

        JPanel contentPanel2 = new JPanel(new GridBagLayout());
        contentPanel2.setOpaque(false);
        contentPanel2.setBorder(new EmptyBorder(0, 40, 0, 40));
        // One constraints object is reused for every row: column 0, full width, with weightx 1.
        // Each helper advances gridy, so the rows stack downward.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0);
        // bigInset puts 14 pixels above each choice, and smallInset indents its description 24
        // pixels to the right.
        Insets bigInset = new Insets(14, 0, 0, 0);
        Insets smallInset = new Insets(0, 24, 0, 0);
        // Without write access the buttons are never added to the panel, but they stay in the
        // group with one of them selected.
        if (writable) {
            addOption(contentPanel2, gbc, evalButton, "The workbench requests an evaluation license for this computer.", bigInset, smallInset);
            addOption(contentPanel2, gbc, downloadButton, "Use a License Order-ID to download a license.", bigInset, smallInset);
            addOption(contentPanel2, gbc, fileButton, "Import a license from a license file you have downloaded.", bigInset, smallInset);
            addOption(contentPanel2, gbc, serverButton, "Set up or change the connection to a license server that hosts network licenses.", bigInset, smallInset);
        } else {
            JLabel permissionsLabel = new JLabel("You do not have sufficient privileges to import a license");
            permissionsLabel.setFont(boldFont);
            permissionsLabel.setForeground(Color.red);
            contentPanel2.add(permissionsLabel, gbc);
            gbc.gridy++;
            JLabel permissionsDescrLabel = new JLabel("Please start the Workbench from an administrator account to import your license.");
            permissionsDescrLabel.setFont(smallFont);
            permissionsDescrLabel.setForeground(Color.red);
            contentPanel2.add(permissionsDescrLabel, gbc);
        }
        // An empty label with weighty 1.0 takes all spare height, which keeps the rows above
        // pinned to the top.
        gbc.gridy++;
        gbc.weighty = 1.0;
        contentPanel2.add(new JLabel(), gbc);

        JPanel contentPanel = getContentPanel();
        contentPanel.setLayout(new BorderLayout());
        JTextArea textArea = AbstractTwoToneDialog.createJTextArea();
        textArea.setBorder(new EmptyBorder(5, 0, 20, 0));
        textArea.setFont(defaultFont);
        // The intro names the plugin, through wizard.getName(), when the wizard runs for one.
        if (wizard.isPlugin()) {
            textArea.setText("In order to load the plugin \"" + wizard.getName() + "\" you need a valid license.\n"
                    + "Please choose how you would like to obtain a license for this plugin.");
        } else {
            textArea.setText("In order to use this application you need a valid license.\n"
                    + "Please choose how you would like to obtain a license for your workbench.");
        }
        contentPanel.add(textArea, BorderLayout.NORTH);
        contentPanel.add(contentPanel2, BorderLayout.CENTER);
    }

    private JRadioButton createButton(String text, String command) {
        JRadioButton button = new JRadioButton(text);
        button.setActionCommand(command);
        button.setFont(boldFont);
        button.setOpaque(false);
        button.addActionListener(this);
        // Grouping makes selecting one button deselect the others. The listener added above lets
        // every click refresh the wizard's buttons.
        buttonGroup.add(button);
        return button;
    }

    private void addOption(JPanel panel, GridBagConstraints gbc, JRadioButton button, String description, Insets bigInset, Insets smallInset) {
        JTextArea descriptionArea = AbstractTwoToneDialog.createJTextArea();
        descriptionArea.setFont(smallFont);
        descriptionArea.setText(description);
        // A disabled choice, such as evaluation for a plugin that offers none, gets a greyed-out
        // description as well.
        descriptionArea.setEnabled(button.isEnabled());
        gbc.insets = bigInset;
        panel.add(button, gbc);
        gbc.gridy++;
        gbc.insets = smallInset;
        panel.add(descriptionArea, gbc);
        gbc.gridy++;
    }

    /**
     * This step is accepted only if the license directory is writable
     */
    public boolean isAccepted() {
        return writable;
    }

    public boolean canGoBack() {
        // Nothing comes before the first step, so Back stays off.
        return false;
    }

    public WizardStepPanel getNextStep() {
        // getSelection is not null here: the constructor selects a button, and the group keeps one
        // selected when the user clicks.
        String command = buttonGroup.getSelection().getActionCommand();
        if (command.equals("eval")) {
            return new RequestEvaluationLicenseStep(wizard);
        } else if (command.equals("download")) {
            return new DownloadLicenseStep(wizard);
        } else {
            return new LicenseWebStep(wizard);
        }
    }

    /**
     * The server choice finishes the wizard once the settings have been saved.
     */
    public boolean canGoNext() {
        return serverButton.isSelected();
    }

    public boolean validateStep() {
        if (!writable) {
            // Without write access every choice is rejected here.
            return false;
        }
        if (serverButton.isSelected()) {
            // For the server choice, the step is valid only if the settings dialog reports success
            // from showDialog.
            return new LicenseServerSettingsDialog(wizard).showDialog();
        }
        return true;
    }

    /**
     * Choosing another option asks the wizard to refresh its buttons, as Next turns into Finish
     * for the server choice.
     */
    public void actionPerformed(ActionEvent e) {
        wizard.updateButtons();
    }
}
