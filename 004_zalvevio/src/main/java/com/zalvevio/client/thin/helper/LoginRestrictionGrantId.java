/*
 * Login restriction grants use the auth subsystem module, and that enum constant's name serves as
 * their single granted-groups id.
 */
package com.zalvevio.client.thin.helper;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;

public class LoginRestrictionGrantId {

	public static ServerConfigurationModule getModule() {
		return ServerConfigurationModule.SUBSYSTEM_AUTH;
	}

	public static String getModuleGrantedGroupsId() {
		return ServerConfigurationModule.SUBSYSTEM_AUTH.name();
	}
}
