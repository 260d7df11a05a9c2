/*
 * Read-only view of a session's user: its user id, admin flag and user metainformation.
 */
package com.zalvevio.server.model;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;

public interface CLCServerSessionAttributes {

	public abstract String getUserId();

	public abstract boolean isAdmin();

	public UserMetainformation getUserMetainformation();

}
