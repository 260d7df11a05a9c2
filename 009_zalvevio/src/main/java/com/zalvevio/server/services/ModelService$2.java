/*
 * Reacts to cluster subsystem configuration changes by rebuilding the owning ModelService's index
 * server and reloading its models, but only when the cluster server state differs. The comparison
 * uses the cluster configuration currently held by ServerConfigurationHelper, so the
 * old-configuration argument is never read. The index server is built from the new cluster
 * settings and the main system's index server settings. The models are then reset and reloaded
 * with it. A failed change is rolled back by replaying the previous configuration through the same
 * path.
 */
package com.zalvevio.server.services;

import com.zalvevio.api.indexserver.IndexServer;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;

class ModelService$2 implements ServerConfigurationChangeListener {

    final ModelService modelService;

    private static final String[] MESSAGES = { decode(""), decode(""), decode("") };
    
    @Override
    public ServerConfigurationModule getCallBackModuleOfInterest() {
    	return ServerConfigurationModule.SUBSYSTEM_CLUSTER;
    }

    @Override
    public void serverConfigurationChange(ServerConfiguration serverconfiguration, ServerConfiguration newserverconfiguration, CLCServerApplicationSession clcserverapplicationsession) throws ServiceException {
    	// Both casts throw ClassCastException if a configuration of another type arrives.
    	SlaveNodeManagerConfiguration newClusterConf = (SlaveNodeManagerConfiguration) newserverconfiguration;
    	SlaveNodeManagerConfiguration oldClusterConf = (SlaveNodeManagerConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_CLUSTER);
    	if(newClusterConf.getServerState() != oldClusterConf.getServerState()) {
    		ServerConfiguration newServerConf = ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.MAIN_SYSTEM);
    		ServerMainConfiguration newServerMainConf = (ServerMainConfiguration)newServerConf;
    		IndexServer oldIndexServer = modelService.indexServer;
    		try {
    			// The field is assigned before the reset and reload, so a failure in either of
    			// them leaves the new index server stored on the service.
    			modelService.indexServer = ModelService.access$100(modelService, newClusterConf, newServerMainConf.getIndexServerConfiguration());
    			modelService.resetModels();
    			ModelService.access$400(modelService, modelService.modelConfiguration, modelService.indexServer);
    		}catch(Exception e){
    			e.printStackTrace();
    			// The detail text comes from the cause when there is one, so a wrapper around an
    			// exception whose message is "disk full" contributes "disk full"; otherwise the
    			// exception's own message is used.
    			throw new ServiceException(e.getCause(), MESSAGES[2] + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()) + "" + MESSAGES[1]);
    		}
    	}
    }

    @Override
    public void serverConfigurationChangeFailed(ServerConfiguration serverconfiguration, ServerConfiguration newserverconfiguration, CLCServerApplicationSession clcserverapplicationsession) 
    {
		try {
			System.out.println(MESSAGES[0]);
			// Passing the previous configuration as the new one reapplies it. The null is harmless
			// because the old-configuration argument is never read, and a second failure is only
			// printed.
			serverConfigurationChange(null, serverconfiguration, clcserverapplicationsession);
		} catch (ServiceException e) {
			e.printStackTrace();
		}
    }

    ModelService$2(ModelService modelservice)
    {
    	modelService = modelservice;
    }

    // undoes the XOR masking of the message literals
    private static String decode(String masked) {
    	char[] chars = masked.toCharArray();
    	int index = 0;
    	do {
    		chars[index] ^= mask(index);
    		index++;
    	} while (index < chars.length);
    	return new String(chars).intern();
    }

    private static int mask(int index) {
    	switch (index % 5) {
    		case 0:
    			return 5;
    		case 1:
    			return 5;
    		case 2:
    			return 94;
    		case 3:
    			return 69;
    		default:
    			return 12;
    	}
    }
}
