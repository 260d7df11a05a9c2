/*
 * Contract for checking a command reference within an application session and returning a
 * qualification report on the outcome.
 */
package com.zalvevio.server.model.command.qualification;

import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.server.model.CLCServerApplicationSession;

public interface CommandReferenceQualifier
{
	QualificationReport qualify( CLCServerApplicationSession session, ServerCommandReference commandReference );
}
