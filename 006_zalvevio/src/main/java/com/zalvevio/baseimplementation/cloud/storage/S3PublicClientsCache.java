/*
 * Resolves which region a public S3 bucket lives in and hands out anonymous S3 clients for that
 * region. It caches one client per region and remembers each bucket's region once it has been
 * found. A region is found by sending a HEAD request from the default region and following the
 * region named in a 301 response. The two synchronized maps hold this shared state. The static
 * helper turns bucket names into root folder locations without calling S3.
 */
package com.zalvevio.baseimplementation.cloud.storage;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.safefile.SafeFileLocations;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class S3PublicClientsCache {
    /**
     * Maps a bucket name to its region name. Only successful lookups are stored, so a bucket whose
     * region could not be found is probed again on every call.
     */
    private Map<String, String> publicBucketToRegionMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds one anonymous client per region name, shared by all buckets in that region and by the
     * region probes.
     */
    private Map<String, AmazonS3> regionToPublicClientMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * @param bucketName the name of a publicly accessible bucket
     * @return an S3Client for this bucket, or null if its region could not be determined
     */
    public AmazonS3 getClientForPublicBucket(String bucketName) {
        String region = getAddRegionForPublicBucket(bucketName);
        if (region != null) {
            return getCreatePublicClientForRegion(region);
        } else {
            return null;
        }
    }

    /**
     * Builds one root directory location per name, in natural string order, without contacting S3.
     */
    public static SafeFileLocations getBucketLocations(Set<String> bucketNames) {
        SafeFileLocations result = new SafeFileLocations();
        List<String> sortedNames = bucketNames.stream().sorted().toList();
        for (String publicBucketName : sortedNames) {
            SafeFileLocation safeFileBucket = SafeFilesS3Impl.createRootElementFrom(new Bucket(publicBucketName));
            result.getSafeFileLocations().add(safeFileBucket);
        }
        return result;
    }

    private String getAddRegionForPublicBucket(String bucketName) {
        String regionName = publicBucketToRegionMap.get(bucketName);
        if (regionName == null) {
            // Probing always starts from the SDK's default region; redirects lead to the bucket's
            // actual region.
            regionName = getRegionForPublicBucket(bucketName, Regions.DEFAULT_REGION.getName());
            if (regionName != null) {
                publicBucketToRegionMap.put(bucketName, regionName);
            }
        }
        return regionName;
    }

    /**
     * Find the region of the bucket, following the region given in a redirect response.
     */
    private String getRegionForPublicBucket(String bucketName, String suggestedRegion) {
        try {
            AmazonS3 s3c = getCreatePublicClientForRegion(suggestedRegion);
            // If the HEAD succeeds, the bucket is reachable through this region's client, so the
            // suggested region is taken as the answer.
            s3c.headBucket(new HeadBucketRequest(bucketName));
            return suggestedRegion;
        } catch (AmazonServiceException e) {
            // On a 301, the response header names the bucket's region and the method retries
            // there, but only when that region differs from the one just tried. Any other service
            // error, or a 301 without the header, yields null.
            if (HttpURLConnection.HTTP_MOVED_PERM == e.getStatusCode()) {
                String regionName = (String) e.getHttpHeaders().get("x-amz-bucket-region");
                if (regionName != null && !regionName.equals(suggestedRegion)) {
                    return getRegionForPublicBucket(bucketName, regionName);
                }
            }
        }
        return null;
    }

    private AmazonS3 getCreatePublicClientForRegion(String region) {
        AmazonS3 s3c = regionToPublicClientMap.get(region);
        if (s3c == null) {
            AmazonS3ClientBuilder acb = AmazonS3ClientBuilder.standard().withRegion(Regions.fromName(region));
            // Anonymous credentials send unsigned requests, so only buckets that allow public
            // access will answer.
            acb.setCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials()));
            s3c = acb.build();
            regionToPublicClientMap.put(region, s3c);
        }
        return s3c;
    }
}
