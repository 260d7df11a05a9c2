/*
 * Builds the conflict-table rows for a cluster as an update posted by the proxy model, reporting
 * progress through the given Activity. performDummyUpdate tells the proxy the calculation has
 * begun, getResultForRealUpdate builds the rows, and performRealUpdate hands them to the proxy.
 * From construction until performRealUpdate or cleanup, it stays registered as a permission
 * controller on the cluster. As controller it denies all permissions, with a reason saying the
 * table is being calculated.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.gui.framework.update.AbstractUpdate;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterBaseTableModel;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

public class ClusterTableUpdate extends AbstractUpdate<AssemblySequenceClusterBaseTableModel> implements PermissionController{

	private final ClusterTableModel.ClusterTableProxyModel tableModel;
	private final AssemblySequenceCluster cluster;
	private final Activity progressMeasurer;
	/**
	 * Unregisters the controller when the framework discards the update, so a cancelled
	 * calculation does not leave the cluster locked.
	 */
	@Override protected void cleanup() {cluster.removePermissionController(this);}

	ClusterTableUpdate(final AssemblySequenceCluster cluster,  final ClusterTableModel.ClusterTableProxyModel tableModel, final Activity progressMeasurer) {
		this.cluster = cluster;
		this.tableModel = tableModel;
		this.progressMeasurer = progressMeasurer;
		// Registering here means the cluster's permissions are denied from the moment the update
		// is posted.
		cluster.addPermissionController(this);
	}


	@Override public AssemblySequenceClusterBaseTableModel getResultForRealUpdate() {
		try{
			return AssemblySequenceClusterBaseTableModel.createWithRows(cluster, progressMeasurer);
		} catch(final InterruptedException e){
			Thread.currentThread().interrupt();
			return AssemblySequenceClusterBaseTableModel.createWithoutRows(cluster);
		}
	}

	@Override public void performDummyUpdate() {
		this.tableModel.updateStarted();
	}

	@Override public void performRealUpdate(final AssemblySequenceClusterBaseTableModel result) {
		// The cluster is released before the proxy receives the rows.
		cluster.removePermissionController(this);
		this.tableModel.updatedEnded(result);
	}
	/** Permissions Controller                                                 */


	public Permissions getDeniedPermissions(final ClcObject clcObject, final Object permissionSeeker)  {return Permissions.ALL_PERMISSIONS;}
	


	/**
	 * Only the denied set matters; the notify, reserved and warn sets are all empty.
	 */
	public Permissions getNotifyPermissions(final ClcObject clcObject, final Object permissionSeeker )  {return Permissions.NO_PERMISSIONS;}

	public String getReason() 											{return "Conflict table is being calculated";}

	public Permissions getReservedPermissions(final ClcObject clcObject, final Object permissionSeeker)  {return Permissions.NO_PERMISSIONS;}

	public Permissions getWarnPermissions(final ClcObject clcObject, final Object permissionSeeker)  {return Permissions.NO_PERMISSIONS;}


}
