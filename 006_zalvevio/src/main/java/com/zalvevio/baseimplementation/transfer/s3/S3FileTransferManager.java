/*
 * Runs uploads and downloads against S3 by giving each file transfer a TransferManager built for
 * the S3 client that serves its bucket. A transfer set is handled in one pass. It borrows a
 * shared, reference-counted executor, creates one TransferManager per distinct client on demand,
 * and submits each file as a task to the upload or download pool. In the finally block it shuts
 * down those managers without closing the clients, then returns the executor. The executor is shut
 * down only when the last concurrent transfer set gives it back.
 */
package com.zalvevio.baseimplementation.transfer.s3;

import com.amazonaws.client.builder.ExecutorFactory;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.internal.TransferManagerUtils;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.clc.base.transfer.FileTransfer;
import com.zalvevio.api.clc.base.transfer.FileTransferSet;
import com.zalvevio.api.clc.base.transfer.cloud.CloudFileProvider;
import com.zalvevio.api.clc.base.transfer.cloud.CloudFileProviderRegistry;
import com.zalvevio.api.clc.base.transfer.cloud.s3.S3ClientProvider;
import com.zalvevio.api.clc.base.transfer.impl.CloudFileTransferTools;
import com.zalvevio.api.clc.base.transfer.impl.FileTransferImpl;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;

/**
 * Class that manages AWS S3 transfers
 * 
 */
public class S3FileTransferManager implements CloudFileProvider {
    
    private S3ClientProvider clientProvider;
    /**
     * Static, so every instance and every concurrent transfer set share one executor and one usage
     * count.
     */
    private static final ExecutorFactoryContainer EXECUTOR_FACTORY_CONTAINER = new ExecutorFactoryContainer();

    public S3FileTransferManager(S3ClientProvider clientProvider) {
        // Fails fast on a null provider, because each transfer later asks this provider for a
        // client by bucket.
        this.clientProvider = Objects.requireNonNull(clientProvider);
    }

    public static void register() {
        CloudFileProviderRegistry.getInstance()
            .register("s3", configuration -> new S3FileTransferManager((S3ClientProvider)configuration));
    }

    @Override
    public FileTransferSet.Status submitFileTransferSet(FileTransferSet fileTransferSet) throws InterruptedException {
        return submitTransferSet(fileTransferSet, false);
    }

    @Override
    public FileTransferSet.Status submitFolderTransferSet(FileTransferSet cloudFolderDownloads) throws InterruptedException {
        return submitTransferSet(cloudFolderDownloads, true);
    }

    /**
     * File sets and folder sets differ only in the folderDownload flag passed to each
     * TransferTask.
     */
    private FileTransferSet.Status submitTransferSet(FileTransferSet cloudDownloads, boolean folderDownload) throws InterruptedException {
        ExecutorFactory executorFactory = EXECUTOR_FACTORY_CONTAINER.getFactory();
        /* The call EXECUTOR_FACTORY_CONTAINER.getFactory() increases a usage count and makes sure that an ExecutorService 
           exists. The usage count could be > 1 if there is more than one ongoing transfer 
        */
        
        Map<AmazonS3, TransferManager> transferManagers = new IdentityHashMap<>(); 
        /* Using an IdentityHashMap so that each distinct AmazonS3 instance gets its own TransferManager */

        try {
            TransferExecutor transferExecutor = TransferExecutor.getInstance();
            // TransferManagers are created on demand here, as each file is turned into a future,
            // so only clients that are actually used get a manager.
            Function<FileTransfer, Future<?>> downloadStrategy = fileTransfer -> createTransferFuture(
                    getTransferManager(fileTransfer, executorFactory, transferManagers),
                    transferExecutor, fileTransfer, folderDownload);
                        
            return CloudFileTransferTools.downloadFiles(cloudDownloads, downloadStrategy);
            
        } finally {
            for (TransferManager transferManager: transferManagers.values()) {
                // Passing false stops the manager but leaves the S3 client open, so the provider
                // can reuse that client in later transfers.
                transferManager.shutdownNow(false);
            }
            // This runs after the managers are stopped. Every getFactory call has a matching
            // return, even when downloadFiles throws.
            EXECUTOR_FACTORY_CONTAINER.returnFactory(executorFactory);
        }
    }
    
    /**
     * The bucket comes from the file's cloud URL, and the provider picks the client for that
     * bucket. If no client exists for the bucket, the whole transfer set fails with a runtime
     * exception.
     */
    private TransferManager getTransferManager(FileTransfer fileTransfer, ExecutorFactory executorFactory, Map<AmazonS3, TransferManager> transferManagers) {
        String bucketName = getBucketName(fileTransfer.getClcCloudFileUrl());
        AmazonS3 s3Client = clientProvider.getClientForBucket(bucketName);
        
        if (s3Client == null) {
            throw new RuntimeException("No Amazon S3 client could be found for the bucket '" + bucketName + "'. Please check that a valid AWS configuration is in use.");        
        }
                
        // The lookup is by client identity, so two equal but separate client objects each get
        // their own manager.
        TransferManager transferManager = transferManagers.get(s3Client);
        if (transferManager == null) {
            /*  We get here if no transfer has been made with a given s3Client. 
                To allow re-use of s3Client, we must shutDown the transferManagers later,
            */

            TransferManagerBuilder builder =
                    TransferManagerBuilder.standard()
                    .withS3Client(Objects.requireNonNull(s3Client))
                    .withExecutorFactory(executorFactory)
                    .withMultipartUploadThreshold(clientProvider.getMultipartUploadThreshold(bucketName))
                    .withShutDownThreadPools(false);
                
            transferManager = builder.build();
            transferManagers.put(s3Client, transferManager);
        }

        return transferManager;
    }
    
    private Future<?> createTransferFuture(TransferManager transferManager, TransferExecutor transferExecutor, FileTransfer fileTransfer, boolean folderDownload) {
        FileTransferImpl fileTransferImpl = (FileTransferImpl)fileTransfer;
        FileTransfer.Direction direction = fileTransferImpl.getDirection();       
        TransferTask transferTask = new TransferTask(transferManager, fileTransferImpl, folderDownload);
        
        Future<?> future;
        // Only UPLOAD and DOWNLOAD are accepted; any other direction throws before a task is
        // submitted.
        switch(direction) {
            case UPLOAD:
                future = transferExecutor.submitUploadTask(transferTask);
                break;
            case DOWNLOAD:
                future = transferExecutor.submitDownloadTask(transferTask);
                break;
            default:
                throw new RuntimeException("Illegal 'direction' " + direction + " on FileTransfer " + fileTransferImpl);
        }
        // The future is stored on the transfer and also returned to the caller.
        fileTransferImpl.setFuture(future);
        return future;
    }
    
    @Override
    public ClcCloudFileUrl addSuffixToClcCloudFileUrl(ClcCloudFileUrl clcCloudFileUrl, String suffix) { 
        String resource = clcCloudFileUrl.getResource();
        AmazonS3URI amazonS3URI = new AmazonS3URI(resource);
        String bucketName = amazonS3URI.getBucket();
        String objectKey = getNonNullKey(amazonS3URI) + suffix;
        String s3Uri = getS3CloudUrl(bucketName, objectKey);
        return ClcUrlFactory.getCloudFileUrl(s3Uri);
    }
    
    private String getBucketName(ClcCloudFileUrl clcCloudFileUrl) {
        String resource = clcCloudFileUrl.getResource();
        AmazonS3URI amazonS3URI = new AmazonS3URI(resource);
        String bucketName = amazonS3URI.getBucket();
        return bucketName;
    }
    
    private String getNonNullKey(AmazonS3URI amazonS3URI) {
        String key = amazonS3URI.getKey();
        if (key == null) {
            return "";
        }
        
        return key;
    }
    
    private String getS3CloudUrl(String bucketName, String objectKey) {
        return "s3://" + bucketName + "/" + objectKey; 
    }
    
    /**
     * A reference-counted holder for one ExecutorService that is shared by all transfer sets in
     * progress. Both methods are synchronized, so the count and the instance change together.
     */
    private static class ExecutorFactoryContainer {
        private int usage = 0;
        private ExecutorService currentInstance;
        
        public synchronized ExecutorFactory getFactory() {
            // The first user, when the count is zero, creates a fresh executor. Later users share
            // it until the count drops back to zero.
            if (usage == 0) {
                currentInstance = TransferManagerUtils.createDefaultExecutorService();
            } 
            usage++;
            // The factory reads the field each time it is called rather than capturing the
            // executor at this point.
            return () -> currentInstance;
        }
        
        public synchronized void returnFactory(ExecutorFactory f) {
            usage--;          
            // When the last user returns its factory, the executor is stopped with shutdownNow and
            // the field is cleared. The next getFactory call then builds a new one.
            if (usage == 0) {
                currentInstance.shutdownNow();
                currentInstance = null;
            }
        }        
    }

    @Override
    public String getProtocol() {
        return "s3";
    }

    @Override
    public String getFileName(ClcCloudFileUrl cloudFileUrl) {
        // The file name is taken straight from the cloud URL.
        return cloudFileUrl.getName();
    }
}
