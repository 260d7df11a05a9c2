/*
 * Stacks a cluster configuration editor above a grids editor in one vertical panel, so both show
 * as a single admin tab that can be enabled and refreshed.
 */
package com.zalvevio.client.thin.gui.admin.jobdistribution;

import com.zalvevio.client.thin.gui.admin.Controllable;
import com.zalvevio.client.thin.gui.admin.grid.GridsEditor;
import com.zalvevio.client.thin.gui.admin.slavenodes.ClusterConfigurationEditor;
import com.google.gwt.user.client.ui.VerticalPanel;

public class JobDistributionConfPanel extends VerticalPanel implements Controllable {
    private ClusterConfigurationEditor jobNodeEditor = new ClusterConfigurationEditor();
    private GridsEditor gridsEditor = new GridsEditor();


    public JobDistributionConfPanel() {
        super();

        add(jobNodeEditor);
        add(gridsEditor);
    }

    /**
     * Enabling and refreshing reach only the cluster editor; the grids editor is added to the
     * panel but is not passed these calls.
     */
    @Override
    public void setEnabled(boolean state) {
        jobNodeEditor.setEnabled(state);
    }

    public void refresh(){
        jobNodeEditor.refresh();
    }
}
