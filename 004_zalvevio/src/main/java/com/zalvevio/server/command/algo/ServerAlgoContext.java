/*
 * Prepares one algorithm for execution on the server and tidies up after it. The constructor
 * applies plugin settings and creates a cloud file transfer helper. validateContext turns the
 * request's parameter beans into algorithm parameters and collects validation results.
 * initializeContextForExecution converts the parameters again for execution, runs cloud transfers,
 * builds the input iterator and attaches output handlers to the output channels. prepareAlgo sets
 * up metadata sources and local add-on preprocessing. finalizeExecution clears metadata handling,
 * uploads results and deletes temporary files, using the same cloud helper instance that
 * initialization used.
 */
package com.zalvevio.server.command.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.algorithm.InputOutputChannel;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputDataHandler;
import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputElementRanks;
import com.zalvevio.api.clc.base.workflow.metadata.CurrentMetadataLookupSettableAlgo;
import com.zalvevio.api.clc.base.workflow.metadata.CurrentMetadataLookupSource;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataContributorAlgo;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValueReceiverSource;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowAlgoPreProcessorBase;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableAlgo;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSource;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.base.algo.export.ExportAlgo;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannel;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelInput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoDestination;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandWorkflowAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.ParameterValidationType;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.command.cloud.CloudFileTransferServerHelper;
import com.zalvevio.server.command.localaddon.LocalCommandAddOn;
import com.zalvevio.server.command.workflow.ServerCommandWorkflowAlgoParametersHelper;
import com.zalvevio.server.command.workflow.StandaloneAlgoMetadataReceiverHelper;
import com.zalvevio.server.managers.settings.plugin.SettingsAnnotationHelperServer;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.tools.transformation.ServerAlgoParameterTransformerToInternal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * Holds the context of an algorithm executed on the server: the algorithm, its
 * parameters, the user session and the helpers used while executing it.
 */
public class ServerAlgoContext {

    private final Algo algo;
    private final CLCServerProcessHolder serverProcessHolder;
    private final Activity algoController;
    private final ApplicationContext userApplicationContext;
    private final CLCServerApplicationSession userSession;
    private final ServerCommandAlgoParameters algoReference;
    /**
     * One executor per context, created in the constructor. It records failures on
     * serverProcessHolder, so algo modifications run through it report errors to this context's
     * process holder.
     */
    private final CallableExecutor objectModificationExecutor;
    /**
     * Built from the algo and session in the constructor. Both initializeContextForExecution and
     * finalizeExecution use this same instance, so transfer work done during initialization and
     * the cleanup afterwards go through one helper.
     */
    private final CloudFileTransferServerHelper cloudFileTransferHelper;

    public ServerAlgoContext(ApplicationContext currentUserApplicationContext,
                             Algo algoToUse,
                             CLCServerProcessHolder processHolder,
                             Activity algoController,
                             CLCServerApplicationSession userSession,
                             ServerCommandAlgoParameters executionAlgoReference) {
        this.userApplicationContext = currentUserApplicationContext;
        this.algo = algoToUse;
        this.serverProcessHolder = processHolder;
        this.algoController = algoController;
        this.userSession = userSession;
        this.algoReference = executionAlgoReference;
        objectModificationExecutor = new ServerCommandCallableExecutor();

        // Plugin settings are applied to the algo before the cloud helper on the next line is
        // built from that same algo and session.
        SettingsAnnotationHelperServer.applyPluginSettingsContext(algo, userSession);
        cloudFileTransferHelper = new CloudFileTransferServerHelper(algo, userSession);
    }

    public Algo getAlgo() {
        return algo;
    }

    public CLCServerProcessHolder getServerProcessHolder() {
        return serverProcessHolder;
    }

    public Activity getAlgoController() {
        return algoController;
    }

    public ApplicationContext getUserApplicationContext() {
        return userApplicationContext;
    }

    public CallableExecutor getObjectModificationExecutor() {
        return objectModificationExecutor;
    }

    public CLCServerApplicationSession getUserSession() {
        return userSession;
    }

    public ServerCommandAlgoParameters getAlgoReference() {
        return algoReference;
    }

    /**
     * Builds parameters in the validation context and sets them on the algo, replacing any
     * parameters it already had. Each interpreter then validates with a NullActivity, so no
     * progress is reported. Every finding lands in the returned beans, so an empty validation list
     * means nothing was posted. Any exception, including a ServerServiceException for unmatched
     * parameter IDs, comes back wrapped in a ServiceException.
     */
    public AlgoParameterValidationBeans validateContext() throws ServiceException {
        try {
            AlgoParameterValidationBeans result = new AlgoParameterValidationBeans();

            ServerAlgoParameterTransformerToInternal transformerToInternal = new ServerAlgoParameterTransformerToInternal(ServerAlgoParameterTransformerToInternal.TransformationContext.CONTEXT_VALIDATION);
            AlgoParameters parameters = createAlgoParameters(userSession, algoReference, algo, transformerToInternal);
            algo.setParameters(parameters);

            ParameterValidationHandler handler = createValidationHandler(result);
            for (AlgoParametersInterpreter interpreter : algo.getInterpreters(parameters)) {
                interpreter.validate(handler, userApplicationContext, NullActivity.INSTANCE);
            }

            return result;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Each callback appends one bean to result's validation list and records each key by its
     * unique key. Beans accumulate in the order the interpreters post them.
     */
    private ParameterValidationHandler createValidationHandler(AlgoParameterValidationBeans result) {
        return new ParameterValidationHandler() {

            @Override
            public void postInvalidParameter(String validationMessage, Key<?> key) {
                AlgoParameterValidationBean bean = new AlgoParameterValidationBean();
                bean.setValidation(validationMessage);
                bean.setValidationType(ParameterValidationType.Invalid);
                bean.getKeyIDs().add(key.getUniqueKey());
                result.getValidations().add(bean);
            }

            @Override
            public void postMissingParameter(Key<?> key) {
                // A missing parameter carries no message, only its type and the key ID.
                AlgoParameterValidationBean bean = new AlgoParameterValidationBean();
                bean.setValidationType(ParameterValidationType.Missing);
                bean.getKeyIDs().add(key.getUniqueKey());
                result.getValidations().add(bean);
            }

            @Override
            public void postInconsistentParameters(String validationMessage, Key<?>... keys) {
                // A null varargs array records nothing, so the inconsistency is dropped. An empty
                // array still adds a bean with a message and no key IDs.
                if (keys != null) {
                    AlgoParameterValidationBean bean = new AlgoParameterValidationBean();
                    bean.setValidationType(ParameterValidationType.Inconsistency);
                    bean.setValidation(validationMessage);
                    for (Key<?> key : keys) {
                        bean.getKeyIDs().add(key.getUniqueKey());
                    }

                    result.getValidations().add(bean);
                }
            }

            @Override
            public void postWarning(String validationMessage, Key<?>... keys) {
                // Same null handling as the inconsistency case: null keys add nothing, and zero
                // keys add a keyless warning bean.
                if (keys != null) {
                    AlgoParameterValidationBean bean = new AlgoParameterValidationBean();
                    bean.setValidationType(ParameterValidationType.Warning);
                    bean.setValidation(validationMessage);
                    for (Key<?> key : keys) {
                        bean.getKeyIDs().add(key.getUniqueKey());
                    }

                    result.getValidations().add(bean);
                }
            }
        };
    }

    /**
     * Prepares this context for execution.
     *
     * @return the output handler of the algorithm.
     * @throws InterruptedException if interrupted while waiting on cloud upload/download.
     */
    public ServerAlgoOutputHandler initializeContextForExecution() throws ServiceException, PersistenceException, AuthenticationFailureException, ServerServiceException, IOException, InvalidClcUrlException, InterruptedException {
        ServerAlgoOutputHandler algoOutputHandler;

        // set algorithm parameters
        ServerAlgoParameterTransformerToInternal transformerToInternal = new ServerAlgoParameterTransformerToInternal(ServerAlgoParameterTransformerToInternal.TransformationContext.CONTEXT_EXECUTION);
        // The parameters are converted in the execution context rather than the validation one. A
        // parameter ID that does not belong to the algo throws here, before any cloud transfer
        // starts.
        AlgoParameters parameters = createAlgoParameters(userSession, algoReference, algo, transformerToInternal);

        // Activity used by the output handlers.
        Activity effectiveAlgoController = resolveActivity(parameters);

        // set input-iterator
        List<ServerAlgoChannelInput> serverAlgoInputChannels = algoReference.getServerAlgoInputChannels();
        KnownEndIteratorProvider<ClcObject> iterator;
        // Only the first input channel's references feed the iterator, so objects listed under any
        // later channel are not read here. With no channels the algo gets an empty provider.
        if (serverAlgoInputChannels.isEmpty()) {
            iterator = KnownEndIteratorProvider.of(); // an empty iterator
        } else {
            List<ClcUrlParameter> clcUrlParameters = serverAlgoInputChannels.get(0).getChannelInputObjectReferences();
            iterator = createInputIteratorProvider(clcUrlParameters, userSession);
        }

        // resolveActivity has already passed these parameters to the cloud helper before they are
        // set on the algo.
        algo.setParameters(parameters);
        algo.setInputObjectsIteratorProvider(iterator);

        // create output handler
        AlgoLog logger = createAlgoLog();

        // Get available channels from algorithm.
        List<? extends OutputChannel> algoChannels = algo.getOutputChannels();

        // Check if this command needs to handle output.
        if (algoChannels != null && algoChannels.size() > 0) {
            // Output is configured so this command will handle it.

            List<String> serverAlgoDestinationClassKeys = algoReference.getServerAlgoDestinations()
                                                                       .stream()
                                                                       .map(ServerAlgoDestination::getChannel)
                                                                       .filter(Objects::nonNull)
                                                                       .map(ServerAlgoChannel::getClassKey)
                                                                       .collect(Collectors.toList());
            // An empty class key among the destinations acts as a wildcard that gives every
            // channel its own handler. Destinations with a null channel are filtered out before
            // getClassKey is called. For destination keys ["a", ""] every channel gets a channel
            // handler, whatever its class key.
            boolean voidChannel = serverAlgoDestinationClassKeys.contains("");

            // Always make a void handler. Catches objects not mapped to a specific handler.
            ServerAlgoOutputHandler voidDestinationHandler = new ServerAlgoOutputHandlerVoid(serverProcessHolder, effectiveAlgoController, algoReference, logger, userSession);

            // Each channel gets exactly one handler. It gets a new channel handler when the
            // wildcard is present, when it is an InputOutputChannel, or when its class key is
            // listed; otherwise it shares the single void handler. For channels A and B with only
            // A's key listed, A gets its own handler and B gets the void one.
            for (OutputChannel algoChannel : algoChannels) {
                ServerAlgoOutputHandler handler = voidDestinationHandler;
                if (voidChannel || algoChannel instanceof InputOutputChannel || serverAlgoDestinationClassKeys.contains(algoChannel.getClassKey())) {
                    // Set a non-void handler for the output channel.
                    handler = new ServerAlgoOutputHandlerChannel(serverProcessHolder, effectiveAlgoController, algoReference, logger, userSession, algoChannel);
                }
                // Handlers are registered through a cast to OutputDataHandler, so every
                // ServerAlgoOutputHandler type created above must implement that interface.
                algoChannel.addHandler((OutputDataHandler) handler);
            }
            // The caller receives the shared void handler even when every channel got its own
            // channel handler.
            algoOutputHandler = voidDestinationHandler;
        } else {
            // Output is not handled by this command.
            algoOutputHandler = new ServerAlgoOutputHandler(serverProcessHolder, effectiveAlgoController, algoReference, logger, userSession);
        }

        // The download results are logged into whichever handler is returned, on both branches.
        cloudFileTransferHelper.logCloudDownloadResults(algoOutputHandler);
        return algoOutputHandler;
    }

    /**
     * An ExportAlgo only prepares an upload, and every other algo only downloads and
     * replaces cloud URLs. When neither transfers anything, the output handlers get the full
     * controller.
     */
    private Activity resolveActivity(AlgoParameters parameters) throws ServiceException, InterruptedException {
        // Only one flag is set, depending on the branch taken; the other stays false. Both helper
        // calls receive the full controller, while only the returned activity goes to the output
        // handlers.
        boolean umbringIsActive = false;
        boolean replaceUrlsIsActive = false;
        if (algo instanceof ExportAlgo) {
            umbringIsActive = cloudFileTransferHelper.prepareUpload(parameters, algoController);
        } else {
            replaceUrlsIsActive = cloudFileTransferHelper.downloadAndReplaceCloudFileUrls(parameters, algoController);
        }

        // If either transfer reports activity, the output handlers get a child activity built with
        // fraction 0.5; otherwise they share the full controller.
        if (umbringIsActive || replaceUrlsIsActive) {
            // Use half of the activity when cloud files are transferred.
            return algoController.getChildActivity(0.5);
        } else {
            return algoController;
        }
    }

    /**
     * Every entry is added inside one no-undo block, opened here and closed before the log is
     * returned. The log is named after the algo, e.g. "Trim log" for an algo named "Trim".
     */
    private AlgoLog createAlgoLog() {
        AlgoLog logger = new AlgoLog();
        logger.startNoUndoBlock();
        logger.setName(algo.getName() + " log");
        logger.addHistory(AlgoHistoryTools.createEnrichedEntry(logger, algo));
        // Algos marked HideAlgoFromCommandLineTools get the history entry but no "started" line.
        if (!(algo instanceof HideAlgoFromCommandLineTools)) {
            logger.addEntry(algo.getName() + " started.");
        }
        logger.endNoUndoBlock();
        return logger;
    }

    /**
     * Executes object modifications of the algo through {@link Edt#executeAndWait}, recording
     * failures on the server process holder.
     */
    private class ServerCommandCallableExecutor implements CallableExecutor {

        /**
         * Runs the callable through Edt.executeAndWait and returns its result. On any exception
         * the method returns null instead of the result.
         */
        @Override
        public Object execute(Callable<Object> callable) throws AlgoException, InterruptedException {
            Object object = null;
            try {
                object = Edt.executeAndWait(callable);
            } catch (Exception ex) {
                //rethrow OutOfMemoryError - don't catch it
                if (ex.getCause() instanceof OutOfMemoryError) {
                    throw (OutOfMemoryError) ex.getCause();
                }

                // Other exceptions are recorded on the process holder; an InterruptedException is
                // not recorded, and null is returned just the same.
                if (!(ex instanceof InterruptedException)) {
                    serverProcessHolder.addException(ex);
                }
            }
            return object;
        }
    }

    /**
     * Creates iterator provider to provide input objects for the algorithm.
     *
     * @param clcUrlParameters url's to input.
     * @param userSession      user session
     * @return iterator provider.
     */
    private KnownEndIteratorProvider<ClcObject> createInputIteratorProvider(List<ClcUrlParameter> clcUrlParameters, final CLCServerApplicationSession userSession) throws ServiceException {
        // A null list gives a provider of size 0 whose iterators are always empty. A non-null list
        // is resolved in full before the provider exists, so the provider's size equals the number
        // of URLs, order is kept, and an empty list also yields size 0.
        KnownEndIteratorProvider<ClcObject> iterator;
        if (clcUrlParameters == null) {
            iterator = new KnownEndIteratorProvider<ClcObject>(0) {
                @Override
                protected Iterator<ClcObject> getNewIterator() {
                    return new Iterator<ClcObject>() {
                        @Override
                        public boolean hasNext() {
                            return false;
                        }

                        @Override
                        public ClcObject next() {
                            return null;
                        }

                        @Override
                        public void remove() {
                        }
                    };
                }
            };
        } else {
            final List<ClcObject> inputObjectsList = new ArrayList<>(clcUrlParameters.size());
            for (ClcUrlParameter clcUrlParameter : clcUrlParameters) {
                // Each URL is resolved through ModelService in the user's session, one lookup per
                // URL, at the time the provider is built rather than during iteration.
                ClcObject clcObject = ModelService.getInstance().getClcObject(clcUrlParameter, userSession);
                inputObjectsList.add(clcObject);
            }
            iterator = new KnownEndIteratorProvider<ClcObject>(inputObjectsList.size()) {
                @Override
                protected Iterator<ClcObject> getNewIterator() {
                    // Each call returns a fresh iterator over the same resolved list, so the
                    // provider can be iterated more than once without looking up the objects
                    // again.
                    return inputObjectsList.iterator();
                }
            };
        }

        return iterator;
    }

    /**
     * Creates the algorithm input values (parameters) from the external parameter beans.
     */
    private AlgoParameters createAlgoParameters(final CLCServerApplicationSession userSession, ServerCommandAlgoParameters parameters, Algo algo, ServerAlgoParameterTransformerToInternal transformerToInternal) throws PersistenceException, AuthenticationFailureException, ServiceException, ServerServiceException, IOException, InvalidClcUrlException {

        // Two default parameter objects come from the algo: this one is filled at the end by
        // restoreFromMap, and the map built on the next lines comes from a second one inside
        // createDefaultParameterMap.
        AlgoParameters algoParameters = algo.createNewDefaultParameterObject();
        Map<String, AlgoParameterBean> algoBeanParams = parameters.getAlgoBeanParameters();
        Map<String, Parameter<?>> algoParametersMap = createDefaultParameterMap(algo, algoBeanParams);

        // The transformer writes the bean values into the map and reports the bean IDs it could
        // not place. For an unplaced ID "foo" the message reads: The algorithm parameter id(s)
        // "[foo]" did not match current algorithm.
        List<String> notMatchingIDs = transformerToInternal.copyFromExternalApiBeansToAlgoParams(algoBeanParams, algoParametersMap, userSession);
        if (notMatchingIDs.size() > 0) {
            throw new ServerServiceException("The algorithm parameter id(s) \"" + notMatchingIDs + "\" did not match current algorithm.");
        }

        algoParameters.restoreFromMap(algoParametersMap);
        // The thread override runs only when a process holder exists. Every key named
        // "resources-key-available-threads" is set to the holder's assigned thread count and is
        // looked up by its unique key, so any value sent in the beans for it is replaced.
        if (getServerProcessHolder() != null) {
            //handle specifics for some parameters
            for (Key key : Keys.getAllKeys(algo, algoParameters)) {
                if (key.getKey().equals("resources-key-available-threads")) {
                    //set number of threads to the number assigned
                    algoParameters.getIntegerParameter(key.getUniqueKey()).setValue(getServerProcessHolder().getAssignedResources().getAssignedThreads());
                }
            }
        }

        return algoParameters;
    }

    /**
     * Creates default parameter values for given algorithm.
     */
    private Map<String, Parameter<?>> createDefaultParameterMap(Algo algo, Map<String, AlgoParameterBean> algoBeanParams) {
        // The map starts from the algo's defaults only.
        Map<String, Parameter<?>> algoParametersMap = algo.createNewDefaultParameterObject().asMap();

        // When the beans carry the workflow ranks key, the map gets a rank parameter created with
        // 0 under that key, so it has an entry for that key when the beans are copied into it.
        if (algoBeanParams.containsKey(WorkflowInputElementRanks.PARAMETER_KEY)) {
            final Parameter<?> ranksParameter = WorkflowInputElementRanks.createSetRankParameter(0);
            algoParametersMap.put(WorkflowInputElementRanks.PARAMETER_KEY, ranksParameter);
        }

        return algoParametersMap;
    }

    /**
     * The order matters. The failing lookup is set first, local add-ons then preprocess the algo,
     * and last the workflow sources replace the failing source only for workflow requests.
     * Non-workflow algos keep the failing source.
     */
    void prepareAlgo(Algo algo) {
        setFailingMetadataLookup(algo);
        applyLocalAddOns(algo);
        setWorkflowMetadataSources(algo);
    }

    /**
     * Outside of workflows metadata lookups must fail, so the algo is assigned
     * a source that fails if used. It gets overridden later on for algos in workflow.
     */
    private void setFailingMetadataLookup(Algo algo) {
        if (algo instanceof MetadataLookupSettableAlgo) {
            String errorMessage = "Cannot look up metadata of upstream results when not in a workflow (done from " + algo.getName() + ")";
            ((MetadataLookupSettableAlgo) algo).setMetadataLookupSource(MetadataLookupSource.failing(errorMessage));
        }
    }

    private void setWorkflowMetadataSources(Algo algo) {
        // Only workflow requests get workflow sources; all other requests return here, leaving
        // whatever earlier steps set.
        if (!(algoReference instanceof ServerCommandWorkflowAlgoParameters)) {
            return;
        }

        ServerCommandWorkflowAlgoParameters serverCommandWorkflowAlgoParameters = (ServerCommandWorkflowAlgoParameters) algoReference;
        // The three interface checks are independent, so an algo implementing several of them gets
        // each matching source.
        if (algo instanceof MetadataLookupSettableAlgo) {
            MetadataLookupSource workflowMetadataSource = MetadataLookupSource.of(ServerCommandWorkflowAlgoParametersHelper.toMetadataLookup(serverCommandWorkflowAlgoParameters, userApplicationContext));

            ((MetadataLookupSettableAlgo) algo).setMetadataLookupSource(workflowMetadataSource);
        }
        if (algo instanceof CurrentMetadataLookupSettableAlgo) {
            // The current-metadata lookup is built from the workflow parameters alone, while the
            // lookup above also uses the user application context.
            CurrentMetadataLookupSource workflowCurrentMedataSource = CurrentMetadataLookupSource.of(ServerCommandWorkflowAlgoParametersHelper.toCurrentMetadataLookup(serverCommandWorkflowAlgoParameters));
            ((CurrentMetadataLookupSettableAlgo) algo).setCurrentMetadataLookupSource(workflowCurrentMedataSource);
        }
        if (algo instanceof MetadataContributorAlgo) {
            // Metadata contributed by the algo goes to a receiver built from this context's
            // process holder.
            MetadataValueReceiverSource receiverSource = MetadataValueReceiverSource.of(StandaloneAlgoMetadataReceiverHelper.getReceiverWritingToOutput(serverProcessHolder));
            ((MetadataContributorAlgo) algo).setMetadataValueReceiverSource(receiverSource);
        }
    }

    private void applyLocalAddOns(Algo algo) {
        // Add-ons come from the process holder, so without one the algo is left unchanged.
        if (serverProcessHolder == null) {
            return; // No add-ons without a process holder.
        }
        Collection<? extends LocalCommandAddOn> localCommandAddOns = serverProcessHolder.getLocalCommandAddOns();
        if (localCommandAddOns == null) {
            return;
        }
        // Only add-ons that are LocalServerAlgoPreProcessor instances act, in the order the
        // holder's collection returns them; other add-on types are skipped.
        for (LocalCommandAddOn localCommandAddOn : localCommandAddOns) {
            if (localCommandAddOn instanceof LocalServerAlgoPreProcessor) {
                ((LocalServerAlgoPreProcessor) localCommandAddOn).preProcess(algo);
            }
        }
    }

    /**
     * After execution is done...
     * Uploads results to the cloud and clears all data associated to file transfers, i.e. temporary files.
     *
     * @param serverAlgoOutputHandler output handler of the executed algorithm
     * @throws InterruptedException if interrupted while uploading results.
     */
    void finalizeExecution(ServerAlgoOutputHandler serverAlgoOutputHandler, Algo algo) throws ServiceException, InterruptedException {
        // Metadata handling is cleared before the upload starts, so it is removed even if the
        // upload then fails.
        clearAlgoMetadata(algo);

        try {
            cloudFileTransferHelper.uploadResultsToCloud(serverAlgoOutputHandler, serverProcessHolder);
        } finally {
            // Temporary files are deleted whether the upload succeeds, throws or is interrupted,
            // and the upload's exception still propagates afterwards.
            cloudFileTransferHelper.deleteTemporaryServerFiles();
        }
    }

    /**
     * Clears all metadata handling from the algorithm.
     */
    private void clearAlgoMetadata(Algo algo) {
        // Delegates to the shared workflow preprocessor helper, which clears the metadata handling
        // on the algo passed in.
        WorkflowAlgoPreProcessorBase.clearMetadataHandling(algo);
    }

}
