/*
 * Ties cloud presets to group grants: all of them use the cloud subsystem module, keyed by each
 * preset's own id, and a null preset throws NullPointerException.
 */
package com.zalvevio.client.thin.helper;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cloud.CloudPreset;

public class CloudPresetGrantId {

	public static ServerConfigurationModule getModule() {
		return ServerConfigurationModule.SUBSYSTEM_CLOUD;
	}
	
	public static String getModuleGrantedGroupsId(CloudPreset preset) {
		return preset.getId();
	}
}
