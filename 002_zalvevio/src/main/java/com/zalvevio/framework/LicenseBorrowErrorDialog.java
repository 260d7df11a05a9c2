/*
 * Shows why borrowing a license from the license server failed and asks the user whether to retry.
 * The constructor turns the exception into a title and an HTML message before calling init,
 * because localInit places those two strings in the layout. buildMessages picks wording by LMX
 * error code: five known borrow failures get a fixed text with a sales mailto link, and any other
 * code shows the server's own error string. showAndGetRetry shows the dialog and returns the flag
 * set by actionPerformed.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.util.CLCHyperlinkListener;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.xformation.lmx.LmxException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

public class LicenseBorrowErrorDialog extends AbstractTwoToneDialog {

    private static final long serialVersionUID = 4342990985692700886L;
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "LicenseBorrowErrorDialog");

    /**
     * Stays false unless the "retry" command arrives, so closing the dialog any other way counts
     * as no retry.
     */
    private boolean retry = false;
    /**
     * Filled by buildMessages; if the exception is not an LmxException both stay empty, giving a
     * blank heading and pane.
     */
    private String title = "";
    private String message = "";

    /**
     * buildMessages must run before init, or localInit would read the empty defaults.
     */
    public LicenseBorrowErrorDialog(Dialog parent, Exception e) {
        super(parent);
        this.buildMessages(e);
        init();
    }

    /**
     * Only the error code selects the text; the exception message itself appears only in the
     * default case, through getErrorStr.
     */
    private void buildMessages(Exception e) {
        if (e instanceof LmxException) {
            LmxException lx = (LmxException) e;
            // Logs the code at warn level before choosing the text, so unexpected codes can be
            // traced in the log.
            logger.warn(lx.getErrorCode().toString());

            // LMX_BORROW_LIMIT_EXCEEDED, LMX_SERVER_BORROW_ERROR and LMX_NO_NETWORK_HOST share one
            // title and differ only in the first paragraph; every known case ends with the same
            // sales link.
            switch (lx.getErrorCode()) {
            case LMX_BORROW_TOO_LONG:
                title = "Borrow period not allowed";
                message = "<html><body>"
                        + "<p><font face='arial, sans-serif' size='3'>The license can not be borrowed for the specified period of time. " + "Please contact your local license server administrator." + "</font></p>"
                        + "<p><font face='arial, sans-serif' size='3'>A suitable license can be purchased by contacting Acme Software Sales on <a href='mailto:" + StringResources.SALES_MAIL + "'>" + StringResources.SALES_MAIL + "</a>."
                        + "</font></p>" + "</body></html>";
                break;
            case LMX_ALREADY_BORROWED:
                title = "The license is already borrowed";
                message = "<html><body>"
                        + "<p><font face='arial, sans-serif' size='3'>The license has already been borrowed from the server. " + "Please contact your local license server administrator." + "</font></p>"
                        + "<p><font face='arial, sans-serif' size='3'>A suitable license can be purchased by contacting Acme Software Sales on <a href='mailto:" + StringResources.SALES_MAIL + "'>" + StringResources.SALES_MAIL + "</a>."
                        + "</font></p>" + "</body></html>";
                break;
            case LMX_BORROW_LIMIT_EXCEEDED:
                title = "The license could not be borrowed";
                message = "<html><body>"
                        + "<p><font face='arial, sans-serif' size='3'>No more licenses can be borrowed from the server. Please contact your local "
                        + "license server administrator.</font></p>"
                        + "<p><font face='arial, sans-serif' size='3'>A suitable license can be purchased by contacting Acme Software Sales on <a href='mailto:" + StringResources.SALES_MAIL + "'>" + StringResources.SALES_MAIL + "</a>."
                        + "</font></p>" + "</body></html>";
                break;
            case LMX_SERVER_BORROW_ERROR:
                title = "The license could not be borrowed";
                message = "<html><body>"
                        + "<p><font face='arial, sans-serif' size='3'>An error prevented the license from being borrowed from the server. "
                        + "Please contact your local license server administrator.</font></p>"
                        + "<p><font face='arial, sans-serif' size='3'>A suitable license can be purchased by contacting Acme Software Sales on <a href='mailto:" + StringResources.SALES_MAIL + "'>" + StringResources.SALES_MAIL + "</a>."
                        + "</font></p>" + "</body></html>";
                break;
            case LMX_NO_NETWORK_HOST:
                title = "The license could not be borrowed";
                message = "<html><body>"
                        + "<p><font face='arial, sans-serif' size='3'>The license could not be borrowed because the server could not be contacted. "
                        + "Please contact your local license server administrator.</font></p>"
                        + "<p><font face='arial, sans-serif' size='3'>A suitable license can be purchased by contacting Acme Software Sales on <a href='mailto:" + StringResources.SALES_MAIL + "'>" + StringResources.SALES_MAIL + "</a>."
                        + "</font></p>" + "</body></html>";
                break;
            default:
                title = "License server error";
                message = "<html><body>"
                        + "<p><font face='arial, sans-serif' size='3'>An error occurred while attempting to borrow the license from the license server." + "</font></p>"
                        + "<p><font face='arial, sans-serif' size='3'>The error code was:" + "</font></p>"
                        + "<font face='arial, sans-serif' size='2'>" + lx.getErrorStr().replaceAll("\n", "<br>") + "</font>" + "</body></html>";
                break;
            }
        }
    }

    @Override
	protected String getTitleString() {
        return "License Server Error";
    }

    @Override
	protected void localInit() {
        // Unlike the other error dialogs, the top panel is enabled here so it can hold the
        // license-server logo.
        setTopPanelEnabled(true);
        setBottomPanelEnabled(true);
        this.setSize(510, 320);

        // The commands "retry" and "cancel" are the two strings actionPerformed checks.
        addRightButton("Retry", "retry");
        addRightButton("Cancel", "cancel");

        //Widgets
        JLabel logo = new JLabel(IconLoader.loadIcon("licenseserver_top.png"));
        getTopPanel().add(logo, BorderLayout.CENTER);


        JPanel mainPanel = getMainPanel();
        mainPanel.setLayout(new GridBagLayout());

        // Row 0 holds the heading; weightx 1.0 with HORIZONTAL fill stretches it across, and
        // weighty 0 keeps its height fixed.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(20, 30, 0, 30), 0, 0);

        JLabel messageLabel = new JLabel(title);
        messageLabel.setOpaque(false);
        messageLabel.setFont(CLCStyles.FONT_STRONG);
        mainPanel.add(messageLabel, gbc);

        // Row 1 takes weighty 1.0 and BOTH fill, so the message pane receives all spare vertical
        // space below the heading.
        gbc.gridy = 1;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0, 30, 5, 30);
        gbc.fill = GridBagConstraints.BOTH;
        JEditorPane descPane = new JEditorPane();
        descPane.setContentType("text/html");
        descPane.setText(message);
        descPane.setBackground(Color.WHITE);
        descPane.setAlignmentX(0);
        descPane.setFont(new JLabel().getFont());
        descPane.setEditable(false);
        descPane.addHyperlinkListener(new CLCHyperlinkListener(WorkbenchManager
                .getSharedInstance(), this));
        // A long raw error string from the default case can exceed the 510×320 window, so the pane
        // scrolls in both directions when needed.
        JScrollPane scrollPane = new JScrollPane(descPane);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        scrollPane.setBackground(Color.WHITE);
        mainPanel.add(scrollPane, gbc);
    }

    /**
     * retry is read as soon as setVisible returns, so it reflects the click only if setVisible has
     * blocked until dispose.
     */
    public boolean showAndGetRetry() {
        this.setVisible(true);
        return retry;
    }

    /**
     * Both buttons dispose the dialog; the flag is set before dispose so showAndGetRetry reads the
     * final value.
     */
    @Override
	public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("retry")) {
            logger.info("Retry");
            retry = true;
            dispose();
        } else if (e.getActionCommand().equals("cancel")) {
            retry = false;
            dispose();
        }
    }
}
