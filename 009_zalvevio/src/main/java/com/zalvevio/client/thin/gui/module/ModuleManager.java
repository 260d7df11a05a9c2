/*
 * Keeps one process-wide list of installed modules, made on first use by getInstance and appended
 * to by addModule.
 */
package com.zalvevio.client.thin.gui.module;

import com.zalvevio.client.thin.gui.module.model.Module;

import java.util.ArrayList;
import java.util.List;

public class ModuleManager {
	
	/**
	 * Keeps insertion order and accepts the same module twice.
	 */
	private List<Module> installedModules = new ArrayList();
	
	private static ModuleManager moduleManager;
	
	private ModuleManager(){
		
	}
	
	public static ModuleManager getInstance(){
		if(moduleManager == null)
			moduleManager = new ModuleManager();
		return moduleManager;
	}
	
	
	public void addModule(Module module){
		
	installedModules.add(module);
		
	}
	
	/**
	 * Returns the live list, so callers that change it change the manager's contents.
	 */
	public List<Module> getInstalledModules(){
		return installedModules;
	}

}
