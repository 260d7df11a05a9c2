package com.zalvevio.server.model.command.execution;

/**
 * Implemented by commands that choose their own audit-log inclusion.
 */
public interface HasLogContext {

	/**
	 * Indicates whether this command should make it into the audit log
	 * 
	 * @return AuditLogPreferences for this command
	 */
	public AuditLogPreference getAuditLogPreference();
		
}
