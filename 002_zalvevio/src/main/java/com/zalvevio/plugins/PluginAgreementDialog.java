/*
 * Modal license dialog that shows a plugin's license HTML and, when showDisclaimer is set, a
 * third-party disclaimer loaded from the classpath, each with an acceptance checkbox. Both
 * checkboxes notify stateChanged, which calls updateOkButton so that OK is enabled only when every
 * shown checkbox is ticked. actionPerformed records acceptance only while OK is enabled.
 * showDialog blocks on the modal dialog and returns that result.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;

public class PluginAgreementDialog extends AbstractTwoToneDialog implements ChangeListener {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "PluginAgreementDialog");

    private JCheckBox acceptCheckBox;

    private JCheckBox disclaimerCheckBox;

    private boolean accepted = false;

    private String licenseText;

    private boolean showDisclaimer;

    private String pluginName;

    private JButton okButton;

    /**
     * The three values are stored before init(), so they are already set for localInit, which uses
     * them to lay out the panel, and for getTitleString.
     */
    public PluginAgreementDialog(JFrame owner, String licenseText, boolean showDisclaimer, String pluginName) {
        super(owner);

        this.licenseText = licenseText;
        this.showDisclaimer = showDisclaimer;
        this.pluginName = pluginName;

        init();
    }

    @Override
    protected void localInit() {

        setTopPanelEnabled(true);
        setBottomPanelEnabled(true);
        setSize(700, 750);
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        int borderDistance = 30;
        int toneTop = 20;
        int toneBottom = 5;

        // OK is built as a separate button kept in a field, rather than through addRightButton, so
        // updateOkButton can enable and disable it; its 'ok' command routes back to
        // actionPerformed.
        okButton = new JButton("OK");
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);

        if (Platform.isMacOSX()) {
            addRightButton("Cancel", "cancel");
            addRightComponent(okButton);
        } else {
            addRightComponent(okButton);
            addRightButton("Cancel", "cancel");
        }

        JLabel topLabel = new JLabel(IconLoader.loadIcon("plugin_top.png"), SwingConstants.CENTER);
        getTopPanel().add(topLabel);

        GridBagConstraints gbc = new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(toneTop,
                borderDistance, 0, borderDistance), 0, 0);
        JPanel mainPanel = getMainPanel();
        mainPanel.setLayout(new GridBagLayout());

        JTextArea disclaimerLabel = new JTextArea("Third-party Software Disclaimer");
        disclaimerLabel.setOpaque(false);
        disclaimerLabel.setFont(CLCStyles.FONT_STRONG);
        disclaimerLabel.setLineWrap(true);
        disclaimerLabel.setWrapStyleWord(true);
        disclaimerLabel.setEditable(false);

        JEditorPane disclaimerPane = new JEditorPane();
        disclaimerPane.setContentType("text/html");
        disclaimerPane.setText("");
        disclaimerPane.setEditable(false);
        disclaimerPane.setEnabled(true);
        disclaimerPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        disclaimerPane.setCaretPosition(0);
        disclaimerPane.setOpaque(false);

        // If the disclaimer resource can't be loaded, the exception is logged and the pane keeps
        // its empty text instead of the dialog failing.
        try {
            disclaimerPane.setPage(Thread.currentThread().getContextClassLoader().getResource("eula/3rd-party-disclaimer.html"));
        } catch (Exception ex) {
            logger.error("", ex);
        }

        JScrollPane disclaimerSp = new JScrollPane(disclaimerPane);

        // This checkbox is created even when the disclaimer is hidden, so updateOkButton can read
        // it without a null check; in that case it is never added to the panel.
        disclaimerCheckBox = new JCheckBox("I accept these terms");

        disclaimerCheckBox.addChangeListener(this);
        disclaimerCheckBox.setFont(CLCStyles.FONT_STRONG);
        disclaimerCheckBox.setOpaque(false);
        disclaimerCheckBox.setName("disclaimercheckbox");

        // When the disclaimer is shown, rows 0 to 2 hold its heading, scroll pane and checkbox.
        // When it is hidden, row 0 stays empty and GridBagLayout gives it no height.
        if (showDisclaimer) {
            mainPanel.add(disclaimerLabel, gbc);
            gbc.insets = new Insets(toneBottom, borderDistance, 0, borderDistance);
            // A weighty of 1 lets this scroll pane grow; the license pane also has 1, so the two
            // share any spare height.
            gbc.weighty = 1;
            gbc.gridy++;
            gbc.fill = GridBagConstraints.BOTH;
            mainPanel.add(disclaimerSp, gbc);
            gbc.weighty = 0;
            gbc.gridy++;
            gbc.insets = new Insets(0, borderDistance, 0, borderDistance);
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.CENTER;
            mainPanel.add(disclaimerCheckBox, gbc);

        }

        JTextArea headerLabel = new JTextArea("Plugin License Agreement");
        headerLabel.setOpaque(false);
        headerLabel.setFont(CLCStyles.FONT_STRONG);
        headerLabel.setLineWrap(true);
        headerLabel.setWrapStyleWord(true);
        headerLabel.setEditable(false);

        // gridy continues from the disclaimer rows, so the license heading lands on row 3 with the
        // disclaimer and on row 1 without it.
        gbc.weighty = 0.0;
        gbc.gridy++;
        gbc.insets = new Insets(toneTop, borderDistance, 0, borderDistance);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(headerLabel, gbc);

        JEditorPane licensePane = new JEditorPane();
        licensePane.setContentType("text/html");
        licensePane.setEditable(false);
        licensePane.setEnabled(true);
        licensePane.setBorder(new EmptyBorder(0, 0, 0, 0));
        disclaimerPane.setCaretPosition(0);
        licensePane.setOpaque(false);

        // The license is set as HTML text, and moving the caret to 0 keeps the view scrolled to
        // the start.
        licensePane.setText(licenseText);
        licensePane.setCaretPosition(0);

        JScrollPane licenseSp = new JScrollPane(licensePane);

        gbc.insets = new Insets(toneBottom, borderDistance, 0, borderDistance);
        gbc.weighty = 1;
        gbc.gridy++;
        gbc.fill = GridBagConstraints.BOTH;
        mainPanel.add(licenseSp, gbc);

        acceptCheckBox = new JCheckBox("I accept these terms");
        acceptCheckBox.setName("acceptbox");
        acceptCheckBox.addChangeListener(this);
        acceptCheckBox.setFont(CLCStyles.FONT_STRONG);
        acceptCheckBox.setOpaque(false);

        gbc.weighty = 0.0;
        gbc.gridy++;
        gbc.insets = new Insets(0, borderDistance, toneTop, borderDistance);
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.CENTER;
        mainPanel.add(acceptCheckBox, gbc);

        // Both checkboxes start unticked, so this call leaves OK disabled until the user accepts.
        updateOkButton();

    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Checking okButton.isEnabled() stops the Enter key from accepting while the checkboxes
        // are incomplete. Every command, including cancel, closes the dialog.
        if (okButton.isEnabled() && (ae.getActionCommand().equals("ok") || ae.getActionCommand().equals("key_enter"))) {
            accepted = true;
        }

        dispose();

    }

    @Override
    protected String getTitleString() {
        return "Plugin license agreement for " + pluginName;
    }

    /**
     * This blocks while the modal dialog is open and returns true only if OK was used while it was
     * enabled.
     */
    public boolean showDialog() {
        setVisible(true);
        return accepted;
    }

    private void updateOkButton() {
        // With showDisclaimer false only acceptCheckBox matters; with it true, both boxes must be
        // ticked.
        if (acceptCheckBox.isSelected() && (disclaimerCheckBox.isSelected() || !showDisclaimer)) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }

    }

    @Override
    public void stateChanged(ChangeEvent e) {
        updateOkButton();

    }
}
