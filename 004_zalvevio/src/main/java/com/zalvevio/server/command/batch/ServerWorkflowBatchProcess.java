/*
 * Runs a batch of workflows like ServerBatchProcess and, when a batch set destination is given,
 * also produces result metadata tables there. Before the batch runs, one of two modes is chosen.
 * In builder mode, one builder is handed to each enqueued workflow through a preprocessor, and
 * each new table is saved by callback. In combiner mode, after all processes finish, each
 * sub-result's table is gathered and merged into one table, which is saved while the sub tables
 * are deleted. The saved table's URL goes into the owning command's output object, and metadata
 * failures are logged rather than thrown.
 */
package com.zalvevio.server.command.batch;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilderProvider;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataCombiner;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataCombinerProvider;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.scheduling.WorkflowDistributionMode;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.batch.ServerWorkflowBatchCommandParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.server.command.localaddon.LocalCommandAddOnRegistry;
import com.zalvevio.server.command.master.MasterProxy;
import com.zalvevio.server.command.workflow.LocalWorkflowPreProcessor;
import com.zalvevio.server.command.workflow.ServerWorkflowPersistenceInvoker;
import com.zalvevio.server.command.workflow.ServerWorkflowTool;
import com.zalvevio.server.command.workflow.WorkflowProcess;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.services.UrlHelper;

import javax.servlet.ServletContext;

import org.slf4j.Logger;

class ServerWorkflowBatchProcess extends ServerBatchProcess
{
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Workflow, ServerWorkflowBatchProcess.class);

	/**
	 * Registered around each enqueue so every workflow started by this batch can receive the
	 * shared metadata builder.
	 */
	private final LocalWorkflowPreProcessor metadataPreProcessor = new SetMetadataResultBuilderPreProcessor();

	/**
	 * Lets the builder save each table it creates into the batch set destination through
	 * saveResultMetadata.
	 */
	private final WorkflowResultMetadataBuilder.Callback metadataCallback = new ServerBatchResultMetadataBuilderCallback();

	/**
	 * Set in builder mode only; null when there is no destination or the combiner is used.
	 */
	private WorkflowResultMetadataBuilder metadataBuilder;

	/**
	 * Set in combiner mode only; onProcessesFinished does nothing while it is null.
	 */
	private WorkflowResultMetadataCombiner metadataCombiner;

	public ServerWorkflowBatchProcess(final ApplicationContext appContext, final ServerWorkflowBatchCommand owner, final ServerWorkflowBatchCommandParameters params, final MasterProxy masterProxy, final ServletContext ctx, final CLCServerApplicationSession sess)
	{
		super(appContext, owner, params, masterProxy, ctx, sess);
	}// ServerWorkflowBatchProcess()

	@Override
	public void run()
	{
		// Must run before super.run so the builder or combiner exists by the time commands are
		// enqueued and finished.
		configureMetadataHandling();
		super.run();
	}// run()

	@Override
	protected String enqueueCommand(final ServerCommandReference ref) throws ServiceException
	{
		// The preprocessor is registered only for this enqueue and cleared in finally. This keeps
		// it from staying set after an exception.
		LocalCommandAddOnRegistry.set(metadataPreProcessor);
		try
		{
			return super.enqueueCommand(ref);
		}
		finally
		{
			LocalCommandAddOnRegistry.clear();
		}
	}// enqueueCommand(ServerCommandReference)

	private void configureMetadataHandling()
	{
		final ClcUrlParameter resultContainer = getParameters().getBatchSetDestination();
		// Without a destination, both fields stay null, so no metadata is built or combined.
		if (resultContainer == null)
		{
			return;
		}// if
		final ServerWorkflowPersistenceInvoker invoker = new ServerWorkflowPersistenceInvoker(getSession());
		// Combining is chosen when jobs are distributed on different nodes or sub-workflows are
		// distributed. Otherwise each workflow is given the one shared builder.
		if (shouldCombineMetadata())
		{
			metadataCombiner = WorkflowResultMetadataCombinerProvider.newCombiner();
			metadataCombiner.setPersistenceInvoker(invoker);
		}// if
		else
		{
			metadataBuilder = WorkflowResultMetadataBuilderProvider.newBuilder(metadataCallback);
			metadataBuilder.setPersistenceInvoker(invoker);
		}// else
	}// configureMetadataHandling()

	@Override
	protected void onProcessesFinished()
	{
		if (metadataCombiner == null)
		{
			return;
		}// if
		// If the batch was stopped, the combine step is skipped, and so is the deletion of
		// sub-result tables that it performs.
		if (isStopRequested())
		{
			return;
		}// if
		combineMetadataTables();
	}// onProcessesFinished()

	private boolean shouldCombineMetadata()
	{
		if (ServerWorkflowTool.isDistributeJobsOnDifferentNodes(getParameters().getExecutionEnvironment()))
		{
			return true;
		}// if
		final WorkflowDistributionMode workflowDistributionMode = ServerWorkflowTool.getWorkflowDistributionMode();
		if (WorkflowDistributionMode.DISTRIBUTE_SUB_WORKFLOW == workflowDistributionMode)
		{
			return true;
		}// if
		return false;
	}// shouldCombineMetadata()

	private void combineMetadataTables()
	{
		setOverridingStatus("Combining metadata tables");
		try
		{
			// The visitor records each process's sub-result table into the combiner before the
			// results are processed.
			visitAllProcessInSet(new GatherSubResultMetadataProcessVisitor());
			metadataCombiner.processResults();
			final boolean resultContainsUnblindedMetadata = metadataCombiner.isNotEmpty();
			// When the combined data is empty, no table is saved and the sub-result tables are not
			// deleted.
			if (!resultContainsUnblindedMetadata)
			{
				return;
			}// if
			final MetadataTableObject type = metadataCombiner.buildTable();
			final String metadataTableName = type.getName();
			final PersistenceStructure metadataTableLocator = saveResultMetadata(type);
			// A null locator means the destination was not found or the insert failed. The
			// sub-result tables are then kept, because associations and deletion come only after
			// this check.
			if (metadataTableLocator == null)
			{
				return;
			}// if
			metadataCombiner.addAssociations();
			metadataCombiner.deleteSubResultMetadataTables();

			final String effectiveName = metadataTableLocator.getObject().getName();
			try
			{
				// If the stored table's name differs from the built one, it is renamed to the
				// built name. For example, a table built as Metadata but stored under another name
				// becomes Metadata again.
				if (!metadataTableName.equals(effectiveName))
				{
					renameResultTable(metadataTableLocator, metadataTableName);
				}// if
			}
			catch (final Exception ex)
			{
				throw asException(ex);
			}
		}
		catch (final Exception ex)
		{
			// Any failure, including those rethrown from the lookup or the rename, is only logged
			// and does not leave onProcessesFinished.
			logger.warn("Failed to combine metadata tables", ex);
		}
	}// combineMetadataTables()

	private void renameResultTable(final PersistenceStructure structure, final String newName)
	{
		final PersistenceContainer container = structure.getParent();
		final CLCServerApplicationSession sess = getSession();
		try
		{
			// The session is bound to this thread only around the rename and is ended in finally,
			// even if renameChild throws.
			ModelService.beginSessionOnThread(sess);
			try
			{
				container.renameChild(structure, newName);
			}// try
			finally
			{
				ModelService.endSessionOnThread();
			}// finally
			// Set again after the rename so the output URL is rebuilt from the renamed structure.
			setResultMetadataOutput(structure);
		}
		catch (final AuthenticationFailureException ex)
		{
			// On an authentication failure, the output keeps the URL set when the table was saved.
			// Other exceptions pass up to combineMetadataTables.
			logger.warn("Failed to rename result metadata table", ex);
		}
	}// renameResultTable(PersistenceStructure, String)

	@Override
	public ServerWorkflowBatchCommand getOwner()
	{
		return (ServerWorkflowBatchCommand) super.getOwner();
	}// getOwner()

	@Override
	protected ServerWorkflowBatchCommandParameters getParameters()
	{
		return (ServerWorkflowBatchCommandParameters) super.getParameters();
	}// getParameters()

	private PersistenceStructure saveResultMetadata(final MetadataTableObject type) throws Exception
	{
		final PersistenceContainer container;
		try
		{
			container = findDestinationContainer();
			// If the destination does not resolve to a container, saving stops with a warning and
			// a null result.
			if (container == null)
			{
				logger.warn("Failed to look up destination, will not save result metadata");
				return null;
			}// if
		}
		catch (final PersistenceException ex)
		{
			// Lookup failures are passed to the caller rather than logged here.
			throw asException(ex);
		}
		final CLCServerApplicationSession sess = getSession();
		final PersistenceStructure result;
		try
		{
			ModelService.beginSessionOnThread(sess);
			try
			{
				// The insert runs while the session is bound to this thread, and the binding is
				// ended in finally whatever happens.
				result = container.insertBefore(type, null, null);
			}// try
			finally
			{
				ModelService.endSessionOnThread();
			}// finally
		}// try
		catch (final PersistenceException | AuthenticationFailureException ex)
		{
			logger.warn("Failed to save result metadata table", ex);
			return null;
		}// catch
		// Each successful save overwrites the output's result metadata, so in builder mode the
		// last table saved is the one reported.
		setResultMetadataOutput(result);
		return result;
	}// saveResultMetadata(MetadataTableObject)

	private void setResultMetadataOutput(final PersistenceStructure structure)
	{
		final ClcUrlParameter metadataUrl = UrlHelper.createClcUrlParameter(structure, getSession());
		getOwner().getOutputObject().setResultMetadata(metadataUrl);
	}// setResultMetadataOutput(PersistenceStructure)

	private PersistenceContainer findDestinationContainer() throws PersistenceException
	{
		final ClcUrlParameter reducedUrl = getParameters().getBatchSetDestination();
		// Resolves the destination URL to a persistence structure in this session and views it as
		// a container. A null return makes saveResultMetadata skip saving.
		return PersistenceUtil.asContainer(ServerWorkflowTool.getPersistenceStructure(reducedUrl, getSession()));
	}// findDestinationContainer()

	private static Exception asException(final Exception ex)
	{
		return ex;
	}// asException(Exception)

	private class ServerBatchResultMetadataBuilderCallback implements WorkflowResultMetadataBuilder.Callback
	{
		@Override
		public void saveNewMetadataTable(final MetadataTableObject type) throws Exception
		{
			saveResultMetadata(type);
		}// saveNewMetadataTable(MetadataTableObject)
	}// class ServerBatchResultMetadataBuilderCallback

	private class GatherSubResultMetadataProcessVisitor implements ProcessVisitor
	{
		@Override
		public boolean visit(final ClcProcessReflection process)
		{
			// Adds this process's sub-result metadata table to the combiner; true is returned for
			// every process.
			ServerWorkflowTool.recordSubResultMetadataTable(process, getExecutionProxy(), getSession(), metadataCombiner);
			return true;
		}// visit(ClcProcessReflection)
	}// class GatherSubResultMetadataProcessVisitor

	private class SetMetadataResultBuilderPreProcessor implements LocalWorkflowPreProcessor
	{
		@Override
		public void preProcess(final WorkflowProcess process)
		{
			// Only in builder mode is the workflow's own result metadata builder replaced with the
			// batch's shared one.
			if (metadataBuilder != null)
			{
				process.overrideWorkflowResultMetadataBuilder(metadataBuilder);
			}// if
		}// preProcess(WorkflowProcess)
	}// class SetMetadataResultBuilderPreProcessor
}// class ServerWorkflowBatchProcess
