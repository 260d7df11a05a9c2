/*
 * Runs one server command and waits for its result by polling the facade for the process state,
 * then turns any errors the process reported back into local exceptions. `execute` either runs the
 * polling loop on the caller's thread or starts a thread for it and reports the result through
 * `DirectControllableFuture.onSuccess`/`onFailure`. While polling, progress and status changes go
 * to the controllable future, and its stop flag is checked on each pass. The server process is
 * always removed after the loop ends, whether it finished, was stopped or was interrupted.
 */
package com.zalvevio.api.server.command.direct;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;

import java.util.List;

public class ServerCommandExecuter {
	/**
	 * Upper bound in milliseconds for the growing poll delay used in
	 * `executeSynchronously(ServerCommandReference)`.
	 */
	private static final int POLLING_INTERVAL_NORMAL = 3000;
	protected ServerCommandReference command;
	private DirectControllable controllableFuture;

	/**
	 * Starts at -1 and "" so that the first real progress value or non-empty description is
	 * reported as a change.
	 */
	private Integer lastProgress = -1;
	private String laststatusDescription = "";
	protected ExceptionSerializer exceptionSerializer;
	private CLCServerFacade facade;
	private boolean isSynchronously;

	public ServerCommandExecuter(ServerCommandReference command, DirectControllable controllableFuture,
			CLCServerFacade facade) {
		// A null future is replaced by a no-op one, so later calls on `controllableFuture` need no
		// null checks.
		if (controllableFuture == null) {
			this.controllableFuture = new InactiveControllableFuture();
		} else {
			this.controllableFuture = controllableFuture;
		}

		// The test is on the parameter, not the field, so a null argument or one that is not a
		// `DirectControllableFuture` gives synchronous execution.
		if (controllableFuture instanceof DirectControllableFuture) {
			this.isSynchronously = false;
		} else {
			this.isSynchronously = true;
		}

		this.command = command;
		this.facade = facade;
		this.exceptionSerializer = new ExceptionSerializer(ApplicationContext.PLUGIN_CLASS_LOADER);

	}

	@SuppressWarnings("unchecked")
	public Object execute() throws Throwable {

		if (this.isSynchronously) {
			return executeSynchronously();
		}

		// Asynchronous mode: the thread is named after the command and returns `null` at once. The
		// result or error reaches the caller only through the future's callbacks.
		Thread thread = new Thread(this.command.getName()) {
			@Override
			public void run() {
				super.run();
				try {

					Object result = executeSynchronously();
					((DirectControllableFuture) controllableFuture).onSuccess(result);
				} catch (Throwable e) {
					((DirectControllableFuture) controllableFuture).onFailure(e);
				}
			}
		};
		thread.start();
		return null;
	}

	@SuppressWarnings("unchecked")
	protected Object executeSynchronously() throws Throwable {
		// Only the first process exception is rethrown here. The overload below already throws
		// when the final reflection carries exceptions.
		ServerCommandOutput serverCommandOutput = executeSynchronously(command);
		if (serverCommandOutput == null) {
			return null;
		}

		ClcProcessReflection statusReflection = serverCommandOutput.getProcessStatus();

		if (statusReflection == null || statusReflection.getProcessExceptions() == null
				|| statusReflection.getProcessExceptions().isEmpty()) {

			return serverCommandOutput;
		} else {
			Object o = statusReflection.getProcessExceptions().get(0);
			throw this.exceptionSerializer.recreateFromSerializableException((ThinException) o);
		}
	}

	protected ServerCommandOutput executeSynchronously(ServerCommandReference commandToExecute) throws Throwable {
		String sessionId = this.facade.execute(commandToExecute);
		ServerCommandOutput serverCommandOutput = null;
		Throwable exception = null;
		// The delay grows by 25 ms per pass while below 3000: 20, 45, 70, … 2995, then 3020, where
		// it stays.
		int pollingInterval = 20;
		ClcProcessReflection lastReflection = this.facade.getSessionProcess(sessionId);
		try {
			while (!lastReflection.isDone()) {
				// A stop request ends the loop early, and the process is then stopped on the
				// server below.
				if (this.controllableFuture.getShouldStop()) {
					break;
				}
				updateStatus(lastReflection);
				Thread.sleep(pollingInterval);
				lastReflection = this.facade.getSessionProcess(sessionId);
				if (pollingInterval < POLLING_INTERVAL_NORMAL) {
					pollingInterval = pollingInterval + 25;
				}

			}
			if (this.controllableFuture.getShouldStop()) {
				this.facade.doStopProcess(sessionId);
			}
			updateStatus(lastReflection);

		} catch (InterruptedException e) {
			this.facade.doStopProcess(sessionId);

		} finally {
			// Get exceptions from last reflection:
			List<?> processExceptions2 = lastReflection.getProcessExceptions();
			java.lang.Throwable suppressed = null;
			if (processExceptions2 != null && processExceptions2.size() > 0) {
				// The first reported exception becomes the thrown one, and each later one is
				// attached to it as suppressed.
				for (Object o : processExceptions2) {
					ThinException t = (ThinException) o;
					if (suppressed == null) {
						suppressed = this.exceptionSerializer.recreateFromSerializableException(t);
					} else {
						suppressed.addSuppressed(this.exceptionSerializer.recreateFromSerializableException(t));
					}
				}
				exception = suppressed;
			} else {
				// Output is fetched only when no exceptions were reported, so at most one of
				// output or exception is set.
				serverCommandOutput = this.facade.getProcessOutput(sessionId);
			}
			// Runs on every path, so the terminated process does not stay registered on the
			// server.
			this.facade.doRemoveTerminatedProcess(sessionId);
		}

		if (exception != null) {
			throw exception;
		}

		return serverCommandOutput;
	}

	/**
	 * Forwards a value to the future only when it differs from the last one sent, so unchanged
	 * values across polls cause no repeated callbacks.
	 */
	private void updateStatus(ClcProcessReflection lastReflection) {
		String newStatusDescription = lastReflection.getStatusDescription();
		int newProgress = lastReflection.getProgress();

		if (!newStatusDescription.equals(this.laststatusDescription)) {
			this.laststatusDescription = newStatusDescription;
			this.controllableFuture.onStatusDescription(lastReflection.getStatusDescription());
		}

		if (newProgress != this.lastProgress) {
			this.lastProgress = newProgress;
			this.controllableFuture.onProgress(lastReflection.getProgress());
		}

	}

	/**
	 * Default listener used when no future is given: it ignores all callbacks and never asks to
	 * stop.
	 */
	private class InactiveControllableFuture extends DirectControllableFuture {

		@Override
		public void onProgress(Integer progress) {
			/* do nothing */
		}

		@Override
		public Boolean getShouldStop() {
			return false;
		}

		@Override
		public void onStatusDescription(String statusDescription) {
			/* do nothing */
		}

		@Override
		public void onFailure(Throwable error) {
			/* do nothing */ }

		@Override
		public void onSuccess(Object arg0) {

		}
	}
}
