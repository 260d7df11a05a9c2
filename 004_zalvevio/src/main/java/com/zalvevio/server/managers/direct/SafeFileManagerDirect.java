/*
 * Limits file access for one user session to configured import/export directories; the checks are
 * delegated to a SafeFileManager with the stored user context. resolve turns a file URL parameter
 * into a local path only when that path passes the check.
 */
package com.zalvevio.server.managers.direct;

import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectory;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.managers.SafeFileManager;
import com.zalvevio.server.model.CLCServerApplicationSession;

public class SafeFileManagerDirect extends ManagerProxy
{
	private SafeFileManager safeFileManager;

	public SafeFileManagerDirect(CLCServerApplicationSession _userContext, SafeFileManager safeFileManager)
	{
		super(_userContext);
		this.safeFileManager = safeFileManager;
	}

	public boolean isInASafeFilesDirectory(String path) throws ServiceException
	{
		return safeFileManager.isInASafeFilesDirectory(path, userContext);
	}

	/**
	 * Every failure, including a URL that is not a file URL and the rejection thrown just below,
	 * is caught and rethrown as one ServiceException that names the parameter, so callers never
	 * see the path-specific message.
	 */
	public String resolve(ClcUrlParameter urlParameter) throws ServiceException
	{
		try
		{
			String path = (String) ClcUrlFactory.castToFileUrl(ClcUrlFactory.createClcUrl(urlParameter.getClcUrl()))
					.getResource();

			if ( isInASafeFilesDirectory(path) )
				return path;


			throw new ServiceException("Invalid Import/Export directory Access for: '" +
					path +
					"'. Location is either outside a Server Import/Export directory or current User has no access.");
		}
		catch (Exception e)
		{
			throw new ServiceException("Invalid Import/Export directory Access for: '" +
					urlParameter +
					"'. Location is either outside a Server Import/Export directory or current User has no access.");
		}
	}

	public boolean isConfiguredLocation(SafeFileDirectory safeFileDirectory) throws ServiceException
	{
		return safeFileManager.isConfiguredLocation(safeFileDirectory);
	}
}
