/*
 * Starts a sub-workflow command as a server process through the master proxy. A background thread
 * then polls it once per second, mirroring progress and status into the Activity. When the process
 * is done, the thread passes its WorkflowCommandOutput to the output target, records its
 * exceptions as failures and notifies listeners. execute may run only once. A cancel before
 * execute makes execute return without starting anything, and a cancel while running asks the
 * master to stop the process. Listeners are told only at finish, so a listener added after that is
 * never called.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.base.workflow.control.SimpleWorkflowJob;
import com.zalvevio.api.clc.base.workflow.control.SimpleWorkflowJobListener;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.ClcProcessTerminationReason;
import com.zalvevio.server.command.master.MasterProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Executes the job as a server process through the master proxy and polls it until it is done.
 */
class SubWorkflowProcessJob implements SimpleWorkflowJob {

  private static final Logger logger = ClcLogger.getLogger(ClcLogger.Workflow, SubWorkflowProcessJob.class);
  /**
   * Shared by all instances so polling threads get distinct names such as SubWorkflowProcessJob-1,
   * SubWorkflowProcessJob-2.
   */
  private static final AtomicInteger threadCount = new AtomicInteger(0);
  private final Collection<SimpleWorkflowJobListener> listeners = new ArrayList<SimpleWorkflowJobListener>();
  /**
   * Filled both by execute when starting fails and by the polling thread.
   */
  private final Collection<Throwable> failures = new ArrayList<Throwable>();
  private final MasterProxy masterProxy;
  private final ServerCommandReference commandReference;
  private final Target<WorkflowCommandOutput> outputTarget;
  private final Activity activity;
  /**
   * Null until the master has accepted the command; a non-null value marks the job as started for
   * execute and cancel.
   */
  private String sessionProcessId;
  private boolean cancelRequested = false;
  private boolean completed = false;

  public SubWorkflowProcessJob(MasterProxy masterProxy, ServerCommandReference commandReference, Target<WorkflowCommandOutput> outputTarget, Activity activity) {
    this.masterProxy = masterProxy;
    this.commandReference = commandReference;
    this.outputTarget = outputTarget;
    this.activity = activity;
  }

  @Override
  public void addListener(SimpleWorkflowJobListener simpleWorkflowJobListener) {
    listeners.add(simpleWorkflowJobListener);
  }

  @Override
  public void execute() {
    if (sessionProcessId != null) {
      throw new IllegalStateException("The sub-workflow process has already been started");
    }
    if (cancelRequested) {
      logger.info("Cancellation has been requested");
      return;
    }
    try {
      // The returned id is used for every later poll, output fetch and stop request.
      sessionProcessId = masterProxy.getFacade().execute(commandReference);
      PollWorkflowProcessRunnable job = new PollWorkflowProcessRunnable();
      // execute returns at once; the outcome is reported through listeners when polling ends.
      new Thread(job, "SubWorkflowProcessJob-" + threadCount.incrementAndGet()).start();
    } catch (ServiceException e) {
      logger.error("Error starting " + commandReference, e);
      failures.add(e);
      // A failed start finishes immediately, so listeners learn of it without any polling thread.
      finish();
    }
  }

  @Override
  public void cancel() {
    // no process has been started => just set cancel requested flag
    if (sessionProcessId == null) {
      logger.info("Job has not started yet");
      // Only a flag at this point; execute checks it and returns without starting the process.
      cancelRequested = true;
      return;
    }
    // process has finished => cancel is not possible
    if (completed) {
      logger.info("Job has already completed");
      return;
    }
    try {
      if (sessionProcessId == null) {
        return;
      }
      // Only requests a stop; the polling thread keeps going until the master reports the process
      // done.
      masterProxy.getFacade().doStopProcess(sessionProcessId);
      cancelRequested = true;
    } catch (ServiceException e) {
      logger.warn("Failed to request cancellation of " + sessionProcessId, e);
    }
  }

  @Override
  public Collection<Throwable> getFailures() {
    return failures;
  }

  private void finish() {
    completed = true;
    for (SimpleWorkflowJobListener listener : listeners) {
      listener.finishedExecution();
    }
  }

  private void pollProcess() throws ProcessNotFoundException, ServiceException {
    ClcProcessReflection process = masterProxy.getFacade().getSessionProcess(sessionProcessId);
    while (!process.isDone()) {
      try {
        // An interrupt is logged and polling continues, so interruption does not end the loop.
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        logger.info("Interrupted", e);
      }
      process = masterProxy.getFacade().getSessionProcess(sessionProcessId);
      int progress = process.getProgress();
      // Negative progress is skipped; otherwise percent is scaled to a fraction, e.g. 45 becomes
      // 0.45.
      if (progress >= 0) {
        activity.setProgress(progress / 100.0);
      }
      String statusDescription = process.getStatusDescription();
      if (statusDescription != null) {
        activity.setCurrentActivity(statusDescription);
      }
    }
    // Set to complete once the process is done, whatever it last reported.
    activity.setProgress(1.0);

    ServerCommandOutput processOutput = masterProxy.getFacade().getProcessOutput(sessionProcessId);
    if (processOutput instanceof WorkflowCommandOutput) {
      // Output of any other type is not passed to the target.
      outputTarget.put((WorkflowCommandOutput) processOutput);
    }
    Collection<ThinException> processExceptions = process.getProcessExceptions();
    if (processExceptions.size() > 0) {
      ExceptionSerializer serializer = new ExceptionSerializer();
      for (ThinException se : processExceptions) {
        // Each serialized process exception is rebuilt into a Throwable so callers of getFailures
        // see ordinary exceptions.
        Throwable te = serializer.recreateFromSerializableException(se);
        failures.add(te);
      }
    }
    ClcProcessTerminationReason reason = process.getTerminationReason();
    if (ClcProcessTerminationReason.CANCELLED == reason) {
      // Cancellation is only logged, not added as a failure.
      logger.info("Cancelled process");
    }
    finish();
  }

  private class PollWorkflowProcessRunnable implements Runnable {
    @Override
    public void run() {
      try {
        pollProcess();
      } catch (RuntimeException | ServiceException e) {
        // Any runtime or service error while polling is recorded, and listeners are still told the
        // job finished.
        failures.add(e);
        finish();
      }
    }

  }

}
