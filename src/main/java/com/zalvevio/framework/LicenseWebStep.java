package com.zalvevio.framework;

import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.baseimplementation.license.LmxCenter;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Step in the LicenseWizard that follows the License Download web page: the user chooses the
 * license file downloaded from there, and it is imported once the EULA has been accepted.
 */
class LicenseWebStep extends WizardStepPanel implements ActionListener {

    private static final long serialVersionUID = 1L;
    private final JLabel fileNameLabel = new JLabel("No file selected...");
    /**
     * The chosen license file; null until the user has chosen one.
     */
    private File file;

    public LicenseWebStep(LicenseWizard wizard) {
        super(wizard, "Import the downloaded license...");
        fileNameLabel.setFont(smallFont);
        fileNameLabel.setOpaque(false);
        JButton chooseButton = new JButton("Choose License File");
        chooseButton.setOpaque(false);
        chooseButton.setActionCommand("choose");
        chooseButton.addActionListener(this);

        JPanel contentPanel2 = new JPanel(new GridBagLayout());
        contentPanel2.setOpaque(false);
        contentPanel2.setBorder(new EmptyBorder(0, 40, 0, 40));
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0);
        contentPanel2.add(fileNameLabel, gbc);
        gbc.gridy++;
        gbc.insets = new Insets(20, 0, 0, 0);
        contentPanel2.add(chooseButton, gbc);
        gbc.gridy++;
        gbc.weighty = 1.0;
        contentPanel2.add(new JLabel(), gbc);

        JPanel contentPanel = getContentPanel();
        contentPanel.setLayout(new BorderLayout());
        JTextArea textArea = AbstractTwoToneDialog.createJTextArea();
        textArea.setBorder(new EmptyBorder(5, 0, 20, 0));
        textArea.setFont(defaultFont);
        textArea.setText("When you have downloaded your license file from the License Download web page, "
                + "please click the button below and locate the file.");
        contentPanel.add(textArea, BorderLayout.NORTH);
        contentPanel.add(contentPanel2, BorderLayout.CENTER);
    }

    /**
     * This step is accepted once a license file has been chosen
     */
    public boolean isAccepted() {
        return file != null;
    }

    public boolean canGoBack() {
        return true;
    }

    /**
     * The import is handed to AcceptEulaStep, which performs it when the EULA is accepted.
     */
    public WizardStepPanel getNextStep() {
        final File licenseFile = file;
        return new AcceptEulaStep(wizard, new ThrowingTask() {
            public void perform() throws Exception {
                // Replaces the feature's installed licenses with the chosen file.
                LmxCenter.getInstance().removeFilesWithFeature(wizard.getFeatureName());
                LmxCenter.getInstance().importLicenseFile(licenseFile);
            }
        });
    }

    public boolean canGoNext() {
        return false;
    }

    public boolean validateStep() {
        return file != null;
    }

    public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = new FileChooserFactory.JFileChooserBuilder().done();
        chooser.setFileFilter(new LicenseFileFilter());
        // Cancelling keeps the file chosen before, if any.
        if (chooser.showOpenDialog(wizard) == JFileChooser.APPROVE_OPTION) {
            file = chooser.getSelectedFile();
            fileNameLabel.setText(file.getName());
            wizard.updateButtons();
        }
    }
}
