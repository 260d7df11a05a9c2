/*
 * Defines the workflow batch command. Like the plain batch command, it names itself, presets its
 * reference with empty workflow batch parameters and delegates qualification. Unlike it, it runs a
 * ServerWorkflowBatchProcess and uses a ServerWorkflowBatchCommandOutput, which that process fills
 * with the URL of the result metadata table.
 */
package com.zalvevio.server.command.batch;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.server.command.client.PublicCommandKeys;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.batch.ServerWorkflowBatchCommandOutput;
import com.zalvevio.client.thin.model.command.batch.ServerWorkflowBatchCommandParameters;
import com.zalvevio.client.thin.model.command.master.MasterCommandOutput;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.master.AbstractMasterCommand;
import com.zalvevio.server.command.master.MasterProxy;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.qualification.CommandReferenceQualifier;

import javax.servlet.ServletContext;

public class ServerWorkflowBatchCommand extends AbstractMasterCommand implements CommandReferenceQualifier
{

	@Override
	public ClcProcess createExecuteable(final CLCServerProcessHolder processHolder, final CLCServerApplicationSession session, final ServletContext ctx, final ServerCommandParameters parameters, final MasterProxy masterProxy)
			throws ServerServiceException
	{
		// Casting to the workflow-specific parameters lets the process read the batch set
		// destination and the execution environment, which drive its metadata handling.
		final ServerWorkflowBatchCommandParameters commandParameters = (ServerWorkflowBatchCommandParameters) parameters;
		return new ServerWorkflowBatchProcess(getApplicationContext(), this, commandParameters, masterProxy, ctx, session);
	}// createExecuteable

	@Override
	public ServerCommand createInstance()
	{
		return new ServerWorkflowBatchCommand();
	}// createInstance

	@Override
	public String getName()
	{
		return "Workflow Batch Command";
	}// getName

	@Override
	public double getVersion()
	{
		return 1.0d;
	}// getVersion

	@Override
	public String getClassKey()
	{
		return PublicCommandKeys.WORKFLOW_BATCH_COMMAND;
	}// getClassKey

	@Override
	protected MasterCommandOutput createOutputObject()
	{
		// Overridden so the output object has the workflow batch type that getOutputObject casts
		// to.
		return new ServerWorkflowBatchCommandOutput();
	}// createOutputObject

	@Override
	public ServerWorkflowBatchCommandOutput getOutputObject()
	{
		// The cast relies on the output object coming from createOutputObject. The workflow batch
		// process calls this method to store the result metadata URL.
		return (ServerWorkflowBatchCommandOutput) super.getOutputObject();
	}// getOutputObject

	@Override
	public ServerCommandReference getReference()
	{
		final ServerCommandReference ref = super.getReference();
		// Replaces the parent's parameters with fresh ServerWorkflowBatchCommandParameters, the
		// type that createExecuteable and WorkflowBatchCommandQualifier cast to.
		ref.setCommandParameters(new ServerWorkflowBatchCommandParameters());
		return ref;
	}// getReference

	@Override
	public QualificationReport qualify(CLCServerApplicationSession sess, ServerCommandReference commandRef) {
		// Uses a qualifier created per call; the batch's grade is the lowest grade among its
		// children.
		return new WorkflowBatchCommandQualifier().qualify(sess, commandRef);
	}
}// class ServerWorkflowBatchCommand
