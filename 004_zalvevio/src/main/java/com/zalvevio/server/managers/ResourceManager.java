/*
 * Tracks how many threads each cluster node still has for work, and hands those threads out and
 * takes them back. The set of nodes follows SlaveNodeManager events through the listener methods,
 * with entries keyed by node GUID. A separate list holds only the nodes that have threads left,
 * sorted by remaining threads. Each call checks the server state: only a master node uses the
 * cluster map, and any other state uses this server's own entry. The instance monitor guards all
 * of this state, and a set of execution limiters is held for callers to add, remove and read.
 */
package com.zalvevio.server.managers;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.managers.limiters.ExecutionLimiter;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.cluster.SlaveNodeManager;
import com.zalvevio.server.model.cluster.SlaveNodeManagerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;

public class ResourceManager implements SlaveNodeManagerListener {
    private static final Logger log = ClcLogger.getLogger(ClcLogger.Core, ResourceManager.class);

    /**
     * Candidate list on a master, kept in ascending order of remaining threads. A full rebuild
     * drops leading entries below one thread, and requestThreadsForUse drops nodes at or below
     * zero.
     */
    private final List<NodeWithResourcesModifiable> availbleNodes = new ArrayList<NodeWithResourcesModifiable>();
    /**
     * Every known node by GUID, whether or not it has threads left; a full rebuild refills
     * availbleNodes from this map.
     */
    private final Map<String, NodeWithResourcesModifiable> nodesByGuid;
    /**
     * Copy-on-write set, so adding a limiter twice keeps one entry, and iterating the set returned
     * by getExecutionLimiters works on a snapshot.
     */
    private final Set<ExecutionLimiter> executionLimiters = new CopyOnWriteArraySet<ExecutionLimiter>();
    private final SlaveNodeManager slaveNodeManager;

    /**
     * Entry for this server, used in place of the map whenever the state is not MASTER_NODE;
     * slaveNodeManagerUpdated replaces it.
     */
    private NodeWithResourcesModifiable thisNodeResources;

    public ResourceManager(SlaveNodeManager slaveNodeManager) {
        this.slaveNodeManager = slaveNodeManager;
        this.nodesByGuid = new HashMap<String, NodeWithResourcesModifiable>();

        Node thisNode = slaveNodeManager.getThisNode();
        // This server starts with the local processor count as its thread capacity.
        this.thisNodeResources = new NodeWithResourcesModifiable(thisNode, Platform.getMaxProcessorCount());

        for (Node node : slaveNodeManager.getInstalledNodes()) {
            addNode(node);
        }

        // The listener is registered only after the installed nodes are loaded, so events arrive
        // against a filled map.
        slaveNodeManager.addListener(this);
    }

    private synchronized void addNode(Node node) {
        log.info("Slave node added {}", node);
        nodesByGuid.put(node.getNodeGuid(), new NodeWithResourcesModifiable(node));
        rebuildNodeList(false);
    }

    private synchronized void removeNode(Node node) {
        log.info("Slave node removed {}", node);
        NodeWithResources deleted = nodesByGuid.remove(node.getNodeGuid());

        // An unknown GUID leaves the map unchanged, so the rebuild is skipped.
        if (deleted == null) {
            // Unknown node, nothing to remove
            log.debug("Tried to remove unknown node {}", node);
            return;
        }

        rebuildNodeList(false);
    }

    private synchronized boolean updateNode(Node oldNode, Node newNode) {
        log.info("Slave node updated, old {} new {}", oldNode, newNode);

        if (!oldNode.getNodeGuid().equals(newNode.getNodeGuid())) {
            // A GUID change is only logged; the update still goes ahead, keyed by the new GUID.
            log.error("Node changed GUID as part of its update", new IllegalArgumentException("updateNode stacktrace"));
        }

        NodeWithResources deleted = nodesByGuid.get(oldNode.getNodeGuid());

        // A node not yet known is treated as an add, and false tells the caller no existing entry
        // was replaced.
        if (deleted == null) {
            log.warn("Unable to find updated node, adding it instead");
            addNode(newNode);
            return false;
        }

        NodeWithResourcesModifiable source = nodesByGuid.get(newNode.getNodeGuid());

        // The new entry is built from the new node and the entry stored under its GUID, then
        // replaces that entry in the map.
        nodesByGuid.put(newNode.getNodeGuid(), new NodeWithResourcesModifiable(newNode, source));

        rebuildNodeList(false);

        return true;
    }

    public synchronized NodeWithResources getThisNode() {
        return thisNodeResources.getUnmodifiableVersion();
    }

    public synchronized List<NodeWithResources> getAvailableNodes() {
        if (slaveNodeManager.getServerState() == ServerState.MASTER_NODE) {
            List<NodeWithResources> nodes = new ArrayList<NodeWithResources>();

            for(NodeWithResourcesModifiable node : nodesByGuid.values()) {
                nodes.add(node.getUnmodifiableVersion());
            }

            return nodes;
        } else {
            // Outside the master state, the only node reported is this server, even if the map
            // holds others.
            return CreateList.of((NodeWithResources) thisNodeResources.getUnmodifiableVersion());
        }
    }

    public synchronized NodeWithResources getAvailableNodeById(String guid) {
        if (slaveNodeManager.getServerState() == ServerState.MASTER_NODE) {
            // Unlike getAvailableNodes, this returns the stored entry itself rather than its
            // unmodifiable version.
            return nodesByGuid.get(guid);
        } else {
            if (thisNodeResources.getNode().getNodeGuid().equals(guid)) {
                return thisNodeResources;
            } else {
                return null;
            }
        }
    }

    public synchronized void requestThreadsForUse(int threads, NodeWithResources noderef) throws NotEnoughResources {
        // The node is found by GUID, so the NodeWithResources passed in only has to carry the
        // right Node.
        NodeWithResourcesModifiable node = findModifiable(noderef.getNode());

        if (node == null) {
            log.error("Tried to request resources from a node which is unknown. Node: {}", noderef);
            log.error("Listing all known nodes:");
            for(NodeWithResourcesModifiable known : nodesByGuid.values()) {
                log.error("- {}", known.getNode());
            }

            throw new NotEnoughResources("Tried to request resources to a node which is unknown. Node: " + noderef);
        }

        node.requestThreadsForUse(threads);

        // Only the master keeps availbleNodes, so other states skip the list work.
        if (slaveNodeManager.getServerState() == ServerState.MASTER_NODE) {
            // Remove if no more threads
            if (node.getRemainingThreadsOnNode() <= 0) {
                // A node with no threads left leaves the candidate list here, because the
                // keep-content rebuild below only re-sorts and would not drop it.
                availbleNodes.remove(node);
            }

            // Rebuild
            rebuildNodeList(true);
        }
    }

    public synchronized void releaseThreads(int requestedThreads, NodeWithResources noderef) {
        NodeWithResourcesModifiable node = findModifiable(noderef.getNode());

        if (node != null) {
            // The count before release is kept so a node going from zero to some threads left can
            // be put back in the list. For example, 0 before and 2 after re-adds it, while 1
            // before and 3 after only re-sorts.
            int remainingBefore = node.getRemainingThreadsOnNode();
            node.releaseThreads(requestedThreads);

            if (slaveNodeManager.getServerState() == ServerState.MASTER_NODE) {
                if (remainingBefore == 0 && node.getRemainingThreadsOnNode() > 0) {
                    availbleNodes.add(node);
                }

                rebuildNodeList(true);
            }
        } else {
            log.error("Tried to return resources to a node which is unknown. Node: {}", noderef);
            log.error("Listing all known job nodes");
            for(NodeWithResourcesModifiable known : nodesByGuid.values()) {
                log.error(" {}", known.getNode());
            }
        }
    }

    public synchronized void addExecutionLimiters(List<ExecutionLimiter> limiters) {
        executionLimiters.addAll(limiters);
    }

    public synchronized void removeExecutionLimiter(ExecutionLimiter limiter) {
        boolean removed = executionLimiters.remove(limiter);

        if (!removed) {
            log.debug("The limiter ({}) could not be removed, as it was not known", limiter.getClass().getName());
        }
    }

    public synchronized Set<ExecutionLimiter> getExecutionLimiters() {
        // Returns the live set, not a copy, so later additions and removals show through it.
        return executionLimiters;
    }

    /**
     * Not synchronized itself; every caller is a synchronized method, so the map is already
     * guarded.
     */
    private NodeWithResourcesModifiable findModifiable(Node node) {
        if (slaveNodeManager.getServerState() == ServerState.MASTER_NODE) {
            return nodesByGuid.get(node.getNodeGuid());
        } else {
            if (thisNodeResources.getNode().getNodeGuid().equals(node.getNodeGuid())) {
                return thisNodeResources;
            } else {
                log.warn("Unable to find node with GUID '{}'. Is single server or jobnode, only available node is '{}'",
                        node.getNodeGuid(), thisNodeResources.getNode().getNodeGuid());
                return null;
            }
        }
    }

    /**
     * With keepContent false, the list is rebuilt from every known node. With true, only the
     * current members are re-sorted, so callers must add or remove nodes themselves first.
     */
    private synchronized void rebuildNodeList(boolean keepContent) {
        if (!keepContent) {
            availbleNodes.clear();
            availbleNodes.addAll(nodesByGuid.values());
        }

        Collections.sort(availbleNodes, new Comparator<NodeWithResources>() {
            @Override
            public int compare(NodeWithResources o1, NodeWithResources o2) {
                return Integer.compare(o1.getRemainingThreadsOnNode(), o2.getRemainingThreadsOnNode());
            }
        });

        // Because the list is sorted ascending, nodes without threads sit at the front, so removal
        // stops at the first node with at least one thread. For remaining counts -1, 0 and 3, the
        // first two are removed and 3 stops the loop.
        if (!keepContent) {
            Iterator<NodeWithResourcesModifiable> i = availbleNodes.iterator();
            while(i.hasNext()) {
                NodeWithResourcesModifiable modifiable = i.next();

                if (modifiable.getRemainingThreadsOnNode() < 1) {
                    i.remove();
                } else {
                    break;
                }
            }
        }
    }

    private synchronized List<NodeWithResourcesModifiable> getCandidateNodes() {
        if (slaveNodeManager.getServerState() == ServerState.MASTER_NODE) {
            // Returns the internal list itself; the only caller copies it before it leaves the
            // monitor.
            return availbleNodes;
        } else {
            if (thisNodeResources.getRemainingThreadsOnNode() > 0) {
                return CreateList.of(thisNodeResources);
            } else {
                return CreateList.of();
            }
        }
    }

    /**
     * The iterator runs over a fresh list of unmodifiable versions. On a master it keeps the
     * ascending order of remaining threads, so the node with the fewest free threads comes first.
     */
    public synchronized Iterator<NodeWithResources> getNodesWithResourcesLeft() {
        List<NodeWithResourcesModifiable> candidates = getCandidateNodes();
        List<NodeWithResources> copy = new ArrayList<NodeWithResources>();

        for(NodeWithResourcesModifiable candidate : candidates) {
            copy.add(candidate.getUnmodifiableVersion());
        }

        return copy.iterator();
    }

    @Override
    public void slaveNodeAdded(Node node, CLCServerApplicationSession session) throws ServiceException {
        addNode(node);
    }

    @Override
    public void slaveNodeRemoved(Node node, CLCServerApplicationSession session) throws ServiceException {
        removeNode(node);
    }

    @Override
    public void slaveNodeUpdated(Node oldNode, Node newNode, CLCServerApplicationSession session) throws ServiceException {
        // The boolean from updateNode is not used here, so a missing node is quietly added.
        updateNode(oldNode, newNode);
    }

    @Override
    public synchronized void slaveNodeManagerUpdated(CLCServerApplicationSession session) throws ServiceException {
        final Node node = slaveNodeManager.getThisNode();

        // When the reported node equals the current one, the existing entry is kept.
        if (node.equals(thisNodeResources.getNode())) {
            log.trace("thisNode was not changed");
            return ;
        }

        log.info("Updated thisNode old node: {} old node: {}", thisNodeResources.getNode(), node);

        if ((StringTools.isEmptyOrNull(node.getServiceHost()) || StringTools.isEmptyOrNull(node.getServicePort()))
                && node.getMaxProcessorCount() == -1) {
            // Without service host or port and no reported processor count, use the local processor count
            this.thisNodeResources = new NodeWithResourcesModifiable(node, Platform.getMaxProcessorCount(), this.thisNodeResources);
        } else {
            // The node's own data decides the capacity here, and the previous entry is passed
            // along as in the branch above.
            this.thisNodeResources = new NodeWithResourcesModifiable(node, this.thisNodeResources);
        }
    }

}
