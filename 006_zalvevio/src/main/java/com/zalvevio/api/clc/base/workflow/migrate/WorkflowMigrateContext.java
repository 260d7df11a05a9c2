/*
 * Gives a migration contributor the modifier for changing connections.
 */
package com.zalvevio.api.clc.base.workflow.migrate;

public interface WorkflowMigrateContext
{
	MigratingWorkflowModifier getModifier();
}
