package com.zalvevio.api.base.plugin;

import com.zalvevio.api.base.framework.PolicyDenialException;
import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.base.misc.TaskMonitor;

import java.io.IOException;
import java.util.List;

/**
 * Manages things that can be downloaded and installed, such as plugins or workflows.
 */
public interface DownloadableManager {

	/**
	 * @return the name of what is managed, for the user.
	 */
	String getName();

	/**
	 * @return what can be downloaded.
	 * @throws PolicyDenialException if downloading is not allowed.
	 */
	List<Downloadable> getDownloadables() throws IOException, PolicyDenialException;

	/**
	 * @return true if the downloadable is installed.
	 */
	boolean exists(Downloadable downloadable);

	/**
	 * @return true if installed downloadables can be written where they are kept.
	 */
	boolean isLocallyWriteable();

	/**
	 * Downloads and installs the downloadable.
	 */
	void installFromUrl(Downloadable downloadable, TaskMonitor monitor) throws Exception;

}
