/*
 * Requests a license from the license web service on a background thread and shows a busy, success
 * or failure panel inside one holder panel. Panel swaps always run on the Swing event thread. The
 * two constructors choose between an evaluation request and a request for a paid order by ID, and
 * init builds every panel up front. performDownload starts the download thread and, for
 * evaluations, a second thread that pings the licensee information server. Each thread records its
 * outcome in a status field guarded by lock and then calls wizard.update, so the wizard re-reads
 * canGoToNext and canGoToPrevious. getNextStep reads both statuses to choose the user-information
 * step or the EULA step, and hands either one a task that replaces the feature's license files
 * with the downloaded contents.
 */
package com.zalvevio.framework.license.wizard;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.components.HyperLinkTextArea;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.framework.license.model.LicenseeSaver;
import com.zalvevio.webservice.lmx.LMXWebServiceProxy;
import com.zalvevio.webservice.lmx.LmxResultSet;
import com.xformation.lmx.LmxException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.slf4j.Logger;

/**
 * The wizard step which handles downloading the license from the web service.
 * 
 */
class DownloadStatusStep extends LicenseWizardStep implements ActionListener {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "DownloadStatusStep");

    private static final long serialVersionUID = -4132450131720177101L;

    /**
     * Each background job starts as BUSY and ends as DONE or FAILED. For the download only DONE
     * lets the wizard move on; for the ping only FAILED changes which step comes next.
     */
    private enum ProcesStatus {
        BUSY,
        DONE,
        FAILED
    };

    /**
     * Written by the download thread and read on the event thread by canGoToNext and
     * performTaskOnShow, so every access goes through lock.
     */
    private ProcesStatus downloadStatus = ProcesStatus.BUSY; // The license to be downloaded.
    /**
     * Only the evaluation ping thread writes this, so for a paid license it stays BUSY.
     * getNextStep only tests for FAILED, so a ping still BUSY when Next is pressed counts as
     * success.
     */
    private ProcesStatus pingStatus = ProcesStatus.BUSY; // Just a simple ping to stash on the server.
    private Object lock = new Object(); // Lock, on which synchronization is done.

    // Content panel elements
    private JLabel documentIcon;
    private ImageIcon blankIcon, wrongIcon, rightIcon;

    private JProgressBar progress;

    private JButton downloadButton;
    private JLabel successStatusLabel;
    private JLabel successDescLabel;
    private JLabel failureLabel;
    private JLabel failureDescrLabel;
    /**
     * Shows the HTML built by rewriteErrorMessageAndAddEmailLinks, with line breaks turned into br
     * tags and email addresses into mailto links.
     */
    private HyperLinkTextArea failureDetailsArea;

    /**
     * Holds exactly one of busyPanel, successPanel or failurePanel at a time; each show method
     * empties it before adding the next panel.
     */
    private JPanel holderPanel;

    private JPanel contentPanel;
    private JPanel busyPanel;
    private JPanel successPanel;
    private JPanel failurePanel;

    /**
     * Volatile because the download thread writes it and the event thread reads it in showOK and
     * in the task built by getNextStep. It is null until the first response arrives.
     */
    private volatile LmxResultSet result;

    // Used for license download
    private String licenseID = null;

    // Selector between two modes of operation
    private final boolean isEvaluation;

    /**
     * Constructs an instance of this step for downloading an evaluation license.
     * 
     * @param wizard
     */
    public DownloadStatusStep(LicenseWizard wizard) {
        super(wizard,"Downloading a license...");
        this.isEvaluation = true;
        // Must run after isEvaluation and licenseID are assigned, because init picks the
        // description text from them.
        init();
    }

    /**
     * Constructs an instance of this step for downloading a normal, paid license from the server.
     * 
     * @param wizard
     * @param licenseID The ID of the order to retrieve.
     */
    public DownloadStatusStep(LicenseWizard wizard, String licenseID) {
        super(wizard,"Downloading a license...");
        this.isEvaluation = false;
        this.licenseID = licenseID;
        init();
    }

    private void init() {
        blankIcon = IconLoader.loadIcon("large_document/blank.png");
        wrongIcon = IconLoader.loadIcon("large_document/wrong.png");
        rightIcon = IconLoader.loadIcon("large_document/right.png");

        documentIcon = new JLabel(blankIcon);

        busyPanel = new JPanel();
        busyPanel.setOpaque(false);
        busyPanel.setBorder(new EmptyBorder(0, 40, 0, 40));
        busyPanel.setLayout(new GridBagLayout());
        // One full-width column; every component added below reuses these constraints with gridy
        // raised by one, so the components stack vertically.
        GridBagConstraints busyConstraints = new GridBagConstraints(
                0, 0,
                1, 1, 
                1, 0, 
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(5, 0, 0, 0), 
                0, 0);

        progress = new JProgressBar();
        progress.setOpaque(false);
        progress.setIndeterminate(true);
        busyPanel.add(progress, busyConstraints);

        JLabel busylabel = new JLabel("Connecting and requesting license...", JLabel.CENTER);
        busylabel.setOpaque(false);
        busyPanel.add(progress, busyConstraints);

        // Moves the text label to the row under the progress bar.
        busyConstraints.gridy++;
        busyPanel.add(busylabel, busyConstraints);

        successPanel = new JPanel(new GridBagLayout());
        successPanel.setOpaque(false);
        successPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        successPanel.setLayout(new GridBagLayout());
        GridBagConstraints successConstraints = new GridBagConstraints(
                0, 0,
                1, 1, 
                1, 0, 
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 
                0, 0);
        successStatusLabel = new JLabel("Status...", JLabel.CENTER);
        successStatusLabel.setOpaque(false);
        successPanel.add(successStatusLabel, successConstraints);

        successConstraints.gridy++;
        // Starts empty and is only filled by showOK when the license has an end date.
        successDescLabel = new JLabel("", JLabel.CENTER);
        successDescLabel.setOpaque(false);
        successDescLabel.setFont(smallfont);
        successPanel.add(successDescLabel, successConstraints);

        failurePanel = new JPanel(new GridBagLayout());
        failurePanel.setOpaque(false);
        failurePanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        failurePanel.setLayout(new GridBagLayout());
        GridBagConstraints failureConstraints = new GridBagConstraints(
                0, 0,
                1, 1, 
                1, 0, 
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(1, 0, 0, 0), 
                0, 0);
        failureLabel = new JLabel("Failure...", JLabel.CENTER);
        failureLabel.setOpaque(false);
        failurePanel.add(failureLabel, failureConstraints);

        failureConstraints.gridy++;
        failureDescrLabel = new JLabel("Failure...", JLabel.CENTER);
        failureDescrLabel.setOpaque(false);
        failureDescrLabel.setFont(boldFont);
        failurePanel.add(failureDescrLabel, failureConstraints);

        downloadButton = new JButton("Try again...");
        downloadButton.setOpaque(false);
        // actionPerformed matches this command string to start a new download.
        downloadButton.setActionCommand("download");
        downloadButton.addActionListener(this);
        failureConstraints.gridy++;
        // GridBagLayout copies the constraints on add, so changing insets here only affects the
        // button and components added later.
        failureConstraints.insets = new Insets(5, 0, 0, 0);
        failurePanel.add(downloadButton, failureConstraints);

        failureDetailsArea = new HyperLinkTextArea();
        failureConstraints.gridy++;
        failureConstraints.fill = GridBagConstraints.HORIZONTAL;
        failureConstraints.insets = new Insets(20, 0, 0, 0);
        failurePanel.add(failureDetailsArea, failureConstraints);

        holderPanel = new JPanel(new BorderLayout());
        holderPanel.setOpaque(false);

        contentPanel = new JPanel(new BorderLayout());
        contentPanel.setOpaque(false);
        contentPanel.setLayout(new GridBagLayout());
        contentPanel.setBorder(new EmptyBorder(10, 0, 0, 0));

        // A gridwidth of 2 with weightx 1 centres the icon and the holder panel horizontally in
        // the content panel.
        GridBagConstraints contentConstraints = new GridBagConstraints(
                0, 0,
                2, 1, 
                1, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE, 
                new Insets(0, 0, 0, 0), 
                0, 0);

        contentPanel.add(documentIcon, contentConstraints);

        contentConstraints.gridy++;
        contentConstraints.fill = GridBagConstraints.BOTH;
        contentPanel.add(holderPanel, contentConstraints);

        contentConstraints.gridy++;
        // This empty label takes all spare vertical space, which keeps the icon and status panel
        // at the top.
        contentConstraints.weighty = 1;
        contentPanel.add(new JLabel(), contentConstraints);

        JPanel mainPanel = getStepPanel(); // Initializes the holder panel
        mainPanel.setLayout(new BorderLayout());
        JTextArea descr = AbstractTwoToneDialog.createJTextArea();
        descr.setBorder(new EmptyBorder(5, 0, 20, 0));
        descr.setFont(baseFont);
        if (this.isEvaluation) {
            descr.setText("Requested evaluation license from the CLC License Web Service.");
        } else {
            descr.setText("Requested license from the CLC License Web Service with order ID:\n" + this.licenseID);
        }
        mainPanel.add(descr, BorderLayout.NORTH);
        mainPanel.add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * Posted with invokeLater like the other show methods, so panel swaps run on the event thread
     * in the order they were queued.
     */
    private void showBusy() {
        SwingUtilities.invokeLater(() -> {
            holderPanel.removeAll();
            holderPanel.add(busyPanel, BorderLayout.CENTER);
            documentIcon.setIcon(blankIcon);
            contentPanel.validate();
            contentPanel.repaint();
        });
    }

    /**
     * The status is set under lock before the UI update is queued, so canGoToNext already sees
     * DONE when the download thread later calls wizard.update.
     */
    private void setDownloadOk() {
        synchronized (lock) {
            this.downloadStatus = ProcesStatus.DONE;
        }
        showOK();
    }

    private void setPingOk() {
        assert this.isEvaluation;
        synchronized (lock) {
            this.pingStatus = ProcesStatus.DONE;
        }
    }

    /**
     * Reads result on the event thread. If the end date is null, successDescLabel keeps its
     * earlier text, which is empty on the first success.
     */
    private void showOK() {
        SwingUtilities.invokeLater(() -> {
            if (DownloadStatusStep.this.isEvaluation) {
                successStatusLabel.setText("An evaluation license was successfully downloaded and installed.");
            } else {
                successStatusLabel.setText("Your license was successfully downloaded and installed.");
            }
            if (result.getEndDate() != null) {
                successDescLabel.setText("The license is valid until: " + result.getEndDate());
            }
            holderPanel.removeAll();
            holderPanel.add(successPanel, BorderLayout.CENTER);
            documentIcon.setIcon(rightIcon);
            contentPanel.validate();
            contentPanel.repaint();
        });
    }

    /**
     * Records FAILED, then rewrites details into HTML before the failure panel shows it.
     */
    private void setDownloadFailure(String msg, String description, String details) {
        synchronized (lock) {
            this.downloadStatus = ProcesStatus.FAILED;
        }
        details = rewriteErrorMessageAndAddEmailLinks(details);
        showFailure(msg, description, details);
    }

    /**
     * Applies three fixed text substitutions to the service's wording and sales contact, then
     * turns every line break into a br tag, then wraps each email address in a mailto anchor whose
     * text is the same address. For example, "Contact us.\nBye" becomes "Contact us.<br />Bye".
     * Line breaks are replaced first, and the br tag contains no at sign, so the email pass never
     * touches it.
     */
    public static String rewriteErrorMessageAndAddEmailLinks(String details) {
        details = details.replace("You have completed the 14 day evaluation period available on this computer.", "You have completed the 14 day trial.\n");
        details = details.replace("the CLC Sales Team", "our Sales team");
        details = details.replace("sales@old-vendor.example", "sales@vendor.example");
        // \R matches any line break sequence, including a CR LF pair, so a Windows line ending
        // yields one br tag, not two.
        Pattern lineBreakPattern = Pattern.compile("\\R");
        details = lineBreakPattern.matcher(details).replaceAll("<br />");
        // CASE_INSENSITIVE lets the upper-case character classes match lower-case addresses. The
        // final part must have at least two letters after a dot.
        Pattern emailPattern = Pattern.compile("([A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,})", Pattern.CASE_INSENSITIVE);
        details = emailPattern.matcher(details).replaceAll("<a href=\"mailto:$1\">$1</a>");
        return details;
    }

    private void setPingFailed() {
        assert this.isEvaluation;
        synchronized (lock) {
            this.pingStatus = ProcesStatus.FAILED;
        }
    }

    /**
     * Centering has to follow setText, because paragraph attributes apply only to the document
     * content present when they are set.
     */
    private void showFailure(String msg, String description, String details) {
        SwingUtilities.invokeLater(() -> {
            failureLabel.setText(msg);
            failureDescrLabel.setText(description);
            failureDetailsArea.setText(details);
            // Makes the pane use the component font below when rendering its HTML text, not the
            // HTML default.
            failureDetailsArea.putClientProperty("JEditorPane.honorDisplayProperties", true);
            failureDetailsArea.setFont(failureLabel.getFont().deriveFont(13.f));
            centerTextPane(failureDetailsArea);
            holderPanel.removeAll();
            holderPanel.add(failurePanel, BorderLayout.CENTER);
            documentIcon.setIcon(wrongIcon);
            contentPanel.validate();
            contentPanel.repaint();
        });
    }

    /**
     * Sets centred alignment on every paragraph from offset 0 to the document's length. The
     * replace flag true drops any other paragraph attributes those paragraphs had.
     */
    private static void centerTextPane(JTextPane textPane) {
        StyledDocument styledDocument = textPane.getStyledDocument();
        SimpleAttributeSet centerAttribute = new SimpleAttributeSet();
        StyleConstants.setAlignment(centerAttribute, StyleConstants.ALIGN_CENTER);
        styledDocument.setParagraphAttributes(0, styledDocument.getLength(), centerAttribute, true);
    }

    @Override
    public boolean canGoToNext() {
        boolean done;
        synchronized(lock) {
            done = this.downloadStatus == ProcesStatus.DONE;
        }
        return done;
    }

    @Override
    public boolean canGoToPrevious() {
        // Also allows going back while the download is still BUSY.
        return !canGoToNext(); // You can only go back if the download is not ok.
    }

    @Override
    public LicenseWizardStep getNextStep() {
        // This 'last' task should be performed regardless of whether we continue to the 'enter user info' step or not.
        boolean shouldEnterUserInformation;
        synchronized (lock) {
            // Only evaluations can go to the user-information step, and only when the ping has not
            // failed.
            shouldEnterUserInformation = this.isEvaluation && this.pingStatus != ProcesStatus.FAILED;
        }
        // Deferred: the chosen next step runs it later, and it reads this.result at that time,
        // after the removal of this feature's existing license files.
        LicenseWizardTask taskToPerformInLastStep = () -> {
            // Remove all licenses of this feature and install the new one.
            LmxCenter.getInstance().removeFilesWithFeature(wizard.getFeatureName());
            wizard.center.saveFeatureToFile(this.result.getLicenseFileContents(), wizard.getFeatureName() + ".lic");
        };

        if (shouldEnterUserInformation) { // Serve the enter user info step
            EnterUserInformation userInfoStep = new EnterUserInformation(this.wizard, taskToPerformInLastStep);
           
        	// result is non-null here, since the wizard can only call getNextStep after
        	// canGoToNext reports DONE.
        	userInfoStep.setLicenseEndDate(this.result.getEndDate());
        	return userInfoStep;
        } else {
            // Go directly to getting EULA and activating license step.
            // Make sure that the new license is activated before we get here.
            return new AcceptEulaStep(this.wizard, taskToPerformInLastStep);
        }
    }

    @Override
    public boolean isLastStep() {
        return false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("download")) {
            performDownload();
        }
    }

    @Override
    public void performTaskOnShow() {
        // Any status other than DONE, including BUSY and FAILED, starts a new request each time
        // the step is shown.
        super.performTaskOnShow();
        // Start download if not done already.
        boolean alreadyDownloaded;
        synchronized (lock) {
            alreadyDownloaded = this.downloadStatus == ProcesStatus.DONE;
        }
        if (!alreadyDownloaded) {
            performDownload();
        }
    }

    @Override
    public boolean performTaskBeforeNext() {
        // We do nothing, if the buttons are enabled, everything is ok.
        return true;
    }

    /**
     * Neither status field is reset here, so after a failure downloadStatus stays FAILED until the
     * new download thread sets it. showBusy is queued before the threads start, so the busy panel
     * appears before either thread can queue a result panel.
     */
    private void performDownload() {
        showBusy();

        // Download the license, and activate the features
        Thread downloadThread = new Thread("License download") {
            @Override
            public void run() {
                try {
                    LMXWebServiceProxy proxy = new LMXWebServiceProxy();

                    // Both calls send the same feature, version, host ID, OS and host name; only
                    // the paid request adds the order ID.
                    if (DownloadStatusStep.this.isEvaluation) {
                        result = proxy.getPort().requestEvaluationLicense(wizard.getFeatureName(),
                                wizard.getMajorVersion(),
                                wizard.getMinorVersion(),
                                LmxCenter.getInstance().getHostId(),
                                Platform.getCurrentOS(),
                                wizard.center.getLocalHostName());

                    } else {
                        result = proxy.getPort().getLicense(licenseID, wizard.getFeatureName(),
                                wizard.getMajorVersion(),
                                wizard.getMinorVersion(),
                                LmxCenter.getInstance().getHostId(),
                                Platform.getCurrentOS(),
                                wizard.center.getLocalHostName());

                    }

                    // Show a "Downloading" dialog for at least 1/3 second to ensure the User sees the progress at least.
                    try {
                        // An interrupt only cuts the wait short; it is logged and the result is
                        // still handled.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        LOGGER.error("During sleep(): ",e);
                    }

                    // The service answered but reported an error; its message and description go
                    // to the failure panel, and the description becomes the HTML details.
                    if (result.isError()) {
                        setDownloadFailure("The CLC License Web Service was unable to generate the requested license:",
                                result.getMessage(), result.getDescription());
                    } else {
                        // For a plugin the license is installed right away, in addition to the
                        // deferred task that getNextStep hands to the next step.
                        if (wizard.isPlugin()) {
                            // Remove all licenses of this feature and install the new one. For normal use the CenterTask takes care of this for us.
                            LmxCenter.getInstance().removeFilesWithFeature(wizard.getFeatureName());
                            wizard.center.saveFeatureToFile(result.getLicenseFileContents(), wizard.getFeatureName() + ".lic");
                        }
                        setDownloadOk();
                    }
                    // Do not add any more code below this, because the state may have changed.
                    wizard.update();

                } catch (NoSuchAlgorithmException | IOException | LmxException ex) {
                    // Covers transport and service failures for which no usable result came back.
                    LOGGER.error("License download: ",ex);

                    // Show a "Downloading" dialog for at least 1/2 second to ensure the User sees the progress at least.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        LOGGER.error("Very unexpected during sleep(): ",e);
                    }
                    // The message shown comes from the cause: no cause gives "Unknown error", an
                    // UnknownHostException gives "Unknown host: " plus its message, and any other
                    // cause gives its own message.
                    String message = "Unknown error";
                    Throwable cause = ex.getCause();
                    if (cause != null) {
                        if (cause instanceof UnknownHostException) {
                            message = "Unknown host: " + cause.getMessage();
                        } else {
                            message = cause.getMessage();
                        }
                    }
                    // Unlike the service-error branch, the details here are a fixed list of likely
                    // connection problems.
                    setDownloadFailure("The License Web-Service could not be contacted...",
                            message,
                            "There are many possible reasons for this:\n"
                                    + "    -  The License Web-Service may be temporarily unavailable.\n"
                                    + "    -  You may not be able to connect to the internet.\n"
                                    + "    -  Your proxy configuration may be incorrect."
                    );
                }
            }
        };
        downloadThread.start();
        
        // If this is an evaluation license, send the basic information to the server.
        if (this.isEvaluation) {
            // Runs separately from the download, so the two threads may call wizard.update in
            // either order; each update re-reads the shared statuses under lock.
            Thread pingStashThread = new Thread(() -> {
                LOGGER.debug("pingStashThread started");
                boolean pingResult = LicenseeSaver.pingLicenseInformationServer();
                if (pingResult) {
                    setPingOk();
                } else {
                    setPingFailed();
                }
                // Do not add any more code below this, because the state may have changed.
                wizard.update();
            }, "lic-ping-Q");
            pingStashThread.start();
        }
    }
}
