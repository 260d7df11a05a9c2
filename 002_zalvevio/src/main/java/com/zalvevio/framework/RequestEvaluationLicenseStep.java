/*
 * Builds the wizard step that lets the user request an evaluation license either by direct
 * download or through the license download web page in a browser. The step needs no input, so it
 * is always accepted. The radio selection drives validateStep, which opens the browser only for
 * the web option, and getNextStep, which returns an evaluation-mode DownloadStatusStep for the
 * direct option or a LicenseWebStep for the web option.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.baseimplementation.license.LmxCenter;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLEncoder;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

/**
 *
 * Step in the LicenseWizard
 */
class RequestEvaluationLicenseStep extends WizardStepPanel implements
        ActionListener {
    private static final Logger log = ClcLogger.getLogger(ClcLogger.Core,
            "RequestEvaluationLicenseStep");

    private static final long serialVersionUID = -6858303703968543649L;
    private ButtonGroup buttonGroup = new ButtonGroup();
    /**
     * Created with the field and preselected in the constructor, so the group has a selection when
     * getNextStep reads it.
     */
    private JRadioButton directButton = new JRadioButton("Direct Download");
    private JRadioButton webButton;
    private JTextArea directDescription;
    private JTextArea webDescription;


    public RequestEvaluationLicenseStep(LicenseWizard wizard) {
        super(wizard, "Request an evaluation license...");
        directButton.setActionCommand("direct");
        directButton.setSelected(true);
        directButton.setFont(boldFont);
        directButton.setOpaque(false);
        directDescription = AbstractTwoToneDialog.createJTextArea();
        directDescription.setFont(smallFont);
        directDescription
                .setText("The workbench will attempt to contact the Acme Licenses Service, and download the license directly.\nThis method requires internet access from the workbench.");
        webButton = new JRadioButton("Go to License Download web page");
        webButton.setActionCommand("web");
        webButton.setFont(boldFont);
        webButton.setOpaque(false);

        webDescription = AbstractTwoToneDialog.createJTextArea();
        webDescription.setFont(smallFont);
        webDescription
                .setText("The workbench will open a Web Browser with the License Download web page. "
                        + "From there you will be able to download your license as a file and import in the next step. "
                        );

        buttonGroup.add(directButton);
        buttonGroup.add(webButton);

        JPanel contentPanel2 = new JPanel(new GridBagLayout());
        contentPanel2.setOpaque(false);
        contentPanel2.setBorder(new EmptyBorder(0, 40, 0, 40));
        contentPanel2.setLayout(new GridBagLayout());
        // The anchor and insets given here are replaced before the first component is added, and
        // gridy is raised before that add, so the first row used is row 1.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.01, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 30, 5), 0, 0);
        Insets bigInset = new Insets(20, 0, 0, 0);
        Insets smallInset = new Insets(0, 24, 0, 0);
        // Horizontal fill applies to every row that follows.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.gridy++;
        contentPanel2.add(directButton, gbc);
        gbc.gridy++;
        gbc.insets = smallInset;
        contentPanel2.add(directDescription, gbc);
        gbc.gridy++;
        gbc.insets = bigInset;
        contentPanel2.add(webButton, gbc);
        gbc.gridy++;
        gbc.insets = smallInset;
        contentPanel2.add(webDescription, gbc);
        gbc.gridy++;
        // The empty filler row takes the spare height through weighty 1.0, keeping the options at
        // the top.
        gbc.weighty = 1.0;
        contentPanel2.add(new JLabel(), gbc);

        JPanel contentPanel = getContentPanel();
        contentPanel.setLayout(new BorderLayout());

        JTextArea textArea = AbstractTwoToneDialog.createJTextArea();
        textArea.setBorder(new EmptyBorder(5, 0, 20, 0));
        textArea.setFont(defaultFont);
        textArea
                .setText("Please choose how you would like to request an evaulation license.");
        contentPanel.add(textArea, BorderLayout.NORTH);
        contentPanel.add(contentPanel2, BorderLayout.CENTER);
    }

    /**
     * This step is always accepted
     */
    public boolean isAccepted() {
        // No input is required on this step.
        return true;
    }

    public boolean canGoBack() {
        return true;
    }

    public WizardStepPanel getNextStep() {
        // "direct" gives the one-argument DownloadStatusStep, which runs in evaluation mode with
        // no order ID; any other command gives a LicenseWebStep.
        if (buttonGroup.getSelection().getActionCommand().equals("direct")) {
            return new DownloadStatusStep(wizard);
        } else {
            return new LicenseWebStep(wizard);
        }
    }

    public boolean canGoNext() {
        // Always false for this step.
        return false;
    }

    public void actionPerformed(ActionEvent e) {

    }

    public boolean validateStep() {
        // With the direct option nothing happens here, and the method returns true.
        if (webButton.isSelected()) {
            try {
                StringBuilder buf = new StringBuilder();
                // Takes the same host, feature, version, platform and host-name parameters as the
                // order download URL, without an ID and under a different path; only the platform
                // value is URL-encoded.
                buf.append(LmxCenter.getWebServiceBaseURL())
                        .append("/RequestEvaluationLicense?")
						.append("&hostid=").append(LmxCenter.getInstance().getHostId())
                        .append("&feature=").append(wizard.getFeatureName())
                        .append("&major=").append(wizard.getMajorVersion())
                        .append("&minor=").append(wizard.getMinorVersion())
                        .append("&platform=").append(URLEncoder.encode(Platform.getCurrentOS()))
		                .append("&hostname=").append(LmxCenter.getInstance().getLocalHostName());
                BrowserLauncher.openURL(buf.toString());
            } catch (Exception e) {
                // Any exception from building the URL or opening the browser is logged, and the
                // step reports failure by returning false.
                log.error("", e);
                return false;
            }
        }
        return true;
    }

}
