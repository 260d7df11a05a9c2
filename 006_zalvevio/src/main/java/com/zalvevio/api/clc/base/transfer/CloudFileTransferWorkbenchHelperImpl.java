/*
 * Moves files between cloud storage and local temporary folders for algorithm runs, and rewrites
 * the affected algorithm parameters to match. For downloads, cloud URLs taken from parameter
 * values are each given a fresh temporary directory, transferred in one batch, and then swapped in
 * the named parameters for local file URLs pointing at the downloaded copies. For uploads, cloud
 * directory URLs are first swapped for empty local temporary directories; uploadResultsToCloud
 * later walks those folders, sends every file under a uniquely named cloud subfolder, and deletes
 * the local copies. Per-protocol configuration providers live in a static map and reach each
 * FileTransferManager through the getProviderConfiguration callback.
 */
package com.zalvevio.api.clc.base.transfer;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.io.ImportUtils;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcLocalFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.base.transfer.cloud.CloudFileProviderRegistry;
import com.zalvevio.api.free.transfer.CloudFileTransferWorkbenchHelper;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

public class CloudFileTransferWorkbenchHelperImpl implements CloudFileTransferWorkbenchHelper
{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, CloudFileTransferWorkbenchHelperImpl.class);
    /**
     * Used only to name the missing component in the error message of
     * checkFileTransferManagerReachable.
     */
    private static final String GCE_PLUGIN_NAME = "Cloud Plugin";

    /**
     * Created lazily by getInstance; the synchronized method means concurrent first calls still
     * produce a single instance.
     */
    private static CloudFileTransferWorkbenchHelperImpl instance;

    /**
     * Static registry shared by every caller, keyed by protocol; registration and removal lock on
     * the map object itself.
     */
    private static Map<String, CloudFileProviderConfigurationProvider> configurationProviders = new HashMap<>();

    /**
     * Private so instances come only from getInstance.
     */
    private CloudFileTransferWorkbenchHelperImpl()
    {
    }

    public synchronized static CloudFileTransferWorkbenchHelperImpl getInstance()
    {
        if(instance == null)
        {
            instance = new CloudFileTransferWorkbenchHelperImpl();
        }
        return instance;
    }

    /**
     * Registering the same protocol again replaces the earlier provider, because HashMap.put
     * overwrites the existing entry.
     */
    public static void registerConfigurationProvider(final String protocol, final CloudFileProviderConfigurationProvider confProvider)
    {
        synchronized(configurationProviders)
        {
            configurationProviders.put(protocol, confProvider);
        }
    }

    /**
     * Removing a protocol that was never registered leaves the map unchanged.
     */
    public static void deregisterConfigurationProvider(final String protocol)
    {
        synchronized(configurationProviders)
        {
            configurationProviders.remove(protocol);
        }
    }

    /**
     * Every list is flattened into one collection so all URLs download as a single batch; each map
     * key is then treated as a parameter id in parameters and must name a parameter there, since
     * replaceCloudFileUrlsWithLocalFileUrls looks it up directly.
     */
    public Map<ClcCloudFileUrl, File> downloadCloudFileUrls(AlgoParameters parameters, Map<String,List<ClcCloudFileUrl>> uniqueIdToDownloadList, Activity activity, MessageHandler messageHandler) throws InterruptedException, ServiceException {
        List<ClcCloudFileUrl> cloudFileUrls = new ArrayList<>();
        for(List<ClcCloudFileUrl> downloadList : uniqueIdToDownloadList.values())
        {
            cloudFileUrls.addAll(downloadList);
        }

        // Downloads run before any rewriting, so a failed transfer throws here and leaves every
        // parameter unchanged.
        Map<ClcCloudFileUrl, File> cloudFileDownloadMap = downloadCloudFilesToLocalFiles(cloudFileUrls, activity);
        for(String uniqueId : uniqueIdToDownloadList.keySet()) {
            replaceCloudFileUrlsWithLocalFileUrls(cloudFileDownloadMap, parameters, uniqueId);
        }
        logCloudDownloadResults(cloudFileDownloadMap, messageHandler);

        return cloudFileDownloadMap;
    }

    /**
     * Multi-element form of the method above: all URLs from every element and parameter are
     * downloaded in one batch, then each element's own AlgoParameters, found by element id, has
     * its listed parameter ids rewritten against the shared download map.
     */
    public Map<ClcCloudFileUrl, File> downloadCloudFileUrls(Map<String, AlgoParameters> elementIdToParameters, Map<String, Map<String, List<ClcCloudFileUrl>>> elementIdToParameterIdToDownloadList, Activity activity, MessageHandler messageHandler) throws InterruptedException, ServiceException {
        List<ClcCloudFileUrl> cloudFileUrls = new ArrayList<>();
        for(Map<String, List<ClcCloudFileUrl>> parameterIdToDownloadList : elementIdToParameterIdToDownloadList.values())
        {
            for(List<ClcCloudFileUrl> downloadList : parameterIdToDownloadList.values())
            {
                cloudFileUrls.addAll(downloadList);
            }
        }

        Map<ClcCloudFileUrl, File> cloudFileDownloadMap = downloadCloudFilesToLocalFiles(cloudFileUrls, activity);
        for(Map.Entry<String, Map<String, List<ClcCloudFileUrl>>> elementIdAndParameterIdToDownloadList : elementIdToParameterIdToDownloadList.entrySet()) {
            String elementId = elementIdAndParameterIdToDownloadList.getKey();
            Map<String, List<ClcCloudFileUrl>> parameterIdToDownloadList = elementIdAndParameterIdToDownloadList.getValue();
            // Every element id in the download map must also be a key of elementIdToParameters,
            // since the result is passed on without a null check.
            AlgoParameters parameters = elementIdToParameters.get(elementId);
            for (String parameterId : parameterIdToDownloadList.keySet()) {
                replaceCloudFileUrlsWithLocalFileUrls(cloudFileDownloadMap, parameters, parameterId);
            }
        }
        logCloudDownloadResults(cloudFileDownloadMap, messageHandler);

        return cloudFileDownloadMap;
    }



    /**
     * Only parameters whose type is ClcUrlBean or a subtype can hold cloud URLs, so any other
     * parameter yields an empty list. Values that are not ClcUrlBean, cannot be parsed, or parse
     * to a non-cloud URL are skipped silently, while a cloud URL of the wrong kind makes
     * validateUrlType throw IllegalArgumentException and aborts the whole call.
     */
    public List<ClcCloudFileUrl> getClcCloudFileUrlsFromAlgoParameter(Parameter<?> parameter, CloudFileType cloudFileType)
    {

        if(!ClcUrlBean.class.isAssignableFrom(parameter.getType()))
        {
            return Collections.emptyList();
        }

        List<?> values = parameter.getValues();
        List<ClcCloudFileUrl> cloudFileUrls = new ArrayList<>(values.size());
        for(Object value : values)
        {
            if(value instanceof ClcUrlBean) {

                ClcUrlBean clcUrlBean = (ClcUrlBean) value;
                ClcUrl<?> clcUrl;
                try
                {
                    clcUrl = ClcUrlFactory.createClcUrl(clcUrlBean.getUrl());
                }
                catch(InvalidClcUrlException icue)
                {
                    // clcUrlBean was not valid
                    continue;
                }

                if(clcUrl instanceof ClcCloudFileUrl)
                {
                    ClcCloudFileUrl clcCloudFileUrl = (ClcCloudFileUrl) clcUrl;
                    // Throws rather than skips, so one mismatched URL rejects the parameter
                    // instead of being quietly ignored.
                    validateUrlType(clcCloudFileUrl, cloudFileType);
                    cloudFileUrls.add(clcCloudFileUrl);
                }
            }
        }
        return cloudFileUrls;
    }

    /**
     * Results follow the iteration order of the map returned by asMap, not any declared parameter
     * order, and URLs that occur in several parameters appear once per occurrence.
     */
    public List<ClcCloudFileUrl> getClcCloudFileUrlsFromAlgoParameters(AlgoParameters internalParams, CloudFileType cloudFileType)
    {
        HashMap<String, Parameter<?>> internalParamsAsMap = internalParams.asMap();
        List<ClcCloudFileUrl> allCloudFileUrls = new ArrayList<>();

        for(Parameter<?> parameter : internalParamsAsMap.values())
        {
            List<ClcCloudFileUrl> cloudFileUrls = getClcCloudFileUrlsFromAlgoParameter(parameter, cloudFileType);
            allCloudFileUrls.addAll(cloudFileUrls);
        }
        return allCloudFileUrls;
    }

    /**
     * Treats missing support for the "s3" protocol as a sign that the plugin is absent and reports
     * it as a ServiceException.
     */
    public void checkFileTransferManagerReachable() throws ServiceException {
        FileTransferManager manager = getFileTransferManager();
        if(!manager.supportsProtocol("s3")){
            throw new ServiceException("The request cannot be carried out. Please check that the "+GCE_PLUGIN_NAME+" has been installed on your system.");
        }
    }

    /**
     * Gives each cloud destination its own empty local temporary directory and points parameter
     * uniqueId at those directories, so the algorithm writes its output locally; the returned
     * cloud-to-folder map holds the pairs that a later upload needs.
     */
    public Map<ClcCloudFileUrl, File> replaceCloudFileUrlDirectoriesWithTempDirectories(List<ClcCloudFileUrl> clcCloudFileUrlUploadList, AlgoParameters internalParams, String uniqueId) throws ServiceException {
        Map<ClcCloudFileUrl, File> cloudFileUploadMap = getCloudFileUploadMap(clcCloudFileUrlUploadList);
        replaceCloudFileUrlsWithLocalFileUrls(cloudFileUploadMap, internalParams, uniqueId);
        return cloudFileUploadMap;
    }





    /**
     * Each local folder is listed and its files, including those in nested subfolders, are queued
     * as upload transfers beneath a fresh subfolder of its cloud URL. All transfers are submitted
     * as one set, and any final status other than DONE becomes a ServiceException carrying the
     * set's exception.
     */
    public void uploadResultsToCloud(Collection<Pair<ClcCloudFileUrl, File>> cloudAndLocalFolders, Activity cloudUploadActivity, OutputHandler outputHandler, Algo algo) throws ServiceException, InterruptedException {
        FileTransfer.Direction direction = FileTransfer.Direction.UPLOAD;
        FileTransferManager fileTransferManager = getFileTransferManager();
        List<FileTransfer> fileTransfers = new ArrayList<>();

        // Maps each local file path to its cloud resource; it is filled while transfers are queued
        // and read only for the status messages.
        Map<String, String> resultMap = new HashMap<>();

        for (Pair<ClcCloudFileUrl, File> cloudAndLocalFolder : cloudAndLocalFolders)
        {
            final File localFolder = cloudAndLocalFolder.right();
            final File[] filesInLocalFolder = localFolder.listFiles();

            // File.listFiles returns null when the path is not a directory or cannot be read, so
            // the whole upload stops before anything is sent.
            if(filesInLocalFolder == null) {
                throw new ServiceException("No files found in: " + localFolder.getPath() + ". It was expected to point to a directory containing files to upload, but does not denote a directory.");
            }

            // Each upload goes into a uniquely named subfolder of the cloud destination
            String subFolderName = getUniqueSubFolderName(filesInLocalFolder, algo);

            final ClcCloudFileUrl clcCloudFileUrl = cloudAndLocalFolder.left();
            final ClcCloudFileUrl subDirectoryClcCloudFileUrl = fileTransferManager.addSuffixToClcCloudFileUrl(clcCloudFileUrl, subFolderName);

            addAllFilesToFileTransfers(direction, fileTransferManager, fileTransfers, resultMap,
                    subDirectoryClcCloudFileUrl, localFolder, filesInLocalFolder);
        }
        try
        {
            // With no files to send, no transfer set is created and the activity is simply marked
            // complete.
            if(fileTransfers.isEmpty())
            {
                cloudUploadActivity.setProgress(1.0d);
            }
            else {
                FileTransferSet fileTransferSet = fileTransferManager.createFileTransferSet(fileTransfers, true, cloudUploadActivity );
                FileTransferSet.Status status = fileTransferManager.submitFileTransferSet(fileTransferSet);
                if (status != FileTransferSet.Status.DONE) {
                    throw new ServiceException("Uploading files to the cloud did not complete. Status: " + status, fileTransferSet.getException());
                }
            }

            // Reached only when the upload succeeded, since a failure throws above and skips the
            // success messages.
            logUploadResults(resultMap, outputHandler, algo);
        } finally {
            // Delete the local temporary folders and the files in them
            for (Pair<ClcCloudFileUrl, File> cloudAndLocalFolder : cloudAndLocalFolders) {
                File localTempDirectory = cloudAndLocalFolder.right();
                // An IOException here is logged rather than rethrown, so a cleanup problem cannot
                // replace the upload's own result, and the loop carries on with the next folder.
                try {
                    File[] localTempFiles = localTempDirectory.listFiles();
                    // The folder may already be gone or not be a directory, in which case there is
                    // nothing to delete.
                    if (localTempFiles == null) {
                        continue;
                    }
                    for (File localTempFile : localTempFiles) {
                        Files.deleteIfExists(localTempFile.toPath());
                    }
                    // The directory is removed last, after its direct children, because
                    // deleteIfExists cannot remove a directory that still has entries.
                    Files.deleteIfExists(localTempDirectory.toPath());
                } catch (IOException e) {
                    LOGGER.warn("Unable to delete temporary files at {}", localTempDirectory.getPath(), e);
                }
            }
        }
    }

    /**
     * Names the subfolder after the single file when there is exactly one, otherwise after the
     * algorithm, with whitespace turned into underscores and a random UUID appended so repeated
     * uploads never share a folder. For example, an algorithm named "Trim Reads" with three output
     * files gives "Trim_Reads_<uuid>/", provided removeIllegalCharacters leaves that name alone;
     * the trailing slash marks the suffix as a directory.
     */
    private static String getUniqueSubFolderName(File[] filesInLocalFolder, Algo algo) {
        final String uUID = UUID.randomUUID().toString();
        if(filesInLocalFolder.length == 1){
            String safeNameOfOnlyFile = FileUtil.removeIllegalCharacters(filesInLocalFolder[0].getName()).replaceAll("\\s", "_");
            return safeNameOfOnlyFile + "_" + uUID + "/";
        }
        String algoSafeName = FileUtil.removeIllegalCharacters(algo.getName()).replaceAll("\\s", "_");
        return algoSafeName + "_" + uUID + "/";
    }

    /**
     * Recursively mirrors the local tree in the cloud: a subdirectory extends the cloud URL with
     * its name plus "/" and recurses, while each plain file gets the directory URL plus its file
     * name as its own transfer target.
     */
    private static void addAllFilesToFileTransfers(FileTransfer.Direction direction, FileTransferManager fileTransferManager, List<FileTransfer> fileTransfers, Map<String, String> resultMap, ClcCloudFileUrl directoryClcCloudFileUrl, File localFolder,
                                                   File[] filesInLocalFolder)
    {
        // listFiles can also return null for a nested subfolder that cannot be read, and only that
        // branch is then skipped.
        if(filesInLocalFolder == null) // Should never happen since localFolder is a directory, but just in case
        {
            LOGGER.warn("No files found in {} for upload to the cloud.", localFolder);
            return;
        }
        for(File localFile : filesInLocalFolder)
        {
            if(localFile.isDirectory())
            {
                final File[] filesInSubFolder = localFile.listFiles();
                final ClcCloudFileUrl subDirectoryClcCloudFileUrl = fileTransferManager.addSuffixToClcCloudFileUrl(directoryClcCloudFileUrl, localFile.getName() + "/");
                addAllFilesToFileTransfers(direction, fileTransferManager, fileTransfers, resultMap, subDirectoryClcCloudFileUrl, localFile, filesInSubFolder);
            }
            else
            {
                String localFileName = localFile.getName();
                ClcCloudFileUrl fileClcCloudFileUrl = fileTransferManager.addSuffixToClcCloudFileUrl(directoryClcCloudFileUrl, localFileName);
                FileTransfer fileTransfer = fileTransferManager.createFileTransfer(direction, localFile, fileClcCloudFileUrl);
                fileTransfers.add(fileTransfer);
                // Keyed by local path, so each file contributes exactly one status message.
                resultMap.put(localFile.getPath(), fileClcCloudFileUrl.getResource());
            }
        }
    }

    /**
     * Only plans local paths and creates no files: each URL gets its own new temporary directory,
     * so two cloud files with the same name cannot overwrite each other locally. The base is
     * downloadDirectory when given, otherwise the temp folder from FileUtil.
     */
    private static Map<ClcCloudFileUrl, File> getCloudFileDownloadMap(FileTransferManager fileTransferManager, Collection<ClcCloudFileUrl> cloudFileUrls, File downloadDirectory) throws ServiceException
    {
        Map<ClcCloudFileUrl, File> cloudFileDownloadMap = new HashMap<>();
        try
        {
            File tempDir;
            if(downloadDirectory != null) {
                tempDir = downloadDirectory;
            }
            else {
                tempDir = FileUtil.getTempDir();
            }


            for(ClcCloudFileUrl cloudFileUrl : cloudFileUrls)
            {
                // A null prefix makes Files.createTempDirectory generate the whole directory name.
                Path tempDirectory = Files.createTempDirectory(tempDir.toPath(), null);

                String cloudFileUrlName = fileTransferManager.getFileName(cloudFileUrl);
                cloudFileUrlName = FileUtil.removeIllegalCharacters(cloudFileUrlName);
                File localFile = new File(tempDirectory.toFile(),cloudFileUrlName);

                // deleteOnExit removes paths in the reverse of the order they were registered, so
                // the file, registered second, goes first and leaves its directory empty enough to
                // be removed at JVM exit.
                tempDirectory.toFile().deleteOnExit();
                localFile.deleteOnExit();
                cloudFileDownloadMap.put(cloudFileUrl, localFile);
            }

            return cloudFileDownloadMap;
        }
        catch(IOException e)
        {
            throw new ServiceException("An error occurred when trying to create temporary files.", e);
        }
    }

    @Override
    public Map<ClcCloudFileUrl, File> downloadCloudFilesToLocalFiles(Collection<ClcCloudFileUrl> cloudFileUrls, Activity fileTransferProgressMeasurer) throws InterruptedException, ServiceException {
        // A null download directory makes getCloudFileDownloadMap fall back to the temp folder
        // from FileUtil.
        return downloadCloudFilesToLocalFiles(cloudFileUrls,fileTransferProgressMeasurer,null);
    }

    /**
     * Directory URLs and file URLs go in separate transfer sets, because folders are submitted
     * through submitFolderTransferSet. Files are sent first, so a failed file batch throws before
     * any folder transfer starts. The returned map is the same one planned by
     * getCloudFileDownloadMap.
     */
    public Map<ClcCloudFileUrl, File> downloadCloudFilesToLocalFiles(Collection<ClcCloudFileUrl> cloudFileUrls, Activity fileTransferProgressMeasurer, File downloadDirectory) throws InterruptedException, ServiceException {
        FileTransferManager fileTransferManager = getFileTransferManager();
        Map<ClcCloudFileUrl, File> cloudFileMap = CloudFileTransferWorkbenchHelperImpl.getCloudFileDownloadMap(fileTransferManager, cloudFileUrls,downloadDirectory);

        List<FileTransfer> fileTransfers = new ArrayList<>();
        List<FileTransfer> folderTransfers = new ArrayList<>();

        for(Map.Entry<ClcCloudFileUrl, File> clcCloudFileUrlFileEntry : cloudFileMap.entrySet()) {
            ClcCloudFileUrl clcCloudFileUrl = clcCloudFileUrlFileEntry.getKey();
            FileTransfer fileTransfer = fileTransferManager.createFileTransfer(FileTransfer.Direction.DOWNLOAD, clcCloudFileUrlFileEntry.getValue(), clcCloudFileUrl);
            if (CloudFileProviderRegistry.isDirectory(clcCloudFileUrl)) {
                folderTransfers.add(fileTransfer);
            } else {
                fileTransfers.add(fileTransfer);
            }
        }

        if(!fileTransfers.isEmpty()) {
            FileTransferSet fileTransferSet = fileTransferManager.createFileTransferSet(fileTransfers, true, fileTransferProgressMeasurer);
            FileTransferSet.Status status = fileTransferManager.submitFileTransferSet(fileTransferSet);
            checkDownloadStatus(fileTransferSet,status,fileTransferProgressMeasurer);
        }

        if(!folderTransfers.isEmpty()){
            FileTransferSet folderTransferSet = fileTransferManager.createFileTransferSet(folderTransfers, true, fileTransferProgressMeasurer);
            FileTransferSet.Status statusFolders = fileTransferManager.submitFolderTransferSet(folderTransferSet);
            checkDownloadStatus(folderTransferSet,statusFolders,fileTransferProgressMeasurer);
        }

        return cloudFileMap;
    }

    /**
     * Builds the error from the set's exception and trims one trailing period before appending the
     * status. For example, the exception message "Access denied." with status FAILED gives
     * "Downloading files from the cloud did not complete. Access denied. Status: FAILED", rather
     * than a double period.
     */
    private void checkDownloadStatus(FileTransferSet fileTransferSet, FileTransferSet.Status status, Activity fileTransferProgressMeasurer) throws ServiceException {
        if (status != FileTransferSet.Status.DONE)
        {
            StringBuilder errorMessage = new StringBuilder("Downloading files from the cloud did not complete");
            if (fileTransferSet.getException() != null)
            {
                errorMessage.append(". ");
                errorMessage.append(fileTransferSet.getException().getMessage());

                if(errorMessage.charAt(errorMessage.length()-1) == '.')
                {
                    errorMessage.deleteCharAt(errorMessage.length()-1);
                }
            }

            // When the status is ABORTED the activity text is left as it was; any other failure
            // also shows the message on the activity before throwing.
            if(fileTransferProgressMeasurer != null && status != FileTransferSet.Status.ABORTED)
            {
                fileTransferProgressMeasurer.setCurrentActivity(errorMessage.toString());
            }

            throw new ServiceException(errorMessage.toString() + ". Status: " + status, fileTransferSet.getException());
        }
    }

    /**
     * Posts one line per downloaded URL, with user info stripped from the source through
     * ImportUtils; an empty result posts nothing, and a missing handler only logs a warning.
     */
    private static void logCloudDownloadResults(Map<ClcCloudFileUrl, File> cloudFileDownloadMap, MessageHandler messageHandler)
    {
        if(cloudFileDownloadMap == null || cloudFileDownloadMap.isEmpty()){
            return;
        }

        if(messageHandler == null)
        {
            LOGGER.warn("Unable to post status to the outputHandler as it was not set in the invocation.");
            return;
        }

        for(Map.Entry<ClcCloudFileUrl,File> result : cloudFileDownloadMap.entrySet())
        {
            String source = ImportUtils.getResourceWithoutUserInfo(result.getKey());
            String destination = result.getValue().getPath();
            messageHandler.postStatus("Downloaded file from: " + source + " to: " + destination);
        }
    }

    /**
     * Rebuilds parameter uniqueId value by value: a value that parses to a cloud URL becomes a new
     * ClcUrlBean with the same name and the canonical local path as its resource, while null,
     * unparseable and non-cloud values are copied unchanged in their original positions. The
     * freshly parsed URL is the lookup key, so every cloud URL in the parameter must equal a key
     * of cloudFileMap for a local file to be found.
     */
    private static void replaceCloudFileUrlsWithLocalFileUrls(Map<ClcCloudFileUrl, File> cloudFileMap, AlgoParameters internalParams, String uniqueId) throws ServiceException
    {
        HashMap<String, Parameter<?>> internalParamsAsMap = internalParams.asMap();

        Parameter<?> parameter = internalParamsAsMap.get(uniqueId);
        // Parameters not typed as ClcUrlBean are left untouched.
        if(ClcUrlBean.class.isAssignableFrom(parameter.getType()))
        {
            Parameter<ClcUrlBean> clcUrlBeanParameter = (Parameter<ClcUrlBean>)parameter;

            List<ClcUrlBean> currentValues = clcUrlBeanParameter.getValues();
            List<ClcUrlBean> newValues  = new ArrayList<>(currentValues.size());
            for(ClcUrlBean clcUrlBean : currentValues)
            {
                if(clcUrlBean != null)
                {
                    try
                    {
                        ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(clcUrlBean.getUrl());
                        if (clcUrl instanceof ClcCloudFileUrl)
                        {
                            try
                            {
                                File localFile = cloudFileMap.get(clcUrl);
                                final ClcLocalFileUrl localFileUrl = ClcUrlFactory.getLocalFileUrl(localFile.getCanonicalPath());
                                String resource = localFileUrl.getResource();
                                clcUrlBean = ParameterFactoryManager.getParameterFactory().createClcUrl(clcUrlBean.getName(), resource);
                            }catch(IOException e){
                                throw new ServiceException("Error during cloud file handling: It is not possible to get path for local file.", e);
                            }
                        }
                    }catch(InvalidClcUrlException e)
                    {
                        // Do nothing, the value in the parameter wasn't a valid ClcUrl
                    }
                }
                newValues.add(clcUrlBean);
            }

            // The parameter is replaced by a copy rather than changed in place, since the new
            // values are given to a freshly created parameter.
            internalParams.putClcUrl(uniqueId, cloneWithValues(clcUrlBeanParameter, newValues));
        }
    }

    /**
     * Carries over option, both descriptions, value definition and the mandatory flag, so only the
     * values differ from the original.
     */
    private static Parameter<ClcUrlBean> cloneWithValues(Parameter<ClcUrlBean> parameter, List<ClcUrlBean> values)
    {
        return ParameterFactoryManager.getParameterFactory().createClcUrlParameter(parameter.getOption(), parameter.getShortDescription(), parameter.getLongDescription(), parameter.getValueDefinition(), parameter.isMandatory(), values);
    }

    /**
     * A directory URL is accepted only with DIRECTORY_FOR_UPLOAD and a file URL only with
     * FILE_FOR_DOWNLOAD. Any other type, including null, makes both branches throw, because equals
     * against null is false.
     */
    private static void validateUrlType(ClcCloudFileUrl clcCloudFileUrl, CloudFileTransferWorkbenchHelper.CloudFileType cloudFileType) throws IllegalArgumentException
    {
        if(CloudFileProviderRegistry.isDirectory(clcCloudFileUrl))
        {
            if(!CloudFileTransferWorkbenchHelper.CloudFileType.DIRECTORY_FOR_UPLOAD.equals(cloudFileType))
            {
                throw new IllegalArgumentException("Error during cloud file handling: The clcCloudFileUrl (" + clcCloudFileUrl.getResource() + ") was expected to link to a file, but instead pointed to a directory. Did you accidently add a '/' at the end of the url?");
            }
        }
        else if(!CloudFileType.FILE_FOR_DOWNLOAD.equals(cloudFileType))
        {
            throw new IllegalArgumentException("Error during cloud file handling: The clcCloudFileUrl (" + clcCloudFileUrl.getResource() + ") was expected to link to a directory, but instead pointed to a file. Did you forget to add a '/' at the end of the url?");
        }
    }

    /**
     * Creates one new empty temporary directory per destination URL under the temp folder from
     * FileUtil. Unlike the download paths, these directories are not marked deleteOnExit.
     */
    private static Map<ClcCloudFileUrl, File> getCloudFileUploadMap(List<ClcCloudFileUrl> clcCloudFileUrlUploadList) throws ServiceException
    {
        Map<ClcCloudFileUrl, File> cloudFileUploadMap = new HashMap<>();
        try
        {
            File tempDir = FileUtil.getTempDir();
            for(ClcCloudFileUrl cloudFileUrl : clcCloudFileUrlUploadList)
            {
                File tempDirectory = Files.createTempDirectory(tempDir.toPath(), null).toFile();
                cloudFileUploadMap.put(cloudFileUrl,tempDirectory);
            }

            return cloudFileUploadMap;
        }
        catch(IOException e)
        {
            throw new ServiceException("An error occurred when trying to create temporary files.", e);
        }
    }

    /**
     * Posts one message per uploaded file, naming its cloud resource; both the handler and the
     * algorithm are needed for postStatus, so a missing one only logs a warning.
     */
    private static void logUploadResults(Map<String, String> resultMap, OutputHandler outputHandler, Algo algo)
    {
        if(outputHandler == null || algo == null)
        {
            LOGGER.warn("Unable to post status to the outputHandler as it was not set in the invocation.");
            return;
        }

        for(String destination : resultMap.values())
        {
            outputHandler.postStatus("Result have been exported to: " + destination, algo);
        }
    }

    @Override
    public FileTransferManager getFileTransferManager() throws ServiceException {
        // Passes getProviderConfiguration as a callback, so the manager reads the registry's
        // contents whenever it calls it rather than a copy taken here.
        return FileTransferManagerFactory.getInstance().createFileTransferManager(this::getProviderConfiguration);
    }

    /**
     * Protocols without a registered provider yield null.
     */
    private Object getProviderConfiguration(String protocol) {
        final CloudFileProviderConfigurationProvider configurationProvider = configurationProviders.get(protocol);
        return configurationProvider == null ? null : configurationProvider.getProviderConfiguration();
    }

}
