package com.zalvevio.server.command.cloud;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.transfer.FileTransfer;
import com.zalvevio.api.base.transfer.FileTransferFactoryManagerServer;
import com.zalvevio.api.base.transfer.FileTransferManager;
import com.zalvevio.api.base.transfer.FileTransferSet;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.AttachmentUploadMode;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandExportAlgoOutput;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.command.algo.ServerAlgoOutputHandler;
import com.zalvevio.server.managers.AttachmentManager;
import com.zalvevio.server.managers.SafeFileManager;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Handles download of cloud files to local (server) disk, and upload of result files to cloud.
 */
public class CloudFileTransferServerHelper {
    private final Logger logger = ClcLogger.getLogger(ClcLogger.Algo, CloudFileTransferServerHelper.class);
    private  FileTransferManager fileTransferManager;
    private Algo algo;
    private CLCServerApplicationSession session;
    /**
     * Set by prepareUpload, mapping each cloud upload url to its local results directory. It stays
     * null when no upload is needed.
     */
    private Map<ClcCloudFileUrl, File> uploadDirectories;
    /**
     * Set by downloadCloudFilesToLocalFiles, mapping each cloud url to its local file.
     * deleteTemporaryServerFiles and logCloudDownloadResults read it.
     */
    private Map<ClcCloudFileUrl, File> downloadFiles;
    private Activity uploadActivity;

    /**
     * Tells collectCloudFileUrls which kind of cloud url the current phase accepts. Finding the
     * other kind is an error.
     */
    public enum CloudFileType {
        FILE_FOR_DOWNLOAD,
        DIRECTORY_FOR_UPLOAD
    }

    /**
     * The helper keeps the state of one algorithm run, from download through upload and cleanup.
     */
    public CloudFileTransferServerHelper(Algo algo, CLCServerApplicationSession session) {
        this.algo = algo;
        this.session = session;
    }

    /**
     * Replaces cloud urls on disc with local files and downloads them before parameters are passed to the algorithm. Cloud downloads
     * are done with a {@link FileTransferSet}. This allows the plugin to be cancelled while files are being transferred.
     * @param algoParametersCopy the parameters needed to run the algorithm
     * @param activity the activity managing this process
     * @return true if urls were found in parameters
     */
    public boolean downloadAndReplaceCloudFileUrls(AlgoParameters algoParametersCopy, Activity activity)
            throws ServiceException, InterruptedException {
        // collectCloudFileUrls throws if any cloud url in the parameters is a directory. This step
        // must therefore replace the file urls before prepareUpload runs on the same parameters,
        // and prepareUpload in turn throws if any file url is still present.
        List<ClcCloudFileUrl> cloudFileUrls = collectCloudFileUrls(algoParametersCopy, CloudFileType.FILE_FOR_DOWNLOAD);
        if (cloudFileUrls.size() > 0) {
            // 2) download files to server
            Activity childActivity = activity.getChildActivity(0.5);
            childActivity.setCurrentActivity("Downloading files from the cloud...");
            downloadCloudFilesToLocalFiles(cloudFileUrls, childActivity);

            // 3) replace cloud urls with local file urls (in parameters)
            replaceUrlsWithLocalFiles(downloadFiles, algoParametersCopy);
            childActivity.setCurrentActivity("Download of files from the cloud is complete.");
            return true;
        }
        return false;
    }

    public Map<ClcCloudFileUrl, File> downloadCloudFilesToLocalFiles(List<ClcCloudFileUrl> clcCloudFileUrls, Activity activity)
            throws ServiceException, InterruptedException {
        initFileTransferManager();
        // The field is overwritten, so only the directories from the latest call are removed by
        // deleteTemporaryServerFiles.
        downloadFiles = createDownloadTempDirectories(session, clcCloudFileUrls);
        submitDownloadTransfers(activity);
        return downloadFiles;
    }

    /**
     * Removes downloaded data from the safe directory: each downloaded file and the temporary
     * directory that directly holds it.
     */
    public void deleteTemporaryServerFiles() {
        // Using the information found in downloadFiles to remove all downloaded information.
        if (downloadFiles != null) {
            try {
                for (File outerTempFolder: downloadFiles.values()) {
                    File innerTempFolder = outerTempFolder.getParentFile();
                    // outerTempFolder is the downloaded file itself, and its parent is the per-url
                    // temporary directory. The file must go first, because deleteIfExists throws
                    // on a non-empty directory. One failure ends the loop, so later entries are
                    // left on disk.
                    Files.deleteIfExists(outerTempFolder.toPath());
                    Files.deleteIfExists(innerTempFolder.toPath());
                }
            } catch (Exception e) {
                logger.warn("Temporary files created when data was downloaded from the cloud could not be deleted", e);
            }
        }
    }

    /**
     * Replaces cloud urls on disk with local files that are created to store the results.
     * @param algoParametersCopy the parameters needed to run the algorithm
     * @param activity the activity managing this process
     * @return true if urls were found in parameters
     * @throws ServiceException
     */
    public boolean prepareUpload(AlgoParameters algoParametersCopy, Activity activity) throws ServiceException {
        // initial check to only do this if needed
        List<ClcCloudFileUrl> cloudFileUrls = collectCloudFileUrls(algoParametersCopy, CloudFileType.DIRECTORY_FOR_UPLOAD);

        try {
            if (cloudFileUrls.size() > 0) {
                initFileTransferManager();
                // uploadActivity and fileTransferManager are set here and read later by
                // uploadResultsToCloud, so prepareUpload must run before that method.
                uploadActivity = activity.getChildActivity(0.5);
                uploadDirectories = createUploadTempDirectories(cloudFileUrls, session);
                // The algorithm writes its results into these local directories.
                // uploadResultsToCloud later sends their contents to the original cloud urls.
                replaceUrlsWithLocalFiles(uploadDirectories, algoParametersCopy);
                return true;
            }
            return false;
        } catch (ServiceException e) {
            throw passThrough(e);
        }
    }

    /**
     * Uploads results to a cloud resource and deletes the temporary upload directories afterwards.
     * Method will use UUIDs to ensure that files and folders with equal names do not overwrite each other.
     * @param outputHandler of the algorithm to post messages about the path the files were uploaded to a client.
     * @param holder holding an export algorithm to presenting paths to files that are uploaded.
     * @throws ServiceException - of any sort.
     * @throws InterruptedException if the thread is interrupted.
     */
    public void uploadResultsToCloud(ServerAlgoOutputHandler outputHandler, CLCServerProcessHolder holder)
            throws ServiceException, InterruptedException {
        // Nothing to do when prepareUpload found no upload urls or was never called.
        if ((uploadDirectories == null) || (uploadDirectories.size() <= 0)) {
            return;
        }

        FileTransfer.Direction direction = FileTransfer.Direction.UPLOAD;
        List <FileTransfer> fileTransfers = new ArrayList<>();
        Map<String, String> uploadedFilePaths = new HashMap<>();

        // UUID are used to make two invocations of the algo to not overwrite each others outputs
        for (Map.Entry<ClcCloudFileUrl, File> entry : uploadDirectories.entrySet()) {
            File sourceDir = entry.getValue();
            File[] filesInFolder = sourceDir.listFiles();
            // Example: a single file "my result.txt" gives "my_result.txt_<uuid>/", provided
            // removeIllegalCharacters leaves it unchanged. Several files, or none, use the
            // algorithm name instead. The trailing "/" makes the appended suffix a folder.
            String remoteFolderName = buildRemoteFolderName(filesInFolder, algo);

            // Each upload target gets its own random folder, so two runs writing to the same cloud
            // url do not overwrite each other's results.
            ClcCloudFileUrl updatedClcCloudFileUrl =
                    fileTransferManager.addSuffixToClcCloudFileUrl(entry.getKey(), remoteFolderName);

            collectUploadTransfers(direction, fileTransfers, uploadedFilePaths, updatedClcCloudFileUrl,
                    sourceDir, filesInFolder);
        }

        // use a transferset to enable interrupting while files are moved to the cloud
        FileTransferSet set = fileTransferManager.createFileTransferSet(fileTransfers, true, uploadActivity);
        try {
            FileTransferSet.Status status = fileTransferManager.submitFileTransferSet(set);

            if (status == FileTransferSet.Status.DONE) {
                // Both steps must run before the finally block deletes the temporary upload
                // directories. replaceResultPaths compares paths with Files.isSameFile, which
                // needs the local files to still exist.
                postResultStatus(uploadedFilePaths, outputHandler, algo);
                //update result parameter values
                replaceResultPaths(holder, uploadedFilePaths);
            } else {
                // Any status other than DONE fails the upload, with the set's exception as the
                // cause. The finally block still removes the local results.
                Exception tse = set.getException();
                throw new ServiceException("Uploading files to the cloud did not complete. Status: " + status, tse);
            }
        } finally {
            // deletes the temporary upload directories and everything in them
            for (File f : uploadDirectories.values()) {
                try {
                    if (f.listFiles() != null) {
                        // Reverse order visits children before their parents, so each directory is
                        // already empty when File.delete reaches it. File.delete does not remove a
                        // non-empty directory. listFiles returns null when f is missing or not a
                        // directory, so those entries are skipped.
                        Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                    }
                } catch (IOException e) {
                    logger.warn("Unable to delete temporary files at {}", f.getPath(), e);
                }
            }
        }
    }

    /**
     * Updates the serverCommandExportAlgoOutput with the new Urls. It ensures that the output is now the uploaded data, not consumable
     * temporary data.
     * @param holder whose process output holds paths to temporary files
     * @param uploadedFilePaths containing the paths to export all result files.
     */
    private void replaceResultPaths(CLCServerProcessHolder holder, Map<String, String> uploadedFilePaths) {
        ServerCommandOutput serverCommandOutput = holder.getProcessOutput();
        if (serverCommandOutput instanceof ServerCommandExportAlgoOutput) {
            ServerCommandExportAlgoOutput serverCommandExportAlgoOutput = (ServerCommandExportAlgoOutput) serverCommandOutput;

            List<ServerAlgoChannelOutput> serverAlgoOutputChannels = serverCommandExportAlgoOutput.getServerAlgoOutputChannels();
            for (ServerAlgoChannelOutput serverAlgoChannelOutput : serverAlgoOutputChannels) {
                List<ClcUrlParameter> channelOutputObjectReferences =
                        (List<ClcUrlParameter>) (List) serverAlgoChannelOutput.getChannelOutputObjectReferences();
                for (ClcUrlParameter clcUrlParameter : channelOutputObjectReferences) {
                    // Reference could be the url of an empty CLCObject.
                    ClcUrl inputClcUrl;
                    try {
                        // References that do not parse, such as empty CLCObjects, are left
                        // unchanged.
                        inputClcUrl = ClcUrlFactory.createClcUrl(clcUrlParameter.getClcUrl());
                    } catch (InvalidClcUrlException e) {
                        // Do not replace URI string for CLCObjects.
                        continue;
                    }
                    // Only local file references can be uploaded results, so only these are
                    // compared.
                    if (inputClcUrl instanceof ClcFileUrl) {
                        ClcFileUrl inputClcFileUrl = (ClcFileUrl) inputClcUrl;
                        Path pathOrURI = FileSystems.getDefault().getPath(inputClcFileUrl.getResource());

                        for (String originalPath : uploadedFilePaths.keySet()) {
                            Path originalPathOrURI = FileSystems.getDefault().getPath(originalPath);

                            try {
                                // isSameFile matches different spellings of the same file, such as
                                // relative paths or links, where a string compare would not. It
                                // throws IOException if either file is missing, and that case is
                                // only logged.
                                if (Files.isSameFile(pathOrURI, originalPathOrURI)) {
                                    String newRemoteFileUrl = uploadedFilePaths.get(originalPath);
                                    ClcCloudFileUrl clcCloudFileUrl = ClcUrlFactory.getCloudFileUrl(newRemoteFileUrl);
                                    clcUrlParameter.setClcUrl(clcCloudFileUrl.asString());
                                }
                            }
                            catch (IOException e) {
                                logger.warn("Unable to compare paths of result files, so result may still point to a temporary file.", e);
                            }
                        }
                    }
                }
            }
        }
    }

    private static String buildRemoteFolderName(File[] filesInFolder, Algo algo) {
        String UUID = java.util.UUID.randomUUID().toString();
        String folderName;

        if (filesInFolder.length == 1) {
            folderName = FileUtil.removeIllegalCharacters(filesInFolder[0].getName());
            folderName = folderName.replaceAll("\\s", "_");
            folderName = folderName + "_" + UUID + "/";
        } else {
            folderName = FileUtil.removeIllegalCharacters(algo.getName());
            folderName = folderName.replaceAll("\\s", "_");
            folderName = folderName + "_" + UUID + "/";
        }
        return folderName;
    }

    private void collectUploadTransfers(FileTransfer.Direction direction, List<FileTransfer> fileTransfers, Map<String, String> uploadedFilePaths,
                                         ClcCloudFileUrl clcCloudFileUrl, File sourceDir, File[] filesInFolder) {
        // listFiles returns null when sourceDir is not a readable directory. Nothing is queued for
        // it, and a warning is logged.
        if (filesInFolder == null) {
            logger.warn("No files found in {} for upload to the cloud.", sourceDir);
            return;
        }
        for (File f : filesInFolder) {
            if (f.isDirectory()) {
                File[] fileInSubDir = f.listFiles();
                ClcCloudFileUrl updatedClcCloudFileUrl =
                        fileTransferManager.addSuffixToClcCloudFileUrl(clcCloudFileUrl, f.getName() + "/");
                collectUploadTransfers(direction, fileTransfers, uploadedFilePaths,
                        updatedClcCloudFileUrl, f, fileInSubDir);
            } else {
                String name = f.getName();
                ClcCloudFileUrl child = fileTransferManager.addSuffixToClcCloudFileUrl(clcCloudFileUrl, name);
                fileTransfers.add(fileTransferManager.createFileTransfer(direction, f, child));

                //Map of the files uploaded from the server to its path as a string.
                //The String path is used to identify the correct output parameter to update.
                uploadedFilePaths.put(f.getPath(), child.getResource());
            }
        }
    }

    /**
     * posts Cloud download status to outputhandler
     */
    public void logCloudDownloadResults(ServerAlgoOutputHandler outputHandler) {
        // only do checks if needed
        if ((downloadFiles == null) || (downloadFiles.isEmpty())) {
            // Nothing was downloaded, so there is nothing to report.
            return;
        }
        // Check that the output handler or the algo is not null.
        if ((outputHandler == null) || (algo == null)) {
            // Without a handler or algorithm, status cannot be posted, so it is logged instead.
            logger.warn("Unable to post status to the outputHandler as it was not set in the invocation.");
            return;
        }

        for (Map.Entry<ClcCloudFileUrl, File> entry : downloadFiles.entrySet()) {
            String sourceFileUrls = entry.getKey().getResource();
            File localFile = entry.getValue();
            String destinationPath = localFile.getPath();
            outputHandler.postStatus("Downloaded file from: " + sourceFileUrls + " to: " + destinationPath, algo);
        }
    }

    private void initFileTransferManager() throws ServiceException {
        // Fetched per session, and again by each phase that needs it.
        fileTransferManager = FileTransferFactoryManagerServer.getFileTransferFactory().getFileTransferManager(session);
    }

    /**
     * Get a list of all cloud file urls of the type requested. Each parameter may contain multiple urls in case of multivalued
     * parameters, but only separate urls are added to the list.
     *
     * @param algoParameters from which clc cloud file urls should be found.
     * @param cloudFileType of clcCloudFileUrls that need to be found.
     * @return List of all the request type of cloud files parameters.
     * @throws ServiceException of any sort.
     */
    private List<ClcCloudFileUrl> collectCloudFileUrls(AlgoParameters algoParameters, CloudFileType cloudFileType) throws ServiceException {
        HashMap<String, ? extends Parameter> parameterHashMap = algoParameters.asMap();
        List<ClcCloudFileUrl> allCloudFileUrls = new ArrayList<>();

        //Go through all parameters and find the cloud urls that need processing.
        for (Parameter parameter : parameterHashMap.values()) {
            //Only do class-lookup for ClcUrl parameters.
            Class<?> type = parameter.getType();
            // Checking the declared type first means url parsing is only attempted on ClcUrl
            // parameters.
            if (!ClcUrlBean.class.isAssignableFrom(type)) {
                continue;
            }

            List<?> values = parameter.getValues();
            for (Object value : values) {
                // This check also skips null values.
                if (value instanceof ClcUrlBean) {
                    ClcUrlBean urlBean = (ClcUrlBean) value;
                    ClcUrl clcUrl;
                    try {
                        // Urls that do not parse, such as CLCObject references, are not cloud
                        // files and are left out.
                        clcUrl = ClcUrlFactory.createClcUrl(urlBean.getUrl());
                        // Do not post-process CLCObjects.
                    } catch (InvalidClcUrlException e) {
                        continue;
                    }
                    if (clcUrl instanceof ClcCloudFileUrl) {
                        ClcCloudFileUrl clcCloudFileUrl = (ClcCloudFileUrl) clcUrl;
                        // A single url of the wrong type aborts the whole collection with a
                        // ServiceException.
                        checkCloudFileType(clcCloudFileUrl, cloudFileType);
                        allCloudFileUrls.add(clcCloudFileUrl);
                    }
                }
            }
        }
        return allCloudFileUrls;
    }

    private void checkCloudFileType(ClcCloudFileUrl clcCloudFileUrl, CloudFileType cloudFileType) throws ServiceException {
        try {
            // Whether a url is a directory comes from the url itself, as the messages below
            // suggest: a trailing '/' marks a directory.
            if (clcCloudFileUrl.getResource().endsWith("/")) {
                if (!CloudFileType.DIRECTORY_FOR_UPLOAD.equals(cloudFileType)) {
                    throw new ServiceException("Error during cloud file handling: The clcCloudFileUrl (" + clcCloudFileUrl.getResource() +
                            ") was expected to link to a file, but instead pointed to a directory. Did you accidently add a '/' at the end of the url?");
                }
            } else {
                if (!CloudFileType.FILE_FOR_DOWNLOAD.equals(cloudFileType)) {
                    throw new ServiceException("Error during cloud file handling: The clcCloudFileUrl (" + clcCloudFileUrl.getResource() +
                            ") was expected to link to a directory, but instead pointed to a file. Did you forget to add a '/' at the end of the url?");
                }
            }
        } catch (ServiceException e) {
            throw passThrough(e);
        }
    }

    /**
     * Creates a mapping between {@link ClcCloudFileUrl}s and the temporary directories where temporary files will later be downloaded.
     * Obviously the created temporary directories and downloaded files must be explicitly deleted by the other code in this
     * plugin later on, when these files are no longer needed.
     *
     * @param session the session for the currently running algo
     * @param clcCloudFileUrls from which clcCloudFileUrls needs to be downloaded.
     * @return mapping between {@link ClcCloudFileUrl}s and the corresponding temporary directories created for the algo
     * @throws ServiceException
     */
    private Map<ClcCloudFileUrl, File> createDownloadTempDirectories (CLCServerApplicationSession session,
                                                                      List<ClcCloudFileUrl> clcCloudFileUrls)
            throws ServiceException {
        Map<ClcCloudFileUrl, File> filesToDownloadToLocal = new HashMap<>();

        AttachmentManager attachmentManager = AttachmentManager.getInstance();
        AttachmentUploadMode uploadMode = attachmentManager.getUploadMode();
        // Only ENABLED lets the transfer go ahead, and any other mode, including ones added later,
        // throws.
        switch (uploadMode) {
            case DISABLED:
                throw new ServiceException("Unable to download files from the cloud. Direct data transfer from client systems has been disabled in the CLC Server configuration. Please talk to your system administrator.");
            case ENABLED:
                break;
            default:
                throw new ServiceException("Unknown configuration of direct data transfer from client systems  found in the CLC Server configuration: " + uploadMode + ". Please talk to your system administrator.");
        }

        // rather than creating a new safe file directory, we use the configured path provided in the admin menu.
        String configuredSafeDirectoryPath = attachmentManager.getAttachmentSafeFileDirectory().getConfiguredSafeDirectoryPath();

        // The configured directory is checked before any temporary directory is created under
        // it.
        if (!SafeFileManager.getInstance().isInASafeFilesDirectory(configuredSafeDirectoryPath, session)) {
            throw new ServiceException("Files from the cloud could not be downloaded because the location " +
                    configuredSafeDirectoryPath + " is not accessible at this time. Please talk to your server administrator.");
        }

        // create temp dirs (thus we don't have to worry about overwriting any files) that we can download cloud url file lists to
        Path safeAttachmentPath = Paths.get(configuredSafeDirectoryPath);
        try {
            for (ClcCloudFileUrl clcCloudFileUrl : clcCloudFileUrls) {
                String downloadFileName = FileUtil.removeIllegalCharacters(clcCloudFileUrl.getName());
                // Each url gets its own new directory, so two cloud files with the same name
                // cannot collide. The file inside it is not created here; the download writes it.
                Path fileOnServerPath = Files.createTempDirectory(safeAttachmentPath, null);
                File fileOnDisk = new File(fileOnServerPath.toFile(), downloadFileName);
                filesToDownloadToLocal.put(clcCloudFileUrl, fileOnDisk);
            }
        } catch (IOException e) {
            throw new ServiceException("Unable to create a new temporary directory at " + safeAttachmentPath, e);
        }
        return filesToDownloadToLocal;
    }


    /** Replaces urls so that the parameters point to a local path for the algorithm input/outputs:
     * each cloud url is replaced by a server file url of its local file.
     *
     * @param urlToFile mapping between existing cloud urls and the representation of future files
     * @param algoParameters to be updated with new clc urls.
     * @throws ServiceException when the server cannot get the path of a local file
     */
    private void replaceUrlsWithLocalFiles(Map<ClcCloudFileUrl, File> urlToFile, AlgoParameters algoParameters)
            throws ServiceException {
        for (Parameter parameter : algoParameters.asMap().values()) {
            //Only do class-lookup for ClcUrl parameters.
            Class<?> type = parameter.getType();
            if (!ClcUrlBean.class.isAssignableFrom(type)) {
                continue;
            }

            List<ClcUrlBean> oldValues = (List<ClcUrlBean>) parameter.getValues();
            List<ClcUrlBean> newValues = new ArrayList<>(oldValues.size());

            for (ClcUrlBean oldClcUrlBean : oldValues) {
                // Null beans and non-cloud urls are kept as they are, in their original position.
                ClcUrlBean updatedValue = oldClcUrlBean;
                if (oldClcUrlBean != null) {
                    ClcUrl oldClcUrl;
                    try {
                        oldClcUrl = ClcUrlFactory.createClcUrl(oldClcUrlBean.getUrl());
                        // Do not post-process CLCObjects.
                    } catch (InvalidClcUrlException e) {
                        continue;
                    }
                    if (oldClcUrl instanceof ClcCloudFileUrl) {
                        try {
                            // Every cloud url reaching this point is a key of urlToFile, because
                            // both come from collectCloudFileUrls on these parameters and that
                            // method rejects urls of the other type. The lookup relies on
                            // ClcCloudFileUrl equality, because oldClcUrl is freshly parsed.
                            ClcServerFileUrl newClcFileUrl = ClcUrlFactory.getServerFileUrl(urlToFile.get(oldClcUrl).getCanonicalPath());
                            // The new bean keeps the cloud url's name, while its uri now points to
                            // the local file.
                            String name = ((ClcCloudFileUrl) oldClcUrl).getName();
                            String uri = newClcFileUrl.getResource();
                            updatedValue = ParameterFactoryManager.getParameterFactory().createClcUrl(name, uri);
                        } catch (IOException e) {
                            throw new ServiceException("Error during cloud file handling: It is not possible to get path for local file.", e);
                        }
                    }
                }
                newValues.add(updatedValue);
            }
            // The whole value list is replaced, because the beans are rebuilt rather than changed
            // in place.
            parameter.setValues(newValues);
        }
    }


    private void submitDownloadTransfers(Activity activity) throws InterruptedException, ServiceException {
        FileTransfer.Direction direction = FileTransfer.Direction.DOWNLOAD;
        List<FileTransfer> fileTransfers = new ArrayList<>();
        for (Map.Entry<ClcCloudFileUrl, File> entry : downloadFiles.entrySet()) {
            File destinationPath = entry.getValue();
            ClcCloudFileUrl sourceFile = entry.getKey();
            fileTransfers.add(fileTransferManager.createFileTransfer(direction, destinationPath, sourceFile));
        }
        FileTransferSet set = fileTransferManager.createFileTransferSet(fileTransfers, true, activity);
        FileTransferSet.Status status = fileTransferManager.submitFileTransferSet(set);

        // Any status other than DONE aborts the run before the parameters are rewritten to point
        // at the partly downloaded files.
        if (status != FileTransferSet.Status.DONE) {
            Exception tse = set.getException();
            throw new ServiceException("Download of files from the cloud did not complete. Status: " + status, tse);
        }
    }

    /** Creates a mapping between {@link ClcCloudFileUrl}s and the temporary directories where files will later be uploaded.
     * Obviously the created temporary directories and uploaded files must be explicitly deleted by the other code in this
     * plugin later on, when these files are no longer needed.
     *
     * @param cloudFileUrls from which clc urls a temp directory will be created for uploading.
     * @param session the session for the currently running algo
     * @return mapping between {@link ClcCloudFileUrl}s and the corresponding temporary directories created for the algo
     * @throws ServiceException wrapping an IOException, or because safe directory is off/inaccessible.
     */
    private Map<ClcCloudFileUrl, File> createUploadTempDirectories(List<ClcCloudFileUrl> cloudFileUrls, CLCServerApplicationSession session)
            throws ServiceException {
        Map<ClcCloudFileUrl, File> destDirsMap = new HashMap<>();

        AttachmentManager attachmentManager = AttachmentManager.getInstance();
        AttachmentUploadMode uploadMode = attachmentManager.getUploadMode();
        switch (uploadMode) {
            case DISABLED:
                throw new ServiceException("Unable to upload results to the cloud. Direct data transfer from client systems has been disabled in the CLC Server configuration. Please talk to your system administrator.");
            case ENABLED:
                break;
            default:
                throw new ServiceException("Unknown configuration of direct data transfer from client systems  found in the CLC Server configuration: " + uploadMode + ". Please talk to your system administrator.");
        }

		// rather than creating a new safe file directory, we use the configured path provided in the admin menu.
        String configuredSafeDirectoryPath = attachmentManager.getAttachmentSafeFileDirectory().getConfiguredSafeDirectoryPath();

        if (!SafeFileManager.getInstance().isInASafeFilesDirectory(configuredSafeDirectoryPath, session)) {
            throw new ServiceException("The location " + configuredSafeDirectoryPath + " is not accessible at this time. Please talk to your server administrator.");
        }

        Path safeAttachmentPath = Paths.get(configuredSafeDirectoryPath);

        // create temp dirs (thus we don't have to worry about overwriting any files) that the results can be written to
        try {
            for (ClcCloudFileUrl clcCloudFileUrl : cloudFileUrls) {
                String uploadFileName = FileUtil.removeIllegalCharacters(clcCloudFileUrl.getName());
                // The sanitized name is only a prefix. Files.createTempDirectory adds a unique
                // part, so equal names still give distinct directories.
                File tempDir = Files.createTempDirectory(safeAttachmentPath, uploadFileName).toFile();
                destDirsMap.put(clcCloudFileUrl, tempDir);
            }
        } catch (IOException e) {
            throw new ServiceException("Unable to create a new temporary directory at " + safeAttachmentPath, e);
        }
        return destDirsMap;
    }



    /** Posts the location of each exported result to the output handler.
     *
     * @param uploadedFilePaths a Map of the files uploaded from the server to its path as a string or URI if it is a CLC Object.
     * @param outputHandler connected to the algo where status is requested to be posted.
     * @param algo which status request is asked.
     */
    private void postResultStatus(Map<String, String> uploadedFilePaths, ServerAlgoOutputHandler outputHandler, Algo algo) {
        // Check that the output handler or the algo is not null.
        if ((outputHandler == null) || (algo == null)) {
            // Same guard as for downloads: without a handler or algorithm, nothing is posted.
            logger.warn("Unable to post status to the outputHandler as it was not set in the invocation.");
            return;
        }
        // Post each exported result location
        for (String remoteFilePath : uploadedFilePaths.values()) {
            outputHandler.postStatus("Result have been exported to: " + remoteFilePath, algo);
        }
    }

    /**
     * Rethrows the given exception unchanged, without it having to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException passThrough(Throwable e) throws T {
        // Rethrows e unchanged, even when it is a checked exception the caller does not declare,
        // because the cast to T is erased at runtime. The RuntimeException return type only lets
        // callers write "throw passThrough(e)", so the compiler sees that branch end. This method
        // never returns normally.
        throw (T) e;
    }
}
