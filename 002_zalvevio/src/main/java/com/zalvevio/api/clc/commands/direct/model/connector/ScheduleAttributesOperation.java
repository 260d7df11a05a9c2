/*
 * Tells connectorAutoImportScheduleAttributes whether to read, write or delete the schedule
 * attributes passed to it.
 */
package com.zalvevio.api.clc.commands.direct.model.connector;

public enum ScheduleAttributesOperation{
	READ,
	WRITE,
	DELETE;

}
