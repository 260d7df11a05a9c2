package com.zalvevio.server.model.command.execution;

/**
 * Preferences for including a command in the audit log.
 */
public enum AuditLogPreference {
	/**
	 * Indicates that this command should always be part of the audit-log, regardless of the default setting
	 */
	AUDIT_LOG_ALWAYS,
	/**
	 * Indicates that this command should follow the default config setting
	 */
	AUDIT_LOG_DEFAULT,
	/**
	 * Indicates that this command should not be a part of the audit-log, regardless of the default setting
	 */
	AUDIT_LOG_NEVER
}
