/*
 * Runs one reference-data resolve at a time. It first ensures the persistence model and updates
 * the workflow parameters. If references are missing, it resolves download URLs online, downloads
 * them through the loader's callbacks while polling for completion, updates the affected workflows
 * again and merges both passes into the result. A static flag shared by all instances rejects a
 * second run while one is active. Progress goes through a six-phase ControllableContinuation, and
 * the listed checked exceptions are wrapped in GreenButtonSolutionError.
 */
package com.zalvevio.referencedata.clientserver;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.clcurl.ClcServerFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.commands.direct.model.referencedata.api.IWorkflowReferenceDataConfigurator;
import com.zalvevio.api.clc.commands.direct.model.referencedata.api.IWorkflowReferenceDataLoader;
import com.zalvevio.api.clc.commands.direct.model.referencedata.api.IWorkflowReferenceDataManager;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.DownloadReferenceResult;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.GreenButtonSolutionError;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.ReferenceDataDownLoadEntity;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.ReferenceDataDownLoadedEntity;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.UpdateResult;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.WorkflowUpdateResult;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.WorkflowsReferenceDataResolveResult;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceObject;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.api.server.command.direct.DirectControllableFuture;
import com.zalvevio.baseimplementation.plugin.DelegatingClassLoader;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.qualification.ServerCommandIdentifier;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class WorkflowReferenceDataManagerImpl implements IWorkflowReferenceDataManager {

    private IWorkflowReferenceDataConfigurator workflowReferenceDataConfigurator;
    private IWorkflowReferenceDataLoader workflowReferenceDataLoader;
    /**
     * Static, so the guard covers every instance in the class loader. It is set under its own
     * monitor and cleared in the finally of the resolve method.
     */
    private static AtomicReference<Boolean> resolvingWorkflowsReferenceData = new AtomicReference<Boolean>(false);

    public WorkflowReferenceDataManagerImpl(IWorkflowReferenceDataConfigurator workflowReferenceDataConfigurator, IWorkflowReferenceDataLoader workflowReferenceDataLoader) {
        this.workflowReferenceDataConfigurator = workflowReferenceDataConfigurator;
        this.workflowReferenceDataLoader = workflowReferenceDataLoader;
    }

    public double getVersion() {
        return 1.0d;
    }

    public String getClassKey() {
        return "com.zalvevio.referencedata.clientserver.WorkflowReferenceDataManagerImpl";
    }

    public String getName() {
        return "WorkflowReferenceDataManagerImpl";
    }

    @Override
    public WorkflowsReferenceDataResolveResult referenceDataGreenButtonResolveWorkflows(DirectControllable controllable) throws com.zalvevio.api.clc.commands.direct.model.referencedata.model.GreenButtonSolutionError {
        // A null path leaves downloadLocation null in the method called here.
        return referenceDataGreenButtonResolveWorkflowsWithTemp(null,controllable);
    }

    @Override
    public WorkflowsReferenceDataResolveResult referenceDataGreenButtonResolveWorkflowsWithTemp(String downloadPath, DirectControllable controllable) throws com.zalvevio.api.clc.commands.direct.model.referencedata.model.GreenButtonSolutionError {

        // Six phases. next() is called at the start of each step, so the first step already
        // reports from phase 1, for example 100/6=16 for onProgress(1).
        ControllableContinuation continuation = new ControllableContinuation(controllable, 6);

        ClcUrlParameter downloadLocation = null;
        // The absolute path becomes a server file URL, and the file name becomes the parameter's
        // name.
        if (downloadPath != null) {
            File file = new File(downloadPath);
            ClcServerFileUrl urlPath = ClcUrlFactory.getServerFileUrl(file.getAbsolutePath());
            downloadLocation = new ClcUrlParameter(file.getName(), urlPath.asString());
        }

        // The check and the set happen under one lock, so two callers cannot both see false. The
        // throw comes before the try, so a rejected caller does not clear the flag of the run that
        // holds it.
        synchronized (resolvingWorkflowsReferenceData) {
            if (resolvingWorkflowsReferenceData.get()) {
                throw new GreenButtonSolutionError("Concurrent update Error: Workflow references are already being updated.");
            }
            resolvingWorkflowsReferenceData.set(true);
        }
        try {
            WorkflowsReferenceDataResolveResult result = new WorkflowsReferenceDataResolveResult();

            continuation.next("ensuring reference persistence");
            continuation.onProgress(1);
            workflowReferenceDataConfigurator.referenceDataCreatePersistenceModel("");
            continuation.next("updating workflows");

            // The first pass gets an empty identifier list. The second pass in resolveReferences
            // gets only the workflows that had unresolvable references.
            WorkflowUpdateResult workflowUpdateResult = workflowReferenceDataConfigurator.referenceDataUpdateWorkflowParameters(new ArrayList<ServerCommandIdentifier>(), continuation);

            if (workflowUpdateResult != null) {
                result.setWorkflowUpdateResult(workflowUpdateResult);

                // Look for missing refs to resolve.
                if (workflowUpdateResult.hasMissingReferences()) {
                    resolveReferences(result, workflowReferenceDataConfigurator, workflowReferenceDataLoader, downloadLocation, continuation);
                }
            }
            continuation.done();
            return result;
        } catch (GreenButtonSolutionError e ) {
            throw e;
        } catch (ServiceException | InvalidClcUrlException | PersistenceException | AuthenticationFailureException | IOException | URISyntaxException e) {
            throw new GreenButtonSolutionError(e);
        } finally {
            // Runs on success, on a wrapped error and on unchecked exceptions, so a failed run
            // still lets later runs start.
            resolvingWorkflowsReferenceData.set(false);
        }
    }

    /**
     * updatedWorkflows is the touched-workflows list held by destination, so the clear and addAll
     * at the end replace the result's list in place. mergeResults runs first and returns values
     * from its own map, so the clear does not empty mergedResults.
     */
    private void resolveReferences(final WorkflowsReferenceDataResolveResult destination, IWorkflowReferenceDataConfigurator configurator, final IWorkflowReferenceDataLoader loader, ClcUrlParameter downloadLocation, final ControllableContinuation controllable) throws InvalidClcUrlException, ServiceException, PersistenceException, AuthenticationFailureException, IOException, URISyntaxException {

        // A set, so a reference missing in several workflows is resolved online only once.
        Set<WorkflowReferenceObject> missingWorkflowReferenceData = new HashSet<WorkflowReferenceObject>();
        List<UpdateResult> updatedWorkflows = destination.getWorkflowUpdateResult().getTouchedWorkflows();
        List<ServerCommandIdentifier> workflowsToUpdate = CreateList.of();
        for (UpdateResult updateResult : updatedWorkflows) {
            Map<WorkflowReferenceObject, ThinException> unresolvableReferences = updateResult.getUnresolvableReferences();
            if (!unresolvableReferences.isEmpty()) {
                missingWorkflowReferenceData.addAll(unresolvableReferences.keySet());
                workflowsToUpdate.add(updateResult.getServerCommandIdentifier());
            }
        }
        controllable.next("resolving reference data URLs");
        Map<WorkflowReferenceObject, List<ReferenceDataDownLoadEntity>> result = configurator.referenceDataOnlineResolve(missingWorkflowReferenceData).getResults();

        List<ReferenceDataDownLoadEntity> onlineDataUrls = new ArrayList<ReferenceDataDownLoadEntity>();
        // A null result map yields no URLs, and the download step then returns without waiting.
        if (result != null) {
            for (List<ReferenceDataDownLoadEntity> referenceDataEntities : result.values()) {
                onlineDataUrls.addAll(referenceDataEntities);
            }
        }
        controllable.next("downloading reference data");
        bulkDownloadInsert(onlineDataUrls, loader, controllable, destination, downloadLocation);
        controllable.next("updating workflows");
        WorkflowUpdateResult latestWorkflowUpdateResult = configurator.referenceDataUpdateWorkflowParameters(workflowsToUpdate, controllable);
        Collection<UpdateResult> mergedResults = mergeResults(destination.getWorkflowUpdateResult(), latestWorkflowUpdateResult);
        updatedWorkflows.clear();
        updatedWorkflows.addAll(mergedResults);
    }

    /**
     * Keyed by workflow identifier, and the latest entry replaces the earlier one only when the
     * earlier one reports it was not updated. Example: if A was updated in the first pass, its
     * first result is kept. If B was not, B's second-pass result replaces it. The values come back
     * in HashMap order, not list order.
     */
    private Collection<UpdateResult> mergeResults(WorkflowUpdateResult previousRes, WorkflowUpdateResult latestRes) {
        Map<ServerCommandIdentifier, UpdateResult> result = new HashMap<ServerCommandIdentifier, UpdateResult>();
        for (UpdateResult updateResult : previousRes.getTouchedWorkflows()) {
            result.put(updateResult.getServerCommandIdentifier(), updateResult);
        }
        if (latestRes != null) {
            for (UpdateResult updateResult : latestRes.getTouchedWorkflows()) {
                ServerCommandIdentifier commandIdentifier = updateResult.getServerCommandIdentifier();
                UpdateResult prev = result.get(commandIdentifier);
                if (prev.isWasUpdated()) {
                    continue;
                }
                result.put(commandIdentifier, updateResult);
            }
        }
        return result.values();
    }

    /**
     * Submits one download per entity and keeps the entities still pending in stack. Each callback
     * removes its entity and records the outcome, while the calling thread polls every 300 ms and
     * reports progress until stack is empty.
     */
    private void bulkDownloadInsert(List<ReferenceDataDownLoadEntity> onlineDataUrls, final IWorkflowReferenceDataLoader loader, final DirectControllable controllable, final WorkflowsReferenceDataResolveResult destination, ClcUrlParameter destinationParameter) throws ServiceException, InvalidClcUrlException, PersistenceException, AuthenticationFailureException, IOException, URISyntaxException {

        // A synchronized list, and results are written under a lock on downloadReferenceResult.
        // This guards against callbacks that run on other threads while this loop reads the list.
        final List<ReferenceDataDownLoadEntity> stack = Collections.synchronizedList(new ArrayList<ReferenceDataDownLoadEntity>());
        // The fixed number of submissions is the denominator for progress. With no URLs, stack
        // stays empty, the loop never runs and the division is never reached.
        final int submitSize = onlineDataUrls.size();

        // Filled before any submission, so a callback that finishes at once finds its entity to
        // remove. Otherwise the entity would be added after its removal and the wait would never
        // end.
        stack.addAll(onlineDataUrls);
        final DownloadReferenceResult downloadReferenceResult = destination.getDownloadReferenceResult();

        // Converts any Throwable from a failed download into a ThinException that can be stored in
        // the result.
        final ExceptionSerializer exceptionSerializer = new ExceptionSerializer(DelegatingClassLoader.getSharedInstance());

        for (final ReferenceDataDownLoadEntity onlineDataUrl : onlineDataUrls) {
            loader.referenceDataDownloadInsert(onlineDataUrl, new ClcUrlParameter(), new DirectControllableFuture<ClcUrlParameter>() {
                // Progress and status from each download are dropped. Overall progress comes from
                // the polling loop below instead.
                @Override
                public void onProgress(Integer progress) {

                }

                @Override
                public void onStatusDescription(String statusDescription) {

                }

                @Override
                public Boolean getShouldStop() {
                    // Lets the caller's stop request reach each individual download.
                    return controllable.getShouldStop();
                }

                @Override
                public void onFailure(Throwable caught) {
                    // A failure is recorded with an empty URL parameter and the serialized
                    // exception, and its size is not added to the total.
                    ThinException serializableException = exceptionSerializer.createSerializableException(caught);

                    stack.remove(onlineDataUrl);
                    synchronized (downloadReferenceResult) {
                        downloadReferenceResult.getReferenceDataDownLoaded().add(new ReferenceDataDownLoadedEntity(onlineDataUrl, new ClcUrlParameter(), CreateList.of(serializableException)));
                    }
                }

                @Override
                public void onSuccess(ClcUrlParameter result) {

                    stack.remove(onlineDataUrl);
                    synchronized (downloadReferenceResult) {
                        downloadReferenceResult.getReferenceDataDownLoaded().add(new ReferenceDataDownLoadedEntity(onlineDataUrl, result, new ArrayList<ThinException>()));
                        // Only successful downloads add to the byte total. For example, 1000 bytes
                        // so far plus a 2048-byte file gives 3048, and the description is rebuilt
                        // from that sum.
                        long downloadSumBytes = downloadReferenceResult.getDownloadSize() + onlineDataUrl.getSourceOnlineReferenceDataFile().getSize();
                        downloadReferenceResult.setDownloadSize(downloadSumBytes);
                        downloadReferenceResult.setDownloadSizeDescription(StringTools.humanReadableSizeFromBytes(downloadSumBytes));
                    }
                }
            });
        }

        // Wait for stack to clear
        try {
            while (!stack.isEmpty()) {
                int size = stack.size();
                ReferenceDataDownLoadEntity singleDownload = null;
                // With one download left, its name is shown. The last entry can be removed by a
                // callback between size() and get(0), so the failing get is ignored and the count
                // message is used.
                if (size == 1) {
                    try {
                        singleDownload = stack.get(0);
                    } catch (Exception ignore) {
                    }
                }

                int done = submitSize - size;

                String statusDescription;
                if (singleDownload == null) {
                    statusDescription = "resolving references " + (done) + " of " + submitSize;
                } else {
                    statusDescription = "resolving reference " + singleDownload.getSourceOnlineReferenceDataFile().getName();
                }
                controllable.onStatusDescription(statusDescription);
                // With 4 submitted and 1 pending, done is 3 and progress is 75. A 0 is raised to
                // 1. In the fourth phase the continuation turns 75 into 400/6=66 plus 75/6=12,
                // which sends 78.
                int progress = (done*100)/submitSize;
                controllable.onProgress(progress==0 ? 1 : progress);

                // Polls every 300 ms. An interrupt ends the wait, and the method returns normally
                // even if downloads are still pending.
                Thread.sleep(300);
            }
        } catch (InterruptedException ignore) {
        }
    }

}
