/*
 * Registers a status-bar entry for the main frame. Its component is built on the Event Dispatch
 * Thread from the given action, and all instances of the plugin compare as equal.
 */
package com.zalvevio.cloud.storage;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.workbench.MainFrame;

import java.awt.EventQueue;

import javax.swing.JComponent;

/**
 * StatusPanelPlugin for cloud system information.
 * 
 */
public class CloudStorageStatusPanelPlugin implements MainFrame.StatusPanelPlugin
{
    private final ClcAction action;

    public CloudStorageStatusPanelPlugin(ClcAction action)
    {
        this.action = action;
    }

    @Override
    public JComponent createPluginJComponent()
    {
        // Swing components are built on the EDT, so a call from any other thread fails instead of
        // building the panel.
        if (!EventQueue.isDispatchThread())
        {
            throw new IllegalStateException("Call only on EDT");
        }
        return new CloudStorageStatusPanelPluginComponent(action);
    }

    @Override
    public int getPreferredLocation()
    {
        return 12;
    }

    @Override
    public int hashCode()
    {
        // The constant hash matches equals below, which compares only the class. Two plugins
        // holding different actions therefore count as the same plugin.
        return 9248703;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null && obj.getClass().equals(this.getClass());
    }
}
