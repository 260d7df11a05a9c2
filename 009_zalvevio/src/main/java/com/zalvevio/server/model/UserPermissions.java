/*
 * Holds two independent mutable flags, admin and access, which the constructor sets together and
 * the setters change one at a time; no rule in this class ties one flag to the other.
 */
package com.zalvevio.server.model;

public class UserPermissions {

	private boolean admin; 
	private boolean hasAccess;
	public UserPermissions(boolean admin, boolean hasAccess) {
		this.admin = admin;
		this.hasAccess = hasAccess;
	}
	public boolean isAdmin() {
		return admin;
	}
	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
	public boolean isHasAccess() {
		return hasAccess;
	}
	public void setHasAccess(boolean hasAccess) {
		this.hasAccess = hasAccess;
	}

}
