/*
 * Shows the progress and outcome of a direct license download from the license web service, either
 * as an evaluation request or for a given order ID. buildLayout prepares three alternative panels
 * (progress, success and failure), and the show methods swap one at a time into centerPanel along
 * with a matching icon. onShow and the retry button start a DownloadThread, which fills
 * licenseResponse, may set finished, and reports back through SuccessNotifier,
 * ServiceErrorNotifier or showFailure. The package-private fields finished, licenseResponse,
 * requestId and evaluation are the state shared with that thread and with LicenseSaver.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.webservice.lmx.LmxResultSet;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

/**
 *
 * Step in the LicenseWizard
 */
class DownloadStatusStep extends WizardStepPanel implements ActionListener {
    /**
     * Package-private so that DownloadThread can log through it.
     */
    static final Logger log = ClcLogger
            .getLogger(ClcLogger.Core, "DownloadStatusStep");

    private static final long serialVersionUID = -4132450131720177101L;
    /**
     * Set to true only by DownloadThread after a non-error response (and, in plugin mode, after
     * the license file is saved); isAccepted, canGoBack and onShow all read it.
     */
    boolean finished = false;
    private JLabel iconLabel;
    private ImageIcon blankIcon;
    private ImageIcon wrongIcon;
    private ImageIcon rightIcon;
    private JProgressBar progressBar;
    private JButton retryButton;
    private JLabel statusLabel;
    private JLabel detailLabel;
    private JLabel failureLabel;
    private JLabel failureDetailLabel;
    private JTextArea failureText;
    private JPanel centerPanel;
    private JPanel contentPanel2;
    private JPanel progressPanel;
    private JPanel successPanel;
    private JPanel failurePanel;
    /**
     * Written by DownloadThread; showSuccess, ServiceErrorNotifier and LicenseSaver read it, so
     * each of them needs a completed request first.
     */
    LmxResultSet licenseResponse;
    /**
     * The order ID passed to getLicense; it stays null in evaluation mode.
     */
    String requestId;
    /**
     * Fixed by the constructor that was used: true for the wizard-only form and false for the
     * order-ID form. It selects the service call in DownloadThread and the texts shown here.
     */
    final boolean evaluation;


    public DownloadStatusStep(LicenseWizard wizard) {
        super(wizard, "Requesting a license...");
        evaluation = true;
        buildLayout();
    }

    public DownloadStatusStep(LicenseWizard wizard, String orderId) {
        super(wizard, "Requesting a license with id: " + orderId + "...");
        evaluation = false;
		this.requestId = orderId;
        buildLayout();
    }

    /**
     * Builds all three state panels once; none of them is visible until a show method adds it to
     * centerPanel.
     */
    private void buildLayout() {

        blankIcon = IconLoader.loadIcon("large_document/blank.png");
        wrongIcon = IconLoader.loadIcon("large_document/wrong.png");
        rightIcon = IconLoader.loadIcon("large_document/right.png");

        iconLabel = new JLabel(blankIcon);

        /**
         * Progress
         */
        progressPanel = new JPanel();
        progressPanel.setOpaque(false);
        progressPanel.setBorder(new EmptyBorder(0, 40, 0, 40));
        progressPanel.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 0, 0, 0), 0, 0);
        progressBar = new JProgressBar();
        progressBar.setOpaque(false);
        // Indeterminate because the service call reports no progress amount.
        progressBar.setIndeterminate(true);
        progressPanel.add(progressBar, gbc);
        JLabel progressLabel = new JLabel(
                "Connecting and Requesting License...", SwingConstants.CENTER);
        progressLabel.setOpaque(false);
        progressPanel.add(progressBar, gbc);
        gbc.gridy++;

        progressPanel.add(progressLabel, gbc);

        /**
         * Success
         */
        successPanel = new JPanel(new GridBagLayout());
        successPanel.setOpaque(false);
        successPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        successPanel.setLayout(new GridBagLayout());

        GridBagConstraints gbc1 = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0);
        statusLabel = new JLabel("Status...", SwingConstants.CENTER);
        statusLabel.setOpaque(false);
        successPanel.add(statusLabel, gbc1);
        gbc1.gridy++;

        detailLabel = new JLabel("", SwingConstants.CENTER);
        detailLabel.setOpaque(false);
        detailLabel.setFont(smallFont);
        successPanel.add(detailLabel, gbc1);

        /**
         * Failure
         */

        failurePanel = new JPanel(new GridBagLayout());
        failurePanel.setOpaque(false);
        failurePanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        failurePanel.setLayout(new GridBagLayout());

        GridBagConstraints gbc2 = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(1, 0, 0, 0), 0, 0);
        failureLabel = new JLabel("Failure...", SwingConstants.CENTER);
        failureLabel.setOpaque(false);
        failurePanel.add(failureLabel, gbc2);
        gbc2.gridy++;

        failureDetailLabel = new JLabel("Failure...", SwingConstants.CENTER);
        failureDetailLabel.setOpaque(false);
        failureDetailLabel.setFont(boldFont);
        failurePanel.add(failureDetailLabel, gbc2);
        // The retry button's "download" command goes through actionPerformed to startDownload,
        // repeating the whole request.
        retryButton = new JButton("Try again...");
        retryButton.setOpaque(false);
        retryButton.setActionCommand("download");
        retryButton.addActionListener(this);
        gbc2.gridy++;
        gbc2.insets = new Insets(5, 0, 0, 0);
        failurePanel.add(retryButton, gbc2);
        failureText = AbstractTwoToneDialog.createJTextArea();
        failureText.setFont(smallFont);

        gbc2.gridy++;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gbc2.insets = new Insets(20, 0, 0, 0);
        failurePanel.add(failureText, gbc2);
        // Left empty here; showProgress, showSuccess or showFailure fill it later.
        centerPanel = new JPanel(new BorderLayout());
        centerPanel.setOpaque(false);
        contentPanel2 = new JPanel(new BorderLayout());
        contentPanel2.setOpaque(false);
        contentPanel2.setLayout(new GridBagLayout());
        contentPanel2.setBorder(new EmptyBorder(10, 0, 0, 0));
        // Three rows spanning two columns: the status icon, then centerPanel with full fill, then
        // an empty label whose weighty 1.0 pushes the rest to the top.
        GridBagConstraints gbc3 = new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0);
        contentPanel2.add(iconLabel, gbc3);

        gbc3.gridy++;
        gbc3.fill = GridBagConstraints.BOTH;
        contentPanel2.add(centerPanel, gbc3);

        gbc3.gridy++;
        gbc3.weighty = 1.0;
        contentPanel2.add(new JLabel(), gbc3);
        JPanel contentPanel = getContentPanel();
        contentPanel.setLayout(new BorderLayout());

        JTextArea textArea = AbstractTwoToneDialog.createJTextArea();
        textArea.setBorder(new EmptyBorder(5, 0, 20, 0));
        textArea.setFont(defaultFont);
        // Both constructors assign evaluation before calling buildLayout, so the introduction text
        // matches the mode; moving that assignment after the call would always show the evaluation
        // text.
        if (evaluation)
            textArea
                    .setText("Requesting and downloading an evaluation license by establishing a direct connection to the Globex License Web-Service.");
        else
            textArea
                    .setText("Requesting and downloading a license by establishing a direct connection to the Globex License Web-Service.");
        contentPanel.add(textArea, BorderLayout.NORTH);
        contentPanel.add(contentPanel2, BorderLayout.CENTER);
    }

    /**
     * Each show method empties centerPanel, adds one panel and sets the icon, then calls validate
     * and repaint because the components change after the panel is already on screen.
     */
    private void showProgress() {
        centerPanel.removeAll();
        centerPanel.add(progressPanel, BorderLayout.CENTER);
        iconLabel.setIcon(blankIcon);
        contentPanel2.validate();
        contentPanel2.repaint();
    }

    /**
     * Requires licenseResponse to be set. When the response has no end date, detailLabel keeps its
     * earlier text, which is empty after buildLayout; the two branches differ only in the status
     * sentence.
     */
    final void showSuccess() {
        if (evaluation) {
            statusLabel
                    .setText("An Evaluation License was successfully downloaded");
            if (licenseResponse.getEndDate() != null)
                detailLabel
                        .setText("The License is valid until: "
                                + licenseResponse.getEndDate());
        } else {
            statusLabel
                    .setText("Your License was successfully downloaded");
            if (licenseResponse.getEndDate() != null)
                detailLabel
                        .setText("The License is valid until: "
                                + licenseResponse.getEndDate());
        }
        centerPanel.removeAll();
        centerPanel.add(successPanel, BorderLayout.CENTER);
        iconLabel.setIcon(rightIcon);
        contentPanel2.validate();
        contentPanel2.repaint();
    }

    /**
     * message goes to the top label, detail to the bold line under it, and details to the
     * multi-line area below the retry button.
     */
    final void showFailure(String message, String detail, String details) {
        failureLabel.setText(message);
        failureDetailLabel.setText(detail);
        failureText.setText(details);
        centerPanel.removeAll();
        centerPanel.add(failurePanel, BorderLayout.CENTER);
        iconLabel.setIcon(wrongIcon);
        contentPanel2.validate();
        contentPanel2.repaint();
    }

    /**
     * This step is accepted only once the license has been downloaded
     */
    public boolean isAccepted() {
        // finished flips only on a completed download, so the step stays unaccepted during
        // progress and after a failure.
        return finished;
    }

    public boolean canGoBack() {
        // Going back is refused once a download has finished.
        return !finished;
    }

    /**
     * The LicenseSaver wraps this step and reads licenseResponse only when it is performed, so
     * saving happens from the EULA step, not here.
     */
    public WizardStepPanel getNextStep() {
        LicenseSaver action = new LicenseSaver(this);
        return new AcceptEulaStep(wizard, action);
    }

    /**
     * True only in plugin mode, where DownloadThread has already saved the license.
     */
    public boolean canGoNext() {
        if (wizard.isPlugin())
            return true;
        else
            return false;
    }

    /**
     * Only the retry button's "download" command starts a new request.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("download"))
            startDownload();
    }

    /**
     * Starts a request every time the step is shown until one finishes, so coming back after a
     * failure retries automatically.
     */
    public void onShow() {
        if (!finished)
            startDownload();
    }

    public boolean validateStep() {
    	return true;
    }

    /**
     * Swaps in the progress panel before the request starts, then runs the network call on a new
     * DownloadThread so the calling thread is not held up.
     */
    private void startDownload() {
        showProgress();
        new DownloadThread(this).start();
    }
}
