/*
 * Modal form that collects a user's email, name, department, company and country before a plugin
 * download. It pre-fills the fields from user settings stored under one key and writes them back
 * only after they pass validation. localInit loads the stored values first and then builds the
 * text fields from them. OK or Enter runs validateFields, which copies every field's text into the
 * string fields; on success saveSettings stores them, confirmed is set and the dialog closes.
 * showDialog blocks while the modal dialog is open and returns confirmed, and the getters then
 * expose the entered values.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.Serializable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * Plugin download registration dialog
 * 
 */
public class DownloadRegistrationDialog extends AbstractTwoToneDialog {

    /**
     * Logger for this class
     */
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "DownloadRegistrationDialog");

    private static final long serialVersionUID = -1272984222114556353L;

    /**
     * saveSettings writes and loadSettings reads the form contents under this key in the user
     * settings, so both depend on the same value.
     */
    private final String settingsKey = "DownloadRegistration";

    /**
     * These strings hold the form values. They start empty, are replaced by loadSettings and then
     * by validateFields, and are what the getters return.
     */
    private String firstName = "";

    private String lastName = "";

    private String email = "";

    private String department = "";

    private String company = "";

    private String country = "";

    private final boolean registrationSkipped = false;

    /**
     * Only a successful OK or Enter sets this to true; cancel and window closing force it to
     * false, and showDialog returns it.
     */
    private boolean confirmed = false;

    private JTextField firstNameField;
    private JTextField lastNameField;
    private JTextField emailField;
    private JTextField departmentField;
    private JTextField countryField;
    private JTextField companyField;
    private JLabel     errorLabel;

    /**
     * Standard constructor
     * 
     * @param owner
     *            the dialog owner
     */
    public DownloadRegistrationDialog(Dialog owner) {
        super(owner);
        init();
    }

    @Override
    protected String getTitleString() {
        return "Plugin registration";
    }

    @Override
    protected void localInit() {
        // This must run before the text fields below are created, because each field is built with
        // its loaded string as initial text.
        loadSettings();
        setTopPanelEnabled(true);
        setBottomPanelEnabled(true);
        setSize(440, 450);
        setModal(true);

        // Cancel comes before OK on macOS and after it elsewhere, following each platform's button
        // order; the second argument is the action command that actionPerformed compares.
        if (Platform.isMacOSX()) {
            addRightButton("Cancel", "cancel");
            addRightButton("OK", "ok");
        } else {
            addRightButton("OK", "ok");
            addRightButton("Cancel", "cancel");
        }

        JLabel topLabel = new JLabel(IconLoader.loadIcon("plugin_top.png"), JLabel.CENTER);
        getTopPanel().add(topLabel);

        // Row 0 spans both columns for the wrapped intro text and row 1 holds the error label;
        // rows 2 to 7 each pair a right-aligned label in column 0 with a field in column 1.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 20, 5, 20), 0, 0);
        JPanel mainPanel = getMainPanel();
        mainPanel.setLayout(new GridBagLayout());

        JTextArea infoLabel = new JTextArea("The plugin you have chosen to download requires you to register your contact information. Please fill out the form below and click OK.");
        infoLabel.setOpaque(false);
        infoLabel.setFont(CLCStyles.FONT_DEFAULT);
        infoLabel.setLineWrap(true);
        infoLabel.setWrapStyleWord(true);
        infoLabel.setEditable(false);
        mainPanel.add(infoLabel, gbc);

        // The label starts as a single space rather than empty, so it keeps its text height and
        // the layout doesn't shift when the error message is set.
        errorLabel = new JLabel(" ");
        errorLabel.setOpaque(false);
        errorLabel.setForeground(Color.red);
        gbc.gridy = 1;
        gbc.insets = new Insets(5, 20, 10, 20);
        mainPanel.add(errorLabel, gbc);

        GridBagConstraints gbcLbl = new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 50, 0, 5), 0, 0);
        GridBagConstraints gbcField = new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 5, 0, 5), 0, 0);

        mainPanel.add(createLabel("Email:"), gbcLbl);
        emailField = new JTextField(email);
        emailField.setColumns(15);
        mainPanel.add(emailField, gbcField);

        gbcLbl.gridy++;
        gbcField.gridy++;

        mainPanel.add(createLabel("First name:"), gbcLbl);
        firstNameField = new JTextField(firstName);
        firstNameField.setColumns(10);
        mainPanel.add(firstNameField, gbcField);

        gbcLbl.gridy++;
        gbcField.gridy++;

        mainPanel.add(createLabel("Last name:"), gbcLbl);
        lastNameField = new JTextField(lastName);
        lastNameField.setColumns(15);
        mainPanel.add(lastNameField, gbcField);

        gbcLbl.gridy++;
        gbcField.gridy++;

        mainPanel.add(createLabel("Department:"), gbcLbl);
        departmentField = new JTextField(department);
        departmentField.setColumns(15);
        mainPanel.add(departmentField, gbcField);

        gbcLbl.gridy++;
        gbcField.gridy++;

        mainPanel.add(createLabel("Company:"), gbcLbl);
        companyField = new JTextField(company);
        companyField.setColumns(15);
        mainPanel.add(companyField, gbcField);

        gbcLbl.gridy++;
        gbcField.gridy++;

        mainPanel.add(createLabel("Country:"), gbcLbl);
        countryField = new JTextField(country);
        countryField.setColumns(15);
        mainPanel.add(countryField, gbcField);

        gbcLbl.gridy++;
        gbcField.gridy++;

        // After the six rows gbcField.gridy is 8, so the spacer goes on row 9. Its weighty of 1
        // takes the spare height and keeps the form at the top.
        JPanel spacer = new JPanel();
        spacer.setOpaque(false);
        mainPanel.add(spacer, new GridBagConstraints(0, gbcField.gridy + 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    }

    private JLabel createLabel(String name) {
        JLabel lbl = new JLabel(name, JLabel.RIGHT);
        lbl.setOpaque(false);
        return lbl;
    }

    public boolean showDialog() {
        setVisible(true);

        return confirmed;
    }

    /**
     * Every check runs without stopping at the first failure, so all six fields are copied from
     * the text fields even when the result is false.
     */
    private boolean validateFields() {
        logger.info("Validating...");
        boolean validated = true;

        email = emailField.getText();

        int firstIndex = email.indexOf("@");
        int lastIndex = email.lastIndexOf("@");

        if (email.indexOf("@") == -1 || firstIndex != lastIndex || email.indexOf(".") == -1) {
            validated = false;
        }

        firstName = firstNameField.getText();

        // The remaining fields only need at least one character; the text is not trimmed, so a
        // single space counts.
        if (firstName.length() < 1) {
            validated = false;
        }

        lastName = lastNameField.getText();
        if (lastName.length() < 1) {
            validated = false;
        }

        department = departmentField.getText();
        if (department.length() < 1) {
            validated = false;
        }

        company = companyField.getText();
        if (company.length() < 1) {
            validated = false;
        }

        country = countryField.getText();
        if (country.length() < 1) {
            validated = false;
        }

        return validated;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {

        if (ae.getActionCommand().equals("ok") || ae.getActionCommand().equals("key_enter")) {

            // Settings are written only after validation succeeds, so a rejected form leaves the
            // stored values unchanged.
            if (validateFields()) {
                saveSettings();
                confirmed = true;
                dispose();
            } else {
                // On failure the message is queued on the Swing event thread. The method returns
                // without dispose, which leaves the modal dialog open for correction.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        errorLabel.setText("Please fill out all fields and provide a valid email address");
                    }
                });

                return;
            }
        } else {
            // Any other command, such as cancel, closes the dialog without saving.
            confirmed = false;
            dispose();
        }
    }

    /**
     * Closing the window is treated like Cancel, so showDialog returns false.
     */
    public void windowClosing(WindowEvent windowEvent) {
        confirmed = false;
        dispose();
    }

    /**
     * The six strings are packed into a State under fixed keys and stored in serializable form;
     * the key names must match those that loadSettings reads.
     */
    private void saveSettings() {
        State state = new State();
        state.put("firstName", firstName);
        state.put("lastName", lastName);
        state.put("email", email);
        state.put("department", department);
        state.put("company", company);
        state.put("country", country);

        WorkbenchManager.getSharedInstance().getUserSettingsManager().putObject(settingsKey, state.asSerializable());
    }

    private void loadSettings() {
        // This reads back the object saved by saveSettings. Each get passes the field's current
        // value as its last argument, along with the expected String type; that value is empty on
        // first use.
        State state = State.fromSerializable((Serializable) WorkbenchManager.getSharedInstance().getUserSettingsManager().getObject(settingsKey));
        firstName = (String) state.get("firstName", String.class, firstName);
        lastName = (String) state.get("lastName", String.class, lastName);
        email = (String) state.get("email", String.class, email);
        department = (String) state.get("department", String.class, department);
        company = (String) state.get("company", String.class, company);
        country = (String) state.get("country", String.class, country);
    }

    /**
     * @return the company
     */
    public String getCompany() {
        // The getters return the value last copied by validateFields or loaded from settings.
        // After Cancel they still hold the loaded or previously typed text.
        return company;
    }

    /**
     * @return the country
     */
    public String getCountry() {
        return country;
    }

    /**
     * @return the department
     */
    public String getDepartment() {
        return department;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @return the firstName
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @return the lastName
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * @return the registrationSkipped
     */
    public boolean isRegistrationSkipped() {
        return registrationSkipped;
    }

}
