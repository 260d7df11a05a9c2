/*
 * Runs a guarded pass that updates workflow parameters, downloads the reference data that any
 * workflow could not resolve, and then updates those workflows again. The configurator sets up
 * persistence, looks up missing files online and updates workflows. The loader performs the
 * downloads, and each download reports back through a ReferenceDownloadFuture. A static flag
 * rejects a second concurrent pass, and a StepProgressReporter splits progress across the steps.
 * Second-pass results are merged into the first, and any workflow the first pass updated keeps its
 * result.
 */
package com.zalvevio.referencedata.clientserver;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.clcurl.ClcServerFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.commands.direct.model.referencedata.api.IWorkflowReferenceDataConfigurator;
import com.zalvevio.api.clc.commands.direct.model.referencedata.api.IWorkflowReferenceDataLoader;
import com.zalvevio.api.clc.commands.direct.model.referencedata.api.IWorkflowReferenceDataManager;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.DownloadReferenceResult;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.GreenButtonSolutionError;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.ReferenceDataDownLoadEntity;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.UpdateResult;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.WorkflowUpdateResult;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.WorkflowsReferenceDataResolveResult;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.baseimplementation.ClassLoaderProvider;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.qualification.ServerCommandIdentifier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Workflow reference data manager implementation. Manages the loading and resolving 
 * of workflow reference data. 
 *
 */
public class WorkflowReferenceDataManagerImpl implements IWorkflowReferenceDataManager {
    
    private IWorkflowReferenceDataConfigurator configurator;
    private IWorkflowReferenceDataLoader loader;
    
    /**
     * Static, so the guard covers all instances loaded by the same class loader; it is tested and
     * set under a lock and cleared in finally.
     */
    private static AtomicReference<Boolean> updateInProgress = new AtomicReference<>(false);
    
    
    public WorkflowReferenceDataManagerImpl(IWorkflowReferenceDataConfigurator configurator, IWorkflowReferenceDataLoader loader) {
        this.configurator = configurator;
        this.loader = loader;
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return WorkflowReferenceDataManagerImpl.class.getName();
    }

    public String getName() {
        return "WorkflowReferenceDataManagerImpl";
    }

    @Override
    public WorkflowsReferenceDataResolveResult referenceDataGreenButtonResolveWorkflows(DirectControllable progressor) throws GreenButtonSolutionError {
        return referenceDataGreenButtonResolveWorkflowsWithTemp(null, progressor);
    }

    @Override
    public WorkflowsReferenceDataResolveResult referenceDataGreenButtonResolveWorkflowsWithTemp(String workflowUrl, DirectControllable progressIn) throws GreenButtonSolutionError {
        
        // Six steps: the five advances (persistence, first update, URL resolve, download, second
        // update) reach step 5 at most before complete().
        StepProgressReporter progressReporter = new StepProgressReporter(progressIn, 6);
        ClcUrlParameter temporaryParameter = null;
                
        // Optional temporary parameter
        if (workflowUrl != null) {
            // A temporary workflow path becomes a server file URL parameter built from its
            // absolute path and named after the file.
            File temporaryWorkflow = new File(workflowUrl);
            ClcServerFileUrl url = ClcUrlFactory.getServerFileUrl(temporaryWorkflow.getAbsolutePath());
            temporaryParameter = new ClcUrlParameter(temporaryWorkflow.getName(), url.asString(), null);
        }
        
        // Test and set happen under one lock so two callers cannot both pass. The rejected caller
        // throws before the try, so it does not clear the flag the running pass holds.
        synchronized (updateInProgress) {
            if (updateInProgress.get()) {
                throw new GreenButtonSolutionError("Concurrent update Error: Workflow references are already being updated.");
            }
            
            // Allow only single process to run 
            updateInProgress.set(true);
        }
                
        try {
            
            WorkflowsReferenceDataResolveResult results = new WorkflowsReferenceDataResolveResult();                
                
            WorkflowUpdateResult workflowUpdateResults = null;

            progressReporter.advanceStep("ensuring reference persistence");
            // At step 1 of 6, progress 1 gives 100/6=16 plus 1/6=0, so 16 is shown as work starts.
            progressReporter.onProgress(1);
            configurator.referenceDataCreatePersistenceModel("");
            
            progressReporter.advanceStep("updating workflows");
            // The reporter itself is handed on, so progress the configurator reports is scaled
            // into the current step.
            workflowUpdateResults = configurator.referenceDataUpdateWorkflowParameters(new ArrayList<ServerCommandIdentifier>(), progressReporter);
            // A null result skips resolution, and the result is returned without a workflow update
            // result set.
            if (workflowUpdateResults != null) {
                
                results.setWorkflowUpdateResult(workflowUpdateResults);
                
                // Try to resolve any missing data references
                if (workflowUpdateResults.hasMissingReferences()) {
                    resolveMissingReferences(results, configurator, loader, temporaryParameter, progressReporter);
                }
            }

            progressReporter.complete();
            return results;

        } catch (GreenButtonSolutionError ex) {
            throw ex;
        } catch (ServiceException | InvalidClcUrlException | PersistenceException | AuthenticationFailureException | IOException ex) {
            // Checked failures from the configurator, loader or URL handling are wrapped in the
            // one exception type this method declares.
            throw new GreenButtonSolutionError(ex);
        } finally {
            // Runs on every exit from the try, including errors, so a later call can start.
            updateInProgress.set(false);
        }

    }

    /**
     * Gathers the missing names of each touched workflow that has unresolvable references, then
     * looks them up online and downloads them. Finally it updates only those workflows again.
     */
    private void resolveMissingReferences(WorkflowsReferenceDataResolveResult results, IWorkflowReferenceDataConfigurator configurator, IWorkflowReferenceDataLoader loader, ClcUrlParameter temporaryParameter, StepProgressReporter reporter) 
            throws InvalidClcUrlException, ServiceException, PersistenceException, AuthenticationFailureException, IOException {
        
        // Gather all missing server filenames
        Set missingServerFileNames = new HashSet<>();
        List<UpdateResult> touchedWorkflows = results.getWorkflowUpdateResult().getTouchedWorkflows();
        List<ServerCommandIdentifier> toHandleWorkflows = CreateList.of();
        for (UpdateResult updateResult : touchedWorkflows) {

            Map unresolvableReferences = updateResult.getUnresolvableReferences();
            try {

                // Handle workflow references if there are unresolvable references
                if (!unresolvableReferences.isEmpty()) {

                    // Collect the missing object names
                    Set unresolvableMissingReferenceObjectList = unresolvableReferences.keySet();
                    // Keys of the unresolvable map are the missing names. The set drops
                    // duplicates, so two workflows missing the same file lead to one lookup.
                    missingServerFileNames.addAll(unresolvableMissingReferenceObjectList);
                    toHandleWorkflows.add(updateResult.getServerCommandIdentifier());
                }
            } catch (InvalidClcUrlException ex) {
                throw ex;
            }
        }
        
        reporter.advanceStep("resolving reference data URLs");
        
        // Find the online locations of the missing reference files        
        Map successfulDownloads = configurator.referenceDataOnlineResolve(missingServerFileNames).getResults();
        List<ReferenceDataDownLoadEntity> downloads = new ArrayList<>();
        if (successfulDownloads != null) {
            // Each map value is a list of download entities, and all of them are flattened into
            // one list; a null map leaves the list empty, and downloadReferenceData then returns
            // at once.
            for (List e : (Collection<List>) successfulDownloads.values()) {
                downloads.addAll(e);
            }
        }

        reporter.advanceStep("downloading reference data");
        
        // Download and insert the missing reference objects
        downloadReferenceData(downloads, loader, reporter, results, temporaryParameter);

        reporter.advanceStep("updating workflows");
        
        // Resolve the unresolvable reference objects if possible
        // If workflow objects have already been updated, leave them untouched
        WorkflowUpdateResult resolveResults = configurator.referenceDataUpdateWorkflowParameters(toHandleWorkflows, reporter);
        // Combines this second pass with the first result by workflow identifier.
        Collection<UpdateResult> mergedResults = mergeTouchedWorkflows(results.getWorkflowUpdateResult(), resolveResults);
        
        // The touched list is refilled in place, so the result returned to the caller shows the
        // merge. The new order follows the HashMap, not the original list.
        touchedWorkflows.clear();
        touchedWorkflows.addAll(mergedResults);
        
    }

    /**
     * Keys the first pass by identifier. A second-pass result replaces an entry only when the
     * first pass did not update that workflow. Example: workflow A, updated in pass one, keeps
     * that result; workflow B, not updated, takes its pass-two result.
     */
    private Collection<UpdateResult> mergeTouchedWorkflows(WorkflowUpdateResult workflowUpdateResults, WorkflowUpdateResult resolveResults) {
        Map<ServerCommandIdentifier, UpdateResult> allUpdatedWorkflows = new HashMap<>();
        
        for (UpdateResult workflowUpdateResult : workflowUpdateResults.getTouchedWorkflows()) {
            allUpdatedWorkflows.put(workflowUpdateResult.getServerCommandIdentifier(), workflowUpdateResult);
        }
        
        if (resolveResults != null) {
            
            for (UpdateResult resolveResult : resolveResults.getTouchedWorkflows()) {
                
                ServerCommandIdentifier sci = resolveResult.getServerCommandIdentifier();
                
                // Do not overwrite a successful update.
                if (allUpdatedWorkflows.get(sci).isWasUpdated()) {
                    continue;
                }

                allUpdatedWorkflows.put(sci, resolveResult);
            }
        }

        return allUpdatedWorkflows.values();
    }
    
    /**
     * Starts one download per entity, then waits, checking every 300 ms, until every future has
     * removed its entity from the pending list; an interrupt ends the wait early.
     */
    private void downloadReferenceData(List<ReferenceDataDownLoadEntity> downloads, IWorkflowReferenceDataLoader loader, DirectControllable controllable, WorkflowsReferenceDataResolveResult results, ClcUrlParameter temporaryParameter) 
            throws ServiceException, InvalidClcUrlException, PersistenceException, AuthenticationFailureException, IOException  {
    
        // Synchronized because futures remove entries while this thread reads the size and
        // elements.
        List<ReferenceDataDownLoadEntity> pending = Collections.synchronizedList(new ArrayList<ReferenceDataDownLoadEntity>());        
        
        // Track total progress
        int totalCount = downloads.size();
        // Filled before any download starts, so a download that finishes at once still finds its
        // entity, and the loop cannot see an empty list too early.
        pending.addAll(downloads);
        
        DownloadReferenceResult downloadReferenceResult = results.getDownloadReferenceResult();
        ExceptionSerializer serializer = new ExceptionSerializer(ClassLoaderProvider.getClassLoader());
        
        for (ReferenceDataDownLoadEntity rdE : downloads) {
            // Each future removes its entity from the pending list when it reports back
            ReferenceDownloadFuture futureReference = new ReferenceDownloadFuture(this, controllable, serializer, pending, rdE, downloadReferenceResult);
            
            // The future receives the outcome. Whether this call returns before the download ends
            // depends on the loader, and the poll below waits either way.
            loader.referenceDataDownloadInsert(rdE, new ClcUrlParameter(), futureReference);
        }
        
        // Poll until all downloads have reported back
        try {
            
            while (!pending.isEmpty()) {
                
                int pendingCount = pending.size();
                ReferenceDataDownLoadEntity rdE = null;
                
                if (pendingCount == 1) {
                    try {
                        // With one entry left, its file name is shown instead of a count. The get
                        // is guarded because the last future may remove the entry between size and
                        // get; rdE then stays null and the count text is used.
                        rdE = pending.get(0);
                    } catch (Exception ex) {
                    }
                }

                int resolvedCount = totalCount - pendingCount;

                String status;
                
                if (rdE == null) {
                    status = "resolving references " + resolvedCount + " of " + totalCount;
                } else {
                    status = "resolving reference " + rdE.getSourceOnlineReferenceDataFile().getName();
                }
                
                controllable.onStatusDescription(status);
                
                // Example: 3 of 8 resolved gives 37. The loop only runs while entries are pending,
                // so totalCount is at least 1 here.
                int progress = (resolvedCount * 100) / totalCount;
                // Zero is sent as 1 so the display shows activity before the first download
                // finishes.
                controllable.onProgress(progress == 0 ? 1 : progress);
                
                Thread.sleep(300);
            }
            
        } catch (InterruptedException ex) {
        }

    }

}
