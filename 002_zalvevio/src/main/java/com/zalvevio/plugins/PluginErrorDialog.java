/*
 * Modal startup notice telling the user that some plugins failed to load and asking whether to
 * open the Plugin Manager. showDialog blocks until actionPerformed disposes the dialog, then
 * returns openPluginManager, which only OK or Enter sets to true.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Dialog shown at startup if some plugins fail to load.
 * 
 * 
 */
public class PluginErrorDialog extends AbstractTwoToneDialog {

    private static final long serialVersionUID = 7201227873054331137L;

    /**
     * This stays false for Cancel and for closing the window, since only the ok and key_enter
     * commands change it.
     */
    private boolean openPluginManager = false;

    /**
     * Create a new plugin error dialog
     * 
     * @param owner
     */
    public PluginErrorDialog(Frame owner) {
        super(owner);
        init();
    }

    @Override
    protected String getTitleString() {
        return "Plugin error";
    }

    /**
     * @return true if the plugin manager should be opened after closing this dialog
     */
    public boolean showDialog() {
        setVisible(true);
        return openPluginManager;
    }

    @Override
    protected void localInit() {
        setTopPanelEnabled(true);
        setBottomPanelEnabled(true);
        setSize(450, 300);
        setModal(true);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Cancel comes before OK on macOS and after it elsewhere, matching each platform's button
        // order; the action commands are what actionPerformed compares.
        if (Platform.isMacOSX()) {
            addRightButton("Cancel", "cancel");
            addRightButton("OK", "ok");
        } else {
            addRightButton("OK", "ok");
            addRightButton("Cancel", "cancel");
        }

        JLabel topLabel = new JLabel(IconLoader.loadIcon("plugin_top.png"), JLabel.CENTER);
        getTopPanel().add(topLabel);

        // Row 0 holds the bold headline and row 1 the wrapped explanation; both span two columns
        // with 20-pixel side insets.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 20, 5, 20), 0, 0);
        JPanel mainPanel = getMainPanel();
        mainPanel.setLayout(new GridBagLayout());

        JTextArea topArea = new JTextArea("One or more of your installed plugins were not loaded correctly at startup.");
        topArea.setOpaque(false);
        topArea.setFont(CLCStyles.FONT_STRONG);
        topArea.setLineWrap(true);
        topArea.setWrapStyleWord(true);
        topArea.setEditable(false);
        mainPanel.add(topArea, gbc);

        gbc.gridy = 1;
        JTextArea infoArea = new JTextArea("To uninstall, disable or update the plugins causing the problems, please go to the Plugin Manager.\n\nWould you like to open the Plugin Manager now?");
        infoArea.setOpaque(false);
        infoArea.setFont(CLCStyles.FONT_DEFAULT);
        infoArea.setLineWrap(true);
        infoArea.setWrapStyleWord(true);
        infoArea.setEditable(false);
        mainPanel.add(infoArea, gbc);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {

        if (ae.getActionCommand().equals("ok") || ae.getActionCommand().equals("key_enter")) {
            openPluginManager = true;
        }

        // Every command closes the dialog, so the caller learns the choice only from showDialog's
        // return value.
        dispose();
    }

}
