/*
 * Reacts to main system configuration changes by switching the owning ModelService to the new
 * model configuration and reloading its models with the current index server. Before anything
 * changes, the file system persistence models are checked against safe file locations, and any
 * overlap rejects the change with the collected messages. An unchanged model configuration stops
 * after that check, so models are reset only on a real change. A failed change is rolled back by
 * replaying the previous configuration through the same path.
 */
package com.zalvevio.server.services;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.system.FileSystemPersistenceModelConf;
import com.zalvevio.client.thin.model.admin.configuration.system.ModelConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.managers.SafeFileManager;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.util.ArrayList;
import java.util.List;

class ModelService$3 implements ServerConfigurationChangeListener {

	final ModelService modelService;

	private static final String[] MESSAGES = { decode(""), decode(""), decode("") };
	
	@Override
	public ServerConfigurationModule getCallBackModuleOfInterest() {
		return ServerConfigurationModule.MAIN_SYSTEM;
	}

	@Override
	public void serverConfigurationChange(ServerConfiguration oldConf, ServerConfiguration newConf, CLCServerApplicationSession session) throws ServiceException {
		ServerMainConfiguration newMainConf = (ServerMainConfiguration)newConf;
		ModelConfiguration newModelConf = newMainConf.getModelConfiguration();
		/* first check that we are not trying to switch to a model config that will point to somewhere unsafe*/
		List<String> messageList = new ArrayList();
		List<String> locationList = new ArrayList();
		SafeFileManager sfManager;
			FileSystemPersistenceModelConf[] modelConfs = newModelConf.getFileSystemPersistenceModels();		
			sfManager = SafeFileManager.getInstance();
			// messageList is handed to the check and afterwards joined with single spaces, so
			// entries "a" and "b" become the message "a b".
			boolean overlap = sfManager.hasOverlapWithSafeFileLocation(modelConfs, messageList, locationList);
		if(overlap){
			String message = StringTools.concatenateWithSeparator(" ", messageList.iterator());
			throw new ServiceException(message);
		}
				
		// This runs after the overlap check, so even an unchanged configuration is validated;
		// equals decides whether a reset is needed at all.
		if(modelService.modelConfiguration.equals(newMainConf.getModelConfiguration())) return;
		try {
			// The new configuration is stored before the reset, and it stays stored if the reset
			// or reload throws.
			modelService.modelConfiguration = newMainConf.getModelConfiguration();
			modelService.resetModels();
			ModelService.access$400(modelService, newMainConf.getModelConfiguration(), modelService.indexServer);
		}catch(Exception e){
			e.printStackTrace();
			throw new ServiceException(e.getCause(), MESSAGES[0] + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()) + "" + MESSAGES[1]);
		}
}

	@Override
	public void serverConfigurationChangeFailed(ServerConfiguration oldConf, ServerConfiguration newConf, CLCServerApplicationSession session) {
		try {
			System.out.println(MESSAGES[2]);
			// Replays the previous configuration, which also goes through the overlap check again.
			// The null old argument is never read, and a second failure is only printed.
			serverConfigurationChange(null, oldConf, session);
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}

	ModelService$3(ModelService modelservice)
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
				return 63;
			case 1:
				return 81;
			case 2:
				return 122;
			case 3:
				return 24;
			default:
				return 116;
		}
	}
}
