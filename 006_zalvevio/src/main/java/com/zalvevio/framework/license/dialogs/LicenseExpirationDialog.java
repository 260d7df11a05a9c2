/*
 * Builds a modal notice for an evaluation license that has expired or will soon expire, with an
 * HTML text area and a button that opens the web shop. The constructor fills a ClcDialog with the
 * text and the button, packs it, and fixes the packed size as the minimum. show displays the
 * dialog, and isOk afterwards checks whether the dialog's last response was the confirm one. The
 * shop button hides the dialog, clicks its confirm button, and then asks the browser launcher to
 * open the shop page. If the launch fails, an error message is shown.
 */
package com.zalvevio.framework.license.dialogs;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.GridBagConstraintsBuilder;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.gui.components.HyperLinkTextArea;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.BrowserLauncher;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Dialog shown to users informing that their evaluation license is about to expire.
 *
 */
public final class LicenseExpirationDialog
{
    private static final String WEB_SHOP_URL = "https://shop.examplo.example/product-categories/informatics-and-data/";

    private final ClcDialog dialog;
    /**
     * Assigned once, in the constructor.
     */
    private JButton gotoWebShop;

    /**
     * These fragments wrap the text in HTML, so the text area can render the bold day count and
     * the mail link.
     */
    private static final String HTML_HEADER = "<html><body>";
    private static final String HTML_FOOTER = "</body></html>";
    private static final String HTML_P_START = "<p><font face='arial, sans-serif' size='4'>";
    private static final String HTML_P_END = "</font></p>";

    private static final int HOURS_PER_DAY = 24;

    /**
     * @param frame Main GUI frame to set as parent
     * @param featureName Name of feature that will expire
     * @param expires Hours until expiration, or -1 if already expired
     */
    public LicenseExpirationDialog(Frame frame, String featureName, int expires)
    {
        final JPanel topPanel = new JPanel(new GridBagLayout());
        dialog = new ClcDialog(frame, "OK", "Cancel", null);

        topPanel.setBackground(Color.white);
        topPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setComponent(topPanel, new Insets(0, 0, 0, 0));
        dialog.setTitle(featureName);

        String summary;
        // Only -1 is treated as already expired; any other value, including 0, is shown as a day
        // count.
        if (expires == -1) // already expired?
        {
            summary = "Your evaluation license of " + featureName + " has expired.";
        }
        else
        {
            // Hours are divided as a float and rounded to whole days. For example, 36 hours gives
            // 1.5, which rounds to 2, and 11 hours gives about 0.46, which rounds to 0, so the
            // text can read "0 days".
            final int days = Math.round(expires / (float)HOURS_PER_DAY);
            summary = "Your evaluation license of " + featureName +
                " will expire in <b>" + days + "</b> " + StringTools.getCountedForm(days, "day") +
                ".";
        }

        final HyperLinkTextArea textArea = new HyperLinkTextArea();
        textArea.setOpaque(false);
        textArea.setEnabled(true);
        textArea.setText(HTML_HEADER +
                         HTML_P_START +
                         summary + HTML_P_END +
                         HTML_P_START +
                         "Buy a license from the webshop or by contacting " +
                         "<a href='mailto://" + StringResources .SALES_MAIL + "'>" + StringResources.SALES_MAIL + "</a>" +
                         HTML_P_END +
                         HTML_FOOTER);

        gotoWebShop = createGoToWebShopButton();

        final GridBagConstraintsBuilder con = new GridBagConstraintsBuilder(0, 0);

        topPanel.add(textArea, con.insets(0, 0, 5, 0) .build());
        topPanel.add(gotoWebShop, con.reuseIncrY().fillNone().build());

        dialog.revalidate();
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        // Keyboard focus starts on the confirm button.
        dialog.getConfirmButton().requestFocusInWindow();
        // Set after pack, so the user can enlarge the dialog but never shrink it below its packed
        // layout.
        dialog.setMinimumSize(dialog.getSize());
    }

    public final void show()
    {
        dialog.setVisible(true);
    }

    public boolean isOk()
    {
        // Only meaningful after show returns, which waits because the dialog is application modal.
        return dialog.getLastUserResponse() == ClcDialog.USER_CONFIRMED;
    }

    private JButton createGoToWebShopButton()
    {
        final JButton button = new JButton("Go to Examplo webshop");
        button.addActionListener(this::openWebShopInBrowser);
        return button;
    }

    private void openWebShopInBrowser(ActionEvent aE)
    {
        // The dialog is hidden and its confirm button clicked before the browser opens, so leaving
        // through the shop button runs the same confirm action as pressing OK.
        dialog.setVisible(false);
        dialog.getConfirmButton().doClick();
        try
        {
            BrowserLauncher.openURL(WEB_SHOP_URL);
        }
        catch (final IOException e)
        {
            // The error names the page that could not be opened; the license dialog itself stays
            // hidden.
            ClcMessages.showError(dialog, "Launch Error", "Cannot open " + WEB_SHOP_URL);
        }
    }
}
