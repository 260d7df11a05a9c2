package com.zalvevio.server.managers;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Spreads string keys over the workflow configuration modules by hash code.
 */
public class WorkflowConfigurationHasher {

	private List<ServerConfigurationModule> workflowModules;

	/**
	 * Collects all <code>ServerConfigurationModule</code>s whose implementing class
	 * is a {@link WorkflowConfiguration}.
	 */
	public WorkflowConfigurationHasher() {
		workflowModules = loadWorkflowModules();
	}
	
	/**
	 * Keeps enum declaration order, so a key maps to the same module as long as the enum and its
	 * implementing classes are unchanged.
	 */
	private List<ServerConfigurationModule> loadWorkflowModules() {
		ArrayList<ServerConfigurationModule> temp = new ArrayList<ServerConfigurationModule>();
		ServerConfigurationModule[] modules = ServerConfigurationModule.values();
		for (int i = 0; i <  modules.length; i++) {
			ServerConfigurationModule module = modules[i];
			Class<?> implClass = module.getImplementingClass();
			if (WorkflowConfiguration.class.isAssignableFrom(implClass)) {
				temp.add(module);
			}
		}
		return temp;
	}
	
	/**
	 * @return a list of all workflow configuration modules in this <code>WorkflowConfigurationHasher</code>
	 */
	public List<ServerConfigurationModule> getWorkflowConfigurationModules() {
		return workflowModules;
	}
	
	/**
	 * Uses <code>String.hashCode()</code> to find a suitable 
	 * module for the given key.
	 * 
	 * @param key
	 * 			A key <code>String</code>
	 * @return
	 * 			<code>ServerConfigurationModule</code>
	 */
	private ServerConfigurationModule getModuleForKey(String key) {
		// The mask clears the sign bit, so the remainder is never negative. A hash of -7 becomes
		// 2147483641, which is index 1 for three modules. With no workflow modules the modulo
		// throws ArithmeticException, and a null key throws NullPointerException.
		int hash = (key.hashCode() & Integer.MAX_VALUE) % workflowModules.size();
		return workflowModules.get(hash);
	}	
	
	/**
	 *  Returns a workflow <code>ServerConfigurationModule</code> fitting for the given key.
	 * 
	 * @param key
	 * 			A key <code>String</code>
	 * @return
	 * 			<code>ServerConfigurationModule</code> for the key
	 */
	public ServerConfigurationModule getWorkflowConfigurationModule(String key) {
		return getModuleForKey(key);
	}
}
