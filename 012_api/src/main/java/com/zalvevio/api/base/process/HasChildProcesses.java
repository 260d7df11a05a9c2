package com.zalvevio.api.base.process;

import java.util.List;

public interface HasChildProcesses
{
	/**
	 * If this process has child processes or other sub processes then this method
	 * will return the list of these.
	 * A child process does not have to be a process actually running (but can be).
	 * Instead it can be any kind of information.
	 * 
	 * @return A list of child nodes or null if there are no child nodes
	 */
	List<? extends ClcProcess> getChildProcesses();
}
