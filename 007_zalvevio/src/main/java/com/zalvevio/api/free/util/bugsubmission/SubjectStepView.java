/*
 * Swing view for a wizard step that collects the reporter's email (typed twice), a subject and a
 * message, shows read-only product and runtime details, and lists online support links. getUI
 * builds the panels once and on every call runs updateUI to copy model values into the fields.
 * commit copies the fields back, asks the model to update itself, and colours both email fields by
 * the model's isCommitable result. A focus listener on the two email fields calls commit whenever
 * either loses focus, so the colouring follows the user's edits. getUI has to run before commit or
 * updateUI, because the fields are only created there.
 */
package com.zalvevio.api.free.util.bugsubmission;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.gui.components.HyperLinkTextArea;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * This step is where the contact details and the message to support are entered
 * 
 */
public class SubjectStepView extends ClcWizardStepView {

    private final static String FAQ_URL = StringTools.id("https://vendor.example/technical-support/faq/");
    private final static String MANUALS_URL = StringTools.id("https://vendor.example/technical-support/manuals/");
    private final static String TUTORIALS_URL = StringTools.id("https://vendor.example/support/tutorials/");
    private final static String WHITEPAPERS_URL = StringTools.id("https://vendor.example/science/technical-information/");
    private final static String CONTACT_DETAILS_URL = StringTools.id("https://vendor.example/technical-support/contact-support/");
    /**
     * Kept with its concrete type so the step-specific setters and getters can be called without
     * casting the base model.
     */
    private final SubjectStepModel model;
    private JPanel mainPanel;
    private JPanel productInformation;
    private JPanel bugInformation;
    private JPanel supportInformation;
    private JLabel productField;
    private JLabel versionField;
    private JLabel frameworkVersionField;
    private JTextField emailField;
    private JTextField emailFieldConfirmed;
    private JTextField subjectField;
    private JTextArea reproduceField;
    private final String emailFieldToolTip = "Please enter valid email address";
    private final String emailFieldConfirmToolTip = "Please confirm email address";
    private final String emailErrorToolTip = "Please make sure you have entered a valid email address";
    /**
     * Captured from the email field when it is created, before any error colouring, so a valid
     * commit can restore the original look.
     */
    private Color defaultBackgroundColor;
    /**
     * Light pink background (RGB 255, 195, 206) marking both email fields when the model rejects
     * the input.
     */
    private final Color errorColor = new Color(255, 195, 206);

    public SubjectStepView(SubjectStepModel model) {
        super(model);
        this.model = model;
    }

    /**
     * Every field is pushed into the model before updateModel, so the validity check sees the
     * current text rather than the last committed values.
     */
    public boolean commit() {
        model.setEmail(emailField.getText());
        model.setConfimredEmail(emailFieldConfirmed.getText());
        model.setFrameworkVersion(frameworkVersionField.getText());
        model.setProductName(productField.getText());
        // The stored message is the user's text, a blank line, an "Action history:" heading and
        // then whatever steps text the model held before this call.
        model.setStepsToReproduce(reproduceField.getText()
                + "\n"
                + "\n"
                + "Action history:\n"
                + model.getStepsToReproduce());
        model.setSubject(subjectField.getText());
        model.setVersion(versionField.getText());
        model.updateModel();

        // Both email fields are coloured and given tooltips together, since the model decides
        // validity for the pair rather than for each field.
        if (!model.isCommitable()) {
            emailField.setBackground(errorColor);
            emailFieldConfirmed.setBackground(errorColor);
            emailField.setToolTipText(emailErrorToolTip);
            emailFieldConfirmed.setToolTipText(emailErrorToolTip);
        } else {
            emailField.setBackground(defaultBackgroundColor);
            emailFieldConfirmed.setBackground(defaultBackgroundColor);
            emailField.setToolTipText(emailFieldToolTip);
            emailFieldConfirmed.setToolTipText(emailFieldConfirmToolTip);
        }
        // The same isCommitable result that chose the colours decides whether the wizard may leave
        // the step.
        return model.isCommitable();
    }

    /**
     * The message area is not refilled here, so its text stays as typed; only the email, subject
     * and product fields are reloaded from the model.
     */
    public void updateUI() {
        emailField.setText(model.getEmail());
        emailFieldConfirmed.setText(model.getConfirmedEmail());
        subjectField.setText(model.getSubject());
        productField.setText(model.getProductName());
        versionField.setText(model.getVersion());
        frameworkVersionField.setText(model.getFrameworkVersion());
    }

    /**
     * Components are built on the first call only; later calls skip to updateUI so the fields
     * reflect the model each time the step is shown.
     */
    public JComponent getUI() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setLayout(new GridBagLayout());

            productInformation = new JPanel();
            productInformation.setLayout(new GridBagLayout());
            productInformation.setBorder(BorderFactory.createTitledBorder("Product information"));

            supportInformation = new JPanel();
            supportInformation.setLayout(new GridBagLayout());
            supportInformation.setBorder(BorderFactory.createTitledBorder("Support resources online"));
            populateSupportInformation(supportInformation);

            bugInformation = new JPanel();
            bugInformation.setLayout(new GridBagLayout());
            bugInformation.setBorder(BorderFactory.createTitledBorder("Message (Please provide your email for further assistance)"));


            // The main grid has product details at column 0 and support links at column 1 in the
            // top row, and the message panel spanning both columns below.
            GridBagConstraints mainConstraints = new GridBagConstraints(0, 0, 1, 1, 1, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 0, 2), 0, 0);
            // Two constraint objects form a label column (x = 0) and a value column (x = 1); each
            // gridy is advanced after its add so every label/value pair lands on its own row.
            GridBagConstraints prodConstraints1 = new GridBagConstraints(0, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 3, 2), 0, 0);
            GridBagConstraints prodConstraints2 = new GridBagConstraints(1, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 3, 2), 0, 0);

            productField = new JLabel();
            versionField = new JLabel();
            frameworkVersionField = new JLabel();

            JLabel prodLabel = new JLabel("Product:");
            JLabel versionLabel = new JLabel("Program version:");
            JLabel frameWorkVersionLabel = new JLabel("Framework version:");

            productInformation.add(prodLabel, prodConstraints1);
            prodConstraints1.gridy++;
            productInformation.add(productField, prodConstraints2);
            prodConstraints2.gridy++;

            productInformation.add(versionLabel, prodConstraints1);
            prodConstraints1.gridy++;
            productInformation.add(versionField, prodConstraints2);
            prodConstraints2.gridy++;

            productInformation.add(frameWorkVersionLabel, prodConstraints1);
            prodConstraints1.gridy++;
            productInformation.add(frameworkVersionField, prodConstraints2);
            prodConstraints2.gridy++;

            // OS, architecture and Java details are read from the model once at build time and are
            // not touched by updateUI.
            productInformation.add(new JLabel("OS:"), prodConstraints1);
            productInformation.add(new JLabel(model.getOSName()), prodConstraints2);
            prodConstraints1.gridy++;
            prodConstraints2.gridy++;

            productInformation.add(new JLabel("OS Version:"), prodConstraints1);
            productInformation.add(new JLabel(model.getOSVersion()), prodConstraints2);
            prodConstraints1.gridy++;
            prodConstraints2.gridy++;

            productInformation.add(new JLabel("Architecture:"), prodConstraints1);
            productInformation.add(new JLabel(model.getArchitecture()), prodConstraints2);
            prodConstraints1.gridy++;
            prodConstraints2.gridy++;

            productInformation.add(new JLabel("Java version:"), prodConstraints1);
            productInformation.add(new JLabel(model.getJVMVersion()), prodConstraints2);
            prodConstraints1.gridy++;
            prodConstraints2.gridy++;

            productInformation.add(new JLabel("Java vendor:"), prodConstraints1);
            productInformation.add(new JLabel(model.getJVMVendor()), prodConstraints2);
            prodConstraints1.gridy++;
            prodConstraints2.gridy++;

            // Labels sit in column 0 anchored to the north-east so they align with the top of tall
            // fields, while the inputs in column 1 stretch horizontally.
            GridBagConstraints bugConstraints1 = new GridBagConstraints(0, 0, 1, 1, 0, 0,
                    GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(2, 2, 0, 2), 0, 0);
            GridBagConstraints bugConstraints2 = new GridBagConstraints(1, 0, 1, 1, 1, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 0, 2), 0, 0);

            //Initialize the labels
            JLabel emailLabel = new JLabel("Your email address:");
            JLabel emailConfirmedLabel = new JLabel("Confirm email address:");
            JLabel subjectLabel = new JLabel("Subject:");
            JLabel reproduceLabel = new JLabel("Message to Support:");

            //Initialize the fields
            emailField = new JTextField();
            emailField.setToolTipText(emailFieldToolTip);
            defaultBackgroundColor = emailField.getBackground();
            emailFieldConfirmed = new JTextField();
            // Without a transfer handler the field cannot accept a pasted address, so the
            // confirmation has to be typed by hand.
            emailFieldConfirmed.setToolTipText(emailFieldConfirmToolTip);
            // disable copy paste
            emailFieldConfirmed.setTransferHandler(null);

            // One listener instance is shared by both email fields.
            final FocusListener focusListener = new FocusListener() {
                @Override
                public void focusLost(FocusEvent e) {
                    /* Only user feedback. The actual check for pristine
                     * data is take place in the model.
                     */
                    SubjectStepView.this.commit();
                }

                @Override
                public void focusGained(FocusEvent e) {
                }
            };

            emailField.addFocusListener(focusListener);
            emailFieldConfirmed.addFocusListener(focusListener);

            subjectField = new JTextField();
            subjectField.setToolTipText("Give the message a descriptive subject");
            reproduceField = new JTextArea();
            reproduceField.setToolTipText(null);
            reproduceField.setFont(UIManager.getFont("Panel.font"));
            reproduceField.setLineWrap(true);
            reproduceField.setWrapStyleWord(true);

            bugInformation.add(emailLabel, bugConstraints1);
            bugConstraints1.gridy++;
            bugInformation.add(emailField, bugConstraints2);
            bugConstraints2.gridy++;

            bugInformation.add(emailConfirmedLabel, bugConstraints1);
            bugConstraints1.gridy++;
            bugInformation.add(emailFieldConfirmed, bugConstraints2);
            bugConstraints2.gridy++;

            bugInformation.add(subjectLabel, bugConstraints1);
            bugConstraints1.gridy++;
            bugInformation.add(subjectField, bugConstraints2);
            bugConstraints2.gridy++;

            bugInformation.add(reproduceLabel, bugConstraints1);
            // The message area is the last row and gets vertical weight and full fill, so it takes
            // all spare height in the panel.
            bugConstraints2.weightx = 1;
            bugConstraints2.weighty = 1;
            bugConstraints2.fill = GridBagConstraints.BOTH;
            bugInformation.add(new JScrollPane(reproduceField), bugConstraints2);

            mainPanel.add(productInformation, mainConstraints);
            mainConstraints.gridx++;
            // The support panel fills its whole cell so its height matches the product panel
            // beside it.
            mainConstraints.fill  = GridBagConstraints.BOTH;
            mainPanel.add(supportInformation, mainConstraints);
            // Back to column 0 spanning two columns with full weight, so the message panel gets
            // the full width and all leftover height.
            mainConstraints.gridx = 0;
            mainConstraints.gridwidth = 2;
            mainConstraints.weightx = 1;
            mainConstraints.weighty = 1;
            mainConstraints.gridy++;
            mainPanel.add(bugInformation, mainConstraints);
        }

        updateUI();
        return mainPanel;
    }

    /**
     * Stacks five link areas in one column, one per row, advancing gridy after each add, with the
     * same horizontal weight and insets.
     */
    private static void populateSupportInformation(JPanel supportInformation) {
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 4, 5, 0), 0, 0);
        // Search company knowledge base
        HyperLinkTextArea faq = new HyperLinkTextArea();
        faq.setOpaque(false);
        faq.setText(generateHtmlLink(FAQ_URL, "FAQ and Notifications"));
        supportInformation.add(faq, constraints);
        constraints.gridy++;

        // Company technical Manuals
        HyperLinkTextArea manuals = new HyperLinkTextArea();
        manuals.setOpaque(false);
        manuals.setText(generateHtmlLink(MANUALS_URL, "Manuals"));
        supportInformation.add(manuals, constraints);
        constraints.gridy++;

        // Learning center tutorials link
        HyperLinkTextArea tutorials = new HyperLinkTextArea();
        tutorials.setOpaque(false);
        tutorials.setText(generateHtmlLink(TUTORIALS_URL, "Tutorials"));
        supportInformation.add(tutorials, constraints);
        constraints.gridy++;

        // Company whitepapers
        HyperLinkTextArea whitePapers = new HyperLinkTextArea();
        whitePapers.setOpaque(false);
        whitePapers.setText(generateHtmlLink(WHITEPAPERS_URL, "White papers"));
        supportInformation.add(whitePapers, constraints);
        constraints.gridy++;

        // Company Contact Details link
        HyperLinkTextArea contactDetails = new HyperLinkTextArea();
        contactDetails.setOpaque(false);
        contactDetails.setText(generateHtmlLink(CONTACT_DETAILS_URL, "Support Contact Details"));
        supportInformation.add(contactDetails, constraints);
    }

    /**
     * Builds the HTML snippet shown in each link area: an anchor to the URL with the given label,
     * in a fixed font face and size; both arguments are inserted as they are.
     */
    private static String generateHtmlLink(String url, String text) {
        return "<html><body><font face='arial, sans-serif' size='3'><a href=\"" + url + "\">" + text + "</a></font></body></html>";
    }
}
