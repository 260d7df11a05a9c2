/*
 * Calculates a cluster's conflict-table rows for ClusterTableModel's proxy while holding a
 * permission lock on the cluster. The constructor registers this update as a permission controller
 * that denies all permissions with a reason text, and performRealUpdate and cleanup remove it.
 * performDummyUpdate tells the proxy the calculation started, getResultForRealUpdate builds the
 * rows with progress reporting, and performRealUpdate hands the result over.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.gui.framework.update.AbstractUpdate;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterBaseTableModel;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

public class ClusterTableUpdate
extends AbstractUpdate<AssemblySequenceClusterBaseTableModel>
  implements PermissionController {

//
// Instance data members
//

private final ClusterTableModel.ClusterTableProxyModel tableModel;
private final AssemblySequenceCluster cluster;
private final Activity progressMeasurer;

//
// Overridden methods
//

@Override
protected void cleanup() {
  // Releases the permission lock, as performRealUpdate also does.
  this.cluster.removePermissionController(this);
}

//
// Constructors
//

ClusterTableUpdate(
    final AssemblySequenceCluster cluster,
    final ClusterTableModel.ClusterTableProxyModel clusterTableProxyModel,
    final Activity progressMeasurer) {
  this.cluster = cluster;
  this.tableModel = clusterTableProxyModel;
  this.progressMeasurer = progressMeasurer;
  cluster.addPermissionController(this);
}

//
// Overridden plugin methods
//

@Override
public AssemblySequenceClusterBaseTableModel getResultForRealUpdate() {
  try {
    return AssemblySequenceClusterBaseTableModel.createWithRows(this.cluster, this.progressMeasurer);
  }
  catch (final InterruptedException e) {
    Thread.currentThread().interrupt();
    return AssemblySequenceClusterBaseTableModel.createWithoutRows(this.cluster);
  }
}

@Override
public void performDummyUpdate() {
  this.tableModel.updateStarted();
}

@Override
public void performRealUpdate(final AssemblySequenceClusterBaseTableModel tabular) {
  // The lock is released before the proxy receives the rows.
  this.cluster.removePermissionController(this);
  this.tableModel.updatedEnded(tabular);
}

//
// Permission controller methods
//

public Permissions getDeniedPermissions(final ClcObject o, final Object user) {
  // While registered, every permission on the cluster is denied; getReason supplies the text.
  return Permissions.ALL_PERMISSIONS;
}

@Override
public Permissions getNotifyPermissions(final ClcObject o, final Object user) {
  return Permissions.NO_PERMISSIONS;
}

public String getReason() {
  return "Conflict table is being calculated";
}

public Permissions getReservedPermissions(final ClcObject o, final Object user) {
  return Permissions.NO_PERMISSIONS;
}

public Permissions getWarnPermissions(final ClcObject o, final Object user) {
  return Permissions.NO_PERMISSIONS;
}

}
/*No code after this point*/
