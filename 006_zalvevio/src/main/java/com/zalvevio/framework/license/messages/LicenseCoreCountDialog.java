/*
 * Builds the dialog shown when the workbench runs on a machine with more than 64 processor cores
 * without a network license. It explains this in HTML text and offers three choices: run in
 * viewing mode, quit, or open the License Wizard. The wizard button is disabled when the license
 * directory is not writable, and the explanation below the text changes with it. Each button's
 * action command is mapped to one of the RESULT_ constants and stored in the result field, and the
 * dialog is then disposed. showDialog makes the dialog visible and returns whatever result holds
 * once setVisible returns.
 */
package com.zalvevio.framework.license.messages;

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

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "LicenseCoreCountDialog");

    private static final long serialVersionUID = -2658356062444527622L;

    private static final String PRIVILEGE_MSG = "You do not have sufficient privileges to perform this action...";

    /**
     * Result codes returned by showDialog; callers compare against these values.
     */
    public static final int RESULT_CONFIGURE = 0;
    public static final int RESULT_RETRY = 1;
    public static final int RESULT_CANCEL = 2;

    public static final int RESULT_RUN_LIMITED = 3;

    /**
     * Starts as RESULT_CANCEL, so it stays the answer unless a handled button command overwrites
     * it.
     */
    private int result = RESULT_CANCEL;
    private boolean writable = true;

    private ClassLoader cl;

    public LicenseCoreCountDialog(Frame owner, LmxCenter center) {
        super(owner);
        // Assigned before init() so the value is in place before the dialog is set up; localInit
        // reads it to enable or disable the wizard button and to pick the explanation text.
        writable = center.isLicenseDirWritable();
        init();
    }

    @Override
	protected String getTitleString() {
        return "Static license core count exceeded";
    }

    @Override
	protected void localInit() {
        WorkbenchManager.getSharedInstance();
        // Falls back to the current thread's context class loader when the plugin class loader has
        // not been set.
        cl = ApplicationContext.PLUGIN_CLASS_LOADER;
        if (cl == null) {
            cl = Thread.currentThread().getContextClassLoader();
        }

        setTopPanelEnabled(false);

        setBottomPanelEnabled(true);
        setSize(500, 250);

        // The action commands "limited" and "quit" are the strings actionPerformed matches to
        // choose a result.
        addRightButton("Run in Viewing Mode", "limited", "Start the workbench without a license in viewing mode...");
        addRightButton("Quit Workbench", "quit", "Quit the workbench...");

        JButton assistantButton = new JButton("License Wizard");
        assistantButton.setOpaque(false);
        assistantButton.setActionCommand("configure");
        assistantButton.addActionListener(this);
        // When the license directory cannot be written, the wizard cannot import licenses, so the
        // button is disabled and its tooltip states the privilege problem.
        if (!writable) {
            assistantButton.setEnabled(false);
            assistantButton.setToolTipText(PRIVILEGE_MSG);
        } else {
            assistantButton
                    .setToolTipText("Import a license from a file, download a license or change your license manager configuration...");
        }
        addLeftComponent(assistantButton);

        final String largeFontStart = "<font face='verdana, tahoma, arial' size=4><b>";
        final String largeFontEnd = "</b></font>";
        final String smallFontStart = "<font face='verdana, tahoma, arial' size=3>";
        final String smallFontEnd = "</font>";

        String orderId = "bla";

        // Break the order id into HTML lines of at most incr characters
        StringBuilder orderIdHTML = new StringBuilder();
        int x = 0, y;
        // Example: a 150-character id yields characters 0–64, a <br>, 65–129, a <br>, then
        // 130–149; an empty id yields an empty builder.
        final int incr = 65;
        while (x < orderId.length()) {
            y = x + incr;
            if (y < orderId.length()) {
                orderIdHTML.append(orderId.substring(x, y)).append("<br>");
                x = y;
            } else {
                orderIdHTML.append(orderId.substring(x, orderId.length()));
                x = orderId.length();
            }
        }

        String productName = ProgramInfo.getProductName();
        // The sales address is used both as the mailto target and as the visible link text; clicks
        // on it go to the hyperlink listener added to the editor pane.
        String html = "<html>\n" + "<body>\n"
                + "<p>" + largeFontStart + "Running  " + productName + " on a system with more than 64 processor cores requires a network license." + largeFontEnd
                + "</p><p>" + smallFontStart + "For information about upgrading to a network license please contact us at <a href='mailto:" + StringResources.SALES_MAIL + "'>"
                + StringResources.SALES_MAIL + "</a> for further assistance." + smallFontEnd + "</p>" + "</body>\n" + "</html>";

        JPanel mainPanel = getMainPanel();

        mainPanel.setLayout(new BorderLayout());

        JEditorPane htmlArea = new JEditorPane();
        htmlArea.setContentType("text/html");
        htmlArea.setText(html);
        htmlArea.setBorder(new EmptyBorder(0, 30, 0, 30));
        htmlArea.setFont((new JLabel()).getFont());
        htmlArea.setEditable(false);
        htmlArea.addHyperlinkListener(new CLCHyperlinkListener(WorkbenchManager.getSharedInstance(), this));

        JTextArea resolveMsg = new JTextArea();
        if (writable) {
            resolveMsg.setText("To setup a license manager connection, please click the License Wizard button below.");
            resolveMsg.setForeground(Color.black);
        } else {
            resolveMsg
                    .setText("You do not have sufficient permissions to import new licenses or change license manager settings. If you need to do this, "
                            + "please start the workbench from an administrator account or contact your systems administrator.");
            resolveMsg.setForeground(Color.red);
        }
        // Removing the highlighter stops selected text in this read-only message from being
        // highlighted.
        resolveMsg.setHighlighter(null);
        resolveMsg.setEditable(false);
        resolveMsg.setLineWrap(true);
        resolveMsg.setWrapStyleWord(true);
        resolveMsg.setFont(CLCStyles.FONT_DEFAULT);
        resolveMsg.setOpaque(false);
        resolveMsg.setBorder(new EmptyBorder(5, 30, 10, 30));
        // The permission message sits at the bottom and the HTML explanation fills the centre.
        mainPanel.add(resolveMsg, BorderLayout.SOUTH);

        mainPanel.add(htmlArea, BorderLayout.CENTER);

    }

    public int showDialog() {
        setVisible(true);
        return result;
    }

    @Override
	public void actionPerformed(ActionEvent e) {
        // "quit" and "cancel" both store RESULT_CANCEL. Any command not listed leaves result
        // unchanged and keeps the dialog open.
        if (e.getActionCommand().equals("retry")) {
            LOGGER.info("Retry");
            result = RESULT_RETRY;
            dispose();

        } else if (e.getActionCommand().equals("cancel")) {
            result = RESULT_CANCEL;
            dispose();
        } else if (e.getActionCommand().equals("quit")) {
            result = RESULT_CANCEL;
            dispose();
        } else if (e.getActionCommand().equals("configure")) {
            result = RESULT_CONFIGURE;
            dispose();
        } else if (e.getActionCommand().equals("limited")) {
            result = RESULT_RUN_LIMITED;
            dispose();
        }
    }

}
