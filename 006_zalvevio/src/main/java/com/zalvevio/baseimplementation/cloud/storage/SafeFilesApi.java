package com.zalvevio.baseimplementation.cloud.storage;

import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.SafeFileAlreadyExistsException;
import com.zalvevio.client.thin.model.exceptions.SafeFileNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.safefile.SafeFileLocations;
import com.zalvevio.client.thin.model.safefile.SafeFileMetadata;

import java.util.Collection;

/**
 * Browse and manage files stored in cloud storage.
 */
public interface SafeFilesApi {

    /**
     * List the contents of a location.
     *
     * @param safeFileLocation the location to list
     * @return the {@link SafeFileLocations} describing the location and its children.
     * @throws ServiceException              if an unexpected error occurs.
     * @throws SafeFileNotFoundException     if the location does not exist.
     * @throws NotAuthorizedException if the signed in user is not authorized to view the location.
     */
    SafeFileLocations listSafeFilesIn(SafeFileLocation safeFileLocation) throws NotAuthorizedException, SafeFileNotFoundException,
            ServiceException;


    /**
     * Creates a new sub-folder in a given safe file location.
     *
     * @param safeFileLocation  the location where to create the new folder
     * @param directoryName the name of the folder to create
     * @throws SafeFileAlreadyExistsException if a folder already exists with the same name
     * @throws IllegalArgumentException       if the name is blank or invalid, or the location is not a folder
     * @return a safe file location for the newly created folder
     */
    SafeFileLocation createSafeFileDirectory(SafeFileLocation safeFileLocation, String directoryName)
            throws NotAuthorizedException, SafeFileAlreadyExistsException, ServiceException;


    /**
     * Get the {@link SafeFileMetadata} for a given file
     * @param safeFileLocation the file to get information about
     * @return metadata for the file
     * @throws NotAuthorizedException if the user is not authorised to view the file
     * @throws SafeFileNotFoundException if the file could not be found
     * @throws ServiceException if an unexpected error occurs
     */
    SafeFileMetadata getMetadata(SafeFileLocation safeFileLocation) throws NotAuthorizedException, SafeFileNotFoundException, ServiceException;

    /**
     * Get file content as string
     * @param safeFileLocation the file to get content for
     * @return the content of the file
     * @throws NotAuthorizedException if the user is not authorised to view the file
     * @throws SafeFileNotFoundException if the file could not be found
     * @throws ServiceException if an unexpected error occurs
     */
    String getFileAsString(SafeFileLocation safeFileLocation) throws NotAuthorizedException, SafeFileNotFoundException, ServiceException;

    /**
     * Deletes a set of safe file locations.
     *
     * @throws NotAuthorizedException if the user is not authorised to delete one or more of the files
     * @throws SafeFileNotFoundException if one or more of the files could not be found
     * @param safeFileLocations the files to delete
     * @throws ServiceException if an unexpected error occurs
     */
    void delete(Collection<SafeFileLocation> safeFileLocations) throws NotAuthorizedException, SafeFileNotFoundException, ServiceException;

    /**
     * Copies the object at source to destination. Both locations are resolved the same way as
     * every other location. Throws NotAuthorizedException if the user may not read the source or
     * write the destination, SafeFileNotFoundException if the source could not be found, and
     * ServiceException if an unexpected error occurs.
     */
    void copy(SafeFileLocation source, SafeFileLocation destination) throws NotAuthorizedException, SafeFileNotFoundException, ServiceException;
}
