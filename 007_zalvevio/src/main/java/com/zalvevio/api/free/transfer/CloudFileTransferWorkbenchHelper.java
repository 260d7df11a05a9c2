package com.zalvevio.api.free.transfer;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.clc.base.transfer.FileTransferManager;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interface describing a helper class that allows Workbench code to execute operations
 * relevant for Cloud Analysis without direct dependencies on the CLC Client code.
 * 
 * <p>The implementing class for this interface is Clc Client's 
 * {@link com.zalvevio.api.clc.base.transfer.CloudFileTransferWorkbenchHelperImpl} class and it
 * is instantiated using reflection (in {@link CloudFileTransferWorkbenchHelperFacade}). 
 */
public interface CloudFileTransferWorkbenchHelper {
      
    
    /**
     * Downloads the cloud files referred to by the given URLs.
     */
    Map<ClcCloudFileUrl, File> downloadCloudFileUrls(AlgoParameters parameters, Map<String, List<ClcCloudFileUrl>> cloudFileUrls,
            Activity activity, MessageHandler messageHandler) throws InterruptedException, ServiceException;
   
    /**
     * Returns the singleton local {@link FileTransferManager}. Will be called on a non-User-Interface
     * thread, so you may choose to lazily initialize the {@link FileTransferManager} here.
     * 
     * @return A {@link FileTransferManager}
     * @throws ServiceException if the connection to Cloud Analysis is failing
     */
    public FileTransferManager getFileTransferManager() throws ServiceException;
    
    
    /**
     * Chooses which parameters the two getClcCloudFileUrlsFromAlgoParameter methods collect.
     * FILE_FOR_DOWNLOAD selects cloud download parameters, and DIRECTORY_FOR_UPLOAD selects upload
     * parameters.
     */
    public enum CloudFileType {FILE_FOR_DOWNLOAD, DIRECTORY_FOR_UPLOAD};

    
    /**
     * For the calling Algo, get the settings parameters that is either cloud download parameters or
     * upload parameters and return their URLs. For the identification of cloud-related parameters
     * this implementation will use {@link Parameter} instances rather than checking parameter
     * names.
     * 
     * @param parameters the parameters
     * @param cloudFileType Identifies whether download parameters or upload parameters should be returned
     * @return a List of Clc Cloud File Urls
     */
    List<ClcCloudFileUrl> getClcCloudFileUrlsFromAlgoParameters(
            AlgoParameters parameters, CloudFileType cloudFileType);
    
  
    /**
     * For the given parameter, get the URLs if it is either a cloud download parameter or an
     * upload parameter. For the identification of cloud-related parameters
     * this implementation will use {@link Parameter} instances rather than checking parameter
     * names.
     * 
     * @param parameter the parameter
     * @param cloudFileType Identifies whether download parameters or upload parameters should be returned
     * @return a List of Clc Cloud File Urls
     */
    List<ClcCloudFileUrl> getClcCloudFileUrlsFromAlgoParameter(
            Parameter<?> parameter, CloudFileType cloudFileType);
    
    
    /**
     * Creates temporary target directories to replace cloud directories, to which files can be
     * downloaded when doing a file transfer.
     * 
     * <p>The returned Map maps the original ClcCloudFileUrl to a corresponding File object representing 
     * a temporary download location. Please note that the File objects DO NOT represent cloud files!
     * 
     * @param clcCloudFileUrls List of directory urls for which to create temporary target directories
     * @param params the parameters
     * @param tempDirectoryName The name of the temporary folder where relevant cloud files should
     * be downloaded to.
     * @return A map mapping original Cloud File Url to local temporary directory
     * @throws ServiceException if the connection to Cloud Analysis is failing
     */
    Map<ClcCloudFileUrl, File> replaceCloudFileUrlDirectoriesWithTempDirectories(
            List<ClcCloudFileUrl> clcCloudFileUrls, AlgoParameters params, String tempDirectoryName) throws ServiceException;
    
    
    /**
     * Given a Collection of File-To-Upload Results, upload all results to the specified target directories.
     * 
     * @param results A collection of File Upload Results to upload
     * @param activity The Activity that created the File Transfer tasks, if any.
     * @param outputHandler output handler to which information about lost cloud files can be added
     * @param algo The Algo instance that is currently running.
     * 
     * @throws ServiceException if the upload to the target directory is not possible
     * @throws InterruptedException if the thread is interrupted
     */
    void uploadResultsToCloud(Collection<Pair<ClcCloudFileUrl,File>> results, Activity activity, OutputHandler outputHandler, Algo algo) throws ServiceException, InterruptedException;
    
    /**
     * Download the given cloud files to local files.
     * 
     * @param cloudFileUrls The ClcCloudFileUrls identifying the files to download
     * @param activity the activity
     * @throws InterruptedException if thread is interrupted
     * @throws ServiceException if user is disconnected from cloud server
     */
    Map<ClcCloudFileUrl, File> downloadCloudFilesToLocalFiles(Collection<ClcCloudFileUrl> cloudFileUrls, Activity activity) throws InterruptedException, ServiceException;
  
    /**
     * Download the given cloud files to local files in the target folder.
     * 
     * @param cloudFileUrls The ClcCloudFileUrls identifying the files to download
     * @param activity the activity
     * @param targetFolder the folder to download to
     * @throws InterruptedException if thread is interrupted
     * @throws ServiceException if user is disconnected from cloud server
     */
    Map<ClcCloudFileUrl, File> downloadCloudFilesToLocalFiles(Collection<ClcCloudFileUrl> cloudFileUrls, Activity activity, File targetFolder) throws InterruptedException, ServiceException;

    

    /**
     * Checks if the FileTransferManager for the currently selected server is reachable, i.e. the current
     * user is logged in.
     * 
     * @throws ServiceException if the connection to Cloud Analysis is failing
     */
    void checkFileTransferManagerReachable() throws ServiceException;
    
}
