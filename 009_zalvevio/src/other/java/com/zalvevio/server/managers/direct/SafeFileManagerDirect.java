/*
 * Gives code holding a user session access to safe file directory checks, forwarding each call to
 * the SafeFileManager passed to the constructor.
 */
package com.zalvevio.server.managers.direct;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectory;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.managers.SafeFileManager;
import com.zalvevio.server.model.CLCServerApplicationSession;

public class SafeFileManagerDirect extends ManagerProxy {
	private SafeFileManager fileManager;

	public SafeFileManagerDirect(CLCServerApplicationSession userContext, SafeFileManager fileManager) {
        super(userContext);
		this.fileManager = fileManager;
	}

	/**
	 * The path check also hands over the session kept by the base class, while the
	 * configured-location check needs no session.
	 */
	public boolean isInASafeFilesDirectory(String path) throws ServiceException  {
		return fileManager.isInASafeFilesDirectory(path, this.userContext);
	}

	public boolean isConfiguredLocation(SafeFileDirectory safeFileDirectory) throws ServiceException 
	{
		return fileManager.isConfiguredLocation(safeFileDirectory);
	}
	

}
