/*
 * Keeps a ServerProcessQueueManagerImpl's cluster view current from slave node manager events. It
 * updates isMasterNode and the nodesByGuid map keyed by node GUID, and calls refreshQueue after
 * state changes, additions and applied updates. Removal only drops the node from the map without
 * refreshing the queue.
 */
package com.zalvevio.server.managers;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.cluster.SlaveNodeManagerListener;

class ServerProcessQueueManagerImpl$1
  implements SlaveNodeManagerListener
{
  final ServerProcessQueueManagerImpl this$0;
  
  ServerProcessQueueManagerImpl$1(ServerProcessQueueManagerImpl serverprocessqueuemanagerimpl)
  {
    super();
    this$0 = serverprocessqueuemanagerimpl;
  }
  
  @Override
  public void slaveNodeManagerUpdated(CLCServerApplicationSession session)
  {
    // The flag is true only when the server state equals MASTER_NODE.
    this$0.isMasterNode = this$0.slaveNodeManager.getServerState().equals(ServerState.MASTER_NODE);
    this$0.refreshQueue();
  }
  
  @Override
  public void slaveNodeAdded(Node addedNode, CLCServerApplicationSession session)
  {
    this$0.nodesByGuid.put(addedNode.getNodeGuid(), addedNode);
    this$0.refreshQueue();
  }
  
  @Override
  public void slaveNodeRemoved(Node removedNode, CLCServerApplicationSession session)
  {
    this$0.nodesByGuid.remove(removedNode.getNodeGuid());
  }
  
  @Override
  public void slaveNodeUpdated(Node oldSlaveNode, Node newSlaveNode, CLCServerApplicationSession session)
  {
    // Unless SafeFileManager.bypassChecks is set, updates for nodes not already in the map are
    // ignored, so an update cannot add a node that was never reported as added.
    if (!SafeFileManager.bypassChecks) if (!this$0.nodesByGuid.containsKey(newSlaveNode.getNodeGuid())) {
      return;
    }
    this$0.nodesByGuid.put(newSlaveNode.getNodeGuid(), newSlaveNode);
    this$0.refreshQueue();
  }
}
