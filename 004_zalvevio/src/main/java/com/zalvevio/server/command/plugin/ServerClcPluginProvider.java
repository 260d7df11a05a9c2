/*
 * Plugin provider that resolves workflow elements and algorithms to plugins by creating a fresh
 * command instance from the server command manager singleton, keyed by the element's command id or
 * the algorithm's class key. getAlgo returns an algorithm only when the created plugin is a
 * ServerAlgoCommand. Unknown command keys and failed instantiations yield null instead of an
 * exception.
 */
package com.zalvevio.server.command.plugin;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.baseimplementation.plugin.BasePluginManager;
import com.zalvevio.client.thin.model.exceptions.CommandInstantiationException;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.server.command.algo.ServerAlgoCommand;
import com.zalvevio.server.managers.ServerCommandManagerImpl;
import com.zalvevio.server.model.command.ServerCommandManager;

public class ServerClcPluginProvider extends BasePluginManager.BaseClcPluginProvider {
	
	private ApplicationContext applicationContext;
	
	private final ServerCommandManager commandManager;
	
	public ServerClcPluginProvider(PluginManager pluginManager, ApplicationContext applicationContext) {
		super(pluginManager);
		this.applicationContext = applicationContext;
		commandManager = ServerCommandManagerImpl.getInstance();
	}
	
	@Override
	public Algo getAlgo(WorkflowElement element) {
		ClcPlugin clcPlugin = getClcPlugin(element);
		if(clcPlugin == null){
			return null;
		}
		if(clcPlugin instanceof ServerAlgoCommand){
			ServerAlgoCommand algoCommand = (ServerAlgoCommand) clcPlugin;
			return algoCommand.getAlgorithm();
		}
		return null;
	}

	@Override
	public ClcPlugin getClcPlugin(WorkflowElement element) {
		// A null element is a caller error, while an element with an empty command id simply has
		// no plugin.
		if(element == null){
			throw new IllegalArgumentException("Element cannot be null");
		}
		String commandId = element.getCommandId();
		if(Null.isEmpty(commandId)){
			return null;
		}
		return createPluginInstance(commandId);
	}

	@Override
	public ClcPlugin getClcPlugin(Algo algo) {
		return createPluginInstance(algo.getClassKey());
	}
	
	private ClcPlugin createPluginInstance(String commandKey){
		// Guards against the singleton lookup in the constructor having returned null.
		if(commandManager == null){
			throw new IllegalStateException("Provider not properly initializer. Manager cannot be null.");
		}
		try {
			// Each call creates a new instance bound to the stored application context; not-found
			// and instantiation failures both map to null, so callers cannot tell them apart.
			return commandManager.createCommandInstance(commandKey, applicationContext);
		} catch (CommandNotFoundException | CommandInstantiationException e) {
			return null;
		}
	}

}
