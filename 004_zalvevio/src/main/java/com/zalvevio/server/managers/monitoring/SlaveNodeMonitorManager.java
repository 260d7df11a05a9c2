/*
 * Keeps one JMX bean for each installed slave node, keyed by node GUID, plus one overview bean
 * named JobNodes that reads the same map. The singleton constructor registers the overview,
 * subscribes to SlaveNodeManagerImpl as a listener, and registers a monitor for each node already
 * installed. Later adds, removals and updates arrive through the listener callbacks. Bean names
 * come from the display name with illegal characters replaced, plus a numeric suffix when a name
 * is taken. Callers mark communication failures through reportCommunicationFailed.
 */
package com.zalvevio.server.managers.monitoring;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.managers.SlaveNodeManagerImpl;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.cluster.SlaveNodeManagerListener;

import java.util.HashMap;
import java.util.Map;

import javax.management.NotCompliantMBeanException;

import org.slf4j.Logger;

/**
 * Manages the setting up of JMX monitoring of slave nodes.
 */
public class SlaveNodeMonitorManager implements SlaveNodeManagerListener {
    private final static Logger logger = ClcLogger.getLogger(ClcLogger.Core, SlaveNodeMonitorManager.class);

    /**
     * Pairs a monitoring bean with the exact name it was registered under; unregistering needs
     * that name, and it may carry a suffix.
     */
    public static final class SlaveNodeMonitoringHolder {
        private String beanName;
        private SlaveNodeMonitoring slaveNodeMonitoring;

        public SlaveNodeMonitoringHolder(String beanName, SlaveNodeMonitoring slaveNodeMonitoring) {
            this.beanName = beanName;
            this.slaveNodeMonitoring = slaveNodeMonitoring;
        }

        public String getBeanName() {
            return beanName;
        }

        public SlaveNodeMonitoring getSlaveNodeMonitoring() {
            return slaveNodeMonitoring;
        }
    }

    private static SlaveNodeMonitorManager instance;
    /**
     * Passed to the overview bean as the same object, so the overview reflects every later add,
     * move or remove.
     */
    private final Map<String, SlaveNodeMonitoringHolder> monitoringHolders = new HashMap<>();

    private SlaveNodeMonitorManager() {
        // Setup overview MBean
        try {
            // The returned already-registered flag is ignored, so a second JobNodes overview is
            // simply not added.
            JmxTools.addMBeanToJMXMonitoring(new SlaveNodeMonitoringOverview(monitoringHolders), "JobNodes");
        } catch (NotCompliantMBeanException ex) {
            logger.error("Failed to create a valid MBean for slave node monitoring overview.", ex);
        }

        try {
            // A ServiceException from adding the listener or from listing nodes is logged;
            // monitors registered before it stay in place.
            SlaveNodeManagerImpl.getInstance().addListener(this);
            for (Node installedNode : SlaveNodeManagerImpl.getInstance().getInstalledNodes()) {
                registerNodeMonitor(installedNode);
            }
        } catch (ServiceException e) {
            logger.error("Unable to register SlaveNodeManagerImpl listener, will not register any slave nodes", e);
        }
    }

    public synchronized static SlaveNodeMonitorManager getInstance() {
        if (instance == null) {
            instance = new SlaveNodeMonitorManager();
        }
        return instance;
    }

    public synchronized void reportCommunicationFailed(Node node, boolean communicationFailed) {
        if (node != null) {
            // Looked up by GUID; a null node is ignored, and an unknown GUID is only logged.
            final SlaveNodeMonitoringHolder holder = monitoringHolders.get(node.getNodeGuid());
            if (holder != null) {
                holder.getSlaveNodeMonitoring().setCommunicationFailed(communicationFailed);
            } else {
                logger.warn("Missing slave node monitor for node: {}", node);
            }
        }
    }

    @Override
    public synchronized void slaveNodeAdded(Node nodeAdded, CLCServerApplicationSession session) throws ServiceException {
        registerNodeMonitor(nodeAdded);
    }

    @Override
    public synchronized void slaveNodeRemoved(Node nodeRemoved, CLCServerApplicationSession session) throws ServiceException {
        unregisterNodeMonitor(nodeRemoved);
    }

    @Override
    public synchronized void slaveNodeUpdated(Node oldNode, Node updatedNode, CLCServerApplicationSession session) throws ServiceException {
        if (!this.monitoringHolders.containsKey(oldNode.getNodeGuid())) {
            logger.warn("Untracked slave node has been updated: {}", oldNode);
        } else {
            boolean updateMonitoring = true;
            // A new display name means a new bean name, so the bean is registered again under the
            // new name; registerNodeMonitor keys it by the updated GUID, which also covers a GUID
            // change made at the same time.
            if (!oldNode.getDisplayName().equals(updatedNode.getDisplayName())) {
                logger.info("Node display name has been changed from '{}' to '{}', updating JMX monitor", oldNode.getDisplayName(), updatedNode.getDisplayName());
                // Remove old monitor
                unregisterNodeMonitor(oldNode);
                // Add new monitor
                updateMonitoring = registerNodeMonitor(updatedNode);
            } else if (!oldNode.getNodeGuid().equals(updatedNode.getNodeGuid())) {
                // Move SlaveNodeMonitoringHolder
                this.monitoringHolders.put(updatedNode.getNodeGuid(), this.monitoringHolders.get(oldNode.getNodeGuid()));
                // Runs after the put, so the holder is moved to the new GUID rather than lost.
                this.monitoringHolders.remove(oldNode.getNodeGuid());
            }
            // false only when registration of the renamed bean failed; then no holder exists for
            // the updated GUID, so the refresh is skipped.
            if (updateMonitoring) {
                // Swaps in the updated node so the host and port attributes report its current
                // values.
                this.monitoringHolders.get(updatedNode.getNodeGuid()).getSlaveNodeMonitoring().setNode(updatedNode);
            }
        }
    }

    @Override
    public void slaveNodeManagerUpdated(CLCServerApplicationSession session) throws ServiceException {
        // Ignore these updates
    }

    private boolean registerNodeMonitor(Node slaveNode) {
        // A duplicate GUID returns true without adding a second bean, so slaveNodeUpdated still
        // refreshes the existing holder.
        if (this.monitoringHolders.containsKey(slaveNode.getNodeGuid())) {
            logger.warn("A monitoring bean is already registrated for this node GUID. Node: " + slaveNode);
            return true;
        }

        final SlaveNodeMonitoring monitoring = new SlaveNodeMonitoring(slaveNode);
        final String baseName = JmxTools.removeIllegalCharactersFromObjectName(slaveNode.getDisplayName());

        try {
            String beanName;
            int index = 0;
            boolean tryAgain;
            // Add a numeric suffix until a bean name is found that is not already registered
            do {
                // Example: if "Node A" is taken, "Node A-1" is tried, then "Node A-2", until
                // addMBeanToJMXMonitoring reports the name free.
                beanName = baseName + (index == 0 ? "" : "-" + index);
                // A name error that JmxTools logs returns false and also ends the loop.
                tryAgain = JmxTools.addMBeanToJMXMonitoring(monitoring, "JobNodes", beanName);
                if (tryAgain) {
                    index++;
                }
            } while (tryAgain);

            final SlaveNodeMonitoringHolder holder = new SlaveNodeMonitoringHolder(beanName, monitoring);
            // Stored only once a bean name has been settled.
            this.monitoringHolders.put(slaveNode.getNodeGuid(), holder);
        } catch (NotCompliantMBeanException ex) {
            logger.error("Unable to register \"{}\" to the MBean server for node: {}", monitoring, slaveNode, ex);
            // false tells slaveNodeUpdated not to refresh a holder that does not exist.
            return false;
        }
        return true;
    }

    private void unregisterNodeMonitor(Node slaveNode) {
        final SlaveNodeMonitoringHolder holder = this.monitoringHolders.get(slaveNode.getNodeGuid());
        if (holder != null) {
            // Uses the stored bean name, including any suffix, rather than the node's current
            // display name.
            JmxTools.unregisterMXBean("JobNodes", holder.getBeanName());
            this.monitoringHolders.remove(slaveNode.getNodeGuid());
        } else {
            logger.warn("Tried to unregister a node that has not yet been registrated. Node: {}", slaveNode);
        }
    }
}
