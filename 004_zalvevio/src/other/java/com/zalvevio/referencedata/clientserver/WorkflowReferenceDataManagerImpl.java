/*
 * Fills in workflow references that cannot be resolved by downloading the missing reference data.
 * A run updates workflow parameters, gathers the unresolvable keys, asks the configurator for
 * online files that match them, and downloads each file through the loader. It then updates the
 * affected workflows again and merges the two passes. A static flag lets only one run proceed at a
 * time across all instances. Progress goes to the caller's listener through a BondRule wrapper.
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
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.api.server.command.direct.DirectControllableFuture;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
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
 * Implementation of IWorkflowReferenceDataManager to get missing online references automagically.
 */
public class WorkflowReferenceDataManagerImpl implements IWorkflowReferenceDataManager {

  /** The configurator that is used to configure the workflow references. */
  private IWorkflowReferenceDataConfigurator configurator;

  /**
   * The loader that can download new reference data.
   */
  private IWorkflowReferenceDataLoader loader;

  /**
   * A flag that guarantees that only one workflow reference update is running at once.
   */
  private static AtomicReference<Boolean> updateInProgress = new AtomicReference<Boolean>(false);

  /**
   * @param configurator the reference data configurator to use
   * @param loader the reference data loader to use
   */
  public WorkflowReferenceDataManagerImpl(IWorkflowReferenceDataConfigurator configurator, IWorkflowReferenceDataLoader loader) {
    this.configurator = configurator;
    this.loader = loader;
  }

  public double getVersion() {
    return 1.0;
  }

  public String getClassKey() {
    return "com.zalvevio.referencedata.clientserver.WorkflowReferenceDataManagerImpl";
  }

  @Override
  public String getName() {
    return "WorkflowReferenceDataManagerImpl";
  }

  @Override
  public WorkflowsReferenceDataResolveResult referenceDataGreenButtonResolveWorkflows(DirectControllable listener) throws GreenButtonSolutionError {
    return referenceDataGreenButtonResolveWorkflowsWithTemp(null, listener);
  }

  private void resolveMissingReferences(WorkflowsReferenceDataResolveResult result, IWorkflowReferenceDataConfigurator referenceDataConfigurator, IWorkflowReferenceDataLoader dataLoader, ClcUrlParameter tempFolderParameter, BondRule listener) throws InvalidClcUrlException, ServiceException, PersistenceException, AuthenticationFailureException, IOException {
    // A set, so a key that is missing in several workflows is looked up only once.
    Set<String> alreadyTriedKeys = new HashSet<String>();

    // get missing referenceData keys:
    List<UpdateResult> updateResults = result.getWorkflowUpdateResult().getTouchedWorkflows();
    // Only workflows with at least one unresolved reference are updated again after the downloads.
    List<ServerCommandIdentifier> stillMissingCommands = CreateList.of();
    for (UpdateResult u : updateResults) {
      Map<String, String> missing = u.getUnresolvableReferences();
      try {
        if (!missing.isEmpty()) {
            alreadyTriedKeys.addAll(missing.keySet());
            stillMissingCommands.add(u.getServerCommandIdentifier());
        }
      } catch (InvalidClcUrlException e) {
        throw e;
      }
    }

    // get Urls for keys:
    listener.startPart("resolving reference data URLs");
    Map<String, List<ReferenceDataDownLoadEntity>> entitiesMap = referenceDataConfigurator.referenceDataOnlineResolve(alreadyTriedKeys).getResults();

    List<ReferenceDataDownLoadEntity> entitiesToAdd = new ArrayList<ReferenceDataDownLoadEntity>();
    // The configurator may return no map; the lists for each key are flattened into one download
    // list.
    if (entitiesMap != null) {
      for (List<ReferenceDataDownLoadEntity> entityList : entitiesMap.values()) {
        entitiesToAdd.addAll(entityList);
      }
    }

    // Download URLS:
    listener.startPart("downloading reference data");
    downloadReferences(entitiesToAdd, dataLoader, listener, result, tempFolderParameter);

    //try to update again
    listener.startPart("updating workflows");
    WorkflowUpdateResult wu = referenceDataConfigurator.referenceDataUpdateWorkflowParameters(stillMissingCommands, listener);
    // The merged values come from a HashMap, so the list's order after the refill need not match
    // the first pass.
    Collection<UpdateResult> mergedUpdates = mergeUpdateResults(result.getWorkflowUpdateResult(), wu);
    updateResults.clear();
    updateResults.addAll(mergedUpdates);
  }

  /**
   * Keys both passes by command identifier. A workflow already updated in the first pass keeps
   * that result; otherwise the second-pass result replaces it. For example, if A was updated first
   * and B was not, A keeps its first result and B takes its second. Every command in latest must
   * have an entry in original, because the lookup is used directly.
   */
  private Collection<UpdateResult> mergeUpdateResults(WorkflowUpdateResult original, WorkflowUpdateResult latest) {
    Map<ServerCommandIdentifier, UpdateResult> originalMap = new HashMap<>();
    for (UpdateResult update : original.getTouchedWorkflows()) {
      originalMap.put(update.getServerCommandIdentifier(), update);
    }

    if (latest != null) {
      for (UpdateResult update : latest.getTouchedWorkflows()) {
        ServerCommandIdentifier commandId = update.getServerCommandIdentifier();
        if (originalMap.get(commandId).isWasUpdated()) {
          // Don't apply latest
        } else {
          originalMap.put(commandId, update);
        }
      }
    }
    return originalMap.values();
  }

  @Override
  public WorkflowsReferenceDataResolveResult referenceDataGreenButtonResolveWorkflowsWithTemp(String temporaryDirectory, DirectControllable listener) throws GreenButtonSolutionError {

    BondRule bondRule = new BondRule(listener, 6);

    ClcUrlParameter tempFolderParameter = null;
    // Without a directory the temp parameter stays null. Otherwise it holds the folder's name and
    // the server file URL of its absolute path.
    if(temporaryDirectory!=null){
      File tempFolder  = new File(temporaryDirectory);
      ClcServerFileUrl url = ClcUrlFactory.getServerFileUrl(tempFolder.getAbsolutePath());
      tempFolderParameter = new ClcUrlParameter(tempFolder.getName(), url.asString(), null);
    }

    // Checking and setting under one lock stops two callers from both seeing false. A caller that
    // is turned away throws before the try, so it never clears the flag held by the running
    // update.
    synchronized (updateInProgress) {
      if (updateInProgress.get()) {
        throw new GreenButtonSolutionError("Concurrent update Error: Workflow references are already being updated.");
      }
      updateInProgress.set(true);
    }

    try {
      WorkflowsReferenceDataResolveResult result = new WorkflowsReferenceDataResolveResult();

      bondRule.startPart("ensuring reference persistence");
      bondRule.onProgress(1);
      // The persistence model is created before any workflow update reads or writes references.
      configurator.referenceDataCreatePersistenceModel("");

      IWorkflowReferenceDataConfigurator referenceDataConfigurator = configurator;
      IWorkflowReferenceDataLoader dataLoader = loader;

      bondRule.startPart("updating workflows");
      WorkflowUpdateResult workflowUpdateResult = referenceDataConfigurator.referenceDataUpdateWorkflowParameters(new ArrayList<ServerCommandIdentifier>(), bondRule);
      // With no update result, the result stays empty and no download is tried.
      if (workflowUpdateResult != null) {
        result.setWorkflowUpdateResult(workflowUpdateResult);
        if (workflowUpdateResult.hasMissingReferences()) {
          resolveMissingReferences(result, referenceDataConfigurator, dataLoader, tempFolderParameter, bondRule);
        }

      }
      bondRule.finish();
      return result;
    } catch (GreenButtonSolutionError e){
      throw e;
    }catch (ServiceException|InvalidClcUrlException|PersistenceException|AuthenticationFailureException|IOException e){
      throw new GreenButtonSolutionError(e);
    } finally {
      // Cleared on every outcome once the flag is held, so a later run can start.
      updateInProgress.set(false);
    }
  }

  /**
   * Hands every entity to the loader with a callback, then blocks, polling every 300 ms, until
   * each callback has removed its entity from unfinishedJobs. Successes and failures are both
   * appended to the shared download result under its lock.
   */
  private void downloadReferences(List<ReferenceDataDownLoadEntity> referenceDataDownLoadEntities, final IWorkflowReferenceDataLoader dataLoader, final DirectControllable controllable, final WorkflowsReferenceDataResolveResult result, ClcUrlParameter tempFolderParameter) throws ServiceException, InvalidClcUrlException, PersistenceException, AuthenticationFailureException, IOException {
    // Synchronized because callbacks may remove entries on other threads while the poll loop reads
    // size and elements.
    final List<ReferenceDataDownLoadEntity> unfinishedJobs = Collections.synchronizedList(new ArrayList<ReferenceDataDownLoadEntity>());

    int entityCount = referenceDataDownLoadEntities.size();
    // Filled before any download starts, so a callback that fires at once still finds its entity
    // to remove.
    unfinishedJobs.addAll(referenceDataDownLoadEntities);

    final DownloadReferenceResult downloadResult = result.getDownloadReferenceResult();
    final ExceptionSerializer exceptionSerializer = new ExceptionSerializer(com.zalvevio.baseimplementation.BaseImplementationProvider.getImplementation());

    for (final ReferenceDataDownLoadEntity entity : referenceDataDownLoadEntities) {
      dataLoader.referenceDataDownloadInsert(entity, new ClcUrlParameter(), new DirectControllableFuture<ClcUrlParameter>() {
        @Override
        public void onProgress(Integer progress) {
          // No progress
        }

        @Override
        public void onStatusDescription(String description) {
        }

        @Override
        public Boolean getShouldStop() {
          return controllable.getShouldStop();
        }

        @Override
        public void onFailure(Throwable throwable) {
          // The failure is turned into a ThinException and recorded with an empty URL parameter,
          // so it is still listed in the result.
          ThinException exception = exceptionSerializer.createSerializableException(throwable);
          unfinishedJobs.remove(entity);
          synchronized (downloadResult) {
            downloadResult.getReferenceDataDownLoaded().add(new ReferenceDataDownLoadedEntity(entity, new ClcUrlParameter(), CreateList.of(exception)));
          }
        }

        @Override
        public void onSuccess(ClcUrlParameter returnValue) {
          unfinishedJobs.remove(entity);
          synchronized (downloadResult) {
            downloadResult.getReferenceDataDownLoaded().add(new ReferenceDataDownLoadedEntity(entity, returnValue, new ArrayList<ThinException>()));
            // Adds up the sizes of successful downloads, for example 1,000,000 + 2,500,000 =
            // 3,500,000 bytes, and rebuilds the readable text each time.
            long downloadSize = downloadResult.getDownloadSize();
            downloadSize += entity.getSourceOnlineReferenceDataFile().getSize();
            downloadResult.setDownloadSize(downloadSize);
            downloadResult.setDownloadSizeDescription(StringTools.humanReadableSizeFromBytes(downloadSize));
          }
        }
      });
    }


    // Poll and report progress while the downloads finish:
    try {
        // With no entities the loop never runs, so the division by entityCount below never sees
        // zero.
        while (!unfinishedJobs.isEmpty()) {
            int stillLeft = unfinishedJobs.size();
            ReferenceDataDownLoadEntity lastDownloading = null;
            if(stillLeft == 1) {
                try {
                    // A callback may remove the last entity between size() and get(0); the
                    // exception is swallowed and the generic text is shown instead.
                    lastDownloading = unfinishedJobs.get(0);
                } catch (Exception ignored) {}
            }

            int done = entityCount - stillLeft;

            String statusDescription;
            if (lastDownloading == null){
                statusDescription = "resolving references " + done + " of " + entityCount;
            }else{
                statusDescription = "resolving reference " + lastDownloading.getSourceOnlineReferenceDataFile().getName();
            }

            controllable.onStatusDescription(statusDescription);

            // Integer percent of finished downloads, for example 3 of 8 gives 37. It is raised to
            // at least 1 so the bar shows that work has begun.
            int progress = done * 100 / entityCount;
            if (progress == 0) {
                progress = 1;
            }

            controllable.onProgress(progress);


            //noinspection BusyWait
            Thread.sleep(300);
        }
    } catch (InterruptedException ignored) {
    }

  }

}
