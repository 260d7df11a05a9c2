/*
 * Lets the user view and change the license server settings, and tells the caller whether anything
 * was saved. localInit reads the current configuration from LmxCenter and adds OK and Cancel
 * buttons in platform order, a header image, and a LicenseServerSettingsPanel seeded with that
 * configuration. On save, actionPerformed compares the panel's properties with the loaded ones.
 * Only when they differ does it write them to the local settings and hand them to LmxCenter before
 * closing. showDialog shows the dialog and returns the resulting flag.
 */
package com.zalvevio.framework.license.dialogs;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.baseimplementation.license.LicenseServerConfiguration;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.framework.license.serversettings.LicenseServerSettingsPanel;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.slf4j.Logger;

/**
 * Dialog for editing and saving the license server settings.
 */
public class LicenseServerSettingsDialog extends AbstractTwoToneDialog
{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "LicenseServerSettingsDialog");

    private static final long serialVersionUID = -4512924229590072107L;

    private LicenseServerSettingsPanel serverPanel;
    /**
     * Becomes true only after both the save and the LmxCenter update succeed.
     */
    private boolean changed = false;
    /**
     * The configuration loaded at start, kept as the baseline that a save is compared against; it
     * stays null if loading threw.
     */
    private LicenseServerConfiguration conf;

    public LicenseServerSettingsDialog(Dialog owner) {
        super(owner);
        init();
    }

    protected String getTitleString()
    {
        return "License Manager Settings";
    }

    protected void localInit()
    {
        conf = null;
        try
        {
            // A failure here is logged and the dialog still opens, with the panel built from a
            // null configuration.
            conf = LmxCenter.getInstance().getLicenseServerConfig();
        }
        catch (Exception e)
        {
            LOGGER.error("", e);
        }

        setTopPanelEnabled(true);
        setBottomPanelEnabled(true);
        setSize(510, 480);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // On macOS Cancel comes before OK; on other platforms OK comes first.
        if (Platform.isMacOSX()) {
            addRightButton("Cancel", "cancel");
            addRightButton("OK", "save");
        } else {
            addRightButton("OK", "save");
            addRightButton("Cancel", "cancel");
        }

        JLabel pic = new JLabel(IconLoader.loadIcon("licenseserver_top.png"),
                                SwingConstants.CENTER);
        getTopPanel().add(pic);
        serverPanel = new LicenseServerSettingsPanel(conf);
        getMainPanel().setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
        getMainPanel().add(serverPanel, gbc);
        serverPanel.enableStuff();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Enter, delivered as "key_enter", is handled exactly like OK.
        if (e.getActionCommand().equals("save") || e.getActionCommand().equals("key_enter"))
        {
            LicenseServerConfiguration newConf = serverPanel.getConfiguration();
            // If the properties are unchanged, the dialog closes without writing anything, so
            // changed stays false.
            if (!newConf.getLicenseServerProperties().equals(conf.getLicenseServerProperties()))
            {
                try
                {
                    // Settings are saved before LmxCenter is updated. If either step throws, the
                    // error is logged, the dialog stays open, and changed stays false.
                    PersistenceFactory.getLocalSettingsManager().
                        saveLicenseSettings(newConf.getLicenseServerProperties());
                    LmxCenter.getInstance().setLicensePreferences(newConf);

                    changed = true;
                    dispose();
                }
                catch(Exception ex)
                {
                    LOGGER.error("", ex);
                }
            }
            else
            {
               dispose();
            }
        }
        else
        {
            // Cancel, and any other command, closes the dialog without saving.
            dispose();
        }
    }

    // returns whether the settings were changed
    public boolean showDialog()
    {
        setVisible(true);
        return changed;
    }
}
