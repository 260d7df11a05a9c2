/*
 * Builds the wizard step where the user pastes a license order ID and picks between a direct
 * download and opening the license download web page in a browser. Every edit to the order-ID text
 * area fires the DocumentListener callbacks, which ask the wizard to refresh its buttons, so the
 * answer of isAccepted follows the typing. The radio selection is read in two places: validateStep
 * opens the browser only when the web option is selected, and getNextStep returns a
 * DownloadStatusStep carrying the trimmed order ID for the direct option or a LicenseWebStep for
 * the web option.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.ClcMouseAdapter;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.baseimplementation.license.LmxCenter;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.URLEncoder;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.Logger;

/**
 *
 * Step in the LicenseWizard
 */
class DownloadLicenseStep extends WizardStepPanel implements
        DocumentListener {
    /**
     * Used only in validateStep, to log a failure while building or opening the web page URL.
     */
    private static final Logger log = ClcLogger.getLogger(ClcLogger.Core,
            "DownloadLicenseStep");

    private static final long serialVersionUID = -3401532486584954637L;
    /**
     * Holds the two radio buttons so that one is selected at a time; getNextStep reads the action
     * command of the selected button's model.
     */
    private ButtonGroup buttonGroup = new ButtonGroup();
    private JRadioButton directButton;
    private JRadioButton webButton;
    private JTextArea directDescription;
    private JTextArea webDescription;
    private JLabel orderIdLabel = new JLabel("License Order-ID:");
    /**
     * A wrapping two-row text area rather than a text field, so a long pasted ID stays visible;
     * this step listens to its document.
     */
    private JTextArea orderIdField;


    public DownloadLicenseStep(LicenseWizard wizard) {
        super(wizard, "Download a license...");
        orderIdLabel.setOpaque(false);
        orderIdLabel.setFont(boldFont);
        // Never added to the panel; it exists only so its default border can be copied onto the
        // order-ID text area below.
        JTextField sampleField = new JTextField();

        orderIdField = new JTextArea();
        orderIdField.setFont(defaultFont);
        orderIdField.setWrapStyleWord(true);
        orderIdField.setLineWrap(true);
        orderIdField.setRows(2);
        orderIdField.setOpaque(false);
        // One popup menu serves all three items; each item's action casts the menu's invoker to
        // JTextArea, which holds because the menu is shown only from the order-ID area's mouse
        // handler.
        final JPopupMenu cutpasteMenu = new ClcPopupMenu();
        DefaultClcIcon iconCut = new DefaultClcIcon("actions/cut");
        DefaultClcIcon iconCopy = new DefaultClcIcon("actions/copy");
        DefaultClcIcon iconPaste = new DefaultClcIcon("actions/paste");
        JMenuItem cutItem = new JMenuItem("Cut", iconCut);
        JMenuItem copyItem = new JMenuItem("Copy", iconCopy);
        JMenuItem pasteItem = new JMenuItem("paste", iconPaste);
        cutItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((JTextArea) cutpasteMenu.getInvoker()).cut();
            }
        });
        copyItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((JTextArea) cutpasteMenu.getInvoker()).copy();
            }
        });
        pasteItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((JTextArea) cutpasteMenu.getInvoker()).paste();
            }
        });
        cutpasteMenu.add(cutItem);
        cutpasteMenu.add(copyItem);
        cutpasteMenu.add(pasteItem);

        orderIdField.addMouseListener(new ClcMouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // The modifiers must equal BUTTON3_MASK exactly, so a right-click with a key held
                // (for example BUTTON3_MASK together with SHIFT_MASK) matches no case and shows no
                // menu.
                switch (e.getModifiers()) {
                case InputEvent.BUTTON3_MASK:
                    cutpasteMenu.show(e.getComponent(), e.getX(), e.getY());
                    break;
                }

            }
        });

        // Any insert, removal or attribute change in the order ID now triggers a wizard button
        // refresh through the three callbacks at the end of this class.
        orderIdField.getDocument().addDocumentListener(this);
        orderIdField.setBorder(sampleField.getBorder());
        directButton = new JRadioButton("Direct Download");
        directButton.setActionCommand("direct");
        // Preselecting the direct option means the group already has a selection when getNextStep
        // asks for it.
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
                .setText("The workbench will open a Web Browser with the License Download web page. From there you will be able to download your license as a file and import in the next step. ");

        buttonGroup.add(directButton);
        buttonGroup.add(webButton);

        JPanel contentPanel2 = new JPanel(new GridBagLayout());
        contentPanel2.setOpaque(false);
        contentPanel2.setBorder(new EmptyBorder(0, 40, 0, 40));
        contentPanel2.setLayout(new GridBagLayout());
        // Every row stays in column 0; the label row gets a tiny weightx and no fill, and the rows
        // after it switch to weightx 1.0 with horizontal fill.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.01, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5), 0, 0);
        Insets bigInset = new Insets(20, 0, 0, 0);
        Insets smallInset = new Insets(0, 24, 0, 0);
        contentPanel2.add(orderIdLabel, gbc);

        gbc.weightx = 1.0;
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // The 24-pixel sides indent the field under the label, and the 30-pixel bottom separates
        // it from the radio choices.
        gbc.insets = new Insets(0, 24, 30, 24);

        contentPanel2.add(orderIdField, gbc);

        // From here each row resets or swaps the insets: none for the direct button, the 24-pixel
        // left indent for each description, and a 20-pixel top gap before the web button.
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
        // The empty label gets all leftover height through weighty 1.0, which keeps the rows above
        // packed at the top.
        gbc.weighty = 1.0;
        contentPanel2.add(new JLabel(), gbc);

        JPanel contentPanel = getContentPanel();
        contentPanel.setLayout(new BorderLayout());

        JTextArea textArea = AbstractTwoToneDialog.createJTextArea();
        textArea.setBorder(new EmptyBorder(5, 0, 20, 0));
        textArea.setFont(defaultFont);
        textArea
                .setText("Please copy-paste your License Order-ID into the field below, and choose how you would like to download your license. "
                        + "When processing your request the license-service will check if the License Order-ID is available for download on this computer. ");
        contentPanel.add(textArea, BorderLayout.NORTH);
        contentPanel.add(contentPanel2, BorderLayout.CENTER);
    }

    /**
     * This step is accepted only if an order id has been entered
     */
    public boolean isAccepted() {
        // Tests the raw text, so input made only of spaces counts as entered, while getNextStep
        // and validateStep trim it before use.
        return !orderIdField.getText().equals("");
    }

    public boolean canGoBack() {
        return true;
    }

    public WizardStepPanel getNextStep() {
        // The choice follows the action commands set in the constructor: "direct" carries the
        // trimmed ID into a DownloadStatusStep, and any other command gives a LicenseWebStep,
        // which receives no ID.
        if (buttonGroup.getSelection().getActionCommand().equals("direct")) {
            return new DownloadStatusStep(wizard, orderIdField.getText().trim());
        } else {
            return new LicenseWebStep(wizard);
        }
    }

    public boolean canGoNext() {
        // Always false for this step.
        return false;
    }

    /**
     * The event is ignored; the call only forwards to the wizard's deferred button refresh.
     */
    public void refreshWizard(ActionEvent e) {
        wizard.updateButtonsLater();
    }

    public boolean validateStep() {
        // Only the web option does work here; with the direct option the method returns true at
        // once, and the download runs in the next step.
        if (webButton.isSelected()) {
            try {
                String orderId = orderIdField.getText().trim();
                StringBuilder buf = new StringBuilder();
                // The query is joined as plain text: only the platform value is URL-encoded, while
                // the order ID, host ID, feature name, version numbers and host name are appended
                // as they come, giving for example base +
                // "/DownloadLicense?id=ABC&hostid=...&feature=...".
                buf.append(LmxCenter.getWebServiceBaseURL())
                        .append("/DownloadLicense?").append("id=").append(orderId)
                        .append("&hostid=").append(LmxCenter.getInstance().getHostId())
                        .append("&feature=").append(wizard.getFeatureName())
                        .append("&major=").append(wizard.getMajorVersion())
                        .append("&minor=").append(wizard.getMinorVersion())
                        .append("&platform=").append(URLEncoder.encode(Platform.getCurrentOS()))
						.append("&hostname=").append(LmxCenter.getInstance().getLocalHostName());
                BrowserLauncher.openURL(buf.toString());
            } catch (Exception e) {
                // Any exception from building the URL or launching the browser is logged, and the
                // step reports failure by returning false.
                log.error("", e);
                return false;
            }
        }
        return true;
    }

    /** DocumentListener interface **/
    public void changedUpdate(DocumentEvent e) {

        // All three DocumentListener callbacks do the same thing, so any kind of document change
        // refreshes the buttons.
        wizard.updateButtonsLater();
    }

    public void insertUpdate(DocumentEvent e) {

        wizard.updateButtonsLater();
    }

    public void removeUpdate(DocumentEvent e) {

        wizard.updateButtonsLater();
    }

}
