/*
 * Renders one LmxError as a list row on a GridBagLayout. Column 0 holds an icon that spans two
 * rows: a server icon for network errors and a file icon otherwise. Column 1 holds a small source
 * line (server host and port, or file name with an evaluation marker) and the bold error message
 * beneath it. The longer description is kept in buttonPanel, which is added in row 2 when the
 * entry is selected and removed when it is unselected. The GridBagConstraints field c is shared
 * between init and select, so the row where init leaves it decides where the description appears.
 */
package com.zalvevio.framework.license.messages;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.gui.components.list.StyledList;
import com.zalvevio.api.clc.gui.components.list.StyledListEntry;
import com.zalvevio.baseimplementation.license.error.LmxError;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.slf4j.Logger;

/**
 * Entry in <code>LicenseErrorList</code>. Paints expanded view when selected and holds a reference to an <code>LmxError</code>.
 * 
 */
class LicenseErrorListEntry extends StyledListEntry implements ActionListener {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "LicenseErrorListEntry");

    private static final long serialVersionUID = 4465273825042434667L;

    private final LmxError error;
    private Font smallFont;
    private Font normalFont;
    private Font boldFont;

    private JPanel buttonPanel;
    private JLabel iconLabel;
    private GridBagConstraints c;

    LicenseErrorListEntry(StyledList parentList, LmxError error) {
        // The parent entry receives the complete message text, while this row separately shows the
        // message and description.
        super(parentList, error.getCompleteMsg());
        this.error = error;
        // init reads error, so the field must be assigned first.
        init();
    }

    @Override
    public void select() {
        super.select();
        // After init, c points at column 1, row 2, so the description appears below the message.
        // Adding a component that already has a parent moves it, so selecting twice does not
        // duplicate the panel.
        this.add(buttonPanel, c);

        invalidate();
    }

    @Override
    public void unselect() {
        super.unselect();

        // Removing a component that is not a child does nothing, so unselecting an unselected
        // entry is harmless.
        this.remove(buttonPanel);
        invalidate();
    }

    @Override
    protected void init() {
        normalFont = (new JLabel()).getFont();
        boldFont = normalFont.deriveFont(Font.BOLD);
        smallFont = normalFont.deriveFont(10.0F);

        this.setLayout(new GridBagLayout());

        // gridheight 2 makes the icon span both the source line row and the message row.
        c = new GridBagConstraints(0, 0, 1, 2, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 7, 2, 7), 0, 0);

        if (error.isNetwork()) {
            iconLabel = new JLabel(IconLoader.loadIcon("licenseicons/server_wrong.png"));
        } else {
            iconLabel = new JLabel(IconLoader.loadIcon("licenseicons/small_wrong.png"));
        }

        this.add(iconLabel, c);

        // The remaining cells are one row high in column 1, with all extra width, anchored top
        // left and with a right margin.
        c.gridheight = 1;
        c.gridx = 1;
        c.weightx = 1.0;
        c.insets = new Insets(0, 0, 0, 15);
        c.anchor = GridBagConstraints.NORTHWEST;

        if (error.isNetwork()) {
            JLabel versionLabel = new JLabel("License Server: " + error.getHostName() + " port: " + error.getPort());
            versionLabel.setFont(smallFont);
            this.add(versionLabel, c);
        } else {
            String line = ("File: " + error.getFileName());
            // If isEvaluation throws, the error is logged and the line keeps just the file name.
            try {
                if (error.isEvaluation()) {
                    line += " (evaluation)";
                }
            } catch (Exception e) {
                LOGGER.error("", e);
            }
            JLabel versionLabel = new JLabel(line);
            versionLabel.setFont(smallFont);
            this.add(versionLabel, c);
        }

        // Moves to row 1, under the source line, for the error message.
        c.gridy++;
        JTextArea headlineText = new JTextArea();
        headlineText.setText(error.getMessage());
        headlineText.setOpaque(false);
        headlineText.setLineWrap(true);
        headlineText.setWrapStyleWord(true);
        headlineText.setFont(boldFont);
        headlineText.setEditable(false);

        this.add(headlineText, c);

        // Forwards mouse events on the text area to the entry itself, so clicks on the message
        // reach the entry's own mouse handling.
        headlineText.addMouseListener(this);

        // Row 2 is left in c for the description panel that select adds.
        c.gridy++;

        buttonPanel = new JPanel(new BorderLayout());

        JTextArea errorText = new JTextArea();
        errorText.setText(error.getDescription());
        errorText.setOpaque(false);
        errorText.setLineWrap(true);
        errorText.setWrapStyleWord(true);
        errorText.setFont(smallFont);
        errorText.setEditable(false);
        buttonPanel.add(errorText, BorderLayout.CENTER);
        buttonPanel.setOpaque(false);

    }

    @Override
    public void actionPerformed(ActionEvent e) {

    }
}
