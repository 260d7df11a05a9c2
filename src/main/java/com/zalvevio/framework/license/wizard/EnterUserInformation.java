/*
 * Builds a scrolling two-column form of required and optional details, interest checkboxes and an
 * acceptance box, filled in advance from the details saved on this computer. A single
 * GridBagConstraints object is advanced row by row while the form is laid out.
 * performTaskBeforeNext trims every field and asks Licensee.validate for a verdict. It then either
 * shows the matching text in the red error row, or builds a Licensee and sends it in the
 * background. setLicenseEndDate must be called before that point for the end date to be included.
 * The finish task given to the constructor is only passed on to AcceptEulaStep.
 */
package com.zalvevio.framework.license.wizard;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.framework.license.model.BareLicensee;
import com.zalvevio.framework.license.model.Licensee;
import com.zalvevio.framework.license.model.LicenseeSaver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

/**
 * Asks for the user's details after an evaluation license was downloaded. The details are checked
 * with Licensee.validate, sent to the license information server and kept in the user settings;
 * then the license agreement step follows, which runs the task that installs the license.
 */
class EnterUserInformation extends LicenseWizardStep {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "EnterUserInformation");

  private static final long serialVersionUID = 6013395878514072341L;

  /**
   * Not run here; getNextStep hands it to AcceptEulaStep.
   */
  private final LicenseWizardTask task;

  private final JTextField firstNameField = new JTextField(20);
  private final JTextField lastNameField = new JTextField(20);
  private final JTextField emailField = new JTextField(20);
  private final JTextField organizationField = new JTextField(20);
  private final JTextField titleField = new JTextField(20);
  private final JTextField phoneField = new JTextField(20);
  private final JTextField countryField = new JTextField(20);
  private final JTextField stateField = new JTextField(20);
  private final JTextField reasonField = new JTextField(20);

  /**
   * Validation does not check the interest boxes; their states are only sent with the details.
   */
  private final JCheckBox microbialBox = new JCheckBox("Microbial genomics");
  private final JCheckBox ipaBox = new JCheckBox("IPA");
  private final JCheckBox singleCellBox = new JCheckBox("Single cell analysis");
  private final JCheckBox ngsBox = new JCheckBox("NGS data analysis");
  private final JCheckBox wesWgsBox = new JCheckBox("Whole exome / whole genome sequencing");
  private final JCheckBox clinicalBox = new JCheckBox("Clinical testing");

  /**
   * Prefilled from the saved details and passed both to validation and to the Licensee.
   */
  private final JCheckBox newsletterBox = new JCheckBox("Send me the newsletter");
  private final JCheckBox acceptConditionsBox = new JCheckBox("I accept the conditions of the evaluation license *");

  /**
   * A single space rather than empty text keeps the label's row height, so the form does not shift
   * when an error appears.
   */
  private final JLabel errorLabel = new JLabel(" ");

  /**
   * The end date of the downloaded license, sent along with the details.
   */
  private String licenseEndDate;

  public EnterUserInformation(LicenseWizard wizard, LicenseWizardTask finishTask) {
    super(wizard, "Enter your information...");
    this.task = finishTask;

    JPanel formPanel = new JPanel(new GridBagLayout());
    formPanel.setOpaque(false);
    formPanel.setBorder(new EmptyBorder(0, 20, 0, 20));
    // Shared by every row. addField switches it between the label column (no stretch) and the
    // field column (stretching), and the 10-pixel right inset spaces labels from fields.
    GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 2, 10), 0, 0);

    // Each addField call takes the next row, so these nine fields fill rows 0 to 8 in this order.
    addField(formPanel, c, "First name: *", firstNameField);
    addField(formPanel, c, "Last name: *", lastNameField);
    addField(formPanel, c, "Work email: *", emailField);
    addField(formPanel, c, "Organization: *", organizationField);
    addField(formPanel, c, "Job title: *", titleField);
    addField(formPanel, c, "Phone number: *", phoneField);
    addField(formPanel, c, "Country: *", countryField);
    addField(formPanel, c, "State:", stateField);
    addField(formPanel, c, "Reason for evaluation: *", reasonField);

    // Interests span both columns under a heading of their own.
    c.gridx = 0;
    c.gridwidth = 2;
    // gridwidth 2 stays in force for every row added after this point, including the checkboxes,
    // the error row and the filler.
    c.insets = new Insets(10, 0, 2, 0);
    JLabel interestLabel = new JLabel("I am interested in:");
    interestLabel.setFont(boldFont);
    formPanel.add(interestLabel, c);
    c.insets = new Insets(0, 0, 0, 0);
    // gridy is advanced before each box, so the first box lands below the heading.
    for (JCheckBox box : new JCheckBox[] {microbialBox, ipaBox, singleCellBox, ngsBox, wesWgsBox, clinicalBox}) {
      c.gridy++;
      addBox(formPanel, c, box);
    }
    // A 10-pixel gap sets the newsletter box apart from the interests.
    c.insets = new Insets(10, 0, 0, 0);
    c.gridy++;
    addBox(formPanel, c, newsletterBox);
    c.insets = new Insets(0, 0, 0, 0);
    c.gridy++;
    acceptConditionsBox.setFont(boldFont);
    addBox(formPanel, c, acceptConditionsBox);

    c.gridy++;
    c.insets = new Insets(5, 0, 0, 0);
    errorLabel.setForeground(Color.RED);
    // Messages from performTaskBeforeNext appear here, under the acceptance box.
    formPanel.add(errorLabel, c);

    // An empty last row takes the spare height, which keeps the form at the top.
    c.gridy++;
    c.weighty = 1.0;
    formPanel.add(new JLabel(), c);

    // The reason, the interests and the acceptance box are not among the restored values, so they
    // start empty or unticked each time.
    fillInSavedData();

    // Scrolling keeps every field reachable when the step is shorter than the form. The pane and
    // its viewport are made non-opaque so the step's background shows through.
    JScrollPane scrollPane = new JScrollPane(formPanel);
    scrollPane.setOpaque(false);
    scrollPane.getViewport().setOpaque(false);
    scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

    JPanel mainPanel = getStepPanel();
    mainPanel.setLayout(new BorderLayout());

    JTextArea descr = AbstractTwoToneDialog.createJTextArea();
    descr.setBorder(new EmptyBorder(5, 0, 10, 0));
    descr.setFont(baseFont);
    descr.setText("Please tell us who you are before you begin the evaluation. Fields marked with * are required.");

    mainPanel.add(descr, BorderLayout.NORTH);
    mainPanel.add(scrollPane, BorderLayout.CENTER);
  }

  /**
   * Adds a label and its field as one row and moves the constraints to the next row.
   */
  private void addField(JPanel panel, GridBagConstraints c, String label, JTextField field) {
    c.gridx = 0;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    JLabel fieldLabel = new JLabel(label);
    fieldLabel.setFont(smallfont);
    panel.add(fieldLabel, c);
    c.gridx = 1;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    panel.add(field, c);
    // Advancing gridy here is what puts each field on its own row.
    c.gridy++;
  }

  private void addBox(JPanel panel, GridBagConstraints c, JCheckBox box) {
    box.setOpaque(false);
    panel.add(box, c);
  }

  /**
   * Fills the fields with the details saved on this computer the last time, if any.
   */
  private void fillInSavedData() {
    try {
      // Any failure, a null result included, is caught below. Fields set before the failure keep
      // their saved text, and the rest stay empty.
      BareLicensee saved = LicenseeSaver.getSavedUserData();
      firstNameField.setText(saved.getFirstName());
      lastNameField.setText(saved.getLastName());
      emailField.setText(saved.getEmailAddress());
      organizationField.setText(saved.getOrganization());
      titleField.setText(saved.getTitle());
      phoneField.setText(saved.getPhoneNumber());
      countryField.setText(saved.getCountry());
      stateField.setText(saved.getState());
      newsletterBox.setSelected(saved.subscribesToNewsletter());
    } catch (Exception e) {
      LOGGER.warn("Could not read the saved user information", e);
    }
  }

  void setLicenseEndDate(String endDate) {
    // Until this is called the end date is null, and null is what the Licensee receives.
    this.licenseEndDate = endDate;
  }

  @Override
  public boolean canGoToNext() {
    // Next is never disabled here; invalid details are caught in performTaskBeforeNext instead.
    return true;
  }

  @Override
  public boolean canGoToPrevious() {
    return true;
  }

  @Override
  public LicenseWizardStep getNextStep() {
    // A new step object is built on each call, always with the task from the constructor.
    return new AcceptEulaStep(wizard, task);
  }

  @Override
  public boolean isLastStep() {
    return false;
  }

  /**
   * Checks the details; if they are not valid, says why and stays on this step. Valid details are
   * sent on a thread of their own, so a slow server does not hold up the wizard.
   */
  @Override
  public boolean performTaskBeforeNext() {
    // Validation sees trimmed text but not the state field or the interests. Its argument order
    // differs from the Licensee constructor below, which also takes the state right after the
    // country.
    Licensee.ValidationResult result = Licensee.validate(
        text(firstNameField), text(lastNameField), text(emailField), text(countryField), text(phoneField),
        text(organizationField), text(titleField), newsletterBox.isSelected(), text(reasonField),
        acceptConditionsBox.isSelected());
    if (result != Licensee.ValidationResult.OK) {
      errorLabel.setText(getValidationMessage(result));
      return false;
    }
    // Clears any earlier message, keeping the single space so the row keeps its height.
    errorLabel.setText(" ");

    // Built from the same trimmed values, plus the wizard's feature name and major version, the
    // product name, the interests and the end date.
    final Licensee licensee = new Licensee(wizard.getFeatureName(), ProgramInfo.getProductName(), wizard.getMajorVersion(),
        text(firstNameField), text(lastNameField), text(emailField), text(countryField), text(stateField), text(phoneField),
        text(organizationField), text(titleField), newsletterBox.isSelected(), text(reasonField), acceptConditionsBox.isSelected(),
        microbialBox.isSelected(), ipaBox.isSelected(), singleCellBox.isSelected(), ngsBox.isSelected(), wesWgsBox.isSelected(),
        clinicalBox.isSelected(), licenseEndDate);
    // The step returns true without waiting, so a slow or failed send does not stop the user from
    // going on.
    new Thread(() -> LicenseeSaver.sendLicenseeInformation(licensee), "lic-send-Q").start();
    return true;
  }

  private static String text(JTextField field) {
    // Spaces around an entry are dropped, so " Ann " is validated and sent as "Ann", and a field
    // of spaces only becomes empty.
    return field.getText().trim();
  }

  private static String getValidationMessage(Licensee.ValidationResult result) {
    switch (result) {
      case UNFILLED_FIELD:
        return "Please fill in all fields marked with *.";
      case MUST_ACCEPT_CONDITIONS:
        return "Please accept the conditions of the evaluation license.";
      case INVALID_EMAIL_ADDRESS:
        return "Please enter a valid email address.";
      case PERSONAL_EMAIL_ADDRESS:
        return "Please enter your work email address, not a personal one.";
      default:
        // Any other result shows its toString text. OK never reaches here because the caller
        // returns before calling this.
        return result.toString();
    }
  }
}
