/*
 * Holds one process-wide pair of bounded thread pools for S3 transfer tasks, one for uploads and
 * one for downloads, each running up to ten tasks at a time. The first call to getInstance creates
 * it. Callers submit a TransferTask to the pool that matches its direction and get a Future back.
 * Threads are named daemon threads, and they time out when idle so the pools can shrink to zero.
 */
package com.zalvevio.baseimplementation.transfer.s3;

import com.zalvevio.api.base.logging.ClcLogger;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Keeps instances of ThreadPoolExecutor with individual thread naming for upload and download
 * 
 */
public class TransferExecutor {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, TransferExecutor.class);
    /**
     * Set on the first getInstance call and never replaced; the synchronized accessor keeps the
     * creation to a single instance.
     */
    private static TransferExecutor transferExecutor;
    
    private static final int N_UPLOAD_THREADS = 10;
    private static final int N_DOWNLOAD_THREADS = 10;
    
    private static final String UPLOAD_THREAD_NAME = "upload";
    private static final String DOWNLOAD_THREAD_NAME = "download";
    
    private final ThreadPoolExecutor uploadExecutor;
    private final ThreadPoolExecutor downloadExecutor;
    
    private TransferExecutor(int nUploadThreads, int nDownloadThreads) {
        NamePrefixingThreadFactory uploadPluginThreadFactory = new NamePrefixingThreadFactory(UPLOAD_THREAD_NAME);
        // newFixedThreadPool returns a ThreadPoolExecutor, so the cast is what gives access to the
        // keep-alive settings below.
        uploadExecutor = (ThreadPoolExecutor)Executors.newFixedThreadPool(nUploadThreads, uploadPluginThreadFactory);
        uploadExecutor.setKeepAliveTime(10, TimeUnit.SECONDS);
        // Core threads are allowed to time out, so after 10 idle seconds even the ten core threads
        // exit and the pool holds no threads.
        uploadExecutor.allowCoreThreadTimeOut(true);
        
        NamePrefixingThreadFactory downloadPluginThreadFactory = new NamePrefixingThreadFactory(DOWNLOAD_THREAD_NAME);
        downloadExecutor = (ThreadPoolExecutor)Executors.newFixedThreadPool(nDownloadThreads, downloadPluginThreadFactory);
        downloadExecutor.setKeepAliveTime(10, TimeUnit.SECONDS);
        downloadExecutor.allowCoreThreadTimeOut(true);
    }
    
    public static synchronized TransferExecutor getInstance() {
        if (transferExecutor == null) {
            transferExecutor = new TransferExecutor(N_UPLOAD_THREADS, N_DOWNLOAD_THREADS);
        }
        
        return transferExecutor;
    }
    
    /**
     * Logs the transfer's description at debug level before queuing. The task is queued when all
     * ten threads are busy.
     */
    Future<?> submitUploadTask(TransferTask uploadTask) {
        LOGGER.debug("Adding TransferTask to UploadExecutor. FileTransfer description is: {}", uploadTask.getFileTransferImpl().getDescription());
        return uploadExecutor.submit(uploadTask);
    }
    
    Future<?> submitDownloadTask(TransferTask downloadTask) {
        LOGGER.debug("Adding TransferTask to DownloadExecutor. FileTransfer description is: {}", downloadTask.getFileTransferImpl().getDescription());
        return downloadExecutor.submit(downloadTask);
    }
    
    /**
     * Threadfactory that sets the thread name to a given name, incrementing the number. 
     * 
     */
    private static class NamePrefixingThreadFactory implements ThreadFactory {
        /**
         * This counter is shared by every factory. Since the single executor builds the upload
         * factory first, threads are named "upload1-thread-1", then "download2-thread-1", with the
         * last number counting up per pool.
         */
        private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        public NamePrefixingThreadFactory(String threadNameIdentifier) {
            namePrefix =  threadNameIdentifier + POOL_NUMBER.getAndIncrement() +
                    "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, namePrefix + threadNumber.getAndIncrement());
            // Daemon threads do not keep the JVM alive, so pending transfers do not block
            // shutdown.
            thread.setDaemon(true);
            return thread;
        }
    }
}
