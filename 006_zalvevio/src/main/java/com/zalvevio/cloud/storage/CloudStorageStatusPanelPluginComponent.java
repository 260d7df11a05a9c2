/*
 * Shows one clickable status icon whose image and tooltip reflect the AWS configurations held by
 * the CloudDataStorageManagerImpl singleton. The constructor computes the initial state, lays out
 * the label and wires clicks to the supplied action. It also registers configurationChanged with
 * the manager, so later configuration changes refresh the icon. Each refresh reads the
 * configurations on the calling thread and applies the result on the Event Dispatch Thread.
 */
package com.zalvevio.cloud.storage;

import com.zalvevio.api.clc.cloud.aws.AwsConfiguration;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.cloud.storage.configuration.CloudDataStorageManagerImpl;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Implements cloud status panel.
 * 
 */
class CloudStorageStatusPanelPluginComponent extends JPanel
{
    private static final long serialVersionUID = 1L;

    // Message constants
    private static final String MSG_NOT_ENABLE = "No remote data connection enabled";
    private static final String MSG_AWS_CONFIGURED = "AWS connection enabled";

    // Icon constants
    private static final DefaultClcIcon CLOUD_DATA_STATE_ICON = new DefaultClcIcon("actions/cloud_data_access");
    private static final DefaultClcIcon CLOUD_JOBS_STATE_ICON = new DefaultClcIcon("actions/cloud_jobaccess");

    private final JLabel statusPanelIcon = new JLabel();

    private CloudDataStorageManagerImpl manager;

    CloudStorageStatusPanelPluginComponent(ClcAction cloudDataConfigurationAction)
    {
        // The manager must be assigned before configurationChanged runs, because that method reads
        // it immediately.
        manager = CloudDataStorageManagerImpl.getInstance();
        configurationChanged();
        setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
        // Clearing the preferred and minimum sizes lets Swing compute both from the layout and the
        // label.
        setPreferredSize(null);
        setMinimumSize(null);
        add(statusPanelIcon);

        MouseListener panelIconMouseListener = new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent me)
            {
                // Any mouse click on the icon, whatever the button or click count, runs the
                // configuration action with the label as the event source.
                cloudDataConfigurationAction.actionPerformed(new ActionEvent(statusPanelIcon, 1001 /* jdk constant id for the actionPerformed event */, "S"));
            }
        };
        statusPanelIcon.addMouseListener(panelIconMouseListener);
        // From here on, every configuration change posts a new icon and tooltip.
        manager.addListener(this::configurationChanged);
    }

    private void configurationChanged()
    {                
        Icon icon;
        String tooltipText;
        // The choice follows this order. If any configuration has batch enabled, the jobs icon is
        // shown. Otherwise an empty list gives the disabled data icon with the not-enabled
        // message, and anything else gives the normal data icon. For example, two configurations
        // with only one batch-enabled still give the jobs icon.
        List<AwsConfiguration> awsConfigurations = manager.getAwsConfigurations();
        boolean jobsEnabled = awsConfigurations.stream().anyMatch(cfg -> cfg.isBatchEnabled());
        
        if(jobsEnabled)
        {
            icon = CLOUD_JOBS_STATE_ICON.deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL);
            tooltipText = MSG_AWS_CONFIGURED;
        }
        else if(awsConfigurations.isEmpty())
        {
            icon = CLOUD_DATA_STATE_ICON.deriveIconVariant(ClcIconSize.size16, ClcIconType.DISABLED);
            tooltipText = MSG_NOT_ENABLE;
        }
        else
        {
            icon = CLOUD_DATA_STATE_ICON.deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL);
            tooltipText = MSG_AWS_CONFIGURED;            
        }
        
        // Icon and tooltip are computed before this call, so the posted task only assigns them.
        // This keeps every change to the label on the EDT, whichever thread called this method.
        SwingUtilities.invokeLater(() -> {
            statusPanelIcon.setIcon(icon);
            statusPanelIcon.setToolTipText(tooltipText);
        });
    }
}
