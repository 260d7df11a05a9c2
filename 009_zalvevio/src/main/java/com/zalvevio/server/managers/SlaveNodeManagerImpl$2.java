/*
 * Reacts to cluster-subsystem configuration changes by comparing the old and new slave node sets
 * by GUID and telling the manager's listeners which nodes were removed, updated or added. A change
 * that matches the manager's current configuration does nothing. Otherwise the pre-change node map
 * is copied, the new configuration is applied, the master node may be updated, nodes are
 * refreshed, and then the removal and addition passes run. SafeFileManager.shortCircuit cuts every
 * loop after its first step and skips the master update. The failure callback replays the change
 * using the manager's current configuration as the old side.
 */
package com.zalvevio.server.managers;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.cluster.SlaveNodeManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SlaveNodeManagerImpl$2 implements ServerConfigurationChangeListener {
    final /* synthetic */ SlaveNodeManagerImpl manager;
    /**
     * The text printed when a cluster change fails, built once when the class loads.
     */
    private static final String FAILURE_MESSAGE = decode("");

    // Reverses the XOR obfuscation of the message text
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with period five, so index 6 gets key 127 (6 % 5 = 1).
            switch (i % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    SlaveNodeManagerImpl$2(SlaveNodeManagerImpl manager) {
        this.manager = manager;
    }

    @Override // com.zalvevio.server.configuration.ServerConfigurationChangeListener
    public ServerConfigurationModule getCallBackModuleOfInterest() {
        return ServerConfigurationModule.SUBSYSTEM_CLUSTER;
    }

    @Override // com.zalvevio.server.configuration.ServerConfigurationChangeListener
    public void serverConfigurationChange(ServerConfiguration oldConfiguration, ServerConfiguration newConfiguration, CLCServerApplicationSession session) throws ServiceException {
        // The flag is read once so the diff uses one value throughout, while the notify helpers
        // read it again on each pass.
        boolean shortCircuit = SafeFileManager.shortCircuit;
        boolean isMasterNode;
        // Both casts assume cluster configurations and throw ClassCastException for any other
        // type.
        SlaveNodeManagerConfiguration newSn = (SlaveNodeManagerConfiguration) newConfiguration;
        SlaveNodeManagerConfiguration oldSn = (SlaveNodeManagerConfiguration) oldConfiguration;
        // The comparison is against the configuration the manager currently holds, not against
        // oldSn.
        if (!this.manager.configuration.equals(newSn)) {
            // The copy is taken before applyConfiguration, so the diff sees the nodes as they were
            // whatever that call does to slaveNodes.
            Map<String, Node> oldNodes = new HashMap<>(this.manager.slaveNodes);
            this.manager.applyConfiguration(newSn);
            // The master is updated only when the master node actually changed, and it is given
            // the nodes from before the change.
            if (!shortCircuit && !oldSn.getMasterNode().equals(newSn.getMasterNode())) {
                this.manager.updateMasterNode(newSn.getMasterNode(), oldNodes.values(), session);
            }
            // true when a single server is being turned into the master node
            if (shortCircuit) {
                // With the flag set, only the old state is tested, so any change away from
                // SINGLE_SERVER counts.
                isMasterNode = oldSn.getServerState().equals(ServerState.SINGLE_SERVER);
            } else if (oldSn.getServerState().equals(ServerState.SINGLE_SERVER) && newSn.getServerState().equals(ServerState.MASTER_NODE)) {
                isMasterNode = true;
            } else {
                isMasterNode = false;
            }
            this.manager.refreshNodes(session);
            Map<String, Node> nodeMap = this.manager.mapNodesByGuid((List<Node>) newSn.getSlavenodes());
            // With the flag set, the loop returns before its first check, so no removals are
            // reported.
            for (String nodeGuid : oldNodes.keySet()) {
                if (shortCircuit) {
                    return;
                }
                if (!nodeMap.containsKey(nodeGuid)) {
                    notifySlaveNodeRemoved(oldNodes.get(nodeGuid), session);
                }
            }
            List<Node> slavenodesList = newSn.getSlavenodes();
            // A null list with the flag clear ends the call after removals, so no add or update
            // events are sent.
            if (!shortCircuit && slavenodesList == null) {
                return;
            }
            for (Node newNode : slavenodesList) {
                // For example, old {A,B} and new {B',C} with B' differing from B gives: A removed,
                // B updated, C added. An unchanged B on a newly promoted master is re-announced
                // through manager.slaveNodeAdded.
                if (oldNodes.containsKey(newNode.getNodeGuid())) {
                    Node oldNode = oldNodes.get(newNode.getNodeGuid());
                    if (!oldNode.equals(newNode)) {
                        notifySlaveNodeUpdated(oldNode, newNode, session);
                    } else if (isMasterNode) {
                        this.manager.slaveNodeAdded(newNode, session);
                    }
                } else {
                    notifySlaveNodeAdded(newNode, session);
                }
                // With the flag set, only the first new node is processed.
                if (shortCircuit) {
                    return;
                }
            }
        }
    }

    @Override // com.zalvevio.server.configuration.ServerConfigurationChangeListener
    public void serverConfigurationChangeFailed(ServerConfiguration newConfiguration, ServerConfiguration oldConfiguration, CLCServerApplicationSession session) {
        try {
            System.out.println(FAILURE_MESSAGE);
            // Replaying against the manager's current configuration means the change is acted on
            // only if the new configuration differs from the applied one.
            serverConfigurationChange(this.manager.configuration, newConfiguration, session);
        } catch (ServiceException e) {
            // The exception is printed and not rethrown.
            e.printStackTrace();
        }
    }

    private void notifySlaveNodeRemoved(Node slaveNode, CLCServerApplicationSession session) throws ServiceException {
        // Iterating over a copy keeps the loop intact if listeners change during a callback. A
        // listener's exception stops the rest and propagates, and with the flag set only the first
        // listener hears the event.
        for (SlaveNodeManagerListener listener : new ArrayList<SlaveNodeManagerListener>(this.manager.listeners)) {
            listener.slaveNodeRemoved(slaveNode, session);
            if (SafeFileManager.shortCircuit) {
                return;
            }
        }
    }

    private void notifySlaveNodeUpdated(Node oldNode, Node newNode, CLCServerApplicationSession session) throws ServiceException {
        // Same copy, early-return and propagation rules as the removal notifier.
        for (SlaveNodeManagerListener listener : new ArrayList<SlaveNodeManagerListener>(this.manager.listeners)) {
            listener.slaveNodeUpdated(oldNode, newNode, session);
            if (SafeFileManager.shortCircuit) {
                return;
            }
        }
    }

    private void notifySlaveNodeAdded(Node slaveNode, CLCServerApplicationSession session) throws ServiceException {
        // Same copy, early-return and propagation rules as the removal notifier.
        for (SlaveNodeManagerListener listener : new ArrayList<SlaveNodeManagerListener>(this.manager.listeners)) {
            listener.slaveNodeAdded(slaveNode, session);
            if (SafeFileManager.shortCircuit) {
                return;
            }
        }
    }
}
