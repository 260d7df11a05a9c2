/*
 * Runs one server workflow command as a monitored process. run rewrites the command's workflow,
 * picks where intermediate results go, and prepares result metadata and a master log. It then
 * builds one of two kinds of job: a control job, whose nested executions
 * ServerControlWorkflowJobContext runs in-process or as separate sub-workflow commands, or a plain
 * job of element commands that may be submitted to a grid first. Listeners on the job move pending
 * results to the output, merge metadata tables and logs of distributed sub-workflows, and record
 * and delete intermediate objects on success. Once the job is done, outputs are gathered into the
 * command output without intermediate objects, and the log is stored.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.AlgoParameterBeanConverter;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.ConstantSource;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.AlgoParametersMutator;
import com.zalvevio.api.clc.base.workflow.control.ClcObjectLoader;
import com.zalvevio.api.clc.base.workflow.control.ClcObjectLoaderException;
import com.zalvevio.api.clc.base.workflow.control.ControlAlgoParametersPopulator;
import com.zalvevio.api.clc.base.workflow.control.ControlSubWorkflowJobContext;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputProvider;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowJobContext;
import com.zalvevio.api.clc.base.workflow.control.CrossOutputToRealOutputMapping;
import com.zalvevio.api.clc.base.workflow.control.CrossOutputToRealOutputMappingFromOther;
import com.zalvevio.api.clc.base.workflow.control.DefaultWorkflowOutputPathFunction;
import com.zalvevio.api.clc.base.workflow.control.ServerAlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.SimpleWorkflowJob;
import com.zalvevio.api.clc.base.workflow.control.WorkflowInputNameFunction;
import com.zalvevio.api.clc.base.workflow.control.WorkflowInputProviderFormatFunction;
import com.zalvevio.api.clc.base.workflow.control.WorkflowJobAsSimpleWorkflowJob;
import com.zalvevio.api.clc.base.workflow.control.WorkflowOutputPathFunction;
import com.zalvevio.api.clc.base.workflow.control.WorkflowTransformationFacade;
import com.zalvevio.api.clc.base.workflow.control.WorkflowTransformationFacadeManager;
import com.zalvevio.api.clc.base.workflow.control.async.AsyncWorkflowJobExecutor;
import com.zalvevio.api.clc.base.workflow.control.empty.ControlSubWorkflowEmptyJobContext;
import com.zalvevio.api.clc.base.workflow.control.pendingmove.MoveToOutputRequest;
import com.zalvevio.api.clc.base.workflow.control.pendingmove.MoveToOutputTools;
import com.zalvevio.api.clc.base.workflow.control.pendingmove.WorkflowMoveToOutputHelper;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowOutputElement;
import com.zalvevio.api.clc.base.workflow.execution.AbstractWorkflowInputProvider;
import com.zalvevio.api.clc.base.workflow.execution.AlgoLookup;
import com.zalvevio.api.clc.base.workflow.execution.CompositeWorkflowInputNameSource;
import com.zalvevio.api.clc.base.workflow.execution.DeleteIntermediateOnSuccess;
import com.zalvevio.api.clc.base.workflow.execution.IntermediateLocationHandler;
import com.zalvevio.api.clc.base.workflow.execution.SubWorkflowIntermediateFolders;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowDependencyHandler;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowElementJob;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowExecutionAdapter;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowExecutionFacade;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputElementRanks;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputNameSource;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputNameSourceBase;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputProvider;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowJob;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowJobExecutor;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowJobProvider;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowWiring;
import com.zalvevio.api.clc.base.workflow.metadata.CombineMetadataExecutionListener;
import com.zalvevio.api.clc.base.workflow.metadata.EmptyWorkflowResultConstantMetadataSource;
import com.zalvevio.api.clc.base.workflow.metadata.ExternallySetMetadataParameters;
import com.zalvevio.api.clc.base.workflow.metadata.ExternallySetMetadataParametersException;
import com.zalvevio.api.clc.base.workflow.metadata.FinishResultMetadataHandlerExecutionListener;
import com.zalvevio.api.clc.base.workflow.metadata.GivenWorkflowResultConstantMetadataSource;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMapping;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValueReceiver;
import com.zalvevio.api.clc.base.workflow.metadata.OriginalOutputFinder;
import com.zalvevio.api.clc.base.workflow.metadata.OutputObjectMetadataRecorder;
import com.zalvevio.api.clc.base.workflow.metadata.OutputObjectMetadataRecorderProvider;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultConstantMetadataSource;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilderProvider;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataCombiner;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataCombinerProvider;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataHandler;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataHandlerProvider;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataSourceCombiner;
import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteHandler;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteResult;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.CompositeMetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.persistence.filemodel.FileSystemPersistenceModel;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.validation.WorkflowValidation;
import com.zalvevio.api.clc.workflow.validation.WorkflowValidationObject;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.BaseWorkflowElement;
import com.zalvevio.api.clc.workflows.InputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clientserver.services.serialization.BeanPropertyCopier;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.server.command.ServerAlgoCommandTools;
import com.zalvevio.api.server.transformation.ClientAlgoParameterTransformer;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.scheduling.SchedulingConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.scheduling.WorkflowDistributionMode;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoReference;
import com.zalvevio.client.thin.model.command.grid.GridExecuterCommandReference;
import com.zalvevio.client.thin.model.command.grid.GridExecuterParameters;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandOutput;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.command.workflow.sub.OutputElementPathMapping;
import com.zalvevio.client.thin.model.command.workflow.sub.SubWorkflowCommandParameters;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.executionenvironment.ServerGridExecutionEnvironment;
import com.zalvevio.grid.model.GridException;
import com.zalvevio.server.command.grid.DependencyGeneratorConfig;
import com.zalvevio.server.command.grid.executer.GridExecuterManager;
import com.zalvevio.server.command.master.MasterProxy;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.managers.SlaveNodeManagerImpl;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.ClcMonitorProcess;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.services.ProcessService;
import com.zalvevio.server.services.UrlHelper;
import com.zalvevio.server.tools.transformation.WorkflowBeanTransformer;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * The constructor resolves the destination and the fixed helpers, and run does all the work.
 * doStop, doAbort, getProgress and getStatusDescription cope with the workflow and workflowJob
 * fields still being null before run assigns them.
 */
public class WorkflowProcess extends ClcMonitorProcess {
   private static final Logger LOG = ClcLogger.getLogger( ClcLogger.Workflow , WorkflowProcess.class );
   private final MasterProxy masterProxy;
   private final WorkflowCommandParameters commandParameters;
   private final CLCServerApplicationSession session;
   private final WorkflowCommandMaster commandMaster;
   /**
    * Filled in run after the rewrite; validateWorkflow checks them in order and stops at the first
    * invalid one.
    */
   private final List<WorkflowValidation> validations = new ArrayList<>();
   private final WorkflowPersistenceInvoker persistenceInvoker;


   /**
    * Null until run has rewritten the workflow; getProgress reports 0 while it is null.
    */
   private Workflow workflow;
   /**
    * Set by every stop and abort method. When the run itself did not fail, finishAlgoLog then ends
    * the log with a cancelled entry instead of a finished one.
    */
   private boolean stopRequested = false;
   /**
    * Resolved once in the constructor, which throws if it is null. Outputs, the master log, result
    * metadata tables and, as a fallback, intermediate results all go here.
    */
   private final PersistenceContainer destination;
   /**
    * Null until run builds it. The stop methods stop this job when it is present, and otherwise
    * stop the child processes through the master proxy.
    */
   private WorkflowJob workflowJob;
   private final ApplicationContext applicationContext;
   /**
    * Only set by doStop with a session, so the cancel entry in the log can name the user who
    * stopped the run.
    */
   private CLCServerApplicationSession stoppingSession;
   /**
    * Non-null only while a temporary intermediate folder model is registered;
    * deleteIntermediateModel unregisters it, deletes its folder and clears this field.
    */
   private FileSystemPersistenceModel intermediateModel;
   private final AlgoParametersAccessor algoParametersAccessor = ServerAlgoParametersAccessor.INSTANCE;
   private final AlgoLookup algoLookup;
   private final ClcObjectLoader<ClcUrlParameter> objectLoader;
   /**
    * Optional builder given through overrideWorkflowResultMetadataBuilder; when null, run makes
    * its own.
    */
   private WorkflowResultMetadataBuilder metadataBuilder;
   /**
    * The first result metadata table saved by this process. When it is set, collectChildOutputs
    * drops the per-sub-workflow metadata and the associated-objects listener does its work.
    */
   private MetadataTableObject metadataTable;
   /**
    * Keys of every object found in the intermediate folder after a successful run;
    * filterEmptyChannels removes outputs with these keys and does nothing while the collection is
    * empty.
    */
   private Collection<ObjectKey> persistedObjectKeys = new ArrayList<>();

   /**
    * One entry per output returned by a distributed sub-workflow command, tagged with its job
    * name; read by the output collection and by the metadata and log combining listeners.
    */
   private final ListTarget<DistributedSubWorkflowResult> distributedResults = new ListTarget<>();


   /**
    * Order matters: the destination is resolved from commandParameters and session, so both must
    * be assigned first. The workflow itself is only read later, in run. A destination that cannot
    * be resolved ends construction with ServerServiceException.
    */
   public WorkflowProcess( CLCServerApplicationSession session,
                           WorkflowCommandParameters commandParameters,
                           MasterProxy masterProxy,
                           ApplicationContext applicationContext ,
                           WorkflowCommandMaster commandMaster ) throws ServerServiceException {
      super(applicationContext);
      this.applicationContext = applicationContext;
      this.masterProxy = masterProxy;
      this.commandParameters = commandParameters;
      this.session = session;
      this.commandMaster = commandMaster;
      this.persistenceInvoker = new ServerWorkflowPersistenceInvoker(session);
      this.destination = createDestinationContainer();
      this.algoLookup = new ServerAlgoLookup(applicationContext);
      this.objectLoader = new ServerObjectLoader(applicationContext);
      if (this.destination == null) {
         throw new ServerServiceException("Unable to lookup destination " + commandParameters.getServerWorkflowDestination());
      }
      setDescription( this.commandMaster.getName() );
   }

   /**
    * Does the whole run on the calling thread, in this order: rewrite, intermediate location,
    * master log, metadata setup, job construction with its listeners, validation, execution, then
    * waiting. Errors are reported through the master proxy instead of thrown, and the finally
    * block always gathers outputs and stores the log.
    */
   @Override
   public void run() {
      super.run();
      // Cleared when anything in the try throws, or in the finally when the finished job reports
      // failures; finishAlgoLog uses it to pick the closing log entry.
      boolean succeeded = true;
      AlgoLog log = null;
      // Every output handler provider made during the run lands here through the
      // PerTopLevelExecution registry: the top-level one and one per in-process nested execution.
      // The finally block reads the list to gather outputs and remove unfinished processes.
      ListTarget<ServerWorkflowOutputHandlerProvider> outputProvidersTarget = new ListTarget<>();
      try {
         WorkflowBean workflowBean = this.commandParameters.getWorkflowBean();

         WorkflowTransformationFacade facade = WorkflowTransformationFacadeManager.getInstance();

         // The rewrite works on the command's own bean, since the handler's getForModification
         // wraps that bean again. The rewritten workflow is what every later step, the validation,
         // and the stop and progress methods use.
         WorkflowRewriteResult rewriteResult = facade.rewriteWorkflow(new BaseWorkflow(workflowBean), new ServerWorkflowRewriteHandler());

         workflow = rewriteResult.getRewrittenWorkflow();
         validations.add(new WorkflowServerParameterValidation(workflow , session));


         // Top-level inputs are the objects the command was started with; the name source resolves
         // input names against this provider.
         ServerWorkflowInputProvider topLevelInputProvider = new ServerWorkflowInputProvider(this.commandParameters.getServerWorkflowSource());
         ServerWorkflowInputNameSource topLevelInputNameSource = new ServerWorkflowInputNameSource(this.workflow , topLevelInputProvider, algoParametersAccessor);

         IntermediateLocationHandler intermediateLocationHandler;

         // Intermediate results go to a fresh temporary model when configured. Otherwise they go
         // to the folder a master gave a sub-workflow command, and otherwise to the destination.
         if (useIntermediateFolder()) {
            intermediateLocationHandler = createTempIntermediateHandler(topLevelInputNameSource);
         } else {
            Source<PersistenceStructure[]> source;
            if (commandParameters instanceof SubWorkflowCommandParameters) {
               SubWorkflowCommandParameters subParameters = (SubWorkflowCommandParameters)commandParameters;
               // The parent is the folder sent in setIntermediateResultsParent, which the master's
               // createSubWorkflowJob made with createSubIntermediateLocation.
               PersistenceStructure persistenceStructure = ServerWorkflowTool.getPersistenceStructure(subParameters.getIntermediateResultsParent(), session);
               PersistenceContainer container = PersistenceUtil.asContainer(persistenceStructure);
               source = new ConstantSource<>(new PersistenceStructure[] {container});
            } else {
               source = () -> new PersistenceStructure[] {this.destination};
            }
            intermediateLocationHandler = createIntermediateLocationHandler(source, topLevelInputNameSource);
         }




         // The master log is made only now because it is named after the rewritten workflow. It is
         // null if making it failed, and then no log is stored at the end.
         log = stopProgressMeasurer();

         // Defaults to no constant metadata. Entries from an externally set metadata element
         // replace it, and a failure to read them keeps the empty source.
         WorkflowResultConstantMetadataSource resultConstantMetadataSource = EmptyWorkflowResultConstantMetadataSource.EMPTY_INSTANCE;

         ExternallySetMetadataParameters externallySetMetadataParameters = applySuspended();
         if (externallySetMetadataParameters != null) {
            try {
               Collection metadataEntries = externallySetMetadataParameters.getEntries();
               resultConstantMetadataSource = new GivenWorkflowResultConstantMetadataSource(metadataEntries);
            } catch (ExternallySetMetadataParametersException e) {
               LOG.warn("Failed to get externally set metadata, fall back to none", e);
            }
         }
         WorkflowResultMetadataBuilder resultMetadataBuilder;
         // A builder set through overrideWorkflowResultMetadataBuilder is used as it is, without
         // the externally given table name.
         if (this.metadataBuilder != null) {
            resultMetadataBuilder = this.metadataBuilder;
         } else {
            resultMetadataBuilder = WorkflowResultMetadataBuilderProvider.newBuilder(new ServerResultMetadataBuilderCallback());
            resultMetadataBuilder.setPersistenceInvoker(persistenceInvoker);
            if (externallySetMetadataParameters != null) {
               try {
                  String metadataTableName = (String) externallySetMetadataParameters.metadataTableName.get();
                  if (metadataTableName != null) {
                     resultMetadataBuilder.setMetadataTableName(metadataTableName);
                  }
               } catch (ExternallySetMetadataParametersException e) {
                  // Rethrown unchecked so the outer catch records it and the run fails.
                  throw asUnchecked(e);
               }
            }
         }
         OutputObjectMetadataRecorder objectMetadataRecorder = OutputObjectMetadataRecorderProvider.newProvider();

         // Metadata recorded for output objects is looked up here. When the externally set
         // parameters carry an input object mapping, metadata rebuilt for the input objects is
         // consulted first through a composite lookup.
         MetadataLookup metadataLookup = objectMetadataRecorder.asMetadataLookup();
         if (externallySetMetadataParameters != null) {
            try {
               InputObjectMetadataMapping inputObjectMetadataMapping = externallySetMetadataParameters.getInputObjectMetadataMapping();
               if (inputObjectMetadataMapping != null) {
                  DistributedJobsInputObjectMetadataHelper inputObjectMetadataHelper = new DistributedJobsInputObjectMetadataHelper(objectLoader, applicationContext);
                  MetadataLookup metadataLookupForInputObjects = inputObjectMetadataHelper.reconstructMetadata(inputObjectMetadataMapping, this.workflow, topLevelInputProvider);
                  metadataLookup = new CompositeMetadataLookup(metadataLookupForInputObjects, metadataLookup);
               }
            } catch (ExternallySetMetadataParametersException e) {
               LOG.warn("Failed to get externally set metadata per input object, fall back to none", e);
            }
         }
         // Bundles the per-run objects that the top-level job and every nested in-process
         // execution share, including the registry that feeds outputProvidersTarget.
         PerTopLevelExecution perTopLevelExecution = new PerTopLevelExecution(topLevelInputProvider,
                                                                              topLevelInputNameSource,
                                                                              log,
                                                                              outputProvidersTarget,
                                                                              resultConstantMetadataSource, resultMetadataBuilder, objectMetadataRecorder, metadataLookup);




         LOG.trace("WFProcess init");

         setStatusDescription( "initializing" );

         WorkflowBeanTransformer workflowBeanTransformer = new WorkflowBeanTransformer();
         workflowBeanTransformer.updateOrphaneCommandRefs(workflowBean, session);
         // Workflows with control elements get a control job driven by
         // ServerControlWorkflowJobContext; others get a plain job built from the element graph.
         if (facade.hasControls(this.workflow)) {
            ServerControlWorkflowJobContext context = new ServerControlWorkflowJobContext(intermediateLocationHandler, topLevelInputProvider, perTopLevelExecution, rewriteResult);

            workflowJob = facade.createControlWorkflowJob(workflow, context);
            // The single-thread executor for nested in-process executions is shut down once the
            // control job completes.
            context.subWorkflowExecutor.shutdownOnCompletion(workflowJob);
            // When the control job finishes, with or without failures, pending results are moved
            // or copied from intermediate folders to the output.
            CopyPendingToOutputExecutionListener pendingToOutputListener = new CopyPendingToOutputExecutionListener(context);
            workflowJob.addWorkflowExecutionListener(pendingToOutputListener);

            // In sub-workflow distribution mode this process is the master. Sub-workflows run as
            // separate commands, and their metadata tables are combined into one named for this
            // workflow. On success their logs are merged into the master log.
            if (isSubWorkflowDistribution()) {
               WorkflowResultMetadataCombiner combiner = WorkflowResultMetadataCombinerProvider.newCombiner();
               combiner.setPersistenceInvoker(persistenceInvoker);
               combiner.setOriginalWorkflow(this.workflow);
               context.setMetadataCombiner(combiner);
               resultMetadataBuilder.setMetadataTableName(combiner.getMetadataTableNameForSubWorkflow(this.workflow));
               if (externallySetMetadataParameters != null) {
                  try {
                     String metadataTableName = (String) externallySetMetadataParameters.metadataTableName.get();
                     if (metadataTableName != null) {
                        // The master names its own combined table, so a table name passed in from
                        // outside is only warned about and not used.
                        LOG.warn("Did not expect metadata table name to be set on the master-node");
                     }
                  } catch (ExternallySetMetadataParametersException e) {
                     throw asUnchecked(e);
                  }
               }
               ServerCombineMetadataExecutionListener metadataListener = new ServerCombineMetadataExecutionListener(combiner, context);
               workflowJob.addWorkflowExecutionListener(metadataListener);

               ServerCombineLogExecutionListener logListener = new ServerCombineLogExecutionListener(log);
               workflowJob.addWorkflowExecutionListener(logListener);
            }
         } else {
            // A sub-workflow command places its outputs under the folders its master sent as
            // output path mappings; a normal command uses the default placement.
            WorkflowOutputPathFunction outputPathfunction;
            if (this.commandParameters instanceof SubWorkflowCommandParameters) {
               outputPathfunction = new TopLevelSubWorkflowOutputPathFunction();
            } else {
               outputPathfunction = WorkflowOutputPathFunction.DEFAULT_INSTANCE;
            }

            WorkflowResultMetadataHandler workflowResultMetadataHandler = WorkflowResultMetadataHandlerProvider.newHandler(resultMetadataBuilder, resultConstantMetadataSource, workflow);
            if (externallySetMetadataParameters != null) {
               try {
                  // Sub-workflow commands built by addExternalMetadata carry true here; a null
                  // value leaves the handler's own setting.
                  Boolean crossOutput = (Boolean) externallySetMetadataParameters.dontIgnoreCrossOutput.get();
                  if (crossOutput != null) {
                     workflowResultMetadataHandler.setDontIgnoreCrossOutput(crossOutput);
                  }
               } catch (ExternallySetMetadataParametersException e) {
                  throw asUnchecked(e);
               }
            }
            ServerWorkflowOutputHandlerProvider parentOutputProvider = createOutputHandlerProvider(workflow,
                                                                                             topLevelInputProvider,
                                                                                             outputPathfunction,
                                                                                             workflowResultMetadataHandler,
                                                                                             perTopLevelExecution);


            // Read once; every element job of the plain workflow writes its intermediate results
            // below this container.
            PersistenceContainer intermediateLocation = intermediateLocationHandler.getIntermediateLocation();

            Activity rootActivity = getProgressMeasurer();
            // Builds one executor per element. When the execution environment is a grid that keeps
            // workflow order, it also submits all element jobs to the grid before the job is
            // executed.
            workflowJob = createWorkflowJob2(workflow,
                                            intermediateLocation,
                                            topLevelInputProvider,
                                            parentOutputProvider,
                                            ControlAlgoParametersPopulator.DEFAULT_INSTANCE,
                                            workflowResultMetadataHandler,
                                            resultConstantMetadataSource,
                                            perTopLevelExecution,
                                            rootActivity);

            // Finishes the result metadata handler when the plain job completes.
            FinishResultMetadataHandlerExecutionListener resultMetadataListener = new FinishResultMetadataHandlerExecutionListener(workflowResultMetadataHandler);
            workflowJob.addWorkflowExecutionListener(resultMetadataListener);

         }
         // Added on both paths. On success it records intermediate object keys, which
         // filterEmptyChannels uses later, and then deletes the intermediate folder.
         DeleteIntermediateOnSuccessListener intermediateListener = new DeleteIntermediateOnSuccessListener(intermediateLocationHandler);
         workflowJob.addWorkflowExecutionListener(intermediateListener);
         if (externallySetMetadataParameters != null) {
            try {
               // A missing value counts as false.
               if (Boolean.TRUE.equals(externallySetMetadataParameters.includeAssociatedObjectsInformation.get())) {
                  AppendAssociatedObjectsInformationOnCompletionListener literalsAppender = new AppendAssociatedObjectsInformationOnCompletionListener();
                  workflowJob.addWorkflowExecutionListener(literalsAppender);
               }
            } catch (ExternallySetMetadataParametersException e) {
               throw asUnchecked(e);
            }
         }

         // Validation runs after the job is built but before it executes. An invalid result
         // throws, so the job never starts and the catch records the error.
         validateWorkflow(this.workflow);

         setStatusDescription( "running" );

         // execute starts the job, and awaitDone blocks this thread until it is finished. So the
         // finally block sees a finished job unless something threw first.
         workflowJob.execute();
         workflowJob.awaitDone();

         LOG.trace("WFProcess done");

      } catch (Exception e) {
         succeeded = false;

         // The exception is reported through the master proxy and not rethrown; run itself ends
         // normally.
         masterProxy.addException(e);
      } finally {
         // Runs on every path. Unfinished child processes are stopped first. Then the job's
         // failures are reported, outputs are collected, processes of unfinished handlers are
         // removed and the log is stored.
         this.masterProxy.doStopAllNonCompletedChildProcesses();
         try {
            WorkflowCommandOutput output = getCommandOutput2();

            // Failures collected by the job also mark the run as failed, even if nothing was
            // thrown.
            if (applyResumed()) {
               succeeded = false;
            }
            collectOutputs(outputProvidersTarget.getList(), output);
            removeTerminatedProcesses(outputProvidersTarget.getList());
            if (log != null) {
               ClcUrlParameter logParameter = finishAlgoLog(log, succeeded);
               output.setWorkflowLog(logParameter);
            }
            setStatusDescription( "Done" );
         } finally {
            // Inner finally, so the monitor process stops and a temporary intermediate model is
            // removed even when collecting outputs or storing the log throws.
            stopMonitorProcess();
            deleteIntermediateModel();
            LOG.trace("WFProcess end finally");
         }
      }
   }

   /**
    * Makes the output handler provider for one workflow run, the top-level one or a nested copy,
    * and registers it so run can collect its outputs. The top workflow names its outputs from the
    * top-level name source. A nested one tries its own provider's names before the top-level ones.
    */
   private ServerWorkflowOutputHandlerProvider createOutputHandlerProvider(Workflow workflow , WorkflowInputProvider<ClcUrlParameter> inputProvider, WorkflowOutputPathFunction outputPathFunction,
                                                               WorkflowResultMetadataHandler workflowResultMetadataHandler,
                                                               PerTopLevelExecution perTopLevelExecution) {
      // Every provider gets the top-level inputs, not the nested execution's inputs.
      List<ClcUrlParameter> inputs = getTopLevelInputs(perTopLevelExecution);

      WorkflowInputNameSource<ClcUrlParameter> topLevelInputNameSource =  perTopLevelExecution.getOriginalInputNameSource();

      WorkflowInputNameSource<ClcUrlParameter> inputNameSource;
      // Identity check: only the exact rewritten top-level workflow uses the top-level names
      // alone.
      if (workflow == this.workflow) {
         inputNameSource = topLevelInputNameSource;
      } else {
         ServerWorkflowInputNameSource nameSourceFromInputProvider = new ServerWorkflowInputNameSource(workflow , inputProvider, algoParametersAccessor);
         inputNameSource = new CompositeWorkflowInputNameSource<>(
            Arrays.asList(nameSourceFromInputProvider, topLevelInputNameSource)
         );
      }

      AlgoLog masterLog = perTopLevelExecution.getMasterLog();
      ServerWorkflowOutputHandlerProvider result = new ServerWorkflowOutputHandlerProvider(workflow ,
                                                                                           inputNameSource,
                                                                                           masterLog ,
                                                                                           session,
                                                                                           inputs,
                                                                                           destination, outputPathFunction, workflowResultMetadataHandler, applicationContext);
      perTopLevelExecution.getRegistryOfOutputHandlerProviders().put(result);
      return result;
   }

   /**
    * For a sub-workflow command the master already sent the full input list. Otherwise inputs come
    * from every workflow input element whose name does not begin with cross-workflow. A null name
    * counts as not starting with the prefix and is kept.
    */
   private List<ClcUrlParameter> getTopLevelInputs(PerTopLevelExecution perTopLevelExecution) {
      if (commandParameters instanceof SubWorkflowCommandParameters) {
         SubWorkflowCommandParameters subParameters = (SubWorkflowCommandParameters)commandParameters;
         return subParameters.getOriginalWorkflowInputs();
      }
      WorkflowInputProvider<ClcUrlParameter> originalInputProvider = perTopLevelExecution.getOriginalInputProvider();
      Collection<? extends WorkflowElement> workflowInputs = this.workflow.getWorkflowInputs();
      Collection<WorkflowElement> workflowInputsSkipCrossOutput = new ArrayList<>();
      for (WorkflowElement workflowInput : workflowInputs) {
         ControlWorkflowAsserts.assertSkipHistoryOfObjectsGivenToCrossInput();
         String elementName = workflowInput.getName();
         if (!StringUtils.startsWith(elementName, "cross-workflow")) {
            workflowInputsSkipCrossOutput.add(workflowInput);
         }
      }
      return originalInputProvider.getAllInputs(workflowInputsSkipCrossOutput);
   }


   /**
    * Unlike getTopLevelInputs, keeps the cross-workflow input elements. This list is sent to
    * sub-workflow commands, which return it from getTopLevelInputs unchanged.
    */
   private List<ClcUrlParameter> getOriginalInputs(PerTopLevelExecution perTopLevelExecution) {
      return perTopLevelExecution.getOriginalInputProvider().getAllInputs(this.workflow.getWorkflowInputs());
   }



   /**
    * Builds an executable job for one workflow. The wiring links element results to the output
    * handler provider and the intermediate location, the job provider makes one executor per
    * element, and the dependency handler orders them. Used both for a plain top-level run and for
    * each in-process nested execution.
    */
   private WorkflowJob createWorkflowJob2(Workflow jobWorkflow,
                                         PersistenceContainer intermediateLocation,
                                         WorkflowInputProvider<ClcUrlParameter> provider,
                                         ServerWorkflowOutputHandlerProvider parentOutputProvider,
                                         ControlAlgoParametersPopulator populator,
                                         WorkflowResultMetadataHandler workflowResultMetadataHandler,
                                         WorkflowResultConstantMetadataSource resultConstantMetadataSource,
                                         PerTopLevelExecution perTopLevelExecution,
                                         Activity rootActivity) throws CommandNotFoundException, ServiceException {
      ServerWorkflowWiring wiring = new ServerWorkflowWiring(jobWorkflow , parentOutputProvider, intermediateLocation, session);

      MetadataLookup metadataLookup = perTopLevelExecution.getMetadataLookup();
      MetadataValueReceiver metadataReceiver = workflowResultMetadataHandler.asMetadataValueReceiver();

      ServerWorkflowJobProvider jobProvider = new ServerWorkflowJobProvider(wiring, parentOutputProvider,
            jobWorkflow, populator, metadataLookup, resultConstantMetadataSource, metadataReceiver, rootActivity);

      WorkflowDependencyHandler dependencyHandler = createDependencyHandler(jobWorkflow, jobProvider);

      return WorkflowExecutionFacade.createWorkflowJob(jobWorkflow,
                                               dependencyHandler,
                                               wiring,
                                               provider,
                                               jobProvider);
   }

   /**
    * Creates element jobs that share one wiring, output provider, populator and metadata route;
    * each element's progress is a slice of the given activity.
    */
   private class ServerWorkflowJobProvider extends WorkflowJobProvider {
      private final WorkflowWiring<ClcUrlParameter> wiring;
      private final ServerWorkflowOutputHandlerProvider outputHandlerProvider;
      private final Workflow jobWorkflow;
      private final ControlAlgoParametersPopulator populator;
      private final MetadataLookup metadataLookup;
      private final WorkflowResultConstantMetadataSource constantMetadataSource;
      private final MetadataValueReceiver metadataReceiver;
      private final Activity activity;

      public ServerWorkflowJobProvider(WorkflowWiring<ClcUrlParameter> wiring , ServerWorkflowOutputHandlerProvider outputHandlerProvider,
                                       Workflow jobWorkflow, ControlAlgoParametersPopulator populator,
                                       MetadataLookup metadataLookup, WorkflowResultConstantMetadataSource constantMetadataSource,
                                       MetadataValueReceiver metadataReceiver, Activity activity) {

         this.wiring = wiring;
         this.outputHandlerProvider = outputHandlerProvider;
         this.jobWorkflow = jobWorkflow;
         this.populator = populator;
         this.metadataLookup = metadataLookup;
         this.constantMetadataSource = constantMetadataSource;
         this.metadataReceiver = metadataReceiver;
         this.activity = activity;
      }

      @Override
      protected Activity getActivityForElement() {
         // Each element gets an equal share; for example, a workflow of 4 elements gives each a
         // child activity weighted 0.25.
         return this.activity.getChildActivity(1.0 / this.jobWorkflow.size());
      }

      @Override
      protected WorkflowJobExecutor<WorkflowElementJob> createExecutor(WorkflowElement element) {
         // A fresh element wiring per element, all writing to the same output handler provider;
         // the executor runs in the command's execution environment.
         ServerWorkflowElementWiring elementWiring = new ServerWorkflowElementWiring(applicationContext ,commandParameters, this.outputHandlerProvider);
         return new ServerWorkflowElementJobExecutor(this.wiring, masterProxy, elementWiring , this.outputHandlerProvider, this.populator, this.metadataLookup,
                                                                 this.constantMetadataSource, this.metadataReceiver,
                                                                 applicationContext ,
                                                                 session ,
                                                                 commandParameters.getExecutionEnvironment());
      }
   }

   /**
    * Builds the jobs and their dependency graph. A grid execution environment qualifies when its
    * manager preserves workflow order and its preset has a dependency configuration. In that case
    * all jobs are submitted to the grid here, before the workflow job exists or runs. A grid
    * failure while submitting only logs a warning, and the workflow runs without grid
    * dependencies.
    */
   private WorkflowDependencyHandler createDependencyHandler(Workflow jobWorkflow, WorkflowJobProvider jobProvider) throws CommandNotFoundException, ServiceException {
      // The element jobs for the whole workflow are created here, before anything runs.
      Collection<WorkflowJob> jobs = jobProvider.createJobs(jobWorkflow);
      WorkflowDependencyHandler result = new WorkflowDependencyHandler(jobs);
      // submitGridJobs reads this graph as each job mapped to the jobs it must wait for, and
      // expects every job as a key with a non-null list.
      Map<WorkflowJob, List<WorkflowJob>> dependencyMap = result.getDependencyGraph();
      ServerExecutionEnvironment env = this.commandParameters.getExecutionEnvironment();
      if ((env instanceof ServerGridExecutionEnvironment)) {
         GridExecuterManager manager = GridExecuterManager.getInstance();
         // Grid submission happens only when the manager keeps workflow order and the selected
         // preset has a dependency configuration; otherwise the handler alone orders the jobs.
         if (manager.preserveWorkflowOrder()) {
            try {
               GridPreset selectedGridPreset = ((ServerGridExecutionEnvironment)env).getGridPreset();
               DependencyGeneratorConfig config = DependencyGeneratorConfig.getConfig(selectedGridPreset);
               if (config != null) {
                  submitGridJobs(selectedGridPreset, dependencyMap);
               }
            } catch (GridException e) {
               LOG.warn("Submitting workflow without dependencies: " + e);
            }
         }
      }
      return result;
   }

   /**
    * Submits every job to the grid as a grid_exec placeholder command that depends on the process
    * ids of the jobs it waits for, so jobs go out in dependency order.
    */
   private void submitGridJobs(GridPreset selectedGridPreset, Map<WorkflowJob, List<WorkflowJob>> dependencyMap) throws CommandNotFoundException, ServiceException {
      // Locked on the class, so grid submissions of all workflow processes in this server run one
      // after the other.
      synchronized (WorkflowProcess.class) {
         LOG.trace("Grid execution environment detected");
         List<WorkflowJob> jobsToDo = new ArrayList<>(dependencyMap.keySet());
         Map<WorkflowJob, String> jobProcessIds = new HashMap<>();
         long start = System.currentTimeMillis();
         LOG.trace("Submitting jobs for grid execution");
         // Each pass submits every job whose dependencies already have a process id, including
         // ones submitted earlier in the same pass. Example: C depends on B and B on A, listed as
         // C, B, A. Pass one submits only A, pass two submits B, and pass three submits C.
         while (!jobsToDo.isEmpty()) {
            Collection<WorkflowJob> submittedJobs = new ArrayList<>();
            for (WorkflowJob job : jobsToDo) {
               Collection<WorkflowJob> dependencies = dependencyMap.get(job);
               // Completed means already submitted here: the predicate checks the keys of
               // jobProcessIds. A job without dependencies is submitted at once.
               if (!dependencies.isEmpty() && !IterableTools.satisfyAll(dependencies, completedJobsPredicate(jobProcessIds.keySet()))) {
                  continue;
               }

               // The grid_exec reference is looked up anew for each job and then given this job's
               // name and parameters.
               GridExecuterCommandReference gridExecuterCommandReference = ((GridExecuterCommandReference) ProcessService.getInstance()
                       .getLoadedCommand(session, "grid_exec"));

               GridExecuterParameters parameters = new GridExecuterParameters();
               parameters.setGridPreset(selectedGridPreset);
               // Every job in the graph is cast to WorkflowElementJob; its element's external
               // parameters hold the command reference to run on the grid.
               WorkflowElementJob workflowElementJob = (WorkflowElementJob) job;
               WorkflowElementBeanParameterExternal externalParameters = (WorkflowElementBeanParameterExternal) workflowElementJob.getTarget().getParameters();
               ServerCommandReference jobReference = externalParameters.getWorkflowCommandReference();
               parameters.setGridExcutedCommand(jobReference);
               parameters.setPlaceholder(true);
               for (WorkflowJob dependency : (Collection<WorkflowJob>) dependencies) {
                  // Every dependency has an id by now, since the check above let this job through
                  // only when all were submitted.
                  parameters.getDependsOn().add(jobProcessIds.get(dependency));
               }

               gridExecuterCommandReference.setName(jobReference.getName());
               gridExecuterCommandReference.setCommandParameters(parameters);
               long start2 = System.currentTimeMillis();
               final String id = masterProxy.getFacade().execute(gridExecuterCommandReference);
               long end2 = System.currentTimeMillis();
               LOG.trace("Execute took {} ms", end2 - start2);
               // The process id goes on the job and into the map, so later jobs can depend on it.
               job.setProcessId(id);
               jobProcessIds.put(job, id);
               submittedJobs.add(job);
            }

            // Removed after the pass, not inside it, so the list is not changed while it is being
            // iterated.
            jobsToDo.removeAll(submittedJobs);
         }
         long end = System.currentTimeMillis();
         LOG.trace("Submitted all jobs for grid execution, took {} ms", end - start);
      }

   }

   /**
    * The command output lists handler outputs first, then one output per distributed sub-workflow.
    */
   private void collectOutputs(Collection<ServerWorkflowOutputHandlerProvider> outputProviders, WorkflowCommandOutput output) {
      List<ServerCommandOutput>  commandOutputs = new ArrayList<>();
      collectHandlerOutputs(outputProviders, commandOutputs);
      collectChildOutputs(commandOutputs);
      output.setChildProcessesOutput(commandOutputs);
   }

   /**
    * Only completed handlers report. Each output is refreshed by its handler, stripped of
    * intermediate objects, and skipped when null.
    */
   private void collectHandlerOutputs(Collection<ServerWorkflowOutputHandlerProvider> outputProviders, Collection<ServerCommandOutput> result) {
      for (ServerWorkflowOutputHandlerProvider outputProvider : outputProviders) {
         for (ServerWorkflowOutputHandler handler : outputProvider.getHandlers()) {
            if (handler.isCompleted()) {
               ServerCommandOutput out = handler.getOutput();
               handler.updateOutput(out);
               if (out instanceof ServerCommandAlgoOutput) {
                  filterEmptyChannels((ServerCommandAlgoOutput)out);
               }
               if (out != null) {
                  result.add(out);
               }
            }
         }
      }
   }

   private void collectChildOutputs(Collection<ServerCommandOutput> result) {
      // Each result returned by a sub-workflow command goes in as a whole WorkflowCommandOutput,
      // with its own child outputs filtered.
      for (DistributedSubWorkflowResult distributedResult : this.distributedResults.getList()) {
         WorkflowCommandOutput topSubOutput = distributedResult.getCommandOutput();
         // metadataTable is set only when this process saved a table of its own.
         if (this.metadataTable != null) {
            // clear the tree metadata result, if an overall one is found
            topSubOutput.setResultMetadata(null);
         }
         Collection<ServerCommandOutput> childProcessesOutput = topSubOutput.getChildProcessesOutput();
         if (childProcessesOutput != null) {
            for (ServerCommandOutput subOutput : childProcessesOutput) {
               if (subOutput instanceof ServerCommandAlgoOutput) {
                  filterEmptyChannels((ServerCommandAlgoOutput)subOutput);
               }
            }
         }
         result.add(topSubOutput);
      }
   }

   /**
    * Removes references to objects that lived in the intermediate folder from each channel, then
    * drops channels with no references left. Example: a channel with a and b, where a was
    * intermediate, keeps only b; a channel with only a is dropped. Channels that were already
    * empty are dropped too.
    */
   private void filterEmptyChannels(ServerCommandAlgoOutput out) {
      if (this.persistedObjectKeys.isEmpty()) {
         return;
      }
      Collection<ServerAlgoChannelOutput> channels = out.getServerAlgoOutputChannels();
      Collection<ServerAlgoChannelOutput> emptyChannels = new ArrayList<>();
      for (ServerAlgoChannelOutput channel : channels) {
         Collection<ClcUrlParameter> refs = channel.getChannelOutputObjectReferences();
         removeIntermediateObjects(refs);
         // The persisted subset is filtered the same way, but only the reference list decides
         // whether the channel stays.
         Set<ClcUrlParameter> others = channel.getPersistedAndNonDirtySubset();
         removeIntermediateObjects(others);
         if (refs.isEmpty()) {
            emptyChannels.add(channel);
         }
      }
      if (emptyChannels.size() > 0) {
         channels.removeAll(emptyChannels);
      }
   }

   /**
    * Changes the given collection in place. A reference that cannot be turned into an object key
    * stays in, so it is reported as output.
    */
   private void removeIntermediateObjects(Collection<ClcUrlParameter> references) {
      Collection<ClcUrlParameter> intermediate = new ArrayList<>();
      for (ClcUrlParameter reference : references) {
         try {
            ObjectKey objectKey = ObjectKey.fromUrlParameter(reference);
            if (this.persistedObjectKeys.contains(objectKey)) {
               intermediate.add(reference);
            }
         } catch (Exception e) {
            LOG.warn("Failed to interpret " + reference + " as object key, will report as output");
         }
      }
      // Removal happens after the loop, so the collection is not changed while it is being
      // iterated.
      if (intermediate.size() > 0) {
         references.removeAll(intermediate);
      }
   }


   /**
    * Finds the first workflow element whose command id is externally_set_metadata and wraps its
    * parameters. Returns null when there is none, which run treats as no externally set metadata
    * at all.
    */
   private ExternallySetMetadataParameters applySuspended() {
      for (WorkflowElement workflowElement : (Collection<WorkflowElement>) (Collection) this.workflow.getWorkflowElements()) {
         String toolId = workflowElement.getCommandId();
         if ("externally_set_metadata".equals(toolId)) {
            AlgoParameters algoParameters = WorkflowBaseTool.toAlgoParameters(ClientAlgoParameterTransformer.createInternalFromExternal( (WorkflowElementBeanParameterExternal) workflowElement.getParameters()) );
            return new ExternallySetMetadataParameters(algoParameters);
         }
      }
      return null;
   }

   /**
    * Handlers that never completed may still have a process. Their ids are gathered in a set, so
    * each is removed from the master once. Completed handlers are left alone.
    */
   private void removeTerminatedProcesses(Collection<ServerWorkflowOutputHandlerProvider> outputProviders) {
      Set<String> processIds = CreateSet.of();
      for (ServerWorkflowOutputHandlerProvider outputProvider : outputProviders) {
         for (ServerWorkflowOutputHandler handler : outputProvider.getHandlers()) {
            if (!handler.isCompleted()) {
               Optional<String> id = handler.getProcessId();
               if (id.isPresent()) {
                  processIds.add(id.get());
               }
            }
         }
      }
      removeProcessesById(processIds);
   }

   /**
    * A failed removal is logged and the rest are still tried.
    */
   private void removeProcessesById(Set<String> processIds) {
      for (String id : processIds) {
         try {
            this.masterProxy.getFacade().doRemoveTerminatedProcess(id);
         } catch (ServiceException e) {
            LOG.warn("Failed to remove terminated process: " + e.getMessage());
         }
      }
   }

   // Reports the failures of a finished workflow job; true if there were any
   private boolean applyResumed() {
      try {
         boolean failed = false;
         // False when the job was never built, for example when the rewrite threw, or when it is
         // not done.
         if ((workflowJob != null) && (workflowJob.isDone())) {
            Collection<Throwable> exceptions = workflowJob.getFailures();
            for (Throwable th : exceptions) {
               failed = true;
               masterProxy.addException( th );
            }
         }
         return failed;
      } catch (Throwable t) {
         throw rethrowUnchecked(t);
      }
   }


   // Creates the master log of this workflow run
   private AlgoLog stopProgressMeasurer() {
      AlgoLog masterLog = new AlgoLog();
      try {
         // Entries and history go in one no-undo block.
         masterLog.startNoUndoBlock();
         masterLog.setName( this.workflow.getName() + " log" );
         masterLog.addEntry( this.workflow.getName() + " started." );

         // The history entry refers to every source object of the command by id and name.
         HistoryEntry historyEntry = new HistoryEntry( this.workflow.getName() , this.applicationContext);
         Collection<ClcUrlParameter> serverWorkflowSource = this.commandParameters.getServerWorkflowSource();
         for (ClcUrlParameter clcUrlParameter : serverWorkflowSource) {
            PersistenceStructure obj = UrlHelper.getFrom(clcUrlParameter, this.session);
            historyEntry.addReferredObject(obj.getId(), obj.getName());
         }
         WorkflowBaseTool.addWorkflowAnnotations(masterLog, workflow);
         masterLog.addHistory(historyEntry);

         masterLog.endNoUndoBlock();
         return masterLog;
      } catch (ServiceException | PersistenceException | AuthenticationFailureException e) {
         this.masterProxy.addException( e );
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Closes the master log, stores it in the destination, and returns a URL parameter for it, or
    * null if nothing was stored. The last entry is chosen in order: errors if the run failed,
    * finished if it was not stopped, else cancelled. A cancel is preceded by the stopping user
    * when doStop was given a session.
    */
   private ClcUrlParameter finishAlgoLog(AlgoLog masterLog, boolean succeeded) {
      try {
         masterLog.startNoUndoBlock();
         if (!succeeded) {
            masterLog.addEntry("Workflow '" + this.workflow.getName() + "' had errors during execution. See above for further information.");
         } else if (!this.stopRequested){
            masterLog.addEntry( this.workflow.getName() + " finished." );
         } else {
            if (this.stoppingSession != null) {
               masterLog.addEntry(String.format( StringResources.JOB_CANCELLED_BY_USER , this.stoppingSession.getUsername()) + ".");
            }
            masterLog.addEntry(this.workflow.getName() + " cancelled.");
         }
         masterLog.endNoUndoBlock();

         // Usage is raised while the insert runs and lowered after it.
         masterLog.increaseUsage();
         PersistenceStructure logHolder = (PersistenceStructure) ServerWorkflowTool.insertCommand(this.session, this.destination, this.workflow).run(masterLog);
         masterLog.decreaseUsage();
         if (logHolder != null) {
            return toUrlParameter( logHolder);
         } else {
            return null;
         }
      } catch (Throwable t) {
         throw rethrowUnchecked(t);
      }
   }

   /**
    * Falls back to a parameter built from the structure's name and object URL when the helper
    * fails.
    */
   private ClcUrlParameter toUrlParameter(PersistenceStructure logHolder) {
      try {
         return UrlHelper.createClcUrlParameter(logHolder, this.session);
      } catch (Exception e) {
         ClcObjectUrl logHolderURL = ClcUrlFactory.getObjectUrl(logHolder);
         return new ClcUrlParameter(logHolder.getName(), logHolderURL.asString());
      }
   }

   /**
    * Every new result metadata table the builder makes is stored through saveResultMetadataTable.
    */
   private class ServerResultMetadataBuilderCallback implements WorkflowResultMetadataBuilder.Callback {
      @Override
      public void saveNewMetadataTable(MetadataTableObject table) throws Exception {
         saveResultMetadataTable(table);
      }
   }

   /**
    * Used only in sub-workflow distribution mode. It combines the metadata tables returned by the
    * sub-workflow commands into one table saved by this process.
    */
   private class ServerCombineMetadataExecutionListener extends CombineMetadataExecutionListener {
      private final WorkflowResultMetadataCombiner combiner;
      private final ServerControlWorkflowJobContext context;

      public ServerCombineMetadataExecutionListener(WorkflowResultMetadataCombiner combiner, ServerControlWorkflowJobContext context) {
         super(combiner);
         this.combiner = combiner;
         this.context = context;
      }

      @Override
      protected void saveTable(MetadataTableObject table) throws InterruptedException, AuthenticationFailureException, PersistenceException {
         saveResultMetadataTable(table);
      }

      /**
       * Order matters: source tables are added and cross-output settings applied before the base
       * class combines and saves.
       */
      @Override
      public void finishedExecution(List<Throwable> exceptions) {
         if (!addSourceMetadataTables()) {
            LOG.info("Failed to look up any result metadata tables");
         }
         this.context.applyCrossOutputSettings();

         super.finishedExecution(exceptions);
      }

      /**
       * Loads the result metadata table named in each distributed output. Outputs without one are
       * skipped, and non-table objects and load failures are logged. Returns true if at least one
       * table was added.
       */
      private boolean addSourceMetadataTables() {
         boolean addedSomeTables = false;
         for (DistributedSubWorkflowResult subResult : WorkflowProcess.this.distributedResults.getList()) {
            WorkflowCommandOutput commandOutput = subResult.getCommandOutput();
            ClcUrlParameter resultMetadata = commandOutput.getResultMetadata();
            if (resultMetadata == null) {
               continue;
            }
            try {
               ClcObject clcObject = WorkflowProcess.this.objectLoader.getClcObject(resultMetadata);
               if (clcObject instanceof MetadataTableObject) {
                  MetadataTableObject table = (MetadataTableObject)clcObject;
                  this.combiner.addSourceMetadataTable(table);
                  addedSomeTables = true;
               } else {
                  LOG.warn("Unexpected object loaded from " + resultMetadata + ": " + clcObject);
               }
            } catch (ClcObjectLoaderException e) {
               LOG.warn("Failed to load result metadata table from " + resultMetadata, e);
            }
         }
         return addedSomeTables;
      }
   }

   /**
    * Merges the logs of distributed sub-workflows into the master log, but only when the control
    * job finished without failures.
    */
   private class ServerCombineLogExecutionListener extends WorkflowExecutionAdapter {
      private final AlgoLog algoLog;

      public ServerCombineLogExecutionListener(AlgoLog algoLog) {
         this.algoLog = algoLog;
      }

      @Override
      public void finishedExecution(List<Throwable> exceptions) {
         if (exceptions.size() > 0) {
            return;
         }
         ServerWorkflowLogCombiner logCombiner = new ServerWorkflowLogCombiner(this.algoLog, WorkflowProcess.this.objectLoader, WorkflowProcess.this.persistenceInvoker);
         String logNamePrefix = WorkflowProcess.this.workflow.getName() + "-";
         Collection<DistributedSubWorkflowResult> results = WorkflowProcess.this.distributedResults.getList();
         for (DistributedSubWorkflowResult result : results) {
            WorkflowCommandOutput commandOutput = result.getCommandOutput();
            if (commandOutput.getWorkflowLog() == null) {
               continue;
            }
            // The part after the workflow name and a dash identifies the child log; for example,
            // workflow Wf with execution id Wf-3 gives 3.
            String executionId = StringUtils.substringAfter(result.getExecutionId(), logNamePrefix);
            logCombiner.mergeChildLogFrom(executionId, commandOutput);
         }
         // Children are merged first, then combined into the master log and deleted in one step.
         logCombiner.combineAndDeleteChildren();
      }
   }

   /**
    * Stores a table in the destination and points the command output at it. Only the first table
    * is kept in metadataTable. A later one is still stored and becomes the output's result
    * metadata, but only causes a warning here. Any failure is rethrown unchecked.
    */
   private void saveResultMetadataTable(MetadataTableObject table) {
      try {
         PersistenceStructure tableHolder = (PersistenceStructure) ServerWorkflowTool.insertCommand(this.session, this.destination, this.workflow).run(table);
         ClcUrlParameter tableResult = toUrlParameter(tableHolder);
         getCommandOutput2().setResultMetadata(tableResult);
         if (this.metadataTable == null) {
            this.metadataTable = table;
         } else {
            LOG.warn("Only expected one new metadata table, got " + this.metadataTable + " and then " + table);
         }
      } catch (Throwable t) {
         throw rethrowUnchecked(t);
      }
   }

   /**
    * Runs whatever the outcome, but only once a result metadata table was saved. It adds
    * information about associated objects relative to the destination, and a failure is only
    * logged.
    */
   private class AppendAssociatedObjectsInformationOnCompletionListener extends WorkflowExecutionAdapter {
      public AppendAssociatedObjectsInformationOnCompletionListener() {
      }

      @Override
      public void finishedExecution(List<Throwable> exceptions) {
         if (WorkflowProcess.this.metadataTable == null) {
            return;
         }
         AssociatedObjectsInformationAppender appender = new AssociatedObjectsInformationAppender(WorkflowProcess.this.persistenceInvoker);
         try {
            appender.addAssociatedObjectsInformation(WorkflowProcess.this.metadataTable, WorkflowProcess.this.destination);
         } catch (Exception e) {
            LOG.warn("Failed to add relative paths to metadata table", e);
         }
      }
   }

   /**
    * On success only, records the keys of every object in the intermediate folder, then deletes it
    * through DeleteIntermediateOnSuccess. All of this runs inside a session bound to the
    * listener's thread.
    */
   private class DeleteIntermediateOnSuccessListener extends WorkflowExecutionAdapter {
      private final IntermediateLocationHandler intermediateHandler;

      public DeleteIntermediateOnSuccessListener(IntermediateLocationHandler intermediateHandler) {
         this.intermediateHandler = intermediateHandler;
      }

      @Override
      public void finishedExecution(List<Throwable> exceptions) {
         if (exceptions.size() > 0) {
            return;
         }
         try {
            ModelService.beginSessionOnThread(session);
            try {
               PersistenceContainer intermediateFolder = this.intermediateHandler.getIntermediateLocation();
               if (intermediateFolder != null) {
                  try {
                     // Keys must be recorded before the delete. A failure is logged and deletion
                     // still goes ahead, and those objects are then not filtered from the outputs.
                     recordObjectKeys(intermediateFolder);
                  } catch (Exception e) {
                     LOG.warn("Failed find objects in " + intermediateFolder + ", the workflow output might output objects in cross outputs", e);
                  }
               }
               DeleteIntermediateOnSuccess delegate = new DeleteIntermediateOnSuccess(intermediateFolder);
               delegate.finishedExecution(exceptions);
            } finally {
               ModelService.endSessionOnThread();
            }
         } catch (AuthenticationFailureException e1) {
            LOG.error("Authentication Error in deleteIntermediateOnSuccess", e1);
         }
      }

      /**
       * Walks the container tree depth first; structures that are neither containers nor object
       * holders are skipped.
       */
      private void recordObjectKeys(PersistenceContainer container) throws PersistenceException {
         Iterator<PersistenceStructure> iterator = container.list();
         while (iterator.hasNext()) {
            PersistenceStructure next = iterator.next();
            if (next instanceof PersistenceContainer) {
               recordObjectKeys((PersistenceContainer)next);
            } else if (next instanceof ClcObjectHolder) {
               ClcObjectHolder objectHolder = (ClcObjectHolder)next;
               ObjectKey objectKey = ObjectKey.fromObjectHolder(objectHolder);
               WorkflowProcess.this.persistedObjectKeys.add(objectKey);
            }
         }
      }
   }

   /**
    * Returns an intermediate location handler for the given roots, whose initialisation runs
    * inside a session bound to the current thread. An authentication failure there becomes a
    * PersistenceException. init is called here with the top-level name source.
    */
   private IntermediateLocationHandler createIntermediateLocationHandler(Source<PersistenceStructure[]> rootSource, WorkflowInputNameSource<ClcUrlParameter> topLevelInputNameSource) {
      IntermediateLocationHandler result = new IntermediateLocationHandler(rootSource) {
         @Override
         protected void doInit(PersistenceContainer root, WorkflowInputNameSource<?> executorNameSource) throws PersistenceException {
            try {
               ModelService.beginSessionOnThread(session);
            } catch (AuthenticationFailureException e1) {
               throw new PersistenceException(e1);
            }
            try {
               super.doInit(root, executorNameSource);
            } finally {
               ModelService.endSessionOnThread();
            }
         }
      };
      try {
         result.init(topLevelInputNameSource);
      } catch (PersistenceException e) {
         e.printStackTrace();
      }
      return result;
   }

   /**
    * Prefers the combined status of active child processes; when that is null or empty, the base
    * description is used.
    */
   @Override
   public String getStatusDescription() {
      String description = this.commandMaster.getCumulativeStatusOfActiveChildProcesses();
      if (description == null || description.length() == 0) {
         description = super.getStatusDescription();
      }
      return description;
   }

   /**
    * Reports 0 before run sets the workflow. Control workflows report the base class progress.
    * Plain ones report the mean progress of the child processes over the number of elements, and
    * 100 when that mean is 0 but the process is done.
    */
   @Override
   public int getProgress() {
      try {
         if (this.workflow == null) {
            return 0;
         }
         WorkflowTransformationFacade transformationFacade = WorkflowTransformationFacadeManager.getInstance();
         if (transformationFacade.hasControls(this.workflow)) {
            return super.getProgress();
         }

         int progress = this.commandMaster.calculateMeanChildProgress(this.workflow.size());
         if ((progress == 0) && (isDone())) {
            progress = 100;
         }
         return progress;
      } catch (Throwable t) {
         throw rethrowUnchecked(t);
      }
   }

   /**
    * Marks the run as stopped and stops the job if it exists. If run has not built the job yet,
    * the child processes are stopped through the master proxy instead.
    */
   @Override
   public void doStop() {
      try {
         super.doStop();
         this.stopRequested = true;
         if (workflowJob != null) {
            workflowJob.stop();
            return;
         }
         this.masterProxy.doStopAllChildProcess();
      } catch (Throwable t) {
         throw rethrowUnchecked(t);
      }
   }

   /**
    * Same steps as doStop, after the base abort.
    */
   @Override
   public void doAbort() {
      try {
         super.doAbort();
         this.stopRequested = true;
         if (workflowJob != null) {
            workflowJob.stop();
            return;
         }
         this.masterProxy.doStopAllChildProcess();
      } catch (Throwable t) {
         throw rethrowUnchecked(t);
      }
   }


   /**
    * Records who stopped the run before anything else, so the closing log entry can name that
    * user.
    */
   @Override
   public void doStop(CLCServerApplicationSession stoppingSession) {
      try {
         this.stoppingSession = stoppingSession;
         this.stopRequested = true;
         super.doStop(stoppingSession);
         if (workflowJob != null) {
            workflowJob.stop();
            return;
         }
         this.masterProxy.doStopAllChildProcess();
      } catch (Throwable t) {
         throw rethrowUnchecked(t);
      }
   }

   /**
    * Checks the validations in order and throws WorkflowValidationException with the first message
    * of the first invalid one; any throwable is passed on unchecked.
    */
   private void validateWorkflow(Workflow workflow) {
      try {
         for (WorkflowValidation validation : this.validations) {
            WorkflowValidationObject validationObject = validation.validate();
            if (!validationObject.isValid()) {
               throw new WorkflowValidationException((String) Null.firstFromList(validationObject.getTotalValidation()));
            }
         }
      } catch (Throwable t) {
         throw rethrowUnchecked(t);
      }
   }

   /**
    * Called from the constructor after commandParameters and session are set; a null result makes
    * the constructor throw.
    */
   private PersistenceContainer createDestinationContainer() {
      PersistenceStructure persistenceStructure = ServerWorkflowTool.getPersistenceStructure(this.commandParameters.getServerWorkflowDestination(), session);
      return PersistenceUtil.asContainer(persistenceStructure);
   }

   /**
    * Supplies workflow inputs from the command's source list, and per element the values
    * configured in its parameters.
    */
   private static final class ServerWorkflowInputProvider extends AbstractWorkflowInputProvider<ClcUrlParameter> {
      private final List<ClcUrlParameter> inputs;

      private ServerWorkflowInputProvider(List<ClcUrlParameter> inputs) {
         this.inputs = inputs;
      }

      @Override
      protected List<ClcUrlParameter> getConfiguredValuesFor(WorkflowElement element) {
         return WorkflowBaseTool.getConfiguredExternalInputValue(element.getParameters());
      }

      @Override
      protected List<ClcUrlParameter> getDataFromInput() {
         return this.inputs;
      }
   }

   /**
    * Names inputs by their resource name. It reads the outer algoLookup, so it is only made after
    * the constructor has set it.
    */
   private class ServerWorkflowInputNameSource extends WorkflowInputNameSourceBase<ClcUrlParameter> {
      public ServerWorkflowInputNameSource(Workflow workflow , WorkflowInputProvider<ClcUrlParameter> inputProvider, AlgoParametersAccessor algoParametersAccessor) {
         super(workflow, inputProvider, algoParametersAccessor, WorkflowProcess.this.algoLookup);
      }

      @Override
      protected String toName(ClcUrlParameter value) {
         return value.getResourceName();
      }
   }

   /**
    * Completed means already submitted here: a job qualifies when it is a key of the map of
    * submitted process ids.
    */
   private Predicate<WorkflowJob> completedJobsPredicate(final Collection<WorkflowJob> completedJobsToProcessId) {
      return new Predicate<WorkflowJob>() {
         @Override
         public boolean isSatisfiedBy(WorkflowJob wfJob) {
            return completedJobsToProcessId.contains(wfJob);
         }
      };
   }

   /**
    * Only acts when a temporary model was made. The model is unregistered, its folder deleted, and
    * the field cleared so a second call does nothing. A failure in one step is logged and does not
    * stop the other.
    */
   private void deleteIntermediateModel() {
      try {
         if (this.intermediateModel != null) {
            try {
               PersistenceModelManager.getInstance().remove(this.intermediateModel, null);
            } catch (PersistenceException e) {
               LOG.warn("Unable to remove intermediate persistence model: {}", e.getMessage());
            }
            File intermediateDir = this.intermediateModel.getDir();
            if (!FileUtil.deleteDirectory(intermediateDir)) {
               LOG.warn("Unable to remove intermediate persistence folder {}", intermediateDir);
            }
            this.intermediateModel = null;
         }
      } catch (Throwable t) {
         throw rethrowUnchecked(t);
      }
   }

   /**
    * Makes a uniquely named folder under the temp root, named workflow-im- followed by a random
    * UUID. It wraps the folder as a file system model and registers it with the model manager. If
    * the folder cannot be made, the destination is used.
    */
   private IntermediateLocationHandler createTempIntermediateHandler(WorkflowInputNameSource<ClcUrlParameter> topLevelInputNameSource) {
      File imFolder = new File(FileUtil.getTempRootFolder(), "workflow-im-" + UUID.randomUUID().toString());
      if (imFolder.mkdir()) {
         this.intermediateModel = new FileSystemPersistenceModel(imFolder);
         PersistenceModel model = this.intermediateModel;
         PersistenceModelManager.getInstance().insertPersistenceModels(new PersistenceModel[] {model});
         PersistenceStructure[] roots = new PersistenceStructure[] {this.intermediateModel};
         Source<PersistenceStructure[]> source = () -> roots;
         return createIntermediateLocationHandler(source, topLevelInputNameSource);
      }
      LOG.warn("Unable to create an intermediate folder. Falling back to the output folder.");
      Source<PersistenceStructure[]> source = () -> new PersistenceStructure[] {WorkflowProcess.this.destination};
      return createIntermediateLocationHandler(source, topLevelInputNameSource);
   }

   /**
    * True only when the scheduling configuration enables temporary intermediate folders, the mode
    * is RUN_ON_SAME or DISTRIBUTE_SUB_WORKFLOW, and this server is an execution node.
    * DISTRIBUTE_ALGO, other modes and configuration errors give false.
    */
   private boolean useIntermediateFolder() {
      try {
         SchedulingConfiguration configuration = (SchedulingConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_SCHEDULING_CONFIGURATION);
         if (!configuration.isUseTempWorkflowIntermediateFolder()) {
            return false;
         }
         WorkflowDistributionMode mode = configuration.getWorkflowDistributionMode();
         switch (mode) {
            case RUN_ON_SAME:
            case DISTRIBUTE_SUB_WORKFLOW:
               return SlaveNodeManagerImpl.getInstance().getServerState() == ServerState.EXECUTION_NODE;
            case DISTRIBUTE_ALGO:
            default:
               return false;
         }
      } catch (ServiceException e) {
         LOG.warn("Unable to determine if an intermediate workflow folder should be used. Using default mode. Error: {}", e.getMessage());
         return false;
      }
   }

   /**
    * The command master's output object, shared by saveResultMetadataTable and the final output
    * collection.
    */
   private WorkflowCommandOutput getCommandOutput2() {
      return (WorkflowCommandOutput) this.commandMaster.getOutputObject();
   }

   // rethrows the given exception unchanged, without declaring it
   private static RuntimeException asUnchecked(Throwable t) {
      return rethrowUnchecked(t);
   }

   /**
    * T is inferred as RuntimeException at call sites, so checked throwables pass without being
    * declared. The method never returns; its return type lets callers write throw, so the compiler
    * sees the path end.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
      throw (T) t;
   }

   /**
    * Holds the objects of one top-level run that nested in-process executions reuse. Made once in
    * run.
    */
   private static class PerTopLevelExecution {
      private final WorkflowInputProvider<ClcUrlParameter> originalInputProvider;
      private final WorkflowInputNameSource<ClcUrlParameter> originalInputNameSource;
      private final AlgoLog masterLog;
      private final Target<ServerWorkflowOutputHandlerProvider> outputHandlerRegistry;
      private final WorkflowResultConstantMetadataSource topLevelMetadataSource;
      private final WorkflowResultMetadataBuilder resultMetadataBuilder;
      private final OutputObjectMetadataRecorder objectMetadataRecorder;
      private final MetadataLookup metadataLookup;


      public PerTopLevelExecution(WorkflowInputProvider<ClcUrlParameter> originalInputProvider,
                                  WorkflowInputNameSource<ClcUrlParameter> originalInputNameSource,
                                  AlgoLog masterLog,
                                  Target<ServerWorkflowOutputHandlerProvider> outputHandlerRegistry,
                                  WorkflowResultConstantMetadataSource topLevelMetadataSource,
                                  WorkflowResultMetadataBuilder resultMetadataBuilder,
                                  OutputObjectMetadataRecorder objectMetadataRecorder,
                                  MetadataLookup metadataLookup) {
         this.originalInputProvider = originalInputProvider;
         this.originalInputNameSource = originalInputNameSource;
         this.masterLog = masterLog;
         this.outputHandlerRegistry = outputHandlerRegistry;
         this.topLevelMetadataSource = topLevelMetadataSource;
         this.resultMetadataBuilder = resultMetadataBuilder;
         this.objectMetadataRecorder = objectMetadataRecorder;
         this.metadataLookup = metadataLookup;
      }

      public WorkflowInputProvider<ClcUrlParameter> getOriginalInputProvider() {
         return originalInputProvider;
      }

      public WorkflowInputNameSource<ClcUrlParameter>  getOriginalInputNameSource() {
         return originalInputNameSource;
      }

      public AlgoLog getMasterLog() {
         return masterLog;
      }

      public Target<ServerWorkflowOutputHandlerProvider> getRegistryOfOutputHandlerProviders() {
         return outputHandlerRegistry;
      }

      public WorkflowResultConstantMetadataSource getTopLevelMetadataSource() {
         return topLevelMetadataSource;
      }

      public WorkflowResultMetadataBuilder getResultMetadataBuilder() {
         return resultMetadataBuilder;
      }

      public OutputObjectMetadataRecorder getObjectMetadataRecorder() {
         return objectMetadataRecorder;
      }

      public MetadataLookup getMetadataLookup() {
         return metadataLookup;
      }
   }

   /**
    * Lets the workflow rewrite read and change element parameters through the server command
    * references that hold them.
    */
   private class ServerWorkflowRewriteHandler implements WorkflowRewriteHandler {
      @Override
      public ApplicationContext getApplicationContext() {
         return applicationContext;
      }

      @Override
      public AlgoParametersAccessor getAlgoParametersAccessor() {
         return algoParametersAccessor;
      }

      /**
       * Like every element of a server workflow, the element gets a server command reference that
       * holds the parameters.
       */
      @Override
      public void setParameters(WorkflowElementBean elementBean, AlgoParameters algoParameters) {
         SubWorkflowServerTransformer.registerExternalCommand(elementBean, algoParameters.asMap(), null);
      }

      /**
       * Parameters are read from the element's command reference, changed by the mutator, and
       * written back into the same reference's bean parameters; the element's parameter object
       * itself is not replaced.
       */
      @Override
      public void modifyParameters(WorkflowElement element, AlgoParametersMutator mutator) {
         WorkflowElementBeanParameterExternal externalParameters = (WorkflowElementBeanParameterExternal) element.getParameters();
         AlgoParameters parameters = WorkflowBaseTool.toAlgoParameters(ClientAlgoParameterTransformer.createInternalFromExternal(externalParameters));
         mutator.modify(parameters);
         ServerCommandAlgoParameters commandParameters = (ServerCommandAlgoParameters) externalParameters.getWorkflowCommandReference().getCommandParameters();
         commandParameters.setAlgoBeanParameters(new AlgoParameterBeanConverter().convertParameters(parameters.asMap(), null));
      }

      /**
       * The workflow is built from the command's workflow bean, which the rewrite changes in place.
       */
      @Override
      public BaseWorkflow getForModification(Workflow workflow) {
         return new BaseWorkflow(((BaseWorkflow) workflow).getWorkflowBean());
      }
   }

   /**
    * Context for control workflows. It builds nested executions either as in-process jobs on a
    * single-thread executor or as distributed sub-workflow commands. It tracks their output
    * providers, intermediate folders and pending moves to the final output.
    */
   private class ServerControlWorkflowJobContext implements ControlWorkflowJobContext<ClcUrlParameter> {
      private final IntermediateLocationHandler intermediateLocationHandler;
      private final WorkflowInputProvider<ClcUrlParameter> inputProvider;
      private final PerTopLevelExecution execution;
      private final WorkflowRewriteResult rewriteResult;
      /**
       * Keyed by execution id, written when an in-process nested job is made and read by
       * getCrossOutputs and moveCrossToFinalOutput. Wrapped as a synchronized map so puts and
       * reads from different threads do not interleave.
       */
      private final Map<String, ServerWorkflowOutputHandlerProvider> outputProvidersByExecution = Collections.synchronizedMap(new HashMap<>());
      /**
       * Made on first use by createSubIntermediateLocation, or set to the intermediate location
       * itself when making it fails.
       */
      private PersistenceContainer subIntermediateLocationParent;
      /**
       * One thread, so in-process nested executions run one after another; run shuts it down when
       * the control job completes.
       */
      private final AsyncWorkflowJobExecutor subWorkflowExecutor = new AsyncWorkflowJobExecutor(threadFactory -> Executors.newSingleThreadExecutor(threadFactory));

      private final SubWorkflowServerTransformer subWorkflowTransformer = new SubWorkflowServerTransformer(algoLookup);
      private final WorkflowMoveToOutputHelper moveToOutputHelper = new ServerMoveToOutputHelper();
      private final CombinerMoveToOutputHelper combinerMoveToOutputHelper = new CombinerMoveToOutputHelper();
      /**
       * Set only in sub-workflow distribution mode; addExternalMetadata throws
       * IllegalStateException without it.
       */
      private WorkflowResultMetadataCombiner metadataCombiner;

      public ServerControlWorkflowJobContext(IntermediateLocationHandler intermediateLocationHandler, WorkflowInputProvider<ClcUrlParameter> inputProvider, PerTopLevelExecution execution, WorkflowRewriteResult rewriteResult) {
         this.intermediateLocationHandler = intermediateLocationHandler;
         this.inputProvider = inputProvider;
         this.execution = execution;
         this.rewriteResult = rewriteResult;
      }
      @Override
      public WorkflowInputProvider<ClcUrlParameter> getInputProvider() {
         return this.inputProvider;
      }

      /**
       * The element processes report no iterate unit names, so units are named by their objects.
       */
      @Override
      public String getIterateUnitName(ClcUrlParameter batchUnit) {
         return null;
      }

      /**
       * The objects the given in-process sub-workflow execution placed in the named cross output.
       */
      @Override
      public Collection<ClcUrlParameter> getCrossOutputs(String executionId, CrossSubWorkflowOutputElement outputElement) {
         // Empty when the execution id has no in-process provider, such as a distributed
         // sub-workflow.
         List<ClcUrlParameter> result = new ArrayList<>();
         ServerWorkflowOutputHandlerProvider provider = this.outputProvidersByExecution.get(executionId);
         if (provider != null) {
            for (ServerWorkflowOutputHandler handler : provider.getHandlers()) {
               result.addAll(handler.getOutputsPostedTo(outputElement.getName()));
            }
         }
         return result;
      }

      public PersistenceContainer getRootIntermediateResultsOutputContainer() {
         return this.intermediateLocationHandler.getIntermediateLocation();
      }

      /**
       * Stores an object under the output path derived from its name and the output name, making
       * folders below the destination as needed. Insert and commit run in one transaction that is
       * rolled back if either step throws. The thread session is always ended.
       */
      private void storeOutputObject(ClcObject outputObject, String outputName) throws AuthenticationFailureException, PersistenceException {
         WorkflowBaseTool.WorkflowOutputPath outputPath = WorkflowBaseTool.getWorkflowOutputPath(outputObject.getName(), outputName);
         outputObject.setName(outputPath.getName());
         PersistenceModel model = WorkflowProcess.this.destination.getPersistenceModel();
         PersistenceTransaction transaction = model.beginTransaction();
         ModelService.beginSessionOnThread(WorkflowProcess.this.session);
         try {
            boolean committed = false;
            try {
               Optional<Path> partialPath = outputPath.getPath();
               PersistenceContainer container;
               if (partialPath.isPresent()) {
                  container = ServerWorkflowTool.ensureContainer(partialPath.get(), WorkflowProcess.this.destination);
               } else {
                  container = WorkflowProcess.this.destination;
               }
               container.insertBefore(outputObject, transaction, null);
               transaction.commit();
               committed = true;
            } finally {
               if (!committed) {
                  transaction.rollback();
               }
            }
         } finally {
            ModelService.endSessionOnThread();
         }
      }

      /**
       * Forwards to both helpers, the combiner one without the relative path.
       */
      public void moveAllToOutputWhenDone(String executionId, String processId, Path relativePath, WorkflowElement workflowElement) {
         this.moveToOutputHelper.onMoveAllToOutputWhenDone(executionId, processId, relativePath, workflowElement);
         this.combinerMoveToOutputHelper.onMoveAllToOutputWhenDone(executionId, processId, workflowElement);
      }

      @Override
      public WorkflowPersistenceInvoker getPersistenceInvoker() {
         return WorkflowProcess.this.persistenceInvoker;
      }

      /**
       * Turns a nested workflow into a server workflow against the command's original bean.
       */
      @Override
      public Workflow postProcessSubWorkflow(Workflow subWorkflow) {
         WorkflowBean workflowBean = WorkflowProcess.this.commandParameters.getWorkflowBean();
         return this.subWorkflowTransformer.toServerWorkflow(workflowBean, subWorkflow);
      }

      @Override
      public AlgoParametersAccessor getAlgoParametersAccessor() {
         return algoParametersAccessor;
      }

      @Override
      public ApplicationContext getApplicationContext() {
         return WorkflowProcess.this.applicationContext;
      }

      @Override
      public ClcObjectLoader<ClcUrlParameter> getObjectLoader() {
         return WorkflowProcess.this.objectLoader;
      }

      @Override
      public Activity getActivity() {
         return WorkflowProcess.this.getProgressMeasurer();
      }

      @Override
      public WorkflowRewriteResult getWorkflowRewriteResult() {
         return this.rewriteResult;
      }

      /**
       * Each sub-workflow execution gets its own intermediate folder below one parent folder in the
       * intermediate location, made on first use. If a folder cannot be made, the intermediate
       * location itself is used.
       */
      private synchronized PersistenceContainer createSubIntermediateLocation(String executionId) {
         PersistenceContainer intermediateLocation = this.intermediateLocationHandler.getIntermediateLocation();
         // The method is synchronized on the context, so the parent folder is made only once even
         // with concurrent calls.
         if (this.subIntermediateLocationParent == null) {
            try {
               this.subIntermediateLocationParent = SubWorkflowIntermediateFolders.createSubIntermediateLocationParent(intermediateLocation, WorkflowProcess.this.persistenceInvoker);
            } catch (PersistenceException e) {
               LOG.error("Failed to initialize intermediate folder", e);
               this.subIntermediateLocationParent = intermediateLocation;
            }
         }
         try {
            return SubWorkflowIntermediateFolders.createSubIntermediateLocation(this.subIntermediateLocationParent, executionId, WorkflowProcess.this.persistenceInvoker);
         } catch (PersistenceException e) {
            LOG.error("Failed to initialize intermediate folder for " + executionId, e);
            return intermediateLocation;
         }
      }

      @Override
      public SimpleWorkflowJob createWorkflowJob(Workflow subWorkflow, String executionId,
                                                 ControlSubWorkflowJobContext<ClcUrlParameter> subContext) throws CommandNotFoundException, ServiceException {
         // The distribution mode decides between a separate sub-workflow command and an in-process
         // job on the executor.
         if (WorkflowProcess.this.isSubWorkflowDistribution()) {
            return createSubWorkflowJob(subWorkflow, executionId, subContext);
         } else {
            return createAsyncWorkflowJob(subWorkflow, executionId, subContext);
         }
      }

      /**
       * For an empty nested execution, a metadata handler is still made and registered with the
       * move helper. Cross outputs that other executions made for its inputs are moved to the real
       * outputs.
       */
      @Override
      public void onEmptyJob(String jobName, ControlSubWorkflowEmptyJobContext<ClcUrlParameter> subContext) {
         WorkflowResultMetadataHandler resultMetadataHandler = createMetadataHandler(jobName, mergeMetadataSource(subContext.getResultMetadataSourceForThis()));
         Collection<? extends CrossOutputToRealOutputMappingFromOther> mappings = subContext.getCrossToRealOutputMappingsFromOthers();
         if (!mappings.isEmpty()) {
            List<ClcUrlParameter> inputs = new ArrayList<>();
            for (String inputChannelClassKey : subContext.getInputChannelClassKeys()) {
               inputs.addAll(subContext.getInputs(inputChannelClassKey));
            }
            moveCrossToFinalOutput(mappings, inputs, resultMetadataHandler);
         }
      }

      /**
       * Cross outputs that upstream in-process executions made for this execution's inputs are
       * moved to the real workflow outputs they stand for, named as those outputs say. A failure
       * is logged and the loop goes on with the next object.
       */
      private void moveCrossToFinalOutput(Collection<? extends CrossOutputToRealOutputMappingFromOther> mappings,
                                          Collection<ClcUrlParameter> inputsOfThisExecution,
                                          WorkflowResultMetadataHandler resultMetadataHandler) {
         // URLs of this execution's inputs, used to select only the cross outputs meant for it.
         Set<String> inputUrls = CreateSet.of();
         for (ClcUrlParameter input : inputsOfThisExecution) {
            inputUrls.add(input.getClcUrl());
         }
         for (CrossOutputToRealOutputMappingFromOther mapping : mappings) {
            ServerWorkflowOutputHandlerProvider provider = this.outputProvidersByExecution.get(mapping.getExecutionId());
            // Skips executions without an in-process provider.
            if (provider == null) {
               continue;
            }
            WorkflowElement targetOutputElement = mapping.getOriginalOutputElement();
            String upstreamElementName = OriginalOutputFinder.tryFindNameOfElementOriginallyConnectedTo(targetOutputElement, WorkflowProcess.this.workflow);
            String outputName = getOutputNameForElement(targetOutputElement);
            for (ServerWorkflowOutputHandler handler : provider.getHandlers()) {
               for (ClcUrlParameter crossOutput : handler.getOutputsPostedTo(mapping.getCrossOutputName())) {
                  if (!inputUrls.contains(crossOutput.getClcUrl())) {
                     continue;
                  }
                  PersistenceStructure part = ServerWorkflowTool.getPersistenceStructure(crossOutput, session);
                  if (part == null) {
                     continue;
                  }
                  try {
                     ModelService.beginSessionOnThread(session);
                     try {
                        ClcObject object = part.getObject();
                        // Metadata is attached and saved before the object is moved; a failed save
                        // is logged and the move still happens.
                        resultMetadataHandler.addMetadata(object, upstreamElementName, targetOutputElement.getName());
                        object.save();
                     } finally {
                        ModelService.endSessionOnThread();
                     }
                  } catch (AuthenticationFailureException | PersistenceException e) {
                     LOG.warn("Failed to save " + crossOutput + " after associating metadata", e);
                  }
                  ServerWorkflowTool.relocateAndRename(outputName, part, WorkflowProcess.this.destination, session);
               }
            }
         }
      }

      /**
       * run calls this in sub-workflow distribution mode before executing, so both
       * addExternalMetadata and the combiner move helper see the combiner.
       */
      public void setMetadataCombiner(WorkflowResultMetadataCombiner metadataCombiner) {
         this.metadataCombiner = metadataCombiner;
         this.combinerMoveToOutputHelper.setMetadataCombiner(metadataCombiner);
      }

      public void applyCrossOutputSettings() {
         this.combinerMoveToOutputHelper.applyCrossOutputSettings();
      }

      /**
       * Receives a sub-workflow command's output and stores it in distributedResults, tagged with
       * the job name that the log listener later uses.
       */
      private class CommandOutputAsDistributedSubWorkflowResultTarget implements Target<WorkflowCommandOutput> {
         private final String jobName;

         public CommandOutputAsDistributedSubWorkflowResultTarget(String jobName) {
            this.jobName = jobName;
         }

         @Override
         public void put(WorkflowCommandOutput value) {
            WorkflowProcess.this.distributedResults.put(new DistributedSubWorkflowResult(jobName, value));
         }
      }

      /**
       * Builds a separate workflow command for one sub-workflow execution. The copy has its input
       * elements fixed to this execution's inputs and carries the metadata settings. The
       * parameters start as a bean copy of this command's parameters, then get the intermediate
       * parent, all original inputs, the output path mappings and the changed bean. The
       * SubWorkflowCommandParameters branches of this class read these back.
       */
      private SimpleWorkflowJob createSubWorkflowJob(Workflow subWorkflow, String jobName, ControlSubWorkflowJobContext<ClcUrlParameter> subContext) throws CommandNotFoundException, ServiceException {
         BaseWorkflow postProcessed = SubWorkflowCopier.copyForSafeConcurrentExecution(subWorkflow);
         this.prepareSubWorkflowParameters(postProcessed, subContext);
         WorkflowResultConstantMetadataSource metadataSource = getResultMetadataSource(subContext);
         this.addExternalMetadata(metadataSource, postProcessed, subContext.getInputProvider());
         this.combinerMoveToOutputHelper.onNewWorkflow(jobName, subWorkflow);
         // Registered with the combiner helper, and marked for the move helper to ignore its
         // metadata result.
         this.moveToOutputHelper.markIgnoreMetadataResult(jobName);

         SubWorkflowCommandParameters subParameters = new SubWorkflowCommandParameters();
         BeanPropertyCopier.beanCopy(WorkflowProcess.this.commandParameters, subParameters);
         PersistenceContainer intermediateContainer = createSubIntermediateLocation(jobName);
         ClcObjectUrl containerURL = ClcUrlFactory.getObjectUrl(intermediateContainer);
         subParameters.setIntermediateResultsParent(new ClcUrlParameter(intermediateContainer.getName(), containerURL.asString()));
         subParameters.setOriginalWorkflowInputs(WorkflowProcess.this.getOriginalInputs(execution));
         subParameters.setOutputElementPathMappings(buildOutputPathMappings(postProcessed, subContext));
         subParameters.setWorkflowBean(postProcessed.getWorkflowBean());

         ServerCommandReference commandReference = new ServerCommandReference();
         WorkflowCommandOutput commandOutput = new WorkflowCommandOutput();
         // Names WorkflowCommandMaster as a master command, so the sub-workflow runs as a full
         // workflow command of its own.
         commandReference.setId("com.zalvevio.server.command.workflow.WorkflowCommandMaster");
         commandReference.setName(jobName);
         commandReference.setVersion(1.0);
         commandReference.setCommandOutputType(commandOutput);
         commandReference.setCommandParameters(subParameters);
         commandReference.setMasterCommand(true);
         Activity activity = subContext.getActivity();
         Target<WorkflowCommandOutput> outputTarget = new CommandOutputAsDistributedSubWorkflowResultTarget(jobName);

         // The job gets the master proxy, the reference, and a target that stores the returned
         // output in distributedResults.
         return new SubWorkflowProcessJob(masterProxy, commandReference, outputTarget, activity);
      }

      /**
       * Writes the metadata settings for a distributed sub-workflow into its externally set
       * metadata element, adding that element if missing. The settings are the constant entries,
       * the table name from the combiner, dontIgnoreCrossOutput set to true and the input object
       * metadata mapping. run reads these same settings in the sub-workflow command. Without an
       * element it does nothing.
       */
      private void addExternalMetadata(WorkflowResultConstantMetadataSource metadataSource, BaseWorkflow subWorkflow, ControlWorkflowInputProvider<ClcUrlParameter> inputProvider) {
         WorkflowElement metadataElement = this.findOrAddMetadataElement(subWorkflow);
         if (metadataElement == null) {
            return;
         }
         AlgoParameters algoParameters = new AlgoParameters();
         ExternallySetMetadataParameters externallySetMetadataParameters = new ExternallySetMetadataParameters(algoParameters);
         externallySetMetadataParameters.setToDefault();
         externallySetMetadataParameters.setMetadataEntries(metadataSource.getConstantMetadataEntries());

         if (this.metadataCombiner != null) {
            String metadataTableNameForSubWorkflow = this.metadataCombiner.getMetadataTableNameForSubWorkflow(subWorkflow);
            externallySetMetadataParameters.metadataTableName.put(metadataTableNameForSubWorkflow);
         } else {
            throw new IllegalStateException("The metadata combiner has not been set");
         }

         externallySetMetadataParameters.dontIgnoreCrossOutput.put(true);
         DistributedJobsInputObjectMetadataHelper inputObjectMetadataHelper = new DistributedJobsInputObjectMetadataHelper(WorkflowProcess.this.objectLoader, WorkflowProcess.this.applicationContext);
         InputObjectMetadataMapping inputObjectMetadataMapping = inputObjectMetadataHelper.createInputObjectMetadataMapping(subWorkflow, inputProvider, this.metadataCombiner);
         externallySetMetadataParameters.setInputObjectMetadataMapping(inputObjectMetadataMapping);

         HashMap parameterMap = algoParameters.asMap();
         SubWorkflowServerTransformer.registerExternalCommand(((BaseWorkflowElement) metadataElement).getWorkflowElementBean(), parameterMap, externallySetMetadataParameters.getKeyObjects());
      }

      /**
       * Adds the element to the bean only when it is missing, refreshes the element list and looks
       * again; null only if it is still absent.
       */
      private WorkflowElement findOrAddMetadataElement(BaseWorkflow baseWorkflow) {
         WorkflowElement metadataElement = findMetadataElement(baseWorkflow);
         if (metadataElement != null) {
            return metadataElement;
         }
         ExternallySetMetadataParameters.addExternallySetMetadataHolderElementIfNotExists(baseWorkflow.getWorkflowBean());
         baseWorkflow.forceRefreshElements();
         metadataElement = findMetadataElement(baseWorkflow);
         if (metadataElement != null) {
            return metadataElement;
         }
         LOG.warn("New element for externally set parameters is not there after just adding it");
         return null;
      }

      private WorkflowElement findMetadataElement(BaseWorkflow baseWorkflow) {
         Collection<BaseWorkflowElement> elements = baseWorkflow.getWorkflowElements();
         for (BaseWorkflowElement workflowElement : elements) {
            if (ExternallySetMetadataParameters.isExternallySetMetadataElement(workflowElement)) {
               return workflowElement;
            }
         }
         return null;
      }

      /**
       * Turns each output's prepending path into its name segments; for example, a/b becomes a and
       * b for that output. Outputs without a path get no mapping.
       * TopLevelSubWorkflowOutputPathFunction rebuilds the path on the receiving side.
       */
      private List<OutputElementPathMapping> buildOutputPathMappings(Workflow subWorkflow, ControlSubWorkflowJobContext<?> subContext) {
         List<OutputElementPathMapping> result = new ArrayList<>();
         Collection<? extends WorkflowElement> outputs = subWorkflow.getWorkflowOutputs();
         WorkflowOutputPathFunction outputPathFunction = subContext.getOutputPathFunction();
         for (WorkflowElement output : outputs) {
            Optional<Path> prependingPath = outputPathFunction.getPrependingPath(output);
            if (prependingPath.isPresent()) {

               Path path = prependingPath.get();
               int nameCount = path.getNameCount();
               List<String> segments = new ArrayList<>(nameCount);
               for (int i = 0; i < nameCount; i++) {
                  String pathElement = path.getName(i).toString();
                  segments.add(pathElement);
               }
               String elementName = output.getName();
               OutputElementPathMapping pathMapping = new OutputElementPathMapping(elementName, segments);
               result.add(pathMapping);
            }
         }
         return result;
      }

      /**
       * Fixes each input element of the copy to the concrete inputs this execution gets: fresh
       * default input parameters with the input keys set and the rank kept if present. Then every
       * element goes through the populator, and only elements it changed have their command bean
       * parameters rewritten.
       */
      private void prepareSubWorkflowParameters(Workflow subWorkflow, ControlSubWorkflowJobContext<ClcUrlParameter> subContext) {
         Collection<? extends WorkflowElement> workflowInputs = subWorkflow.getWorkflowInputs();
         WorkflowInputProvider<ClcUrlParameter> subInputProvider = subContext.getInputProvider();
         for (WorkflowElement inputElement : workflowInputs) {
            AlgoParameters parameters = algoParametersAccessor.getAlgoParameters(inputElement);
            Parameter rank = (Parameter) parameters.asMap().get(WorkflowInputElementRanks.PARAMETER_KEY);
            List<ClcUrlParameter> subInputs = subInputProvider.getWorkflowInputForElement(inputElement);
            AlgoParameters newParameters = new AlgoParameters();
            InputWorkflowElementInterpreter interpreter = new InputWorkflowElementInterpreter(newParameters);
            interpreter.setToDefault();
            List inputKeys = ClientAlgoParameterTransformer.createFrom(subInputs);
            interpreter.inputKey.putAll(inputKeys);
            if (rank != null) {
               Map map = newParameters.asMap();
               map.put(WorkflowInputElementRanks.PARAMETER_KEY, rank);
               newParameters.restoreFromMap(map);
            }
            inputElement.setParameters(ServerAlgoCommandTools.createInputElementParameterExpectNoImports(WorkflowElementBeanParameterInternal.createFrom(newParameters), inputElement.getUniqueId(), inputElement.getName()));
         }
         ControlAlgoParametersPopulator algoParametersPopulator = subContext.getAlgoParametersPopulator();
         for (WorkflowElement element : (Collection<WorkflowElement>) (Collection) subWorkflow.getWorkflowElements()) {
            WorkflowElementBeanParameterExternal externalParameters = (WorkflowElementBeanParameterExternal)element.getParameters();
            WorkflowElementBeanParameterInternal internalParameters =  ClientAlgoParameterTransformer.createInternalFromExternal(externalParameters);
            AlgoParameters parameters = WorkflowBaseTool.toAlgoParameters(internalParameters);
            boolean res = algoParametersPopulator.populate(element, parameters);

            if (res) {
               LOG.debug("Populated " + element);
               ServerCommandAlgoReference externalCommandReference = (ServerCommandAlgoReference) externalParameters.getWorkflowCommandReference();
               AlgoParameterBeanConverter parameterConverter = new AlgoParameterBeanConverter();
               ServerCommandAlgoParameters commandParameters = (ServerCommandAlgoParameters)externalCommandReference.getCommandParameters();
               commandParameters.setAlgoBeanParameters(parameterConverter.convertParameters(parameters.asMap(), null));
            }
         }
      }

      /**
       * Builds an in-process nested execution with its own folder below the shared
       * sub-intermediate parent and an intermediate location inside it. Its outputs are placed
       * below the intermediate folder, and it gets its own metadata handler, output provider and
       * job. The job is registered by execution id and submitted to the single-thread executor
       * with a cancel check on the activity.
       */
      private SimpleWorkflowJob createAsyncWorkflowJob(Workflow nestedWorkflow, String executionId,
                                                       ControlSubWorkflowJobContext<ClcUrlParameter> nestedContext) throws CommandNotFoundException, ServiceException {
         PersistenceContainer nestedResultsParent = createSubIntermediateLocation(executionId);
         Source<PersistenceStructure[]> rootSource = new ConstantSource<>(new PersistenceStructure[] {nestedResultsParent});
         PersistenceContainer nestedIntermediateContainer = WorkflowProcess.this.createIntermediateLocationHandler(
                                                                                                                                     rootSource,
                                                                                                                                     this.execution.getOriginalInputNameSource()
                                                                                                                                     ).getIntermediateLocation();
         ControlWorkflowInputProvider<ClcUrlParameter> inputProvider = nestedContext.getInputProvider();

         WorkflowOutputPathFunction outputPathFunction = new AppendIntermediateOutputPathFunction(nestedContext.getOutputPathFunction());
         ControlAlgoParametersPopulator algoParametersPopulator = nestedContext.getAlgoParametersPopulator();
         BaseWorkflow postProcessed = SubWorkflowCopier.copyForSafeConcurrentExecution(nestedWorkflow);
         WorkflowResultConstantMetadataSource metadataSource = getResultMetadataSource(nestedContext);

         WorkflowResultMetadataHandler resultMetadataHandler = createMetadataHandler(executionId, metadataSource);
         // Cross outputs of this execution that stand for real workflow outputs are also recorded
         // as those outputs in the metadata.
         for (CrossOutputToRealOutputMapping mapping : nestedContext.getCrossToRealOutputMappingsFromThis()) {
            resultMetadataHandler.recordAlsoRealOutput(mapping.getCrossOutputName(), mapping.getOriginalOutputElement());
         }

         OutputObjectMetadataRecorder objectMetadataRecorder = this.execution.getObjectMetadataRecorder();
         resultMetadataHandler.registerConstantMetadataConsumer(objectMetadataRecorder.asConstantMetadataConsumer());

         ServerWorkflowOutputHandlerProvider handlerProvider = WorkflowProcess.this.createOutputHandlerProvider(postProcessed, inputProvider, outputPathFunction,  resultMetadataHandler, this.execution);
         Activity activity = nestedContext.getActivity();
         WorkflowJob job = WorkflowProcess.this.createWorkflowJob2(postProcessed,
                                                           nestedIntermediateContainer,
                                                           inputProvider,
                                                           handlerProvider,
                                                           algoParametersPopulator,
                                                           resultMetadataHandler,
                                                           metadataSource,
                                                           this.execution,
                                                           activity);
         Collection<? extends CrossOutputToRealOutputMappingFromOther> mappingsFromOthers = nestedContext.getCrossToRealOutputMappingsFromOthers();
         if (!mappingsFromOthers.isEmpty()) {
            // The move runs when the nested job starts, for the cross outputs among its inputs.
            job.addWorkflowExecutionListener(new WorkflowExecutionAdapter() {
               @Override
               public void startExecution() {
                  moveCrossToFinalOutput(mappingsFromOthers, inputProvider.getAllInputs(postProcessed.getWorkflowInputs()), resultMetadataHandler);
               }
            });
         }
         job.addWorkflowExecutionListener(new FinishResultMetadataHandlerExecutionListener(resultMetadataHandler));
         // Registered before submission, so the cross outputs and moves of later executions can
         // find this provider.
         this.outputProvidersByExecution.put(executionId, handlerProvider);
         // The job counts as cancelled whenever the activity says to stop.
         SimpleWorkflowJob simpleJob = WorkflowJobAsSimpleWorkflowJob.begin().job(job).cancelChecker(() -> activity.shouldStop()).finish();
         return this.subWorkflowExecutor.submit(simpleJob);
      }

      /**
       * Every handler uses the shared result metadata builder and the top-level workflow, and is
       * registered with the move helper by job name.
       */
      private WorkflowResultMetadataHandler createMetadataHandler(String jobName, WorkflowResultConstantMetadataSource metadataSource) {
         WorkflowResultMetadataHandler resultMetadataHandler = WorkflowResultMetadataHandlerProvider.newHandler(this.execution.getResultMetadataBuilder(),
                                                                                                                metadataSource, WorkflowProcess.this.workflow);

         this.moveToOutputHelper.onNewMetadataResultHandler(jobName, resultMetadataHandler);
         return resultMetadataHandler;
      }

      private WorkflowResultConstantMetadataSource getResultMetadataSource(ControlSubWorkflowJobContext<ClcUrlParameter> subContext) {
         WorkflowResultConstantMetadataSource metadataSourceFromControl = subContext.getResultMetadataSourceForThis();
         return mergeMetadataSource(metadataSourceFromControl);
      }

      /**
       * Merges a nested source with the top-level constant metadata.
       */
      private WorkflowResultConstantMetadataSource mergeMetadataSource(WorkflowResultConstantMetadataSource metadataSource) {
         return WorkflowResultMetadataSourceCombiner.mergeCurrentWithTopLevel(metadataSource, this.execution.getTopLevelMetadataSource());
      }

      public void movePendingToOutput() {
         this.moveToOutputHelper.movePendingToOutput();
      }

      /**
       * Output names are resolved against the top-level input names.
       */
      private String getOutputNameForElement(WorkflowElement outputElement) {
         return ServerWorkflowTool.resolveOutputName(outputElement, this.execution.getOriginalInputNameSource(), WorkflowProcess.this.session);
      }

      /**
       * Output paths of a nested workflow are relative to the top workflow; its outputs are placed
       * below the intermediate folder, e.g. "tmp" and "a/b" give "tmp/a/b". Without a path from
       * the delegate there is none.
       */
      private class AppendIntermediateOutputPathFunction implements WorkflowOutputPathFunction {
         private final WorkflowOutputPathFunction delegate;

         public AppendIntermediateOutputPathFunction(WorkflowOutputPathFunction delegate) {
            this.delegate = delegate;
         }

         @Override
         public Optional<Path> getPrependingPath(WorkflowElement outputElement) {
            Optional<Path> forDelegate = this.delegate.getPrependingPath(outputElement);
            if (!forDelegate.isPresent()) {
               return DefaultWorkflowOutputPathFunction.NONE;
            }
            // Not normalized, so the path cannot lead above the intermediate folder.
            return Optional.of(Path.of(ServerControlWorkflowJobContext.this.intermediateLocationHandler.getIntermediateLocation().getName()).resolve(forDelegate.get()));
         }
      }

      /**
       * Moves or copies pending results from an execution's intermediate folder to the final
       * output.
       */
      private class ServerMoveToOutputHelper extends WorkflowMoveToOutputHelper {
         public ServerMoveToOutputHelper() {
            super(WorkflowProcess.this.persistenceInvoker);
         }

         /**
          * Each object holder is moved under the output name, with its usage held during the move.
          * Metadata is handled before the move. The object is saved afterwards only when that step
          * marked the metadata dirty, and a failed save is logged.
          */
         @Override
         protected void movePendingToOutput(MoveToOutputRequest request) throws PersistenceException {

            Collection<PersistenceStructure> pending = WorkflowProcess.this.persistenceInvoker.withPersistenceDo(() -> collectPendingStructures(request));

            WorkflowElement targetOutputElement = request.getTargetOutputElement();
            String outputName = getOutputNameForElement(targetOutputElement);

            String executionId = request.getExecutionId();
            for (PersistenceStructure part : pending) {
               if (!(part instanceof ClcObjectHolder)) {
                  continue;
               }
               ClcObject object = part.getObject();
               object.increaseUsage();
               try {
                  // The last argument is true only outside sub-workflow distribution mode.
                  boolean dirtyMetadata = this.handleMetadataForMoveToOutput(executionId, object, !WorkflowProcess.this.isSubWorkflowDistribution());
                  ServerWorkflowTool.moveToDestination(outputName, part, WorkflowProcess.this.destination, WorkflowProcess.this.session);
                  if (dirtyMetadata) {
                     try {
                        ModelService.beginSessionOnThread(WorkflowProcess.this.session);
                        try {
                           object.save();
                        } finally {
                           ModelService.endSessionOnThread();
                        }
                     } catch (AuthenticationFailureException | PersistenceException e) {
                        LOG.warn("Failed to save metadata associations", e);
                     }
                  }
               } finally {
                  object.decreaseUsage();
               }
            }
         }

         /**
          * Unlike the move, each object is cloned, metadata is set on the clone, and the clone is
          * stored under the output name; the original stays in the intermediate folder.
          */
         @Override
         protected void copyPendingToOutput(MoveToOutputRequest request) throws PersistenceException, AuthenticationFailureException {
            WorkflowElement targetOutputElement = request.getTargetOutputElement();
            String outputName = getOutputNameForElement(targetOutputElement);

            Collection<PersistenceStructure> pending = WorkflowProcess.this.persistenceInvoker.withPersistenceDo(() -> collectPendingStructures(request));
            String executionId = request.getExecutionId();
            for (PersistenceStructure part : pending) {
               if (!(part instanceof ClcObjectHolder)) {
                  continue;
               }
               ClcObject object = part.getObject();
               ClcObject clonedObject = object.createObject();
               this.handleMetadataForCopyToOutput(executionId, clonedObject);
               storeOutputObject(clonedObject, outputName);
            }

         }

         /**
          * Lists the request's source folder below the root intermediate location into a new
          * collection, so later moves do not change what is being iterated. No folder gives an
          * empty set.
          */
         private Collection<PersistenceStructure> collectPendingStructures(MoveToOutputRequest request) throws PersistenceException {
            PersistenceContainer root = ServerControlWorkflowJobContext.this.getRootIntermediateResultsOutputContainer();
            PersistenceContainer sourceFolder = MoveToOutputTools.tryGetSourceFolder(root, request);
            if (sourceFolder == null) {
               return Collections.emptySet();
            }

            Iterator<PersistenceStructure> pendingIterator = sourceFolder.list();
            Collection<PersistenceStructure> pending = new ArrayList<>();
            while (pendingIterator.hasNext()) {
               PersistenceStructure next = pendingIterator.next();
               pending.add(next);
            }
            return pending;
         }

      }
   }
   /**
    * True only in DISTRIBUTE_SUB_WORKFLOW mode, as reported by ServerWorkflowTool.
    */
   private boolean isSubWorkflowDistribution() {
      WorkflowDistributionMode mode = getDistributionMode();
      return WorkflowDistributionMode.DISTRIBUTE_SUB_WORKFLOW == mode;
   }

   private WorkflowDistributionMode getDistributionMode() {
      return ServerWorkflowTool.getWorkflowDistributionMode();
   }

   private static class ServerWorkflowInputProviderFormatFunction implements WorkflowInputProviderFormatFunction<ClcUrlParameter> {
      public static final ServerWorkflowInputProviderFormatFunction INSTANCE = new ServerWorkflowInputProviderFormatFunction();
      @Override
      public ClcUrlParameter translate(PersistenceStructure structure) {
         ClcObjectUrl objectUrl = ClcUrlFactory.getObjectUrl(structure);
         return new ClcUrlParameter(structure.getName(), objectUrl.asString());
      }
   }

   private static class ServerWorkflowInputNameFunction implements WorkflowInputNameFunction<ClcUrlParameter> {
      public static final ServerWorkflowInputNameFunction INSTANCE = new ServerWorkflowInputNameFunction();
      @Override
      public String getName(ClcUrlParameter input) {
         return input.getResourceName();
      }
   }

   /**
    * Must be called before run reads the builder to take effect.
    */
   public void overrideWorkflowResultMetadataBuilder(WorkflowResultMetadataBuilder metadataBuilder) {
      this.metadataBuilder = metadataBuilder;
   }

   /**
    * Runs on finish whether or not there were failures.
    */
   private static class CopyPendingToOutputExecutionListener extends WorkflowExecutionAdapter {
      private final ServerControlWorkflowJobContext context;

      public CopyPendingToOutputExecutionListener(ServerControlWorkflowJobContext context) {
         this.context = context;
      }

      @Override
      public void finishedExecution(List<Throwable> exceptions) {
         this.context.movePendingToOutput();
      }
   }

   /**
    * Rebuilds the prepending path for an output from the segments a master sent, matched by
    * element name; for example, segments a, b, c give a/b/c. No mappings, no match, or null or
    * empty segments give no path.
    */
   private class TopLevelSubWorkflowOutputPathFunction implements WorkflowOutputPathFunction {
      @Override
      public Optional<Path> getPrependingPath(WorkflowElement outputElement) {
         Collection<OutputElementPathMapping> outputMappings = ((SubWorkflowCommandParameters)WorkflowProcess.this.commandParameters).getOutputElementPathMappings();
         if (outputMappings == null) {
            return DefaultWorkflowOutputPathFunction.NONE;
         }
         String name = outputElement.getName();
         OutputElementPathMapping foundMapping = null;
         for (OutputElementPathMapping pathMapping : outputMappings) {
            if (pathMapping.getElementName().equals(name)) {
               foundMapping = pathMapping;
               break;
            }
         }
         if (foundMapping == null) {
            return DefaultWorkflowOutputPathFunction.NONE;
         }
         List<String> segments = foundMapping.getSegments();
         if (segments == null) {
            return DefaultWorkflowOutputPathFunction.NONE;
         }
         if (segments.isEmpty()) {
            return DefaultWorkflowOutputPathFunction.NONE;
         }
         String firstSegment = segments.get(0);
         // An array sized to the remaining segments, empty when there is only one.
         String[] restSegments = segments.subList(1, segments.size()).toArray(new String[segments.size() - 1]);
         Path path = FileSystems.getDefault().getPath(firstSegment, restSegments);
         return Optional.of(path);
      }
   }
}
