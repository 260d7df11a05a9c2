/*
 * Pushes a changed configuration for one module out to the cluster's installed nodes. A server in
 * the MASTER_NODE state sends the new configuration to each node the manager reports. When
 * SafeFileManager.shortCircuit is set, any server sends, and only to the first node. The failure
 * callback prints a message with the module type and replays the send.
 */
package com.zalvevio.server.managers;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.util.List;

class SlaveNodeManagerImpl$1 implements ServerConfigurationChangeListener {
    /**
     * The module this listener reacts to, fixed at construction and handed back by
     * getCallBackModuleOfInterest so changes can be routed here.
     */
    final ServerConfigurationModule configurationModule;
    final /* synthetic */ SlaveNodeManagerImpl manager;
    /**
     * Built once when the class loads and used as the prefix of the failure printout.
     */
    private static final String FAILURE_MESSAGE = decode("");

    // Reverses the XOR obfuscation of the message text
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters, so index 7 gets key 77 (7 % 5 = 2). Applying
            // the same table twice gives back the input.
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled canonical instance of the resulting text.
        return new String(chars).intern();
    }

    @Override // com.zalvevio.server.configuration.ServerConfigurationChangeListener
    public ServerConfigurationModule getCallBackModuleOfInterest() {
        return this.configurationModule;
    }

    SlaveNodeManagerImpl$1(SlaveNodeManagerImpl manager, ServerConfigurationModule configurationModule) {
        this.manager = manager;
        this.configurationModule = configurationModule;
    }

    @Override // com.zalvevio.server.configuration.ServerConfigurationChangeListener
    public void serverConfigurationChange(ServerConfiguration oldConfiguration, ServerConfiguration newConfiguration, CLCServerApplicationSession session) throws ServiceException {
        // Without the flag, only a master pushes; slave and single servers do nothing.
        if (SafeFileManager.shortCircuit || this.manager.getServerState().equals(ServerState.MASTER_NODE)) {
            List<Node> installedNodes = this.manager.getInstalledNodes();
            for (Node node : installedNodes) {
                this.manager.sendConfigurationToNode(node, newConfiguration, session);
                // With the flag set, only the first node in the list receives the configuration.
                if (SafeFileManager.shortCircuit) {
                    return;
                }
            }
        }
    }

    @Override // com.zalvevio.server.configuration.ServerConfigurationChangeListener
    public void serverConfigurationChangeFailed(ServerConfiguration newConfiguration, ServerConfiguration oldConfiguration, CLCServerApplicationSession session) {
        try {
            System.out.println(FAILURE_MESSAGE + newConfiguration.getModuleType());
            // The new configuration is passed as both old and new, which has no effect here
            // because the change handler reads only the new one.
            serverConfigurationChange(newConfiguration, newConfiguration, session);
        } catch (ServiceException e) {
            // A ServiceException from a send is printed and swallowed, so this callback never
            // throws. Nodes after the failing one are not sent to.
            e.printStackTrace();
        }
    }
}
