/*
 * Shows a checkbox for running an external application on the cluster's master node, and writes
 * the choice into the parameters' cluster execution scope.
 */
package com.zalvevio.client.thin.gui.admin.templatecommand.subeditors;

import com.zalvevio.client.thin.model.command.CommandExecutionScope.ClusterExecutionScope;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * Chooses whether an external application runs on the master node of a cluster rather than on a
 * job node: the cluster execution scope of its parameters.
 */
public class ExecuteAsMasterProcess extends VerticalPanel implements Controllable {

    private final CheckBox asMaster = new CheckBox("Run on the master node");

    public ExecuteAsMasterProcess(final CommandLineExecuterParameters clexeparams) {
        super();
        // Only EXECUTE_MASTER shows as checked; any other scope, including null, shows unchecked.
        asMaster.setValue(clexeparams.getClusterExecutionScope() == ClusterExecutionScope.EXECUTE_MASTER);
        asMaster.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Unchecking always sets NO_SCOPE, so a different scope that was set before is not
                // kept.
                clexeparams.setClusterExecutionScope(asMaster.getValue() ? ClusterExecutionScope.EXECUTE_MASTER
                        : ClusterExecutionScope.NO_SCOPE);
            }
        });
        add(asMaster);
    }

    @Override
    public void setEnabled(boolean enabled) {
        asMaster.setEnabled(enabled);
    }
}
