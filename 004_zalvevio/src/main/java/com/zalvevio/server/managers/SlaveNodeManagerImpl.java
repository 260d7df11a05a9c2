/*
 * Keeps this server's cluster configuration (its role as single server, master or execution node,
 * its master node entry and its slave nodes) and pushes changes out to remote nodes over
 * ThinFacade connections. The single instance, made lazily by getInstance, registers a cluster
 * listener and one listener per other configuration module with ServerConfigurationHelper, and
 * also adds itself as its own SlaveNodeManagerListener. When the cluster configuration changes,
 * the cluster listener checks the node limit and master settings, swaps in the new configuration,
 * and fires removed, updated and added events whose handlers here set the state of remote nodes.
 * When any other module changes while this server is a master, that module's configuration is
 * copied to every installed slave in parallel on a cached thread pool.
 */
package com.zalvevio.server.managers;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.exceptions.IncompatibleSoapApiException;
import com.zalvevio.client.thin.model.exceptions.MasterNodeNotConfigured;
import com.zalvevio.client.thin.model.exceptions.RemoteJobNodeConfigurationException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.cluster.SlaveNodeManager;
import com.zalvevio.server.model.cluster.SlaveNodeManagerListener;
import com.zalvevio.server.services.remote.ServicePortFactory;
import com.zalvevio.server.services.remote.ThinFacade;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;

public class SlaveNodeManagerImpl implements SlaveNodeManager, SlaveNodeManagerListener
{
    /**
     * Created once by getInstance, which is synchronized so concurrent first calls cannot build
     * two managers.
     */
    private static SlaveNodeManager instance;
    /**
     * Replaced as a whole by applyClusterConfiguration; its slave list is rewritten to hold
     * exactly the nodes in nodesByGuid.
     */
    private SlaveNodeManagerConfiguration configuration;
    /**
     * Keyed by node GUID, so a later node with a repeated GUID overwrites the earlier one and
     * duplicates collapse to a single entry.
     */
    private Map<String,Node> nodesByGuid;
    /**
     * The notify methods iterate over a copy, so a listener may add or remove listeners while it
     * is being called without a ConcurrentModificationException.
     */
    private ArrayList<SlaveNodeManagerListener> listeners;
    /**
     * Used only by the module listeners to run the pushes to all slaves at once.
     */
    private ExecutorService executor; 


    private static final Logger logger = ClcLogger.getLogger(ClcLogger.LifeCycle, SlaveNodeManager.class);

    private SlaveNodeManagerImpl() throws ServiceException
    {
    	ServerConfigurationChangeListener clusterListener = createClusterListener();
    	
        // Register for configuration changes
        ServerConfigurationHelper.getHelper().addListener(clusterListener);
    	
        ServerConfigurationHelper.getHelper().setObserverOwner(clusterListener);
        registerModuleListeners();
    	
        // Must exist before addListener(this) below; applyClusterConfiguration does not touch it,
        // so creating it here is early enough.
        listeners = new ArrayList<SlaveNodeManagerListener>();
        // The stored cluster configuration is applied directly rather than through the listener,
        // so start-up fires no added, removed or updated events.
        SlaveNodeManagerConfiguration clusterConfiguration = (SlaveNodeManagerConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_CLUSTER);
        applyClusterConfiguration(clusterConfiguration);
        addListener(this);

        executor = Executors.newCachedThreadPool();
    }

	private void registerModuleListeners() 
	{
		ServerConfigurationModule[] modules = ServerConfigurationModule.values();
    	for (int i = 0; i < modules.length; i++) 
    	{
    		// The cluster module is skipped because createClusterListener already handles it;
    		// every other module gets a listener that forwards its changes to slaves.
    		if(!modules[i].equals(ServerConfigurationModule.SUBSYSTEM_CLUSTER))
    		{
    			ServerConfigurationChangeListener listener = createModuleListener(modules[i]);
				ServerConfigurationHelper.getHelper().addListener(listener);
    		}
		}
	}

	private void applyClusterConfiguration(SlaveNodeManagerConfiguration clusterConfiguration) 
	{
		// The object passed in becomes the live configuration and is modified below.
		this.configuration = clusterConfiguration;		
		
        nodesByGuid = indexNodesByGuid(configuration.getSlavenodes());
        // The slave list is replaced by the map's values, so duplicates are gone and the order
        // follows HashMap iteration rather than the input order.
        configuration.setSlavenodes(new ArrayList<Node>(nodesByGuid.values()));
        
        applyMaxProcessorCount();         
	}

	private void applyMaxProcessorCount() 
	{
		// A master or single server takes its processor limit from the master node entry, an
		// execution node from its own thisNode entry (see getThisNode).
		Platform.setConfiguredMaxProcessorCount(getThisNode().getMaxProcessorCount());
	}

	private Map<String, Node> indexNodesByGuid(List<Node> nodeList) 
	{
		// A null list yields an empty map, so nodesByGuid is never null after
		// applyClusterConfiguration.
		if (nodeList == null) 
		{
			return new HashMap<String, Node>();
		}
		
		Map<String, Node> reValue = new HashMap<String, Node>(nodeList.size());
		for (Node node : nodeList) 
		{
			// Example: nodes A, B, A2 where A2 shares A's GUID give two entries, B and A2.
			reValue.put(node.getNodeGuid(), node);
		}
		return reValue;
	}

	private ServerConfigurationChangeListener createModuleListener(final ServerConfigurationModule configurationModule) 
	{		
		return new ServerConfigurationChangeListener() 
        {
        	
			@Override
			public void serverConfigurationChangeFailed(
					ServerConfiguration oldConfiguration,
					ServerConfiguration newConfiguration,
					CLCServerApplicationSession changedBy) 
			{
		    	// Recovery replays the old configuration as the new one, so the slaves are pushed
		    	// back to the previous settings.
		    	logger.info("SlaveNodeManagerImpl: serverConfigurationChangeFailed - reverting to old configuration for {}", oldConfiguration.getModuleType());
				try
				{
					serverConfigurationChange(oldConfiguration, oldConfiguration, changedBy);
				}
				catch (ServiceException e)
				{				
					e.printStackTrace();
				}
			}
			
			@Override
			public void serverConfigurationChange(final ServerConfiguration oldConfiguration, final ServerConfiguration newConfiguration, final CLCServerApplicationSession changedBy) throws ServiceException {
				// Only a master forwards module changes; single servers and execution nodes ignore
				// them.
				ServerState serverState = getServerState();
				if (serverState.equals(ServerState.MASTER_NODE)) 
				{					
					List<Node> slaveNodes = getInstalledNodes();
					// One task per slave; each task opens its own facade connection through
					// pushConfigurationToNode.
					Collection<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
					for (final Node slaveNode : slaveNodes) {
						tasks.add(new Callable<Object>() {
							@Override
							public Object call() throws ServiceException {
								pushConfigurationToNode(slaveNode, newConfiguration, changedBy);
								return null;
							}
						});
					}
					
					// Execute all changes, and block until all slaves have been updated or an error occurs
					try {
						// invokeAll returns after every task has finished, so every slave is
						// attempted; the futures are then read in slave-list order and the first
						// failure found is rethrown, so errors from later slaves are not reported.
						for (Future<Object> future : executor.invokeAll(tasks)) {
							try {
								future.get();
							}
							catch (ExecutionException e) 
							{
								// A ServiceException is rethrown as is so it keeps the host and
								// port that pushConfigurationToNode wrote into its message; any
								// other cause is wrapped.
								if(e.getCause() instanceof ServiceException)
									throw (ServiceException)e.getCause();
								throw new ServiceException(e.getCause());
							}
						}
					}
					catch (InterruptedException e) {
						// An interrupted wait is reported as a failed change instead of being
						// lost.
						throw new ServiceException(e);
					}					
				}
			}

			@Override
			public ServerConfigurationModule getCallBackModuleOfInterest() 
			{
				return configurationModule;
			}
		};
	}
    
    private ServerConfigurationChangeListener createClusterListener() 
	{		
		return new ServerConfigurationChangeListener() 
        {
        	
			@Override
			public void serverConfigurationChangeFailed(
					ServerConfiguration oldConfiguration,
					ServerConfiguration newConfiguration,
					CLCServerApplicationSession changedBy) 
			{
		    	logger.info("SlaveNodeManagerImpl: serverConfigurationChangeFailed - reverting to old Cluster configuration");
				try
				{
					// Runs the change with the current stored configuration as old and the earlier
					// one as new, so the manager moves back to the earlier settings and fires
					// events for the difference.
					serverConfigurationChange(configuration, oldConfiguration, changedBy);
				}
				catch (ServiceException e)
				{				
					e.printStackTrace();
				}
			}
			
			@Override
			public void serverConfigurationChange(ServerConfiguration oldConfiguration, ServerConfiguration newConfiguration,final CLCServerApplicationSession changedBy) throws ServiceException {
				SlaveNodeManagerConfiguration newClusterConfiguration = (SlaveNodeManagerConfiguration)newConfiguration;
				SlaveNodeManagerConfiguration oldClusterConfiguration = (SlaveNodeManagerConfiguration)oldConfiguration;
				
				LmxCenter lim = null;
				try
				{
					lim = LmxCenter.getInstance();
				}
				catch (Exception e)
				{
					// The failure is only logged and the node limit check below is skipped.
					logger.warn("Unable to fetch LmxCenter", e);
				}
				// In case of a fail in setup for some reason we can't fetch the LM
				// don't try to validate nodes AND allow any number of slave nodes
				if(lim != null)
				{
					int maxSlaves = lim.getAllowedNumberOfJobNodes();
					// Example: with 2 allowed job nodes, a configuration listing 3 slaves is
					// rejected while one listing 2 passes.
					if(maxSlaves < newClusterConfiguration.getSlavenodes().size())
					{
						throw new ServiceException("Maximum number of job nodes exceeded. Allowed number of nodes: "+maxSlaves+", you tried to attach: "+newClusterConfiguration.getSlavenodes().size());
					}
				}
				
				if(newClusterConfiguration.getServerState() == ServerState.MASTER_NODE)
				{
					// The master node entry carries this server's own host and port; it is what
					// setNodeState and propagateMasterNode hand to slaves as their master.
					String jobNodeAddress = newClusterConfiguration.getMasterNode().getServiceHost();
					String jobNodePort = newClusterConfiguration.getMasterNode().getServicePort();
					
					if(StringTools.isEmptyOrNull(jobNodeAddress) || StringTools.isEmptyOrNull(jobNodePort))
					{
						throw new MasterNodeNotConfigured("Hostname and port must be configured for the server before it can be set to \"Master node\"");
					}
				}
					
				// Compared against the stored configuration, not oldConfiguration; the checks
				// above run first, so even an unchanged configuration is rejected if it breaks the
				// limit or lacks a master address.
				if(configuration.equals(newClusterConfiguration))
				{
					// Nothing really changed
					return;
				}
				
				if (oldClusterConfiguration == null) 
				{
					oldClusterConfiguration = configuration;
				}
				// Copied before applyClusterConfiguration replaces nodesByGuid, because the events
				// below are worked out by comparing against the previous node set.
				Map<String, Node> oldNodesByGuid = new HashMap<String,Node>(nodesByGuid);
				
				applyClusterConfiguration(newClusterConfiguration);
				// Sent only to the slaves known before the change; newly added slaves get the new
				// master through slaveNodeAdded, which reads getMasterNode after the new
				// configuration is applied.
				if(!oldClusterConfiguration.getMasterNode().equals(newClusterConfiguration.getMasterNode()))
				{
					propagateMasterNode(newClusterConfiguration.getMasterNode(), oldNodesByGuid.values(), changedBy);
				}
				
				ServerState newServerState = newClusterConfiguration.getServerState();
				ServerState oldServerState = oldClusterConfiguration.getServerState();
				boolean masterNodeMode = false;
				// Only the single server to master transition sets this; a server that was already
				// master does not re-add unchanged nodes.
				if (oldServerState.equals(ServerState.SINGLE_SERVER)
						&& newServerState.equals(ServerState.MASTER_NODE)) 
				{
					masterNodeMode = true;
				}
				
				// Runs before any per-node event; this class's own handler does nothing.
				notifyManagerUpdated(changedBy);

        		// Inform all listeners about the update
				Map<String, Node> newNodesByGuid = indexNodesByGuid(newClusterConfiguration.getSlavenodes());
				for (Map.Entry<String, Node> oldEntry : oldNodesByGuid.entrySet()) 
				{
					// Report nodes which are missing in the new configuration as removed
					if (!newNodesByGuid.containsKey(oldEntry.getKey())) 
					{
						notifySlaveNodeRemoved(oldNodesByGuid.get(oldEntry.getKey()), changedBy);
					}
				}
				
				// Report new slave nodes
				List<Node> slaveNodeList = newClusterConfiguration.getSlavenodes();
				if (slaveNodeList != null) 
				{
					for (Node newNode : slaveNodeList) 
					{
						if (oldNodesByGuid.containsKey(newNode.getNodeGuid())) 
						{
							Node oldNode = oldNodesByGuid.get(newNode.getNodeGuid());
							// An unchanged node triggers no event, except on promotion to master,
							// where slaveNodeAdded is called directly on this object only, not on
							// the other listeners, so each existing slave becomes an execution
							// node.
							if (oldNode.equals(newNode)) 
							{
								if (masterNodeMode) 
								{
									slaveNodeAdded(newNode, changedBy);
								}
							}
							else 
							{
								// Same GUID with different settings; the handler here decides from
								// host, port and capacity what to push.
								notifySlaveNodeUpdated(oldNode, newNode, changedBy);
							}
						}
						else {
							// A GUID not seen before counts as an added node.
							notifySlaveNodeAdded(newNode, changedBy);
						}
					}
				}
			}
			
			private void notifySlaveNodeRemoved(Node removedNode, CLCServerApplicationSession changedBy) throws ServiceException 
			{
        		for (SlaveNodeManagerListener slaveNodeManagerListener : new ArrayList<SlaveNodeManagerListener>(listeners)) 
        		{
        			slaveNodeManagerListener.slaveNodeRemoved(removedNode, changedBy);
				}
			}

			private void notifySlaveNodeUpdated(Node oldNode, Node newNode, CLCServerApplicationSession changedBy) throws ServiceException 
			{
        		for (SlaveNodeManagerListener slaveNodeManagerListener : new ArrayList<SlaveNodeManagerListener>(listeners)) 
        		{
        			slaveNodeManagerListener.slaveNodeUpdated(oldNode,newNode, changedBy);
				}				
			}

			private void notifySlaveNodeAdded(Node newNode, CLCServerApplicationSession changedBy) throws ServiceException 
			{
				for (SlaveNodeManagerListener slaveNodeManagerListener : new ArrayList<SlaveNodeManagerListener>(listeners)) 
        		{
        			slaveNodeManagerListener.slaveNodeAdded(newNode, changedBy);
				}
			}

			@Override
			public ServerConfigurationModule getCallBackModuleOfInterest() 
			{
				return ServerConfigurationModule.SUBSYSTEM_CLUSTER;
			}
		};
	}
    
    
    private void propagateMasterNode(Node newMasterNode, Collection<Node> slaveNodes, CLCServerApplicationSession changedBy) throws ServiceException
    {
    	// Runs one slave at a time; the first failure ends the loop and later slaves are not
    	// updated.
    	for(Node slave : slaveNodes)
    	{
    		updateRemoteNodeConfig(slave, newMasterNode, changedBy);
    	}
    }
    
    private void updateRemoteNodeConfig(Node slavenode, Node masterNode, CLCServerApplicationSession changedBy) throws ServiceException
    {
        ThinFacade thinFacade = null;
        try
        {
            thinFacade = ServicePortFactory.createServiceFacade(
				  	slavenode.getServiceHost(),
			        slavenode.getServicePort(),
			        changedBy.getUsername(),
			        new String(changedBy.getPassword()));
	        // The remote cluster configuration is read first so that fields this code does not set
	        // are written back unchanged.
	        SlaveNodeManagerConfiguration slaveConfig = (SlaveNodeManagerConfiguration) thinFacade.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_CLUSTER);
	        
	        // Runs before anything is written, so a rejected node is left untouched.
	        validateJobNode(slavenode,slaveConfig,changedBy);
	        
	        slaveConfig.setServerState(ServerState.EXECUTION_NODE);
	        assignMasterNode(slaveConfig, masterNode);	    
		
        	thinFacade.setServerConfiguration(slaveConfig);
        	
        	thinFacade.logout();
        }
        catch (ServiceException e) 
        {        	
        	// wrap exceptions with more specific information.
        	throw new RemoteJobNodeConfigurationException(e,slavenode);
		}
        finally
        {
			if(thinFacade != null)
			{
				thinFacade.logout();
			}
        }
    }
    
    /*
     * Checks that the job nodes relation to the master node is valid.
     * Checks that a server being considered as a job node is not the
     * master node itself and is not already a master node. 
     */
    private void validateJobNode(Node slavenode, SlaveNodeManagerConfiguration slaveNodeConfig,CLCServerApplicationSession changedBy)  throws RemoteJobNodeConfigurationException
    {
    	// Comparing resolved addresses lets a host name and its numeric address count as the same
    	// machine; the local side comes from the server name and port the session last used.
    	String ip = resolveHostAddress(slavenode.getServiceHost());    	
    	String port = slavenode.getServicePort();
    	
    	String localIp = resolveHostAddress(changedBy.getLastServerName());
    	String localPort = Integer.toString(changedBy.getLastServerPort());
    	
    	// Example: a slave on port 8080 that resolves to the same address as the session's server
    	// on port 8080 is rejected; the same address on port 8081 passes.
    	if(port != null && port.equals(localPort) && ip != null && ip.equals(localIp))
    	{
    		throw new RemoteJobNodeConfigurationException("It seems that the job node you are attaching is the same as the master node.\n" +
    				"To prevent cyclic dependencies please choose another job node.");
    	}
    	
    	if(slaveNodeConfig.getServerState().equals(ServerState.MASTER_NODE))
    	{
    		throw new RemoteJobNodeConfigurationException("The node you are trying to configure as a jobnode, is already a Master node. \n" +
    				"To prevent cyclic dependencies please choose another job node or configure this node manually.");
    	}    
    }
    
    private String resolveHostAddress(String host)
	{
    	String reValue = "";
    	
		try 
		{
			// Any lookup failure leaves the initial empty string in place, so callers always get a
			// String and never an exception.
			reValue = InetAddress.getByName(host).getHostAddress();
		} 
		catch (Exception e) 
		{
			// host is not resolved
		}
		
		return reValue;
	}

    protected void updateOtherConfigurationsOnNewNode(Node slaveNode,CLCServerApplicationSession changedBy) throws ServiceException
    {
        ThinFacade thinFacade = null;
        try
        {
            thinFacade = ServicePortFactory.createServiceFacade(
				  	slaveNode.getServiceHost(),
			        slaveNode.getServicePort(),
			        changedBy.getUsername(),
			        new String(changedBy.getPassword()));

        	// Uses one connection for all modules; each non-cluster module's current local
        	// configuration is pushed in enum order, and the first failure stops the rest.
        	ServerConfigurationModule[] modules = ServerConfigurationModule.values();
        	for (int i = 0; i < modules.length; i++) 
        	{
        		if(modules[i].equals(ServerConfigurationModule.SUBSYSTEM_CLUSTER))
        		{
        			continue;
        		}
        		
        		ServerConfiguration serverConfig = ServerConfigurationHelper.getServerConfiguration(modules[i]);
        		pushConfiguration(serverConfig, thinFacade);
        	}
        }
        catch (ServiceException e) 
        {
        	
        	// Any failure, including one from a push after the connection was made, is logged and
        	// rethrown wrapped with the slave's host and port.
        	logger.error("Unable to get facade on slave node with host '{}' and port '{}'", slaveNode.getServiceHost(), slaveNode.getServicePort());
        	// wrap exceptions with more specific information.
        	throw new ServiceException("Failed to update configuration on slave node with host '" + slaveNode.getServiceHost() + "' and port '" + slaveNode.getServicePort() + ". Please ensure that all slave nodes are running.", e);
		}
        finally
        {
			if(thinFacade != null)
			{
				thinFacade.logout();
			}
        }
    }



    /**
     * Returns a SlaveNodeManager instance
     * @return the singleton instance
     * @throws ServiceException 
     */
    public static synchronized SlaveNodeManager getInstance() throws ServiceException
    {
        try {
            // If the constructor throws, instance stays null, so the next call tries again.
            if (instance == null)
            {
                instance = new SlaveNodeManagerImpl();
            }
        }
        catch (ServiceException se) {
            throw se;
        }

        return instance;
    }


	@Override
	public void addListener(SlaveNodeManagerListener listener) {
		// No duplicate check; a listener added twice receives every event twice.
		listeners.add(listener);
	}


	/**
	 * Returns all configured nodes
	 * @return list of nodes or empty list if no nodes are configured
	 */
	@Override
	public List<Node> getInstalledNodes()
	{
		// Returns a fresh list, so callers may change it; findAcceptingNodeAmongConfigured relies
		// on this when it adds this server's own node.
		return new ArrayList<Node>(nodesByGuid.values());
	}

	@Override
	public ServerState getServerState() {
		return configuration.getServerState();
	}

	private void notifyManagerUpdated(CLCServerApplicationSession changedBy) throws ServiceException  {
		for (SlaveNodeManagerListener slaveNodeManagerListener : new ArrayList<SlaveNodeManagerListener>(listeners)) {
			slaveNodeManagerListener.slaveNodeManagerUpdated(changedBy);
		}
	}


	@Override
	public void removeListener(SlaveNodeManagerListener listener) {
		listeners.remove(listener);		
	}


	@Override
	public Node findAcceptingNodeAmongList(Collection<Node> slaves, String commandId) 
	{
		// Returns the first accepting node in the collection's iteration order, or null when none
		// accepts or the collection is empty.
		for (Node slaveNode : slaves) 
		{											
			if(nodeAcceptsCommand(slaveNode, commandId))
			{
				return slaveNode;
			}										
		}
		return null;
	}




	@Override
	public Node getNode(String nodeGuid) 
	{		
		// Returns null for an unknown GUID.
		return nodesByGuid.get(nodeGuid);
	}




	@Override
	public boolean nodeAcceptsCommand(Node slaveNode, String command) 
	{
			// Nodes without command restrictions accept every command
			if(slaveNode.isSupportedCommandIdsEnabled())
			{						
				// Example: with restrictions enabled and ids "a" and "b", command "b" is accepted
				// and "c" is not; with restrictions enabled and no ids, nothing is accepted.
				for(String id : (List<String>) (List) slaveNode.getSupportedCommandIds())
				{
					if(id.equals(command))
					{
						return true;
					}
				}			
			}
			else
			{
				return true;
			}
		return false;
	}

	private void pushConfigurationToNode(Node node, ServerConfiguration serverConfiguration, CLCServerApplicationSession changedBy) throws ServiceException
	{
		// Push a single module configuration to the thinFacade on the slave node
        ThinFacade thinFacade = null;
        try
        {
            thinFacade = ServicePortFactory.createServiceFacade(
            		node.getServiceHost(),
            		node.getServicePort(),
			        changedBy.getUsername(),
			        new String(
			        changedBy.getPassword()));
            
            pushConfiguration(serverConfiguration, thinFacade);
            
        }
        catch (ServiceException e) 
        {
        	// The same exception object gets a new message with host and port and is rethrown, so
        	// the module listener can pass it on without wrapping.
        	logger.error("Unable to set configuration (of type {}) on slave node with host '{}' and port '{}'", serverConfiguration.getClass().getName(), node.getServiceHost(), node.getServicePort(), e);
        	// wrap exceptions with more specific information.
        	e.setMessage("Failed to update configuration on slave node with host '" + node.getServiceHost() + "' and port '" + node.getServicePort() + "' (" + e.getMessage() + "). Please ensure that all slave nodes are running.");
        	throw e;
		}
        finally
        {
			if(thinFacade != null)
			{
				thinFacade.logout();
			}
        }
	}
	
	private void pushConfiguration(ServerConfiguration serverConfiguration, ThinFacade thinFacade) throws ServiceException 
	{
    	thinFacade.setServerConfiguration(serverConfiguration);
	}


	private void setNodeState(Node node, ServerState nodeState, CLCServerApplicationSession changedBy, boolean ignoreIfNotPossible) throws ServiceException
    {
        ThinFacade thinFacade = null;
        try
        {
            thinFacade = ServicePortFactory.createServiceFacade(
				  	node.getServiceHost(),
			        node.getServicePort(),
			        changedBy.getUsername(),
			        new String(changedBy.getPassword()));
	        // Reads the remote cluster configuration, validates the node, then sets its state and
	        // thisNode to the node as this master knows it, including its capacity limits.
	        SlaveNodeManagerConfiguration nodeconfig = (SlaveNodeManagerConfiguration) thinFacade.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_CLUSTER);
	        validateJobNode(node, nodeconfig, changedBy);
	        nodeconfig.setServerState(nodeState);
	        nodeconfig.setThisNode(node);
	        
	        if(nodeState.equals(ServerState.EXECUTION_NODE))
	        {
	        	// An execution node gets this server's master entry and keeps no slaves of its
	        	// own.
	        	assignMasterNode(nodeconfig, getMasterNode());
	        	nodeconfig.getSlavenodes().clear();
	        }
	        else if(nodeState.equals(ServerState.SINGLE_SERVER))
	        {
	        	// A blank Node replaces the master entry when the remote node goes back to single
	        	// server.
	        	assignMasterNode(nodeconfig, new Node());
	        }
			thinFacade.setServerConfiguration(nodeconfig);
        }
        catch (RemoteJobNodeConfigurationException e) 
        {
        	// Validation failures are swallowed only when the caller passes ignoreIfNotPossible.
        	if(!ignoreIfNotPossible)
        		throw e;
        }
        catch(ServiceException se)
        {
        	// Demotion never fails on connection or remote errors; they are only logged, so an
        	// offline node can still be removed. Otherwise an IncompatibleSoapApiException passes
        	// through unwrapped and other errors are wrapped with the node.
        	if(nodeState.equals(ServerState.SINGLE_SERVER))
        	{
        		logger.info("Could not set state of Job node on host: {}, port: {}", node.getServiceHost(), node.getServicePort(), se);
        	}
        	else if(!ignoreIfNotPossible)
        	{
        		if(se instanceof IncompatibleSoapApiException)
        		{
        			throw se;
        		}
        		throw new RemoteJobNodeConfigurationException(se,node);
        	}
        }
        finally
        {
			if(thinFacade != null)
			{
				thinFacade.logout();
			}
        }
    }


	private void assignMasterNode(SlaveNodeManagerConfiguration nodeconfig, Node node) 
	{
		nodeconfig.setMasterNode(node);
	}


	@Override
	public void slaveNodeAdded(Node slaveNode,CLCServerApplicationSession changedBy)  throws ServiceException {		
		// The state is set first; if that fails, the other module configurations are not pushed.
		setNodeState(slaveNode, ServerState.EXECUTION_NODE, changedBy, false);
		
		updateOtherConfigurationsOnNewNode(slaveNode,changedBy);
	}


	@Override
	public void slaveNodeManagerUpdated(CLCServerApplicationSession changedBy) throws ServiceException {
	}


	@Override
	public void slaveNodeRemoved(Node slaveNode,
			CLCServerApplicationSession changedBy) throws ServiceException {

    	// ignoreIfNotPossible is true, so a failed validation does not stop the removal.
    	setNodeState(slaveNode,ServerState.SINGLE_SERVER, changedBy, true);
	}


	@Override
	public void slaveNodeUpdated(Node oldNode, Node newNode,
			CLCServerApplicationSession changedBy) throws ServiceException {
		
		// Host and port are compared as one concatenated string; a move to another host or port is
		// treated as removing the old node and adding the new one.
		String oldHostAndPort = oldNode.getServiceHost()+oldNode.getServicePort();
		String newHostAndPort = newNode.getServiceHost()+newNode.getServicePort();
		if(!oldHostAndPort.equals(newHostAndPort))
		{
			setNodeState(oldNode, ServerState.SINGLE_SERVER, changedBy, false);
			
			slaveNodeAdded(newNode, changedBy);
			return;
		}
 		// Only a change to processor count or concurrent job limit re-sends the execution state,
 		// so the remote thisNode gets the new limits; other differences make no remote call.
 		if(oldNode.getMaxProcessorCount() != newNode.getMaxProcessorCount() || oldNode.getMaxConcurrentJobsOnNode() != newNode.getMaxConcurrentJobsOnNode())
 		{
			setNodeState(newNode, ServerState.EXECUTION_NODE, changedBy, false);
 		}
		
	}




	@Override
	public Node getMasterNode() 
	{
		return configuration.getMasterNode();
	}




	@Override
	public Node getThisNode()
	{
		// An execution node reports its own entry; a master or single server reports the master
		// node entry.
		if(configuration.getServerState().equals(ServerState.EXECUTION_NODE))
		{
			return configuration.getThisNode();
		}
		
		return configuration.getMasterNode();
	}




	@Override
	public Node findAcceptingNodeAmongConfigured(String commandId) 
	{		
    	List<Node> slaves = getInstalledNodes();
    	// Only a single server adds itself as a candidate; a master searches its slaves only.
    	if(configuration.getServerState() == ServerState.SINGLE_SERVER)
    	{
    		// Include 'this' server to find the best suitable node
    		slaves.add(configuration.getThisNode());
    	}
    		
		return findAcceptingNodeAmongList(slaves, commandId);
	}
}
