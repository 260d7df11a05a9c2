/*
 * Gives the safe-file operations access to public S3 buckets. Every call except a top-level
 * listing first resolves the bucket named in the location to a cached public client. It then hands
 * the work to a new SafeFilesS3Impl built on that client. The client cache and the set of
 * configured bucket names are supplied at construction and only read afterwards. A location whose
 * bucket has no client ends as SafeFileNotFoundException before any S3 request is made.
 */
package com.zalvevio.cloud.s3.browser;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3URI;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.baseimplementation.cloud.storage.S3PublicClientsCache;
import com.zalvevio.baseimplementation.cloud.storage.SafeFilesApi;
import com.zalvevio.baseimplementation.cloud.storage.SafeFilesS3Impl;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.SafeFileAlreadyExistsException;
import com.zalvevio.client.thin.model.exceptions.SafeFileNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.safefile.SafeFileLocations;
import com.zalvevio.client.thin.model.safefile.SafeFileMetadata;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Implementation of {@link SafeFilesApi} on top of public S3 buckets. Acts by delegating to
 * {@link SafeFilesS3Impl}.
 *
 */
public class SafeFilesApiPublic implements SafeFilesApi
{
    /**
     * Source of per-bucket clients. It can return null for a bucket, and getPublicClientForBucket
     * turns that null into an exception.
     */
    private S3PublicClientsCache s3PublicClientsCache;
    
    /**
     * Bucket names returned as the top-level entries when listing is called without a usable
     * location.
     */
    private Set<String> configuredPublicBucketNames;
    
    public SafeFilesApiPublic(S3PublicClientsCache s3PublicClientsCache, Set<String> configuredBucketNames)
    {
        this.s3PublicClientsCache = s3PublicClientsCache;
        this.configuredPublicBucketNames = configuredBucketNames;
    }

    @Override
    public SafeFileLocations listSafeFilesIn(SafeFileLocation safeFileLocation) throws NotAuthorizedException, SafeFileNotFoundException, ServiceException
    {
        // A null location, or one without a CLC URL parameter, stands for the root. In that case
        // the configured bucket names are listed and no S3 client is needed.
        if(safeFileLocation == null || safeFileLocation.getClcUrlParameter() == null)
        {
            return S3PublicClientsCache.getBucketLocations(configuredPublicBucketNames);
        }

        AmazonS3 client = getPublicClientForBucket(safeFileLocation);
        
        return new SafeFilesS3Impl(client).listSafeFilesIn(safeFileLocation);
    }

    /**
     * Derives the bucket by turning the location into an s3 URI and parsing it with the SDK's
     * AmazonS3URI, then asks the cache for that bucket's client. A malformed CLC URL and an
     * unknown bucket both surface as SafeFileNotFoundException, so callers see one failure type
     * for an unusable location.
     */
    private AmazonS3 getPublicClientForBucket(SafeFileLocation safeFileLocation) throws SafeFileNotFoundException
    {
        try
        {
            String s3uri = SafeFilesS3Impl.getS3Uri(safeFileLocation);
            AmazonS3URI sourceUri = new AmazonS3URI(s3uri, true);
            String bucketName = sourceUri.getBucket();
            
            AmazonS3 s3Client = s3PublicClientsCache.getClientForPublicBucket(bucketName);
            
            if(s3Client == null)
                throw new SafeFileNotFoundException("Unknown or inaccessible bucket (" + bucketName + ")");
            
            return s3Client;
        } catch (InvalidClcUrlException e)
        {
            throw new SafeFileNotFoundException(e);
        }
    }

    @Override
    public SafeFileLocation createSafeFileDirectory(SafeFileLocation safeFileLocation, String directoryName) throws NotAuthorizedException, SafeFileAlreadyExistsException, ServiceException
    {
        AmazonS3 client = getPublicClientForBucket(safeFileLocation);
        
        return new SafeFilesS3Impl(client).createSafeFileDirectory(safeFileLocation, directoryName);
    }

    @Override
    public SafeFileMetadata getMetadata(SafeFileLocation safeFileLocation) throws NotAuthorizedException, SafeFileNotFoundException, ServiceException
    {
        AmazonS3 client = getPublicClientForBucket(safeFileLocation);
        
        return new SafeFilesS3Impl(client).getMetadata(safeFileLocation);
    }

    @Override
    public String getFileAsString(SafeFileLocation safeFileLocation) throws NotAuthorizedException, SafeFileNotFoundException, ServiceException
    {
        AmazonS3 client = getPublicClientForBucket(safeFileLocation);
        
        return new SafeFilesS3Impl(client).getFileAsString(safeFileLocation);
    }

    @Override
    public void delete(Collection<SafeFileLocation> safeFileLocations) throws NotAuthorizedException, SafeFileNotFoundException, ServiceException
    {
        // Each location gets its own client lookup and its own delete call, so one request may
        // span several buckets. If one location fails, the earlier ones stay deleted and the later
        // ones are not tried.
        for(SafeFileLocation deleteLocation : safeFileLocations)
        {
            AmazonS3 client = getPublicClientForBucket(deleteLocation);
            new SafeFilesS3Impl(client).delete(List.of(deleteLocation));
        }
    }

    @Override
    public void copy(SafeFileLocation source, SafeFileLocation destination) throws NotAuthorizedException, SafeFileNotFoundException, ServiceException
    {
        // The client is chosen from the destination bucket only. The source bucket is not looked
        // up here and is passed to SafeFilesS3Impl unchanged.
        AmazonS3 destinationClient = getPublicClientForBucket(destination);
        new SafeFilesS3Impl(destinationClient).copy(source, destination);
    }
}
