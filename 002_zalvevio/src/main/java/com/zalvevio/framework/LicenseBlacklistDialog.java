/*
 * Builds a dialog telling the user that the product's license has been disabled, showing that
 * license's Order-ID and offering buttons whose action commands become an integer choice. The
 * constructor stores the license and whether the license directory is writable before calling the
 * inherited init, because localInit reads both to choose buttons, tooltips and text. Callers use
 * showAndGetChoice, which shows the dialog and returns the code that actionPerformed stored before
 * disposing it: 0 for the License Wizard, 2 for quit or skip, 3 for limited mode.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.license.LicensablePlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.util.CLCHyperlinkListener;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.baseimplementation.license.License;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

public class LicenseBlacklistDialog extends AbstractTwoToneDialog {

    private static final long serialVersionUID = -2658356062444527622L;
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "LicenseBlacklistDialog");

    /**
     * Starts as 2, the quit/cancel code, so the caller gets 2 if the dialog goes away without any
     * handled action command.
     */
    private int result = 2;
    private final License license;
    /**
     * Replaced in the constructor by the license manager's writability check; it decides whether
     * the wizard button is enabled and which help text is shown.
     */
    private boolean hasPrivileges = true;
    /**
     * Final and false, so canSkip always returns false and localInit always builds the
     * limited-mode and quit buttons.
     */
    private final boolean skipEnabled = false;
    private final LicensablePlugin plugin = null;
    private ClassLoader classLoader;

    public LicenseBlacklistDialog(Frame owner, LmxCenter lManager, License license) {
        super(owner);
        this.license = license;
        this.hasPrivileges = lManager.isLicenseDirWritable();

        init();
    }

    /**
     * Skipping needs skipEnabled plus a missing license or plugin; with skipEnabled false the
     * result is false whatever the other two fields hold.
     */
    private boolean canSkip() {
    	boolean status = this.skipEnabled && (license == null || plugin == null);
    	return status;
    }

    @Override
	protected String getTitleString() {
        return "License Disabled";
    }

    @Override
	protected void localInit() {
        WorkbenchManager.getSharedInstance();
        classLoader =  ApplicationContext.PLUGIN_CLASS_LOADER;
        if(classLoader == null){
            classLoader = Thread.currentThread().getContextClassLoader();
        }
        setTopPanelEnabled(false);
        setBottomPanelEnabled(true);
        this.setSize(500, 350);

        // The two branches give different commands: "cancel" for skip, or "limited" and "quit";
        // actionPerformed maps them to 2, 3 and 2.
        if (canSkip()) {
            addRightButton("Skip Plugin", "cancel", "The plugin will not be loaded for this session...");
        } else {
            addRightButton("Run in Limited Mode", "limited", "Start the workbench without a license in limited mode...");
            addRightButton("Quit Workbench", "quit", "Quit the workbench...");
        }

        JButton licenseButton = new JButton("License Wizard");
        licenseButton.setOpaque(false);
        licenseButton.setActionCommand("configure");
        licenseButton.addActionListener(this);
        // Without write access the wizard button stays visible but disabled, so the "configure"
        // command, result 0, cannot be chosen.
        if (!hasPrivileges) {
            licenseButton.setEnabled(false);
            licenseButton.setToolTipText("You do not have sufficient privileges to perform this action...");
        } else {
            licenseButton.setToolTipText("Import a license from a file, download a license or change your "
                    + "license server configuation...");
        }
        addLeftComponent(licenseButton);

        //Build dialog text
        String pheaderb = "<font face='verdana, tahoma, arial' size=4><b>";
        String pheadere = "</b></font>";
        String paraTo = "<font face='verdana, tahoma, arial' size=3>";
        String paraToe = "</font>";
        String paraToSmall = "<font face='verdana, tahoma, arial' size=2>";
        String paraToSmalle = "</font>";

        // license and its id must be non-null here, or orderNo.length() throws a
        // NullPointerException while the dialog is being built.
        String orderNo = license.getId();
        StringBuilder brSampleCountBld = new StringBuilder();
        int i = 0;
        int linelen = 65;
        // Splits the id into 65-character chunks joined by <br> so a long id wraps in the HTML
        // pane. For a 150-character id: i=0 gives j=65 < 150, so chars 0–64 and <br> are appended;
        // i=65 gives j=130, so chars 65–129 and <br>; i=130 gives j=195, so the last 20 chars are
        // appended with no <br>. A 65-character id yields one chunk, and an empty id yields an
        // empty string.
        while (i < orderNo.length()) {
            int j = i + linelen;
            if (j < orderNo.length()) {
                brSampleCountBld.append(orderNo.substring(i, i + linelen));
                brSampleCountBld.append("<br>");
                i = j;
            } else {
                brSampleCountBld.append(orderNo.substring(i, orderNo.length()));
                i = orderNo.length();
            }
        }

        String productName = ProgramInfo.getProductName();

        // The mailto link uses the finance address, so the hyperlink listener added below can act
        // on it; the wrapped id goes in a smaller font after the Order-ID line.
        String bodyText = "<html>\n<body>\n" + "<p>" + pheaderb + "Your license for " + productName + " has been temporarily disabled." + pheadere
                + "</p>" + "<p>"
                + paraTo + "This may be the result of an overdue balance with Acme Software. "
                + "Please contact us at <a href='mailto:" + StringResources.FINANCE_MAIL + "'>"
                + StringResources.FINANCE_MAIL + "</a> for further assistance." + paraToe + "</p>"
                + "<p>"
                + paraTo + "The Order-ID of the disabled license is:<br>" + paraToe
                + paraToSmall + brSampleCountBld + paraToSmalle
                + "</p>" + "</body>\n</html>";

        JPanel mainPanel = getMainPanel();
        mainPanel.setLayout(new BorderLayout());

        //Widgets
        JEditorPane infopane = new JEditorPane();
        infopane.setContentType("text/html");
        infopane.setText(bodyText);
        infopane.setBorder(new EmptyBorder(0, 30, 0, 30));
        infopane.setFont(new JLabel().getFont());
        infopane.setEditable(false);
        // The workbench's hyperlink listener handles clicks on the mailto link; the pane is not
        // editable, so links are the only interaction.
        infopane.addHyperlinkListener(new CLCHyperlinkListener(WorkbenchManager
                .getSharedInstance(), this));

        JTextArea descLabel = new JTextArea();
        if (hasPrivileges) {
            descLabel.setText("To download a license based on a License Order-ID, import a license, or setup a "
                    + "license server connection, please click the License Wizard button.");
            descLabel.setForeground(Color.black);
        } else {
            descLabel.setText("You do not have sufficient permissions to import new licenses or change "
                    + "license server settings. If you need to do this, please start the workbench from an "
                    + "administrator account or contact your systems administrator.");
            descLabel.setForeground(Color.red);
        }

        // Removing the highlighter stops selected text from being highlighted, so the text area
        // behaves like a label.
        descLabel.setHighlighter(null);
        descLabel.setEditable(false);
        descLabel.setLineWrap(true);
        descLabel.setWrapStyleWord(true);
        descLabel.setFont(CLCStyles.FONT_DEFAULT);
        descLabel.setOpaque(false);
        descLabel.setBorder(new EmptyBorder(5, 30, 10, 30));

        // In the BorderLayout the help text sits at the bottom and the HTML pane fills all
        // remaining space.
        mainPanel.add(descLabel, BorderLayout.SOUTH);
        mainPanel.add(infopane, BorderLayout.CENTER);
    }

    /**
     * result is read as soon as setVisible returns, so it reflects the user's click only if
     * setVisible has blocked until dispose.
     */
    public int showAndGetChoice() {
        this.setVisible(true);
        return result;
    }

    @Override
	public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("retry")) {
            logger.info("Retry");
            result = 1;
            dispose();
        } else if (e.getActionCommand().equals("cancel")) {
            result = 2;
            dispose();
        } else if (e.getActionCommand().equals("quit")) {
        	 // Quit shares code 2 with cancel, so the caller cannot tell the two apart.
        	 result = 2;
             dispose();
        } else if (e.getActionCommand().equals("configure")) {
            result = 0;
            dispose();
        } else if (e.getActionCommand().equals("limited")) {
            result = 3;
            dispose();
        }
    }

}
