/*
 * Runs a server command through the server facade and turns the process outcome into a plain
 * result or a rebuilt exception, either on the calling thread or on a background thread. The
 * constructor picks the mode and a listener, and execute dispatches to the polling method. That
 * method starts the process, polls it until done or stopped, forwards changed status and progress
 * to the listener, and then fetches the output or the first process exception. The last status
 * text and progress are kept as fields so that only changes are reported.
 */
package com.zalvevio.api.server.command.direct;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.impl.helpers.BeanSerializationHelper;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.api.server.facade.model.exception.ServerException;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.direct.DirectCommandOutput;
import com.zalvevio.client.thin.model.exceptions.SerializeableStackTraceElement;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;

import java.util.List;

public class DirectCommandExecuter {

	private ServerCommandReference command;
	private DirectControllable controllableFuture;
	private boolean isSynchronously;
	private String laststatusDescription;
	/**
	 * Starts at -1 so that the first polled progress of 0 or more counts as a change and is
	 * reported.
	 */
	private Integer lastProgress=-1;

	public DirectCommandExecuter(ServerCommandReference command, DirectControllable controllableFuture) {
		this.laststatusDescription="";
		if (controllableFuture == null) {
			this.controllableFuture = new InactiveControllableFuture();
		}else {
			this.controllableFuture = controllableFuture;
		}
		// The mode is tested on the parameter, not the field, so a null parameter (replaced by the
		// inactive listener) still runs synchronously.
		if (controllableFuture instanceof  DirectControllableFuture) {
			this.isSynchronously = false;
		}else {
			this.isSynchronously = true;
		}
		this.command = command;
	}

	/**
	 * In asynchronous mode this returns null at once, and the result or error reaches only the
	 * listener's onSuccess or onFailure.
	 */
	public Object execute() throws Throwable {
		if(isSynchronously) {
			return executeSynchronously();
		}else {
			new Thread(command.getName()) {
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
			}.start();
		}
		return null;
	}

	private Object executeSynchronously() throws Throwable {
		DirectCommandOutput commandOutput;
		try {
			// Any checked failure from the facade, ServerException included, is rethrown unchecked
			// here.
			commandOutput = (DirectCommandOutput) executeSynchronously(command);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		// An exception thrown by the invoked server method is rebuilt as a local exception of the
		// same class and thrown to the caller.
		ThinException exception = commandOutput.getMethodException();
		if (exception != null) {
			throw createUserExceptionFrom(exception);
		}
		return BeanSerializationHelper.createFrom(commandOutput.getMethodReturnValue());
	}

	/**
	 * Polls every 2000 ms. A stop request ends the loop, and the process is then stopped
	 * explicitly.
	 */
	private ServerCommandOutput executeSynchronously(ServerCommandReference command) throws ServerException {
		CLCServerFacade facade = ServerFacadeImpl.getFacade();
		String processId = facade.execute(command);
		ClcProcessReflection proc = facade.getSessionProcess(processId);
		ServerCommandOutput returnValue = null;
		ServerException executeException = null;
		try {
			while (!proc.isDone()) {
				if (controllableFuture.getShouldStop()) {
					break;
				}
				updateStatus(proc);
				Thread.sleep(2000);
				proc = facade.getSessionProcess(processId);
			}
			if (controllableFuture.getShouldStop()) {
				facade.doStopProcess(processId);
			}
			updateStatus(proc);
		} catch (InterruptedException e) {
			facade.doStopProcess(processId);
		} finally {
			// Only the first process exception is kept, and output is fetched only when there is
			// none. The process is removed from the session in every case.
			List<ThinException> processExceptions = proc.getProcessExceptions();
			if(processExceptions != null && processExceptions.size() > 0) {
				executeException = new ServerException(processExceptions.get(0));
			}else {
				returnValue = facade.getProcessOutput(processId);
			}
			facade.doRemoveTerminatedProcess(processId);
		}
		if(executeException != null) {
			throw executeException;
		}
		return returnValue;
	}

	/**
	 * Listeners are called only when a value differs from the last one seen. For example, polling
	 * progress 10, 10, 25 gives two onProgress calls.
	 */
	private void updateStatus(ClcProcessReflection proc) {
		String statusDescription = proc.getStatusDescription();
		boolean changedStatusDescription = !statusDescription.equals(laststatusDescription);
		int currentProgress = proc.getProgress();
		if(changedStatusDescription) {
			laststatusDescription = statusDescription;
			this.controllableFuture.onStatusDescription(proc.getStatusDescription());
		}
		if( currentProgress != lastProgress) {
			lastProgress = currentProgress;
			this.controllableFuture.onProgress(proc.getProgress());
		}
	}

	private Throwable createUserExceptionFrom(ThinException exception) throws Exception {
		// Uses the context class loader. The class needs a public constructor taking one String,
		// or the reflection error propagates.
		Class<?> exceptionClass = Class.forName(exception.getExceptionClassName(), true, Thread.currentThread().getContextClassLoader());
		Throwable userException = (Throwable) exceptionClass.getConstructor(String.class).newInstance(exception.getMessage());
		StackTraceElement[] deserializedStacktrace = deserializeStackTrace(exception.getStacktrace());
		// A null serialized trace leaves the trace created by the constructor in place.
		if (deserializedStacktrace != null) {
			userException.setStackTrace(deserializedStacktrace);
		}
		return userException;
	}

	private StackTraceElement[] deserializeStackTrace(List<SerializeableStackTraceElement> stacktrace) {
		if(stacktrace == null) {
			return null;
		}
		StackTraceElement[] deserializedStacktrace = new StackTraceElement[stacktrace.size()];
		int i = 0;
		for (SerializeableStackTraceElement serializedElement : stacktrace) {
			StackTraceElement javaElement = new StackTraceElement(serializedElement.getDeclaringClass(), serializedElement.getMethodName(), serializedElement.getFileName(), serializedElement.getLineNumber());
			deserializedStacktrace[i++] = javaElement;
		}
		return deserializedStacktrace;
	}

/**
 * Used when no listener is given: it never asks to stop and ignores every notification.
 */
private class InactiveControllableFuture extends DirectControllableFuture {

	@Override
	public void onProgress(Integer progress) {

	}

	@Override
	public Boolean getShouldStop() {
		return false;
	}

	@Override
	public void onStatusDescription(String statusDescription) {
	}

	@Override
	public void onFailure(Throwable t) {
	}

	@Override
	public void onSuccess(Object result) {

	}
}
}
