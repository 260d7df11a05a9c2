/*
 * Runs one algorithm as a background workbench process and routes the objects it produces either
 * into open editors or into persistence containers. run() executes an AlgoRunnable under a memory
 * handler: cloud files are prepared, the algorithm runs with an AlgoActionOutputHandler, and each
 * batch of output reaches handleOutputObjectsLocal, which opens results or hands them to
 * saveObjects and its helpers for placement. The process thread, the algorithm's callbacks and the
 * UI share progressMeasurer, messages, outputObjectIds, the areSaving counter and the AlgoState's
 * log and folder saver. When the algorithm ends, the inputs are released, and the final status,
 * termination reason and optional log save are applied on the Swing event thread.
 */
package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoExecutor;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.OutputPostingCallback;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.algorithm.SeparateFolderSaver;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.AlgoReference;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.process.OutputReference;
import com.zalvevio.api.base.process.ProcessNaming;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.free.algorithm.internal.CloudFilesState;
import com.zalvevio.api.free.algorithm.internal.ExecutableWorkflow;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.navigation.CanSaveObject;
import com.zalvevio.api.free.framework.workspace.WorkspaceManager;
import com.zalvevio.api.free.gui.SaveAsPanel;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.transfer.CloudFileTransferWorkbenchHelper;
import com.zalvevio.api.free.transfer.CloudFileTransferWorkbenchHelperFacade;
import com.zalvevio.api.free.util.MemoryUtil;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

/**
 * Combines the ClcProcess thread lifecycle with the query methods of OutputReference and
 * AlgoReference, which expose the log, posted messages and saved output ids gathered while the
 * algorithm runs.
 */
class WorkbenchAlgoProcess extends ClcProcess implements OutputReference, AlgoReference {
	
	/**
	 * Implementations return the subset they failed to open, so an empty result means everything
	 * was opened; a non-empty result makes handleOutputObjectsLocal fall back to saving those
	 * objects.
	 */
	@FunctionalInterface
    interface OpenObjects {

        /**
         * Open objects and return the objects which could not be opened.
         */
        public Collection<ClcObject> open(Collection<ClcObject> objects, AlgoSaveWizardStepModel algoSaveWizardStepModel);
    }
	
	/**
	 * Shared by the process thread, the output handler and the UI getters: it holds the current
	 * activity text, the progress fraction, and the stop and suspend flags that checkStop and
	 * shouldStop read.
	 */
	final Activity progressMeasurer = new ProgressMeasurer();
    /**
     * Synchronized because postMessage appends from the algorithm's thread while getMessages may
     * copy it from another thread.
     */
    final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A sorted set, so ids come out ordered and repeats collapse; two outputs nested in the same
     * top-level object add one id.
     */
    final Set<String> outputObjectIds = Collections.synchronizedSet(new TreeSet<String>());

    private final AlgoSaveWizardStepModel algoSaveWizardStepModel;
    private final Algo algo;
    private final OpenObjects openObjectsFunc;
    private final String batchName;
    private final ExecutableWorkflow executableWorkflow;
    private final boolean saveLog;
    private final WorkbenchManager manager;
    private final WorkbenchExecutionEnvironment.AlgoState state;
    private final PersistenceContainer saveLocationContainer;
    /**
     * Counts saves in progress; while it is above zero, isStoppable and isSuspendable both report
     * false.
     */
    private final AtomicInteger areSaving = new AtomicInteger();
    private final boolean cleanSaveStepModel;
    
    /**
     * Static, so a single lock is shared by every instance and the find-or-create of each output
     * subfolder in getOutputDestination runs one at a time across all processes.
     */
    private final static Object LOCK = new Object();

    WorkbenchAlgoProcess(final WorkbenchManager manager, AlgoSaveWizardStepModel algoSaveWizardStepModel, Algo algo, 
    		PersistenceContainer saveLocationContainer, WorkbenchExecutionEnvironment.AlgoState state, 
    		String batchName, OpenObjects openObjectsFunc, 
    		ExecutableWorkflow executableWorkflow, boolean saveLog,
    		boolean cleanSaveStepModel) {
        // The thread name is the display name from processName followed by " Thread".
        super(manager, processName(algo, batchName) + " Thread");
        this.manager = manager;
        this.algoSaveWizardStepModel = algoSaveWizardStepModel;
        this.algo = algo;
        this.saveLocationContainer = saveLocationContainer;
        this.state = state;
        this.batchName = batchName;
        this.openObjectsFunc = openObjectsFunc;
        this.executableWorkflow = executableWorkflow;
        this.saveLog = saveLog;
        this.cleanSaveStepModel = cleanSaveStepModel;
    }

    public AlgoLog getAlgoLog() {
        return state.log;
    }

    public Algo getAlgo() {
        return algo;
    }

    /**
     * The finally block runs whether the algorithm finished, failed or threw, so inputs are always
     * released and a final status is always scheduled.
     */
    @Override
    public void run() {
        final AtomicBoolean outOfMem = new AtomicBoolean(false);
        final AtomicBoolean finishedWithoutUncaughtExceptions = new AtomicBoolean(false);
        final List<Exception> exceptions = Collections.synchronizedList(new ArrayList<Exception>());
        try {
            super.run();
            final AlgoRunnable algoRunnable = new AlgoRunnable(exceptions);
            final MemoryUtil.MemoryHandler memoryHandler = MemoryUtil.createMemoryHandler(manager, "Algorithm consumed too much memory");
            // The handler's boolean result is stored as the out-of-memory flag that the
            // event-thread block checks first.
            outOfMem.set(memoryHandler.handle(algoRunnable));
            // Reached only if nothing escaped the handler; if a throwable propagated, the flag
            // stays false and the status reports an uncaught exception.
            finishedWithoutUncaughtExceptions.set(true);
        } finally {
            // release the inputs, also when the algorithm failed
            final KnownEndIterator<? extends ClcObject> iterator = algo.getInputObjectsIterator();
            while (iterator.hasNext()) {
                final ClcObject obj = iterator.next();
                if (algo instanceof PermissionController) {
                    obj.removePermissionController((PermissionController) algo);
                }
                decreaseUsage(Collections.singletonList(obj));
            }
            // Order of checks sets the outcome: out of memory first, then collected exceptions,
            // then an uncaught throwable, else normal. For example, a cancelled run with no errors
            // logs " cancelled." with FINISHED_NORMALLY, "Done" and progress 1.0.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    String status = progressMeasurer.shouldStop() ? " cancelled" : " finished";
                    if (outOfMem.get()) {
                        status = status + " abnormally (Out of memory).";
                        setTerminationReason(ClcProcess.TerminationReason.ERROR_OCCURRED);
                        progressMeasurer.setCurrentActivity("Failed (Out of memory)");
                    } else if (!exceptions.isEmpty()) {
                        status = status + " abnormally " + exceptions + ".";
                        setTerminationReason(ClcProcess.TerminationReason.ERROR_OCCURRED);
                        progressMeasurer.setCurrentActivity("Done - with errors: see log");
                    } else if (!finishedWithoutUncaughtExceptions.get()) {
                        status = status + " abnormally (uncaught exception).";
                        setTerminationReason(ClcProcess.TerminationReason.ERROR_OCCURRED);
                        progressMeasurer.setCurrentActivity("Done - with errors.");
                    } else {
                        status = status + ".";
                        setTerminationReason(ClcProcess.TerminationReason.FINISHED_NORMALLY);
                        progressMeasurer.setCurrentActivity("Done");
                        progressMeasurer.setProgress(1.0);
                    }
                    // Called after the termination reason is set; it also marks progressMeasurer
                    // as stopped.
                    doStop();
                    state.log.addEntry(processName(algo, batchName) + status);
                    // The log goes into the chosen save location or, when none was given, the
                    // default persistence model; a failure is appended to the log itself and turns
                    // the result into an error.
                    if (saveLog) {
                        try {
                            PersistenceContainer logDestination = saveLocationContainer;
                            if (logDestination == null) {
                                logDestination = PersistenceModelManager.getInstance().getDefaultPersistenceModel();
                            }
                            logDestination.insertBefore(state.log, null, null, NullActivity.INSTANCE);
                        } catch (PersistenceException | InterruptedException e) {
                            state.log.addEntry("Log could not be saved: " + e.getMessage());
                            setTerminationReason(ClcProcess.TerminationReason.ERROR_OCCURRED);
                            progressMeasurer.setCurrentActivity("Done - with errors: see log");
                        }
                    }
                }
            });
        }
    }

    /**
     * Executes the algorithm body inside the memory handler, adding non-fatal exceptions to the
     * list owned by run() so the final status can see them.
     */
    private class AlgoRunnable implements Runnable {

        private final List<Exception> exceptions;

        public AlgoRunnable(final List<Exception> exceptions) {
            this.exceptions = exceptions;
        }

        @Override
        public void run() {
            final OutputHandler outputHandler = new AlgoActionOutputHandler();
            try {
            	long time = System.currentTimeMillis();
            	final CloudFilesState cloudFilesState;
            	// A workflow does its own cloud file handling, otherwise the shared tools do;
            	// either way the returned state supplies the activity the algorithm reports to and
            	// the cloud/local folder pairs for later upload.
            	if (executableWorkflow != null) {
            		cloudFilesState = executableWorkflow.handleCloudFiles(algo, outputHandler, progressMeasurer);
            	} else {
            		cloudFilesState = CloudFileHandlerTools.handleCloudFiles(algo, outputHandler, progressMeasurer);
            	}
                final Activity algoActivity = cloudFilesState.getAlgoActivity(); 
                algo.setActivity(algoActivity);
            	// Output objects arrive through the handler's postOutputObjects while this call
            	// runs, and exceptions the executor collects land in the same list.
            	AlgoExecutor.execute(algo, outputHandler, null, exceptions, WorkbenchManager.getObjectModificationExecutor());
                // Runs only after execute returns, uploading any local result folders that are
                // paired with cloud folders.
                performPostExecutionActions(cloudFilesState, outputHandler);
                // Integer division truncates the seconds: 2500 ms is logged as "took 2 seconds
                // (2500 ms)".
                long elapsed = System.currentTimeMillis() - time;
                if (AlgoAction.LOGGER.isInfoEnabled()) {
                	AlgoAction.LOGGER.info("Algo " + processName(algo, batchName) + " took " + elapsed/1000 + " seconds (" + elapsed + " ms).");
            	}
                // "Done" is posted only when results are not being opened in editors and no
                // exception has been collected.
                if ((algoSaveWizardStepModel == null || !algoSaveWizardStepModel.openResults()) && exceptions.isEmpty()) {
                    outputHandler.postMessage("Done", algo);
                }
            } catch (final InterruptedException e) {
                // The process was stopped
            } catch (ServiceException | RuntimeException e) {
                exceptions.add(e);
            }

            // checkStop throws when the process was stopped, which skips handleExceptions and so
            // shows no warning or error dialog for a cancelled run.
            try {
                progressMeasurer.checkStop();
                handleExceptions(algo, exceptions);
            } catch (final InterruptedException e) {
                // This is now being interrupted!
            }
        }

        /**
         * Does nothing when the cloud/local folder collection is null or empty.
         */
        private void performPostExecutionActions(CloudFilesState cloudFilesState, final OutputHandler outputHandler) throws ServiceException, InterruptedException {
            final Collection<Pair<ClcCloudFileUrl, File>> cloudAndLocalFolders = cloudFilesState.getCloudAndLocalFolders();
            if (cloudAndLocalFolders != null && !cloudAndLocalFolders.isEmpty()) {
	            final Activity cloudUploadActivity = cloudFilesState.getCloudUploadActivity();
	            final CloudFileTransferWorkbenchHelper facade = CloudFileTransferWorkbenchHelperFacade.getInstance();
	            facade.uploadResultsToCloud(cloudAndLocalFolders, cloudUploadActivity, outputHandler, algo);
            }
        }

        /**
         * Turns the algorithm's callbacks into log entries, stored messages and saved or opened
         * output, checking for a stop before acting.
         */
        private class AlgoActionOutputHandler implements OutputHandler {

            @Override
            public void postStatus(final String status, final Algo producer) {
                try {
                    progressMeasurer.checkStop();
                    Edt.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (state.log != null) {
                                state.log.addEntry(status);
                            }
                        };
                    });
                } catch (final InterruptedException e) {
                    // This is now being interrupted!
                }
            }

            @Override
            public void postMessage(final String message, final Algo producer) {
                if (message != null && message.trim().length() > 0) {
                    postStatus("Message posted: " + message, producer);
                    messages.add(message);
                }
            }

            /**
             * Errors are split three ways: an OutOfMemoryError wrapped as the cause is rethrown so
             * the memory handler sees it, an interruption only adjusts usage counts, and anything
             * else is added to the exception list.
             */
            public void postOutputObjects(final List<? extends ClcObject> objects, final Algo producer, final OutputPostingInfo outputPostingInfo) {
                try {
                    progressMeasurer.checkStop();
                    handleOutputObjectsLocal(objects, algoSaveWizardStepModel, algo, outputPostingInfo);
                } catch (final Exception e) {
                    // rethrow out of memory errors wrapped in the exception
                    Throwable cause = e.getCause();
                    if (cause instanceof OutOfMemoryError) {
						throw (OutOfMemoryError) cause;
					} else if (e instanceof InterruptedException) {
                    	// make sure usage is decreased if client was not able to do so
                    	for (ClcObject co : objects) {
                    		if (co.getUsage() == 0) {
                    			co.increaseUsage();
                    			co.decreaseUsage();
                    		}
						}
                    } else {
                    	exceptions.add(e);                    	
                    }
                }
            }

        }

    }

    /**
     * Chooses between two modes: open the results in editors when the save step asks for it,
     * otherwise save them through saveObjects.
     */
    private void handleOutputObjectsLocal(
    		final List<? extends ClcObject> out,
    		final AlgoSaveWizardStepModel algoSaveWizardStepModel,
    		final Algo algo, final OutputPostingInfo outputPostingInfo) throws InterruptedException, Exception {
        // Null or empty output needs neither opening nor saving.
        if (out == null || out.isEmpty()) {
            return;
        }
        if (algoSaveWizardStepModel != null && algoSaveWizardStepModel.openResults()) {
        	// Opening runs on the event thread and the algorithm thread blocks until it returns,
        	// so editors are touched only from Swing and the next output waits.
        	Edt.executeAndWait(new Callable<Void>() {
                // Decreases usage directly because this code already runs on the event thread,
                // unlike the outer static decreaseUsage, which queues the work.
                private void decreaseUsage(List<ClcObject> objects) {
                    objects.forEach(ClcObject::decreaseUsage);
                }

                @Override
                public Void call() throws Exception {
                	progressMeasurer.setCurrentActivity("Opening results");
                    final Set<ClcObject> objectsToOpen = new HashSet<>();
                    final List<ClcObject> newObjects = new ArrayList<>();
                    for (ClcObject co : out) {
                        // Parentless objects are not yet stored, so their usage is raised to keep
                        // them alive until they are opened or saved; each branch below lowers it
                        // again.
                        if (co.getParent() == null) {
                            newObjects.add(co);
                            co.increaseUsage();
                        }
                        // Objects already shown in an editor are not reopened; they still count as
                        // new for usage if they have no parent.
                        Collection<Editor> editorsForObject = getEditorsForObject(co, manager);
                        if (editorsForObject.isEmpty()) {
                            objectsToOpen.add(co);
                        } 
                    }
                    // Only objects not already in an editor are passed on; the set drops
                    // duplicates.
                    final Collection<ClcObject> objectsThatCouldNotBeOpened = openObjectsFunc.open(objectsToOpen, algoSaveWizardStepModel);
                    if (objectsThatCouldNotBeOpened.isEmpty()) {
                    	// all objects were opened, decrease usage for new objects
                        decreaseUsage(newObjects);
                    } else {
                        // The user is told about the failure before the unopened objects are saved
                        // instead.
                        ClcMessages.showError(manager.getCurrentMainFrame(), 
                        		"Could not open elements", 
                        		"An error occurred while opening elements. Click OK to save instead.");
                        List<ClcObject> newObjectsThatCouldNotBeOpened = new ArrayList<>();
                        for (ClcObject clcObject : objectsThatCouldNotBeOpened) {
                            // Unopened objects that already have a parent are saved in place;
                            // parentless ones need a location chosen in the save dialog.
                            if (clcObject.getParent() == null) {
                                newObjectsThatCouldNotBeOpened.add(clcObject);
                            } else {
                                clcObject.save();
                            }
                        }
                        if (newObjectsThatCouldNotBeOpened.isEmpty()) {
                        	// all objects were saved, decrease usage for new objects.
                            decreaseUsage(newObjects);
                        } else {
                        	// some new objects couldn't be opened: decrease usage for the other
                        	// new objects now, and for these once they are saved.
                            newObjects.removeAll(newObjectsThatCouldNotBeOpened);
                            decreaseUsage(newObjects);
                            // Each object handed to the save dialog gets its usage lowered in the
                            // callback, whether saving succeeds or fails.
                            SaveAsPanel.doSave(manager.getCurrentMainFrame(),
									newObjectsThatCouldNotBeOpened.toArray(new com.zalvevio.api.free.datatypes.ClcObject[0]), manager,
									new CanSaveObject.SaveHandler() {
										@Override
										public void savingFailed(com.zalvevio.api.free.datatypes.ClcObject obj) {
											super.savingFailed(obj);
                                			// make sure to undo the usage increase resulting
                                			// from the insertion of the objects
                                			obj.decreaseUsage();
										}
			
										@Override
										public void objectSaved(com.zalvevio.api.free.datatypes.ClcObject obj) {
											super.objectSaved(obj);
                                			obj.decreaseUsage();
										}
									}, NullActivity.INSTANCE);
                        }
                    }
                    return null;
                }
            });
        } else {
            // Save mode: the activity text is set before the save starts.
            progressMeasurer.setCurrentActivity("Saving results");
            Edt.executeAndWait(new Runnable() {
				@Override
				public void run() {
					
				}
            });
            final Activity childActivity = com.zalvevio.api.base.process.NullActivity.INSTANCE;
            // Checking for a stop before raising areSaving keeps a stopped process from starting a
            // save; once raised, the process reports itself unstoppable until the finally block
            // lowers it.
            progressMeasurer.checkStop();
            areSaving.incrementAndGet();
            try {
                Collection<String> savedObjectIds = saveObjects(out, algoSaveWizardStepModel, state, saveLocationContainer, algo, outputPostingInfo, childActivity);
                // Ids of the saved top-level objects or copies are added to the shared set that
                // getOutputReferences copies.
                outputObjectIds.addAll(savedObjectIds);
            } finally {
                areSaving.decrementAndGet();
            }
        }
    }

    public String getDescToolTip() {
        return getDescription();
    }

    public String getDescription() {
        return processName(algo, batchName);
    }

    public String getStatusDescription() {
        return progressMeasurer.getCurrentActivity();
    }

    /**
     * NaN progress maps to -1; otherwise the fraction is truncated to a percentage, so 0.456
     * becomes 45.
     */
    public int getProgress() {
        double progress = progressMeasurer.getProgress();
        if (Double.isNaN(progress)) {
            return -1;
        }
        return (int) (progress * 100);
    }

    /**
     * Stopping is refused while any save is running.
     */
    public boolean isStoppable() {
        return areSaving.get() == 0;
    }

    /**
     * Suspension needs both the algorithm's consent and no save running.
     */
    public boolean isSuspendable() {
        return algo.isSuspendable() && areSaving.get() == 0;
    }

    /**
     * The measurer is flagged before the base class suspends, so progress reporting sees the
     * suspended state.
     */
    @Override
    public void doSuspend() {
        progressMeasurer.setSuspended(true);
        super.doSuspend();
    }

    @Override
    public void doResume() {
        progressMeasurer.setSuspended(false);
        super.doResume();
    }

    /**
     * Stops the measurer first, so checkStop calls in the output handler throw from then on.
     */
    @Override
    public void doStop() {
        progressMeasurer.stopProcess();
        super.doStop();
    }

    /**
     * Clears the save step's navigators only when this process was told to and a model exists.
     */
    public void cleanup() {
    	if (cleanSaveStepModel && algoSaveWizardStepModel != null) {
            algoSaveWizardStepModel.cleanNavigators();
    	}
    }

    public AlgoLog getLogs(ApplicationContext appContext) {
        return state.log;
    }

    /**
     * Returns a copy, so callers can't change the synchronized list.
     */
    public List<String> getMessages(ApplicationContext appContext) {
        return new ArrayList<String>(messages);
    }

    /**
     * Returns a copy of the sorted ids.
     */
    public List<String> getOutputReferences(ApplicationContext appContext) {
        return new ArrayList<String>(outputObjectIds);
    }

    /**
     * A workbench process has no server exceptions, so this is always empty.
     */
    public List<ThinException> getServerExceptions() {
        return Collections.emptyList();
    }

    /**
     * Places each output by case: parentless objects are inserted new; persisted-but-not-posted
     * objects are moved to the output folder and saved if dirty; moved objects are only moved and
     * add no id; objects with an explicit output destination are copied there, or saved if already
     * there; anything else is saved in place. Recorded ids are the insert's id for new objects and
     * copies, and the top-level object's id otherwise.
     */
    private final Collection<String> saveObjects(
            final Collection<? extends ClcObject> out,
            final AlgoSaveWizardStepModel algoSaveWizardStepModel,
            final WorkbenchExecutionEnvironment.AlgoState state,
            final PersistenceContainer requestedDestination,
            final Algo algo, final OutputPostingInfo outputPostingInfo, final Activity saveActivity) throws PersistenceException, AuthenticationFailureException, InterruptedException {

        // Created once per AlgoState and then reused, so separate-folder grouping carries across
        // every output posting of the same run.
        if (state.folderSaver == null) {
            state.folderSaver = new SeparateFolderSaver(requestedDestination);
        }

        final OutputInfo outputInfo = outputPostingInfo.getOutputInfo();

        final List<String> ids = new ArrayList<>();
        for (final ClcObject co : out) {
            final PersistenceContainer parent = co.getParent();
            if (parent == null) {
                // The destination is checked again for every object, so a location deleted mid-run
                // falls back to the default model.
                final PersistenceContainer destination = recreateDestinationIfNotExists(requestedDestination, state);
                saveNewObject(co, destination, algoSaveWizardStepModel, state, algo, outputInfo, saveActivity, ids);
            } else if (outputPostingInfo.isObjectPersistedButNotPosted()) {
                /*
                 * Output is already persisted, but we still want to save it to another location.
                 */
                PersistenceContainer destination = recreateDestinationIfNotExists(requestedDestination, state);
                final PersistenceContainer destinationWithOutputInfo = getOutputDestination(outputInfo, destination);
                // Moves only when the current parent differs from the computed output folder.
                if (!parent.equals(destinationWithOutputInfo)) {
                    // Object already saved, but moving it instead of copying it
                    destinationWithOutputInfo.moveBefore(co, null, null);
                }
                if (co.isDirty()) {
                    // Save changes
                    co.save();
                }
                ids.add(co.getId());
            } else if (outputPostingInfo.isObjectMoved()) {
                /*
                 * Move objects
                 */
                final PersistenceContainer destination = recreateDestinationIfNotExists(requestedDestination, state);
                final PersistenceContainer destinationWithOutputInfo = getOutputDestination(outputInfo, destination);
                destinationWithOutputInfo.moveBefore(co, null, null);
            } else if (outputInfo != null && outputInfo.getDestination().isPresent()) {
                /*
                 * Copy the object into another location.
                 */

                final PersistenceContainer destination = recreateDestinationIfNotExists(requestedDestination, state);
                final PersistenceContainer destinationWithOutputInfo = getOutputDestination(outputInfo, destination);

                // the object is already saved elsewhere: copy it into the output destination
                if (!parent.getId().equals(destinationWithOutputInfo.getId())) {
                    final String existingParentName = parent.getName();
                    final String newParentName = destinationWithOutputInfo.getName();
                    if (AlgoAction.LOGGER.isTraceEnabled()) {
                        AlgoAction.LOGGER.trace(co + " is already in " + existingParentName + ", copying to " + newParentName);
                    }
                    try {
                        // Interruption during the copy is rethrown as PersistenceException; when
                        // the insert yields a holder, the callback receives both the original and
                        // its copy.
                        PersistenceStructure insertedObject = destinationWithOutputInfo.insertBefore(co, null, null, saveActivity);
                        if (insertedObject instanceof ClcObjectHolder) {
                            final ClcObject copyOfObject = insertedObject.getObject();
                            OutputPostingCallback callback = outputPostingInfo.getCallback();
                            callback.onOutputObjectCopied(co, copyOfObject);
                        }
                        ids.add(insertedObject.getId());
                    } catch (InterruptedException e) {
                        throw new PersistenceException(e);
                    }
                } else {
                    // Already in the output folder: a dirty object is saved in place and the save
                    // is logged on the event thread.
                    if (co.isDirty()) {
                        Edt.execute(new Runnable() {

                            @Override
                            public void run() {
                                state.log.addEntry("Saving " + co.getName());
                            }
                        });
                        co.save();
                    }
                    // The top-level object's id is recorded because a nested output is stored as
                    // part of its container.
                    final ClcObject topLevelObject = getTopLevelObject(co);
                    ids.add(topLevelObject.getId());
                }

            } else {
                /*
                 * Object has a parent, but is not selected to be copied into another location. Normal save.
                 */

                if (co.isDirty()) {
                    Edt.execute(new Runnable() {

                        @Override
                        public void run() {
                            state.log.addEntry("Saving " + co.getName());
                        }
                    });
                    // The log entry is queued on the event thread, while the save itself runs on
                    // the calling thread.
                    co.save();
                }
                final ClcObject topLevelObject = getTopLevelObject(co);
                ids.add(topLevelObject.getId());
            }
        }

        return ids;
    }

    /**
     * Returns the requested container only if it is non-null, is not the PersistenceModelManager
     * root, and its id still exists in its model; otherwise it switches to the default model,
     * points the folder saver at it and logs the change. It needs state.folderSaver to be set
     * already, which saveObjects does first.
     */
    private static PersistenceContainer recreateDestinationIfNotExists(PersistenceContainer requestedDestination, final WorkbenchExecutionEnvironment.AlgoState state) {
        if (requestedDestination != null && !(requestedDestination instanceof PersistenceModelManager) && requestedDestination.getPersistenceModel().exists(requestedDestination.getId())) {
            return requestedDestination;
        }
        // fall back to the default location
        final PersistenceContainer destination = PersistenceModelManager.getInstance().getDefaultPersistenceModel();
        state.folderSaver.setDestination(destination);
        final String name = destination.getName();
        Edt.execute(new Runnable() {
            @Override
            public void run() {
                state.log.addEntry("Chosen save location was deleted. Output is saved in " + name);
            }
        });
        return destination;
    }

    /**
     * Inserts the top-level object that contains the output, so a nested output is stored together
     * with its container, then adds the new structure's id to ids.
     */
    private void saveNewObject(ClcObject co, PersistenceContainer destination, AlgoSaveWizardStepModel algoSaveWizardStepModel, final WorkbenchExecutionEnvironment.AlgoState state,
            Algo algo, OutputInfo outputInfo, Activity saveActivity, List<String> ids) throws PersistenceException,
            AuthenticationFailureException {
        final PersistenceStructure persistenceStructure;
        String name = co.getName();
        Edt.execute(() -> state.log.addEntry("Saving " + name));
        final ClcObject topLevelObject = getTopLevelObject(co);
        // Removal of the permission controller is waited for on the event thread, so the object no
        // longer carries it when it is inserted; interruption becomes PersistenceException.
        if (algo instanceof PermissionController) {
            try {
				Edt.executeAndWait(() -> {
					topLevelObject.removePermissionController((PermissionController) algo);
				});
			} catch (InterruptedException e) {
				throw new PersistenceException(e);
			}
        }
        final PersistenceContainer destinationWithOutputInfo = getOutputDestination(outputInfo, destination);
        /*
         * If the objects are placed in separate folders, use the group name to determine which folder will be used.
         */
        if (algoSaveWizardStepModel == null || !algoSaveWizardStepModel.useSeparateFolders() || outputInfo == null || Null.isEmpty(outputInfo.getGroupName())) {
            try {
                persistenceStructure = destinationWithOutputInfo.insertBefore(topLevelObject, null, null, saveActivity);
                if (AlgoAction.LOGGER.isTraceEnabled()) {
                    AlgoAction.LOGGER.trace("Inserted " + topLevelObject + " to " +  persistenceStructure);
                }
            } catch (InterruptedException e) {
                throw new PersistenceException(e);
            }
        } else {
            persistenceStructure = state.folderSaver.insert(topLevelObject, outputInfo.getGroupName(), manager);
        }
        ids.add(persistenceStructure.getId());
    }

    /**
     * A Path iterates over its name elements, so a destination "a/b" under root resolves root/a,
     * then root/a/b. An existing container is reused, anything else (a non-container or a lookup
     * failure) leads to a new container being created, and with no destination the root is
     * returned.
     */
    private static PersistenceContainer getOutputDestination(OutputInfo outputInfo, PersistenceContainer rootPc) throws PersistenceException {
        PersistenceContainer resultPc = rootPc;
        if (outputInfo != null && outputInfo.getDestination().isPresent()) {
            for (Path destination : outputInfo.getDestination().get()) {
                // Held for each segment so that looking up a folder and creating it happen as one
                // step.
                synchronized(LOCK) {
	            	try {
	            		PersistenceStructure existingDestination = resultPc.getObjectFromPath(new String[] { destination.toString() });
		                if (existingDestination instanceof PersistenceContainer) {
		                    resultPc = (PersistenceContainer) existingDestination;
		                } else {
		                    resultPc = resultPc.createContainerBefore(destination.toString(), null, null);
		                }
	            	} catch (PersistenceException e) {
	            		// must be the destination doesn't exist yet
	            		resultPc = resultPc.createContainerBefore(destination.toString(), null, null);
	            	}
                }
            }
        }
        return resultPc;
    }

    /**
     * Follows getContainerObject up the chain until an object has no container.
     */
    private static ClcObject getTopLevelObject(final ClcObject clcObject) {
        final ClcObject containerObject = clcObject.getContainerObject();
        if (containerObject == null) {
            return clcObject;
        } else {
            return getTopLevelObject(containerObject);
        }
    }

    /**
     * Shared by the thread name, the description and log messages, so they all show the same name.
     */
    static String processName(Algo algo, String batchName) {
        return ProcessNaming.batchProcessName(algo.getName(), batchName);
    }

    /**
     * Searches every editor area of the current workspace, including nested editors; only editors
     * editing exactly that one object are counted, so multi-object editors are ignored.
     */
    private static Collection<Editor> getEditorsForObject(final ClcObject object, WorkbenchManager manager) {
        final List<Editor> result = new ArrayList<>();
        final WorkspaceManager workspaceManager = manager.getWorkspaceManager();
        for (final EditorArea ea : workspaceManager.getCurrentWorkspace().getEditorAreas()) {
            for (final Editor e : ea.getEditorsRecursive()) {
                final ClcObject[] eos = e.getEditingObjects(false);
                if (eos != null && eos.length == 1 && eos[0].equals(object)) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    /**
     * Nothing is shown for an empty list. A list made only of warnings gives one warning dialog
     * numbered across every message; any other mix gives an error dialog listing all exceptions,
     * warnings included. Each exception is also logged.
     */
    void handleExceptions(final Algo algo, final List<Exception> exceptions) {
        if (exceptions.isEmpty()) {
            return;
        }

        // allMatch is only reached with a non-empty list here, so it is true only when every
        // collected exception is a warning.
        final boolean onlyWarnings = exceptions.stream().allMatch(e -> (e instanceof AlgoWarningException));
        if (onlyWarnings) {
            Edt.execute(new Runnable() {
                @Override
                public void run() {
                    StringBuilder message = new StringBuilder();
                    String newLine = Platform.getLineSeparator();
                    message.append("Warnings found when running algorithm \"" + algo.getName() + "\":" + newLine);
                    // Numbering runs across exceptions: two warnings with two and one messages
                    // give Warning 1, 2 and 3.
                    int warningIndex = 1;
                    for (Exception e : exceptions) {
                        AlgoWarningException awe = (AlgoWarningException) e;
                        for (String m : awe.getMessages()) {
                            message.append(newLine + "Warning " + warningIndex++ + ":" + newLine + m + newLine);
                        }
                    }
                    final String title = "Warnings Found";
                    ClcMessages.showWarning(manager.getCurrentMainFrame(), message.toString(), title, ClcMessages.getDimensionForLongMessage());
                }
            });
            if (AlgoAction.LOGGER.isWarnEnabled()) {
                for (final Exception exception : exceptions) {
                  AlgoAction.LOGGER.warn("Algorithm \"" + algo.getName() + "\" warning", exception);
                }
            }
        } else {
            Edt.execute(new Runnable() {
                @Override
                public void run() {
                    ClcMessages.showError(manager.getCurrentMainFrame(), 
                    		"Algorithm \"" + algo.getName() + "\" failed", 
                    		"Algorithm \"" + algo.getName() + "\" failed.\n" + "Click the \"Advanced\" tab to see the details.", 
                    		exceptions, BugSubmission.CLC_URL);
                }
            });
            if (AlgoAction.LOGGER.isErrorEnabled()) {
                for (final Exception exception : exceptions) {
                	AlgoAction.LOGGER.error("Algorithm \"" + algo.getName() + "\" failed", exception);
                }
            }
        }
    }

    /**
     * Queues the decrease on the event thread and returns at once, so usage may still be unchanged
     * when the caller continues.
     */
    private static void decreaseUsage(final List<? extends ClcObject> selectedObjects) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                selectedObjects.forEach(ClcObject::decreaseUsage);
            }
        });
    }
}
