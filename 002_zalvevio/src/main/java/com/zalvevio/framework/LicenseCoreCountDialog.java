/*
 * Tells the user that running the product on more than 64 processor cores needs a network license,
 * and lets them open the License Wizard, run in limited mode or quit. The constructor records
 * whether the license directory is writable before init, because localInit uses it to enable the
 * wizard button and choose the help text. showAndGetChoice shows the dialog and returns one of the
 * OPTION_ constants that actionPerformed set before disposing.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.util.CLCHyperlinkListener;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.license.LmxCenter;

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

public class LicenseCoreCountDialog extends AbstractTwoToneDialog {

    private static final long serialVersionUID = -2658356062444527622L;
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "LicenseCoreCountDialog");
    /**
     * Public codes returned by showAndGetChoice; they match the numbers the blacklist dialog uses
     * as plain literals.
     */
    public static final int OPTION_CONFIGURE = 0;
    public static final int OPTION_RETRY = 1;
    public static final int OPTION_CANCEL = 2;
    public static final int OPTION_LIMITED = 3;
    /**
     * Defaults to OPTION_CANCEL, so the caller gets 2 if no handled command arrives.
     */
    private int result = OPTION_CANCEL;
    private boolean hasPrivileges = true;
    private ClassLoader classLoader;

    public LicenseCoreCountDialog(Frame owner, LmxCenter lManager) {
        super(owner);
        this.hasPrivileges = lManager.isLicenseDirWritable();
        init();
    }

    @Override
	protected String getTitleString() {
        return "Static license core count exceeded";
    }

    /**
     * Layout is fixed: no skip option and no top panel, 500×250 pixels.
     */
    @Override
	protected void localInit() {
        WorkbenchManager.getSharedInstance();
        classLoader =  ApplicationContext.PLUGIN_CLASS_LOADER;
        if(classLoader == null){
            classLoader = Thread.currentThread().getContextClassLoader();
        }
        setTopPanelEnabled(false);
        setBottomPanelEnabled(true);
        this.setSize(500, 250);

        // Only "limited" and "quit" buttons are added here, mapping to OPTION_LIMITED and
        // OPTION_CANCEL; "configure" comes from the wizard button.
        addRightButton("Run in Limited Mode", "limited", "Start the workbench without a license in limited mode...");
        addRightButton("Quit Workbench", "quit", "Quit the workbench...");

        JButton licenseButton = new JButton("License Wizard");
        licenseButton.setOpaque(false);
        licenseButton.setActionCommand("configure");
        licenseButton.addActionListener(this);
        // Without write access the wizard button is disabled, so OPTION_CONFIGURE cannot be
        // chosen.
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

        String orderNo = "bla";
        StringBuilder brSampleCountBld = new StringBuilder();
        int i = 0;
        int linelen = 65;
        // Same 65-character chunking with <br> as in the blacklist dialog; this three-character
        // value fits in one chunk and gets no <br>.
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

        // The text states the 64-core limit and links to the sales address; the hyperlink listener
        // below handles clicks on it.
        String bodyText = "<html>\n<body>\n" + "<p>" + pheaderb + "Running  " + productName + " on a system with more than 64 processor cores requires a network license." + pheadere
                + "</p>" + "<p>"
                + paraTo + "For information about upgrading to a network license please contact us at <a href='mailto:" + StringResources.SALES_MAIL + "'>"
                + StringResources.SALES_MAIL + "</a> for further assistance." + paraToe + "</p>" + "</body>\n</html>";

        JPanel mainPanel = getMainPanel();
        mainPanel.setLayout(new BorderLayout());

        //Widgets
        JEditorPane infopane = new JEditorPane();
        infopane.setContentType("text/html");
        infopane.setText(bodyText);
        infopane.setBorder(new EmptyBorder(0, 30, 0, 30));
        infopane.setFont(new JLabel().getFont());
        infopane.setEditable(false);
        infopane.addHyperlinkListener(new CLCHyperlinkListener(WorkbenchManager
                .getSharedInstance(), this));

        JTextArea descLabel = new JTextArea();
        // The help text names only the license server setup, since a network license is the remedy
        // here.
        if (hasPrivileges) {
            descLabel.setText("To setup a license server connection, please click the License Wizard button below.");
            descLabel.setForeground(Color.black);
        } else {
            descLabel.setText("You do not have sufficient permissions to import new licenses or change "
                    + "license server settings. If you need to do this, please start the workbench from an "
                    + "administrator account or contact your systems administrator.");
            descLabel.setForeground(Color.red);
        }

        descLabel.setHighlighter(null);
        descLabel.setEditable(false);
        descLabel.setLineWrap(true);
        descLabel.setWrapStyleWord(true);
        descLabel.setFont(CLCStyles.FONT_DEFAULT);
        descLabel.setOpaque(false);
        descLabel.setBorder(new EmptyBorder(5, 30, 10, 30));

        // The help text sits at the bottom and the HTML pane fills the rest of the BorderLayout.
        mainPanel.add(descLabel, BorderLayout.SOUTH);
        mainPanel.add(infopane, BorderLayout.CENTER);
    }

    /**
     * result is read as soon as setVisible returns, so it reflects the click only if setVisible
     * has blocked until dispose.
     */
    public int showAndGetChoice() {
        this.setVisible(true);
        return result;
    }

    /**
     * Each recognised command stores its OPTION_ code and disposes the dialog; "quit" and "cancel"
     * both give OPTION_CANCEL.
     */
    @Override
	public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("retry")) {
            logger.info("Retry");
            result = OPTION_RETRY;
            dispose();
        } else if (e.getActionCommand().equals("cancel")) {
            result = OPTION_CANCEL;
            dispose();
        } else if (e.getActionCommand().equals("quit")) {
        	 result = OPTION_CANCEL;
             dispose();
        } else if (e.getActionCommand().equals("configure")) {
            result = OPTION_CONFIGURE;
            dispose();
        } else if (e.getActionCommand().equals("limited")) {
            result = OPTION_LIMITED;
            dispose();
        }
    }

}
