/*
 * Lets the user pick a license file and checks it on the event thread against the wizard's
 * feature, version and the current date, showing the outcome with an icon and status text. Only
 * the check's fileOK flag decides canGoToNext, and every chooser action calls wizard.update so the
 * wizard buttons refresh. Next returns a EULA step with a deferred task that removes the feature's
 * existing license files and imports the chosen file.
 */
package com.zalvevio.framework.license.wizard;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.baseimplementation.license.file.LmxFile;
import com.zalvevio.baseimplementation.license.file.LmxFileFeature;
import com.zalvevio.framework.license.utils.LicFileFilter;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

/**
 * The step which allows importing a license from a file.
 * 
 */
class ImportFileStep extends LicenseWizardStep implements ActionListener {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ImportFileStep");

    private static final long serialVersionUID = 6610245584589778044L;

    private JLabel documentIcon;
    private ImageIcon blankIcon, wrongIcon, rightIcon;
    private JLabel fileStatusLabel;
    private JLabel fileNameLabel;
    private JButton importfileButton;

    /**
     * Set only by setStatusToRight and setStatusToWrong; it stays false until a file passes every
     * check.
     */
    private boolean fileOK = false;

    /**
     * Replaced on every approved choice, even when the check then fails. The import task reads
     * this field when it runs, not when it is created.
     */
    private File file;

    /**
     * Holds the full path of the last chosen file, not only its folder, and is passed to the
     * chooser as its starting location.
     */
    private String lastPath = ""; // Cached so that the wizard remembers the last file opened (in case you just want to look)

    public ImportFileStep(LicenseWizard wizard) {
        super(wizard,"Import a license from a file...");

        JPanel contentPanel = new JPanel(new GridBagLayout());

        contentPanel.setOpaque(false);
        contentPanel.setBorder(new EmptyBorder(0, 40, 0, 40));
        contentPanel.setLayout(new GridBagLayout());
        // A gridwidth of 2 with weightx 1 centres each component; gridy is raised before each add
        // so the components stack vertically.
        GridBagConstraints contentConstraints = new GridBagConstraints(
                0, 0,
                2, 1, 
                1, 0, 
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 
                0, 0);

        blankIcon = IconLoader.loadIcon("large_document/blank.png");
        wrongIcon = IconLoader.loadIcon("large_document/wrong.png");
        rightIcon = IconLoader.loadIcon("large_document/right.png");

        documentIcon = new JLabel(blankIcon);

        fileNameLabel = new JLabel("No file selected...");
        fileNameLabel.setFont(smallfont);
        fileNameLabel.setOpaque(false);

        // A single space instead of empty text keeps the label at one line's height, so the layout
        // does not shift when a message appears.
        fileStatusLabel = new JLabel(" ");
        fileStatusLabel.setOpaque(false);

        importfileButton = new JButton("Choose License File");
        importfileButton.setOpaque(false);
        importfileButton.setActionCommand("import");
        importfileButton.addActionListener(this);

        contentPanel.add(documentIcon, contentConstraints);

        contentConstraints.gridy++;
        contentPanel.add(fileNameLabel, contentConstraints);

        contentConstraints.gridy++;
        contentConstraints.insets = new Insets(10, 0, 0, 0);
        contentPanel.add(fileStatusLabel, contentConstraints);

        contentConstraints.gridy++;

        contentConstraints.insets = new Insets(20, 0, 0, 0);
        contentPanel.add(importfileButton, contentConstraints);

        JPanel mainPanel = getStepPanel(); // Initializes the holder panel
        mainPanel.setLayout(new BorderLayout());
        JTextArea descr = AbstractTwoToneDialog.createJTextArea();
        descr.setBorder(new EmptyBorder(5, 0, 20, 0));
        descr.setFont(baseFont);
        descr.setText("Please click the button below and locate the file containing your license.");
        mainPanel.add(descr, BorderLayout.NORTH);
        mainPanel.add(contentPanel, BorderLayout.CENTER);
    }

    private void setStatusToRight(String filename) {
        documentIcon.setIcon(rightIcon);
        fileNameLabel.setText(filename);
        fileStatusLabel.setText("The file appears to contain a valid license");
        this.fileOK = true;
    }

    private void setStatusToWrong(String filename, String msg) {
        documentIcon.setIcon(wrongIcon);
        fileNameLabel.setText(filename);
        fileStatusLabel.setText(msg);
        this.fileOK = false;
    }

    @Override
    public boolean canGoToNext() {
        return this.fileOK;
    }

    @Override
    public boolean canGoToPrevious() {
        // Going back is always allowed, whether or not a valid file was chosen.
        return true;
    }

    @Override
    public LicenseWizardStep getNextStep() {
        // Deferred until the EULA step runs it; the feature's old license files are removed before
        // the chosen file is imported.
        LicenseWizardTask task = new LicenseWizardTask() {
            @Override
            public void run() throws Exception {
                // Remove all licenses of this feature and install the new one. For normal use the CenterTask takes care of this for us.
                LmxCenter.getInstance().removeFilesWithFeature(wizard.getFeatureName());
                LmxCenter.getInstance().importLicenseFile(file);
            }
        };
        return new AcceptEulaStep(this.wizard, task);
    }

    @Override
    public boolean isLastStep() {
        return false;  // This is not the last step
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = new FileChooserFactory.JFileChooserBuilder()
                .setDirectory(lastPath)
                .setReadOnly(true)
                .done();
        chooser.setFileFilter(new LicFileFilter());
        int res = chooser.showOpenDialog(wizard);
        // If the dialog is cancelled, the file, path and status stay as they were, but
        // wizard.update still runs.
        if (res == JFileChooser.APPROVE_OPTION) {
            file = chooser.getSelectedFile();
            this.lastPath = file.getPath();
            try {
                // Verify the file is valid
                LmxFile lmxFile = new LmxFile(file);
                // A null result means the file holds no license for this wizard's feature.
                LmxFileFeature feature = lmxFile.getFeature(wizard.getFeatureName());
                if (feature == null) {
                    setStatusToWrong(file.getName(), "The file does not contain a license for the feature: " + wizard.getFeatureName());
                } else if (feature.isValidForVersion(wizard.getMajorVersion(), wizard.getMinorVersion()) == false) {
                    setStatusToWrong(file.getName(), "The license is not valid for this version of the feature");
                } else if (feature.isValidForDate(Calendar.getInstance().getTime()) == false) {
                    // The run of M letters gives the full month name, so the expiry reads as day,
                    // full month name and four-digit year.
                    SimpleDateFormat format = new SimpleDateFormat("dd. MMMMMMMMMM yyyy");
                    setStatusToWrong(file.getName(), "The license is no longer valid (Expired on: " + format.format(feature.getEnd()) + ")");
                } else {
                    setStatusToRight(file.getName());
                }
            } catch (Exception ex) {
                LOGGER.error("The file does not appear to be a valid license file.",ex);
                setStatusToWrong(file.getName(), "The file does not appear to be a valid license file.");
            }

        }
        // Runs after every chooser action so the wizard re-reads canGoToNext from fileOK.
        wizard.update();
    }

    @Override
    public boolean performTaskBeforeNext() {
        // We do nothing, if the buttons are enabled, everything is ok.
        return true;
    }
}
