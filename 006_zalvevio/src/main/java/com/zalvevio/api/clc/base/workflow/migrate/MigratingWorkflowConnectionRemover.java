/*
 * Handle returned when a connection is removed in migration; it only narrows the inherited
 * setters' return type so description and messages chain.
 */
package com.zalvevio.api.clc.base.workflow.migrate;

import java.util.List;

public interface MigratingWorkflowConnectionRemover extends MigratingWorkflowItemModifier
{
	@Override
	MigratingWorkflowConnectionRemover setDescription(String description);
	@Override
	MigratingWorkflowConnectionRemover setMessages(List<String> messages);
	@Override
	MigratingWorkflowConnectionRemover setMessages(String... messages);
}
