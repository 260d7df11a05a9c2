/*
 * Wizard step for setting up the connection to a license server, using a settings panel filled
 * from the current configuration. Each toggle of the panel's use-server checkbox triggers a wizard
 * update, and finishing is possible only while that box is checked; this step is always the last
 * one. On finish, performTaskBeforeNext saves the panel's properties to local settings, applies
 * them as the license preferences, then removes license files carrying the wizard's feature,
 * returning false if any of these throws.
 */
package com.zalvevio.framework.license.wizard;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.baseimplementation.license.LicenseServerConfiguration;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.framework.license.serversettings.LicenseServerSettingsPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;

class LicenseServerStep extends LicenseWizardStep implements ChangeListener {

    /*-------------------------------------------------------------------------------
     * Variables
     *-------------------------------------------------------------------------------*/
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "LicenseServerStep");
    
    private static final long serialVersionUID = 518792867609284621L;
    /*-------------------------------------------------------------------------------
     * Variables
     *-------------------------------------------------------------------------------*/
    private final LicenseServerSettingsPanel serverPanel;

    /*-------------------------------------------------------------------------------
     * Constructor
     *-------------------------------------------------------------------------------*/
    public LicenseServerStep(LicenseWizard wizard){
        super(wizard,"Configure license manager connection...");

        LicenseServerConfiguration conf = null;
        try {
            // If the current configuration cannot be read, the error is logged and the panel is
            // built from a null configuration.
            conf = LmxCenter.getInstance().getLicenseServerConfig();
        } catch (Exception excp) {
            LOGGER.error("",excp);
        }

        JPanel p = getStepPanel();
        p.setLayout(new BorderLayout());
        JTextArea descr = AbstractTwoToneDialog.createJTextArea();
        descr.setBorder(new EmptyBorder(5,0,30,0));
        descr.setFont(baseFont);
        descr.setText("Please choose how you would like to connect to your CLC Network License Manager.");

        p.add(descr,BorderLayout.NORTH);

        serverPanel = new LicenseServerSettingsPanel(conf);
        // Listening to the checkbox lets the wizard react each time canGoToNext changes its
        // answer.
        serverPanel.useServerBox.addChangeListener(this);
        p.add(serverPanel,BorderLayout.CENTER);
        serverPanel.enableStuff();
    }

    @Override
    public boolean canGoToNext() {
        return serverPanel.useServerBox.isSelected();
    }

    @Override
    public boolean canGoToPrevious() {
        return true;
    }

    @Override
    public LicenseWizardStep getNextStep() {
        return null;
    }

    @Override
    public boolean isLastStep() {
        return true;
    }

    @Override
    public boolean performTaskBeforeNext() {
        // The steps run in order: save, apply, then remove files. An exception at any point skips
        // the remaining steps, is logged, and makes the method return false.
        LicenseServerConfiguration newConf = serverPanel.getConfiguration();
        try {
            //persist...
            PersistenceFactory.getLocalSettingsManager().saveLicenseSettings(newConf.getLicenseServerProperties());
            LmxCenter.getInstance().setLicensePreferences(newConf);
            LmxCenter.getInstance().removeFilesWithFeature(wizard.getFeatureName());
            return true;
        } catch (Exception excp){
            LOGGER.error("",excp);
            return false;
        }

    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Each checkbox change asks the wizard to update, so it can respond to the new canGoToNext
        // result.
        wizard.update();
        
    }
}
