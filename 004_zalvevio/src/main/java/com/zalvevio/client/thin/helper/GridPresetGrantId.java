/*
 * Ties grid presets to group grants: all of them use the grid subsystem module, keyed by preset
 * name rather than by an id.
 */
package com.zalvevio.client.thin.helper;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset;

public class GridPresetGrantId {

	public static ServerConfigurationModule getModule() {
		return ServerConfigurationModule.SUBSYSTEM_GRID;
	}
	
	public static String getModuleGrantedGroupsId(GridPreset preset) {
		return preset.getPresetName();
	}
}
