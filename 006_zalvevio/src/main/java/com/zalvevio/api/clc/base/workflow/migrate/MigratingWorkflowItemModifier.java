/*
 * Common setters for a migration change: a description and messages, given as a list or as
 * varargs, each returning the modifier.
 */
package com.zalvevio.api.clc.base.workflow.migrate;

import java.util.List;

public interface MigratingWorkflowItemModifier
{
	MigratingWorkflowItemModifier setDescription(String description);
	MigratingWorkflowItemModifier setMessages(List<String> messages);
	MigratingWorkflowItemModifier setMessages(String... messages);
}
