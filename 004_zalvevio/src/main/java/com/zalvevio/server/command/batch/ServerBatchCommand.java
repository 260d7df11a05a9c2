/*
 * Defines the plain batch command as a master command. It supplies its name, version and key, a
 * reference preset with empty batch parameters, and the process that runs a batch. Qualification
 * is delegated to BatchCommandQualifier.
 */
package com.zalvevio.server.command.batch;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.server.command.client.PublicCommandKeys;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.batch.ServerBatchCommandParameters;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.master.AbstractMasterCommand;
import com.zalvevio.server.command.master.MasterProxy;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.qualification.CommandReferenceQualifier;

import javax.servlet.ServletContext;

public class ServerBatchCommand extends AbstractMasterCommand implements CommandReferenceQualifier
{

	@Override
	public ClcProcess createExecuteable(final CLCServerProcessHolder processHolder, final CLCServerApplicationSession session, final ServletContext ctx, final ServerCommandParameters parameters, final MasterProxy masterProxy)
			throws ServerServiceException
	{
		// The parameters must be ServerBatchCommandParameters; otherwise the cast throws
		// ClassCastException before any process is created.
		final ServerBatchCommandParameters commandParameters = (ServerBatchCommandParameters) parameters;
		return new ServerBatchProcess(getApplicationContext(), this, commandParameters, masterProxy, ctx, session);
	}// createExecuteable

	@Override
	public ServerCommand createInstance()
	{
		// Returns a new command object on each call rather than this one.
		return new ServerBatchCommand();
	}// createInstance

	@Override
	public String getName()
	{
		return "Batch Command";
	}// getName

	@Override
	public double getVersion()
	{
		return 1.0D;
	}// getVersion

	@Override
	public String getClassKey()
	{
		return PublicCommandKeys.BATCH_COMMAND;
	}// getClassKey

	@Override
	public ServerCommandReference getReference()
	{
		// The parent's parameters are replaced with a fresh ServerBatchCommandParameters. This is
		// the type that BatchCommandQualifier and createExecuteable cast to.
		final ServerCommandReference ref = super.getReference();
		ref.setCommandParameters(new ServerBatchCommandParameters());
		return ref;
	}// getReference


	@Override
	public QualificationReport qualify(CLCServerApplicationSession sess, ServerCommandReference commandRef) {
		// A new qualifier is made per call; it keeps no fields, so nothing carries over between
		// calls.
		return new BatchCommandQualifier().qualify(sess, commandRef);
	}

}// class ServerBatchCommand
