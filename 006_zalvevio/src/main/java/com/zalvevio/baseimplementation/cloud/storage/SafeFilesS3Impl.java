package com.zalvevio.baseimplementation.cloud.storage;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.base.util.clcurl.WrongClcUrlTypeException;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.SafeFileAlreadyExistsException;
import com.zalvevio.client.thin.model.exceptions.SafeFileNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.safefile.SafeFileLocations;
import com.zalvevio.client.thin.model.safefile.SafeFileMetadata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * An implementation of {@link SafeFilesApi} using S3
 *
 * Locations are S3 URIs of the form "s3://bucket/folder/to/file.ext".
 * A location without a CLC URL represents the root, which lists all buckets.
 * Folders in S3 are zero byte objects whose keys end with a trailing "/".
 */
public class SafeFilesS3Impl implements SafeFilesApi {

    /**
     * S3 accepts at most 1000 keys per DeleteObjects request. For example, 2500 keys in one bucket
     * go out as three requests of 1000, 1000 and 500.
     */
    private static final int MAX_KEYS_PER_DELETE_REQUEST = 1000;
    public static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, SafeFilesS3Impl.class);
    public static final String FOLDER_SEPARATOR = "/";
    /**
     * Appended to a folder's CLC URL to carry the next listing page's token, as
     * "<url>#continuationToken#<token>". getS3Uri strips it and getContinuationToken extracts it.
     */
    private static final String CONTINUATION_TOKEN_SEPARATOR = "#continuationToken#";
    private static final int CONTINUATION_TOKEN_SEPARATOR_LENGTH = CONTINUATION_TOKEN_SEPARATOR.length();
    private AmazonS3 s3Client;


    public SafeFilesS3Impl(AmazonS3 s3Client) {
        this.s3Client = s3Client;
    }

    @Override
    public SafeFileMetadata getMetadata(SafeFileLocation safeFileLocation) throws NotAuthorizedException, SafeFileNotFoundException, ServiceException {
        try {
            // The second argument URL-encodes the path before parsing, so keys with spaces or
            // other unsafe characters still parse.
            AmazonS3URI s3Uri = new AmazonS3URI(getS3Uri(safeFileLocation), true);
            String bucket = s3Uri.getBucket();
            String key = s3Uri.getKey();
            ObjectMetadata metadata = s3Client.getObjectMetadata(bucket, key);
            return new SafeFileMetadata(Map.of("Content-Type", metadata.getContentType()));
        } catch (InvalidClcUrlException | WrongClcUrlTypeException | SdkClientException e) {
            throw new ServiceException(e, "Unreadable SafeFile location");
        }
    }


    @Override
    public SafeFileLocations listSafeFilesIn(SafeFileLocation safeFileLocation) throws NotAuthorizedException, SafeFileNotFoundException, ServiceException {
        try {
            SafeFileLocations result = new SafeFileLocations();
            // A null location, or one without a CLC URL, is the root and lists every bucket.
            if (safeFileLocation != null && safeFileLocation.getClcUrlParameter() != null) { // When the safeFileLocation is null or has no CLC URL, we list all buckets
                String s3Uri = getS3Uri(safeFileLocation);
                AmazonS3URI s3SourceUri = new AmazonS3URI(s3Uri, true);
                String bucket = s3SourceUri.getBucket();
                String key = s3SourceUri.getKey(); // This is the folder location for s3
                String continuationToken = getContinuationToken(safeFileLocation);

                // Set to the folder first. It is replaced below if the object at the prefix turns
                // out to be a non-empty file.
                result.setSuperLocation(createFolderElementFrom(bucket, Null.valueOf(key)));

                ListObjectsV2Result listResult = listRawObjects(bucket, key, continuationToken);
                // An empty key is the bucket root, so an empty bucket is not reported as missing.
                // KeyCount counts only the current page.
                if (listResult.getKeyCount() == 0 && !StringUtils.isEmpty(key)) {
                    throw new SafeFileNotFoundException("Cloud file not found: " + s3Uri);
                }

                // The object listed for the location itself has a key equal to the prefix.
                String prefix = listResult.getPrefix();

                List<SafeFileLocation> locations = result.getSafeFileLocations();
                for (S3ObjectSummary objectSummary : listResult.getObjectSummaries()) {
                    // The object whose key equals the prefix is the location itself. A zero-size
                    // one is the folder marker and is left out. A non-zero one means the location
                    // is a file.
                    if (objectSummary.getKey().equals(prefix)) {
                        if (objectSummary.getSize() > 0) {
                            // A folder is just a file without a size, so that one does not need to appear in the children
                            result.setSuperLocation(createFileElementFrom(objectSummary));
                        }
                    } else {
                        SafeFileLocation objectLocation = createFileElementFrom(objectSummary);
                        locations.add(objectLocation);
                    }
                }
                for (String commonPrefix : listResult.getCommonPrefixes()) {
                    // With an empty prefix, keys that start with "/" group under the bare "/"
                    // prefix, and that prefix is hidden.
                    if (!commonPrefix.equals(FOLDER_SEPARATOR)) { // Ignore the bare separator prefix
                        locations.add(createFolderElementFrom(bucket, commonPrefix));
                    }
                }
                // Sort the list by item name
                Collections.sort(locations, Comparator.comparing(SafeFileLocation::getItemName));

                if (listResult.isTruncated()) {
                    String nextContinuationToken = listResult.getNextContinuationToken();
                    // The pathname stays the plain S3 URI while the token rides on the CLC URL, so
                    // getContinuationToken takes its pathname branch for this location.
                    SafeFileLocation continuationLocation = createFolderElementFrom(bucket, Null.valueOf(key));
                    ClcUrlParameter clcUrlParameter = continuationLocation.getClcUrlParameter();
                    clcUrlParameter.setClcUrl(clcUrlParameter.getClcUrl() + CONTINUATION_TOKEN_SEPARATOR + nextContinuationToken);
                    result.setContinuationLocation(continuationLocation);
                }
            } else {
                // List all buckets
                List<Bucket> buckets = s3Client.listBuckets();
                for (Bucket bucket : buckets) {
                    result.getSafeFileLocations().add(createRootElementFrom(bucket));
                }
            }
            return result;
        } catch (InvalidClcUrlException | WrongClcUrlTypeException e) {
            throw new ServiceException(e, "Unreadable SafeFile location");
        } catch (AmazonServiceException e) {
            // Only reached for the listing. The folder element built above never causes these
            // errors.
            if (e.getStatusCode() == 404) {
                throw new SafeFileNotFoundException("Safe file location not found", e);
            } else if (e.getStatusCode() == 403) {
                throw new NotAuthorizedException("You do not have permission to access this bucket. Please talk to your AWS account administrator.", e);
            } else {
                LOGGER.error("Error", e);
                throw new ServiceException(e);
            }
        } catch (SdkClientException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public String getFileAsString(SafeFileLocation safeFileLocation) throws NotAuthorizedException, SafeFileNotFoundException, ServiceException {
        try {
             // Directories are rejected before any S3 call.
             if (safeFileLocation.isDirectory()) {
                throw new SafeFileNotFoundException("File is a directory");
            }
            AmazonS3URI s3Uri = new AmazonS3URI(getS3Uri(safeFileLocation), true);
            String bucket = s3Uri.getBucket();
            String key = s3Uri.getKey();
            return s3Client.getObjectAsString(bucket, key);
        } catch (InvalidClcUrlException | WrongClcUrlTypeException | SdkClientException e) {
            throw new ServiceException(e, "Unreadable SafeFile location");
        }
    }

    @Override
    public void delete(Collection<SafeFileLocation> safeFileLocations) throws NotAuthorizedException, SafeFileNotFoundException, ServiceException {
        try {
        // Keys are grouped by bucket because a DeleteObjects request targets a single bucket.
        MapOfLists<String, String> bucketToKey = MapOfLists.createEmpty();
        for (SafeFileLocation safeFileLocation : safeFileLocations) {
            AmazonS3URI s3Uri = new AmazonS3URI(getS3Uri(safeFileLocation), true);
            bucketToKey.add(s3Uri.getBucket(), s3Uri.getKey());
        }
        for (Map.Entry<String, List<String>> bucket : bucketToKey.asMap().entrySet()) {
            // Note: Maximum 1000 keys can be deleted in one request, so we partition the requests
            for (var keySubset : ListUtils.partition(bucket.getValue(), MAX_KEYS_PER_DELETE_REQUEST)) {
                DeleteObjectsRequest deleteRequest = new DeleteObjectsRequest(bucket.getKey());
                //noinspection OverloadedVarargsMethod
                deleteRequest.withKeys(keySubset.stream().map(DeleteObjectsRequest.KeyVersion::new).toList());
                // Batches are sent one after another. A failure stops the loop, and earlier
                // batches stay deleted.
                s3Client.deleteObjects(deleteRequest);
            }
        }
        } catch (InvalidClcUrlException | WrongClcUrlTypeException | SdkClientException e) {
            throw new ServiceException(e, e.getMessage());
        }
    }

    @Override
    public void copy(SafeFileLocation source, SafeFileLocation destination) throws NotAuthorizedException, SafeFileNotFoundException, ServiceException {
        try {
            AmazonS3URI sourceUri = new AmazonS3URI(getS3Uri(source), true);
            AmazonS3URI destinationUri = new AmazonS3URI(getS3Uri(destination), true);
            // Copies a single object. A folder location copies only its marker object, not its
            // contents.
            CopyObjectRequest copyRequest = new CopyObjectRequest(sourceUri.getBucket(), sourceUri.getKey(), destinationUri.getBucket(), destinationUri.getKey());
            s3Client.copyObject(copyRequest);
        } catch (InvalidClcUrlException | WrongClcUrlTypeException | SdkClientException e) {
            throw new ServiceException(e, e.getMessage());
        }
    }


    /**
     * Gets the S3 location from a {@link SafeFileLocation}
     * @param safeFileLocation the file location
     * @return An S3 URI
     * @throws InvalidClcUrlException if the CLC URL of the location cannot be parsed
     */
    public static String getS3Uri(SafeFileLocation safeFileLocation) throws InvalidClcUrlException {
        // A non-empty pathname takes precedence. The CLC URL is parsed only when the pathname is
        // empty, and any continuation suffix is removed from it first.
        String s3Uri = safeFileLocation.getPathname();
        if (StringUtils.isEmpty(s3Uri)) {
            ClcCloudFileUrl cloudFileUrl = ClcCloudFileUrl.valueOf(safeFileLocation.getClcUrlParameter().getClcUrl());
            s3Uri = cloudFileUrl.getResource();
            int fragmentStart = s3Uri.lastIndexOf(CONTINUATION_TOKEN_SEPARATOR);
            if (fragmentStart > 0) {
                s3Uri = s3Uri.substring(0, fragmentStart);
            }
        }
        return s3Uri;
    }

    /**
     * Get the continuation token from the location.
     */
    private String getContinuationToken(SafeFileLocation safeFileLocation) {
        if (safeFileLocation.getClcUrlParameter() != null) {
            String clcUrl = safeFileLocation.getClcUrlParameter().getClcUrl();
            if (StringUtils.isEmpty(safeFileLocation.getPathname())) {
                int fragmentStart = clcUrl.lastIndexOf(CONTINUATION_TOKEN_SEPARATOR);
                // The token must be non-empty, so a URL ending in the separator yields null.
                if (fragmentStart > 0 && fragmentStart + CONTINUATION_TOKEN_SEPARATOR_LENGTH < clcUrl.length()) {
                    return clcUrl.substring(fragmentStart + CONTINUATION_TOKEN_SEPARATOR_LENGTH);
                }
            } else {
                // The token follows the CLC URL built from the pathname
                String s3Uri = safeFileLocation.getPathname();
                // Rebuilds the URL that createLocationFrom would produce. The token is taken only
                // if the separator directly follows it.
                String baseClcUrl = ClcUrlFactory.getCloudFileUrl(s3Uri).asString();
                if (clcUrl.startsWith(baseClcUrl + CONTINUATION_TOKEN_SEPARATOR)) {
                    return clcUrl.substring(baseClcUrl.length() + CONTINUATION_TOKEN_SEPARATOR_LENGTH);
                }
            }
        }
        return null;
    }

    /**
     * List objects given an S3 URI
     * @param bucket the bucket to get objects from
     * @param key the key to get objects from
     * @param continuationToken the continuation token for large batches
     * @return the list of objects found
     */
    private ListObjectsV2Result listRawObjects(String bucket, String key, String continuationToken) throws SdkClientException, AmazonServiceException {
        ListObjectsV2Request listObjectsV2Request = new ListObjectsV2Request();
        // The "/" delimiter returns one level only: the direct objects, plus a common prefix for
        // each subfolder.
        listObjectsV2Request.setDelimiter(FOLDER_SEPARATOR);
        listObjectsV2Request.setBucketName(bucket);
        // A null key lists from the bucket root.
        if (key != null) {
            listObjectsV2Request.setPrefix(key);
        }
        if (continuationToken != null) {
            listObjectsV2Request.setContinuationToken(continuationToken);
        }
        ListObjectsV2Result listResult = s3Client.listObjectsV2(listObjectsV2Request);
        return listResult;
    }

    @Override
    public SafeFileLocation createSafeFileDirectory(SafeFileLocation safeFileLocation, String directoryName) throws NotAuthorizedException, ServiceException, SafeFileAlreadyExistsException {
        if (StringUtils.isBlank(directoryName)) {
            throw new IllegalArgumentException("The folder name cannot be null or blank");
        }
        // Folder names may not contain the separator '/'
        if (directoryName.contains(FOLDER_SEPARATOR)) {
            throw new IllegalArgumentException("Folder cannot contain " + FOLDER_SEPARATOR + ": " + directoryName);
        }
        String s3Uri;
        try {
            s3Uri = getS3Uri(safeFileLocation);
        } catch (InvalidClcUrlException | WrongClcUrlTypeException e) {
            throw new ServiceException(e, "Unreadable SafeFile location");
        }
        AmazonS3URI s3SourceUri = new AmazonS3URI(s3Uri, true);
        String bucket = s3SourceUri.getBucket();
        String key = s3SourceUri.getKey();
        // We name our folders with a trailing "/", so a location without it is not a folder
        if (!StringUtils.isEmpty(key) && !key.endsWith(FOLDER_SEPARATOR)) {
            throw new IllegalArgumentException("Location is not a folder: " + s3Uri);
        }
        // For example, key "a/b/" with name "c" gives "a/b/c/".
        String newKey = Null.valueOf(key) + directoryName + SafeFilesS3Impl.FOLDER_SEPARATOR;
        try {
            // Check if a folder already exists with the same name
            listSafeFilesIn(createFolderElementFrom(bucket, newKey));
            throw new SafeFileAlreadyExistsException("The folder " + directoryName + " already exists (" + key + ")");
        } catch (SafeFileNotFoundException e) {
            // This is desired
        }

        // Create a zero byte object as a stand in for the "folder"
        InputStream inputStream = new ByteArrayInputStream(new byte[0]);
        ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.setContentLength(0);
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, newKey, inputStream, objectMetadata);
        try {
            // AmazonServiceException is caught first because it is a subclass of
            // SdkClientException.
            s3Client.putObject(putObjectRequest);
        } catch (AmazonServiceException e) {
            LOGGER.error("Error", e);
            throw new ServiceException(e);
        } catch (SdkClientException e) {
            throw new ServiceException(e);
        }

        return createFolderElementFrom(bucket, newKey);
    }

    /**
     * Creates a S3 folder element
     * @param bucket the S3 bucket
     * @param commonPrefix The common prefix. If this is null or empty we use the bucket name as the object name (i.e. creating an element for root)
     * @return the new element
     */
    private SafeFileLocation createFolderElementFrom(String bucket, String commonPrefix) {
        String objectName;
        if (StringUtils.isEmpty(commonPrefix)) {
            objectName = bucket;
        } else {
            // split drops trailing empty strings, so "a/b/" gives ["a", "b"] and the name "b".
            String[] pathSegments = commonPrefix.split("\\"+ SafeFilesS3Impl.FOLDER_SEPARATOR);
            objectName = pathSegments[pathSegments.length-1];
        }
        SafeFileLocation safeFileLocation = createLocationFrom(bucket, commonPrefix, objectName);
        safeFileLocation.setDirectory(true);
        safeFileLocation.setDirectoryCreationAllowed(true);
        return safeFileLocation;
    }

    /**
     * Creates a S3 file element
     * @param s3ObjectSummary the summary of the S3 object found
     * @return a location for the object
     */
    private SafeFileLocation createFileElementFrom(S3ObjectSummary s3ObjectSummary) {
        String key = s3ObjectSummary.getKey();
        // "a/b.txt" gives "b.txt". A non-empty object whose key ends in "/" takes its last folder
        // segment as its name.
        String[] pathSegments = key.split("\\"+ SafeFilesS3Impl.FOLDER_SEPARATOR);
        String objectName = pathSegments[pathSegments.length-1];
        SafeFileLocation safeFileLocation = createLocationFrom(s3ObjectSummary.getBucketName(), key, objectName);
        safeFileLocation.setDirectory(false);
        safeFileLocation.setSize(s3ObjectSummary.getSize());
        safeFileLocation.setLastModifiedTime(s3ObjectSummary.getLastModified().getTime());
        safeFileLocation.setETag(s3ObjectSummary.getETag());
        return safeFileLocation;
    }


    /**
     * Creates a root SafeFile location from a S3 Bucket
     * @param bucket the bucket
     * @return a location based on the S3 bucket
     */
    public static SafeFileLocation createRootElementFrom(Bucket bucket) {
        SafeFileLocation safeFileLocation = createLocationFrom(bucket.getName(), "", bucket.getName());
        safeFileLocation.setDirectory(true);
        return safeFileLocation;
    }

    /**
     * Creates a {@link SafeFileLocation} from a S3 object
     * @param bucket the S3 bucket
     * @param key the S3 object key
     * @param objectName the object name
     * @return the S3 object location
     */
    private static SafeFileLocation createLocationFrom(String bucket, String key, String objectName) {
        SafeFileLocation safeFileLocation = new SafeFileLocation();
        // The pathname is always set here, so getS3Uri returns it without parsing the CLC URL.
        String s3Url = "s3://" + bucket + "/" + key;
        safeFileLocation.setPathname(s3Url);
        safeFileLocation.setClcUrlParameter(new ClcUrlParameter(objectName, ClcUrlFactory.getCloudFileUrl(s3Url).asString()));
        safeFileLocation.setPermissionRead(true);
        safeFileLocation.setPermissionWrite(true);
        safeFileLocation.setItemName(objectName);
        return safeFileLocation;
    }
}
