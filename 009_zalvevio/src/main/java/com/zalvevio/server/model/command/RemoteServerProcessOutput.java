/*
 * Read-only view of a remotely run process: its output and output type, raised exceptions, last
 * posted message and child process ids, plus the inherited executing-server description.
 */
package com.zalvevio.server.model.command;

import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.server.model.HasExecutingServerDescription;

import java.util.List;
import java.util.Set;

public interface RemoteServerProcessOutput extends HasExecutingServerDescription {
	
	ServerCommandOutput getRemoteProcessOutput();

	ServerCommandOutput getProcessOutputType();

	List<ThinException> getRemoteProcessExceptions();
	
	String getRemoteProcessLastPostedMessage();
	
	/**
	 * Process IDs for child processes spawned during execution.
	 */
	Set<String> getRemoteChildProcessIds();

}
