/*
 * Forwards each safe-file operation to the server, mostly through the facade returned by
 * ServerFacadeImpl.getFacade(), so no storage is read or written locally. The only state is the
 * root location fixed at construction, which is listed when a listing is requested with a null
 * location. Copy takes a different path from the other operations. It builds a copy request and
 * sends it through a proxy for CloudStorageOperationsApiDirect.
 */
package com.zalvevio.cloud.s3.browser;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.clc.commands.direct.model.cloud.CloudStorageOperationsApiDirect;
import com.zalvevio.api.server.command.direct.DirectCommandFactory;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.baseimplementation.cloud.storage.SafeFilesApi;
import com.zalvevio.client.thin.model.direct.cloud.SafeFileCopyEntity;
import com.zalvevio.client.thin.model.direct.cloud.SafeFileCopyRequest;
import com.zalvevio.client.thin.model.exceptions.NoFilePermissionException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.SafeFileAlreadyExistsException;
import com.zalvevio.client.thin.model.exceptions.SafeFileNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.safefile.SafeFileLocations;
import com.zalvevio.client.thin.model.safefile.SafeFileMetadata;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Implementation of {@link SafeFilesApi} that delegates to server.
 * 
 */
public class SafeFilesApiServerDelegate implements SafeFilesApi
{
    /**
     * Set once in the constructor and never reassigned. It is used only as the fallback for a null
     * listing location.
     */
    private SafeFileLocation root;

    public SafeFilesApiServerDelegate(SafeFileLocation root)
    {
        this.root = root;
    }

    @Override
    public SafeFileLocations listSafeFilesIn(SafeFileLocation safeFileLocation) throws NotAuthorizedException, SafeFileNotFoundException, ServiceException
    {
        // Only a null location falls back to the root. Unlike the public-bucket implementation, a
        // location that lacks a CLC URL parameter is passed through unchanged.
        if(safeFileLocation == null)
            return ServerFacadeImpl.getFacade().listSafeFilesIn(root);
                
        return ServerFacadeImpl.getFacade().listSafeFilesIn(safeFileLocation);
    }

    @Override
    public SafeFileLocation createSafeFileDirectory(SafeFileLocation safeFileLocation, String directoryName) throws NotAuthorizedException, SafeFileAlreadyExistsException, ServiceException
    {
        return ServerFacadeImpl.getFacade().createSafeFileDirectory(safeFileLocation, directoryName);
    }

    @Override
    public SafeFileMetadata getMetadata(SafeFileLocation safeFileLocation) throws NotAuthorizedException, SafeFileNotFoundException, ServiceException
    {
        return ServerFacadeImpl.getFacade().getSafeFileMetadata(safeFileLocation);
    }

    @Override
    public String getFileAsString(SafeFileLocation safeFileLocation) throws NoFilePermissionException, NotAuthorizedException, SafeFileNotFoundException, ServiceException
    {
        return ServerFacadeImpl.getFacade().getSafeFileAsString(safeFileLocation);
    }

    @Override
    public void delete(Collection<SafeFileLocation> safeFileLocations) throws NotAuthorizedException, SafeFileNotFoundException, ServiceException
    {
        // The facade receives a new ArrayList holding the caller's locations, so callers may pass
        // any Collection type.
        ServerFacadeImpl.getFacade().deleteSafeFiles(new ArrayList<>(safeFileLocations));
    }

    @Override
    public void copy(SafeFileLocation source, SafeFileLocation destination) throws NotAuthorizedException, SafeFileNotFoundException, ServiceException
    {
        // A new proxy, request and DirectControllable are created on each call, and nothing is
        // reused between copies.
        CloudStorageOperationsApiDirect cloudOperations = DirectCommandFactory.createServerProxy(CloudStorageOperationsApiDirect.class);
        SafeFileCopyRequest serverCopyRequest = new SafeFileCopyRequest();
        // The request carries exactly one entity built from the two CLC URL parameters. A null
        // source or destination fails here with a NullPointerException before anything is sent.
        SafeFileCopyEntity e = new SafeFileCopyEntity(source.getClcUrlParameter(), destination.getClcUrlParameter(), false);
        serverCopyRequest.getSafeFileCopyEntities().add(e);
        cloudOperations.safeFileCopy(serverCopyRequest, new DirectControllable());
    }
}
