/*
 * Enumerates the six kinds of configuration item handled by the devops model.
 */
package com.zalvevio.api.clc.commands.direct.model.devops;

public enum ConfigurationType
{
	PLUGIN, WORKFLOW, EXTERNAL_APPLICATION, SERVER_CONFIGURATION, PLUGIN_SETTING, JOBBOARD_JOB

}
