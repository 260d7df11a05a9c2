/*
 * Uploads CLC objects and local files to a cloud storage folder, either by running the transfers
 * in this process or by having a CLC Server copy them there. Both paths first flatten their inputs
 * into LocalFileForUpload entries: exportObjects writes objects into the temporary directory and
 * getLocalFiles walks local folders, and both record the folder names above each file.
 * uploadLocally hands those entries to the FileTransferManager as one transfer set.
 * uploadViaServer instead sends them to a server upload folder, builds a SafeFileCopyRequest, and
 * waits for the server-side copy while relaying its progress. Both return the cloud URLs of the
 * uploaded files.
 */
package com.zalvevio.api.clc.base.transfer.cloud;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.ServerPersistenceModel;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.base.transfer.FileTransfer;
import com.zalvevio.api.clc.base.transfer.FileTransferManager;
import com.zalvevio.api.clc.base.transfer.FileTransferSet;
import com.zalvevio.api.clc.base.transfer.cloud.s3.SafeFileS3Facade;
import com.zalvevio.api.clc.commands.direct.model.cloud.CloudStorageOperationsApiDirect;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.clc.persistence.file.PackedFile;
import com.zalvevio.api.clc.persistence.file.PackedFileImpl;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.server.command.direct.DirectCommandFactory;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.AttachmentUploadConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.AttachmentUploadMode;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectories;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.direct.cloud.SafeFileCopyEntity;
import com.zalvevio.client.thin.model.direct.cloud.SafeFileCopyRequest;
import com.zalvevio.client.thin.model.direct.cloud.SafeFileCopyResponse;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.safefile.SafeFileCopyOption;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

/**
 * Responsible for uploading of local CLC objects and files to cloud storage,
 * either directly or via a CLC Server.
 * <p>
 * The main difference between {@link #uploadLocally(FileTransferManager)}
 * and
 * {@link #uploadViaServer(CLCServerFacade, FileTransferManager)} is if the
 * actual file upload is performed in the plugin or on the server. The former
 * avoids the additional step of uploading to the server.
 */
public class CloudUploader {

    /**
     * Share of the parent activity's progress given to the upload step; the export step gets the
     * other 0.1, so together they cover 1.0.
     */
    private static final double UPLOAD_PROGRESS_FRACTION = 0.9;
    private static final double EXPORT_PROGRESS_FRACTION = 0.1;

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, CloudUploader.class);

    /**
     * All five fields are set once by the constructor; uploadLocally deletes tempDir in its
     * finally block once it has finished.
     */
    private Collection<ClcObject> objects;
    private Collection<File> files;
    private ClcCloudFileUrl targetCloudFolder;
    private File tempDir;
    private Activity activity;

    public CloudUploader(Collection<ClcObject> objects, Collection<File> files, ClcCloudFileUrl targetCloudFolder,
            File deletableTempDir, Activity activity) {
        this.objects = objects;
        this.files = files;
        this.targetCloudFolder = targetCloudFolder;
        this.tempDir = deletableTempDir;
        this.activity = activity;
    }

    /**
     * Exports the objects, collects the local files with CLC MIME types filled in, then transfers
     * everything in one set. It returns the target URL of every file.
     */
    public List<ClcCloudFileUrl> uploadLocally(FileTransferManager transferManager) throws Exception {
        try {
            // An empty parent path places the exported objects directly under targetCloudFolder;
            // only their own folder structure is kept below it.
            List<LocalFileForUpload> filesToUpload = exportObjects(tempDir, objects, activity.getChildActivity(EXPORT_PROGRESS_FRACTION), List.of());
            List<LocalFileForUpload> localFilesForUpload = getLocalFiles(files, List.of(), true);
            filesToUpload.addAll(localFilesForUpload);
            return uploadLocalFiles(filesToUpload, transferManager, activity.getChildActivity(UPLOAD_PROGRESS_FRACTION));
        } finally {
            // Runs on success and on failure, so exported copies are removed even when the export
            // or the transfer throws.
            FileUtil.deleteDirectory(tempDir);
        }
    }

    /**
     * Objects already stored on the server go straight into the copy request by URL. All other
     * objects and files are exported or collected, uploaded to the server, and then added to the
     * same request.
     */
    public List<ClcCloudFileUrl> uploadViaServer(CLCServerFacade facade, FileTransferManager transferManager) throws Exception {
        List<ClcObject> localObjects = new ArrayList<>();
        List<ClcUrlParameter> serverObjects = new ArrayList<>();
        for (ClcObject object : objects) {
            // Server-persisted objects are not exported or uploaded; the server copies them from
            // their own object URL.
            if (object.getPersistenceModel() instanceof ServerPersistenceModel) {
                ClcObjectUrl objectUrl = ClcUrlFactory.getObjectUrl(object);
                serverObjects.add(new ClcUrlParameter(object.getName(), objectUrl.asString()));
            } else {
                localObjects.add(object);
            }
        }

        List<LocalFileForUpload> filesToUpload = exportObjects(tempDir, localObjects, activity.getChildActivity(EXPORT_PROGRESS_FRACTION), List.of());
        // The false flag skips reading .clc files for a MIME type, so entries on this path always
        // carry a null clcMimeType.
        List<LocalFileForUpload> localFilesForUpload = getLocalFiles(files, List.of(), false);
        filesToUpload.addAll(localFilesForUpload);
        // Throws before any copy request is built if the server does not allow uploads.
        List<UploadedServerFile> serverFiles = uploadLocalFilesToServer(filesToUpload, facade);

        // The destination folder in cloud storage
        SafeFileCopyRequest serverCopyRequest = new SafeFileCopyRequest();
        // Every server object is copied into this single folder, so their folder hierarchy is not
        // rebuilt in the cloud.
        ClcUrlParameter destinationUrl = new ClcUrlParameter(targetCloudFolder.getName(), targetCloudFolder.asString());
        List<SafeFileCopyEntity> serverCopyJobs = serverCopyRequest.getSafeFileCopyEntities();
        for (ClcUrlParameter clcServerObjectUrl: serverObjects) {
            // Server objects are queued with false as the third argument, while the uploaded files
            // below are queued with true.
            SafeFileCopyEntity copyEntity = new SafeFileCopyEntity(clcServerObjectUrl, destinationUrl, false);
            serverCopyJobs.add(copyEntity);
        }

        for (UploadedServerFile serverFile: serverFiles) {
            // Joins the original folder names into a relative path, e.g. ["proj","run1"] becomes
            // "proj/run1/" and an empty list becomes "".
            String path = serverFile.originFolderPath.stream().map(folderName -> folderName + "/")
                    .collect(Collectors.joining(""));
            // The target here is the subfolder only, without the file name, unlike getTargetFolder
            // on the local path.
            ClcCloudFileUrl targetCloudSubFolder = transferManager.addSuffixToClcCloudFileUrl(targetCloudFolder, path);
            ClcUrlParameter targetCloudSubFolderUrl = new ClcUrlParameter(targetCloudSubFolder.getName(),
                    targetCloudSubFolder.asString());

            SafeFileCopyEntity copyEntity = new SafeFileCopyEntity(serverFile.serverFileLocation, targetCloudSubFolderUrl,
                    true);
            serverCopyJobs.add(copyEntity);
        }
        return waitForServerUpload(serverCopyRequest, facade, activity.getChildActivity(UPLOAD_PROGRESS_FRACTION));
    }

    /**
     * Sends the whole request through one call on a server proxy, feeds its callbacks into the
     * given activity, and returns the destination file URLs from the response.
     */
    private List<ClcCloudFileUrl> waitForServerUpload(SafeFileCopyRequest serverCopyRequest, CLCServerFacade facade,
            Activity activity) throws ServiceException, InvalidClcUrlException {
        activity.setCurrentActivity("Waiting for CLC Server upload");
        CloudStorageOperationsApiDirect cloudOperations = DirectCommandFactory.createServerProxy(CloudStorageOperationsApiDirect.class, ApplicationContext.PLUGIN_CLASS_LOADER, facade);
        SafeFileCopyResponse serverResult = cloudOperations.safeFileCopy(serverCopyRequest, new DirectControllable() {
            @Override
            public void onProgress(Integer progress) {
                if (progress != null) {
                    // The server reports a whole percentage, so 45 becomes 0.45; a null report
                    // leaves the progress unchanged.
                    activity.setProgress(progress / 100.0);
                }
            }
            @Override
            public void onStatusDescription(String statusDescription) {
                String currentActivity = activity.getCurrentActivity();
                // Sets the description only when it differs from the current one, so repeated
                // identical status messages cause no extra updates.
                if (currentActivity == null || !currentActivity.equals(statusDescription)) {
                    activity.setCurrentActivity(statusDescription);
                }
            }
        });

        List<ClcCloudFileUrl> results = new ArrayList<>();
        // A single result that is not a cloud file URL aborts the method with
        // InvalidClcUrlException, and any URLs already collected are discarded.
        for (ClcUrlParameter uploadResult: serverResult.getDestinationFiles()) {
            ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(uploadResult.getClcUrl());
            if (clcUrl instanceof ClcCloudFileUrl cfu) {
                results.add(cfu);
            } else {
                throw new InvalidClcUrlException("The server upload returned a CLC URL of an unexpected type: " + uploadResult + ". Expected a ClcCloudFileUrl.");
            }
        }
        return results;
    }

    /**
     * Walks files and folders depth-first and returns one entry per non-hidden regular file. Each
     * entry holds the names of the folders between the given root and the file.
     */
    private static List<LocalFileForUpload> getLocalFiles(Collection<File> localFiles,
            List<String> parentFoldersNamePath, boolean addMimeType) {
        List<LocalFileForUpload> localFilesForUpload = new ArrayList<>();
        for (File file : localFiles) {
            if (file.isDirectory()) {
                // listFiles returns null when the directory cannot be read; such a folder is
                // skipped with no error, and an empty folder adds nothing.
                File[] folderFiles = file.listFiles();
                if (folderFiles != null) {
                    // A fresh copy per folder keeps sibling folders from sharing one path list;
                    // files in the same folder do share it.
                    List<String> parentPath = new ArrayList<>(parentFoldersNamePath);
                    parentPath.add(file.getName());
                    List<LocalFileForUpload> folderFilesForUpload = getLocalFiles(List.of(folderFiles), parentPath, addMimeType);
                    localFilesForUpload.addAll(folderFilesForUpload);
                }
            } else {
                // Skip hidden files such as .DS_Store
                if (!file.isHidden()) {
                    String clcMimeType = null;
                    // Opens the container only for .clc names and only when the flag is set; in
                    // every other case the MIME type stays null.
                    if (file.getName().endsWith(".clc") && addMimeType) {
                        try (PackedFile pf = PackedFileImpl.getPackedFile(file)) {
                            // The cast assumes the main object of a .clc container is a
                            // ClcObjectHolder.
                            ClcObjectHolder holder = (ClcObjectHolder) pf.readMainObject();
                            String clcType = holder.getTypeString();
                            String clcSubType = holder.getSubType();
                            clcMimeType = SafeFileS3Facade.generateClcMimeType(Optional.ofNullable(clcType),
                                    Optional.ofNullable(clcSubType));
                        } catch (ClassNotFoundException | IOException e) {
                            // If reading the CLC object fails we can just leave the CLC MIME type as null
                        }
                    }
                    localFilesForUpload.add(new LocalFileForUpload(file, clcMimeType, parentFoldersNamePath));
                }
            }
        }
        return localFilesForUpload;
    }

    /**
     * Nested data type to hold information about a local file ready for upload.
     */
    static final class LocalFileForUpload {
        /**
         * Location of the file to upload.
         */
        File file;
        /**
         * Optional CLC MIME type to indicate the type of CLC object this file
         * might contain.
         */
        String clcMimeType;

        /**
         * The name of the folders originally containing this file.
         */
        List<String> folderPath;

        /**
         * Keeps the folderPath list reference as given, without copying it.
         */
        public LocalFileForUpload(File file, String clcMimeType, List<String> folderPath) {
            this.file = file;
            this.clcMimeType = clcMimeType;
            this.folderPath = folderPath;
        }
    }

    /**
     * Takes the provided CLC objects and exports them to the provided deletable temporary dir. Returns the resulting
     * list of files.
     */
    static List<LocalFileForUpload> exportObjects(File tempDir, Collection<ClcObject> objectsToExport,
            Activity activity, List<String> parentFoldersNamePath) throws IOException, PersistenceException, InterruptedException {
        // Names taken within this call only, so uniqueness is enforced per folder level; the same
        // name may appear in different folders.
        List<String> objectNames = new ArrayList<>();
        List<LocalFileForUpload> exportedClcFiles = new ArrayList<>();
        for (ClcObject clcObject : objectsToExport) {
            // A folder is not exported itself; its children are loaded from its persistence
            // container and exported recursively, with the folder name added to their path.
            if (clcObject instanceof FolderObject fo) {
                List<ClcObject> folderObjects = new ArrayList<>();
                Iterator<PersistenceStructure> iterator = fo.getPersistenceContainer().list();
                while (iterator.hasNext()) {
                    PersistenceStructure ps = iterator.next();
                    folderObjects.add(ps.getObject());
                }
                List<String> parentPath = new ArrayList<>(parentFoldersNamePath);
                parentPath.add(fo.getName());
                // The same activity is passed down, so a subfolder's objects each take 1/size of
                // it, where size is the number of objects in that subfolder.
                List<LocalFileForUpload> exportedFolderFiles = exportObjects(tempDir, folderObjects, activity, parentPath);
                exportedClcFiles.addAll(exportedFolderFiles);

            } else {
                String clcMimeType;

                // Plain file objects get no CLC MIME type; every other object gets one built from
                // its holder's type and subtype, either of which may be null.
                if (clcObject instanceof FileObject) {
                    clcMimeType = null;
                } else {
                    ClcObjectHolder resultObjectHolder = clcObject.getObjectHolder();
                    String clcType = resultObjectHolder.getTypeString();
                    String clcSubType = resultObjectHolder.getSubType();
                    clcMimeType = SafeFileS3Facade.generateClcMimeType(Optional.ofNullable(clcType),
                            Optional.ofNullable(clcSubType));
                }

                // Each export gets its own subdirectory, so two objects that export to the same
                // file name cannot overwrite each other on disk.
                File subTempDir = FileUtil.getTempDir(tempDir.getAbsolutePath(), null);
                // Each object's export gets an equal share, e.g. 0.25 each for four objects; with
                // no objects the loop never runs, so the division is never reached.
                File exportedClcFile = ContainerUtils.export(clcObject, subTempDir, activity.getChildActivity(1.0 / objectsToExport.size()));
                String name = exportedClcFile.getName();
                String fileExtension = FilenameUtils.getExtension(name);
                String fileBaseName = FilenameUtils.getBaseName(name);
                // A second "reads.clc" at the same level becomes "reads-1.clc".
                String objectName = getUniqueName(fileBaseName, objectNames);
                String targetFileName = (objectName + "." + fileExtension);
                // When the unique name equals the exported name, source and target are the same
                // path and Files.move leaves the file in place.
                Path fileForUpload = Files.move(exportedClcFile.toPath(),
                        new File(subTempDir, targetFileName).toPath());
                exportedClcFiles.add(new LocalFileForUpload(fileForUpload.toFile(), clcMimeType, parentFoldersNamePath));
            }

        }
        // Marks the whole activity complete, including after a recursive call on a subfolder.
        activity.setProgress(1.0);
        return exportedClcFiles;
    }

    /**
     * Returns the suggestion, or the suggestion with the first free "-n" suffix, and records the
     * result in existingNames, so calling it twice with the same list never returns the same name.
     */
    private static String getUniqueName(String nameSuggestion, List<String> existingNames) {
        int nameIndex = 1;
        String uniqueName = nameSuggestion;
        // Tries "x", then "x-1", "x-2", and so on; if "x-1" is already taken the loop moves on to
        // "x-2".
        while (existingNames.contains(uniqueName)) {
            uniqueName = nameSuggestion + "-" + nameIndex;
            nameIndex++;
        }
        existingNames.add(uniqueName);
        return uniqueName;
    }

    /**
     * Nested data type to hold information about a file uploaded to the server.
     */
    private static final class UploadedServerFile {
        /**
         * Server-side location returned by the upload, used later as the source of the copy to the
         * cloud.
         */
        ClcUrlParameter serverFileLocation;

        /**
         * The name of the folders originally containing this file.
         */
        List<String> originFolderPath;

        public UploadedServerFile(ClcUrlParameter serverFileLocation, List<String> originFolderPath) {
            this.serverFileLocation = serverFileLocation;
            this.originFolderPath = originFolderPath;
        }
    }

    /**
     * Uploads each file as an attachment into its own new folder under the configured upload
     * location, and pairs each returned server location with the file's original folder path.
     */
    private List<UploadedServerFile> uploadLocalFilesToServer(List<LocalFileForUpload> filesToUpload, CLCServerFacade facade) throws Exception {
        SafeFileDirectories safeFileConfiguration = (SafeFileDirectories) facade.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_SAFE_FILES);
        AttachmentUploadConfiguration uploadConf = safeFileConfiguration.getUploadConfiguration();
        // Uploads proceed only when the server has an upload configuration with mode ENABLED; in
        // every other case the method falls through to the exception below.
        if (uploadConf != null && AttachmentUploadMode.ENABLED.equals(uploadConf.getUploadMode())) {
            activity.setCurrentActivity("Uploading to CLC Server");
            List<UploadedServerFile> serverUploadResult = new ArrayList<>();
            // The separator is "/" when this path contains one, and "\\" otherwise.
            String uploadSafeFileFolderPath = uploadConf.getUploadLocation().getConfiguredSafeDirectoryPath();

            // Guesstimating the path separator to use:
            String filePathSeparator = (uploadSafeFileFolderPath.contains("/")) ? "/" : "\\";

            for (LocalFileForUpload fileToUpload : filesToUpload) {
                // A new folder per file keeps files with equal names from colliding on the server.
                String uploadPath = createUniqueServerUploadPath(uploadSafeFileFolderPath, filePathSeparator);
                SafeFileLocation destinationFolder = new SafeFileLocation();
                destinationFolder.setPathname(uploadPath);
                ClcUrlParameterWithAttachment attachment = new ClcUrlParameterWithAttachment();
                attachment.dataHandler = new DataHandler(new FileDataSource(fileToUpload.file));
                attachment.setResourceName(fileToUpload.file.getName());
                LOGGER.info("Uploading local file: " + fileToUpload.file.getPath() + " (" + fileToUpload.file.length()  + " bytes)"
                        +  " to server path: " + uploadPath);
                ClcUrlParameter uploadedFile = facade.uploadToSafeFile(attachment, destinationFolder, SafeFileCopyOption.CANCEL_OPERATION);
                // The original folder path is carried along so uploadViaServer can rebuild the
                // folder structure under the cloud target.
                serverUploadResult.add(new UploadedServerFile(uploadedFile, fileToUpload.folderPath));
            }
            return serverUploadResult;
        }

        // Thrown when the configuration is null or upload mode is not ENABLED; no file has been
        // sent at that point.
        throw new Exception("Direct data transfer is not configured on the server which means that " +
                "file upload is not possible. This can be changed by the server administrator.");
    }

    private static String createUniqueServerUploadPath(String uploadSafeFileFolderPath, String filePathSeparator) {
        // For example "/data/upload" with "/" gives "/data/upload/.WB-upload-" followed by the
        // next id from PersistenceUtil.
        return uploadSafeFileFolderPath + filePathSeparator + ".WB-upload-" + PersistenceUtil.getNextId();
    }

    /**
     * Creates one upload transfer per file, submits them all as a single set, and blocks on its
     * status. The URLs are returned only if the whole set finishes as DONE.
     */
    private List<ClcCloudFileUrl> uploadLocalFiles(List<LocalFileForUpload> filesToUpload,
            FileTransferManager transferManager, Activity activity) throws Exception {
        activity.setCurrentActivity("Uploading to " + targetCloudFolder.getName());
        List<FileTransfer> fileTransfers = new ArrayList<>();
        List<ClcCloudFileUrl> results = new ArrayList<>();
        for (LocalFileForUpload fileToUpload : filesToUpload) {
            File localFile = fileToUpload.file;
            String clcMimeType = fileToUpload.clcMimeType;
            // The target URL includes the original folder path and the file name, so the local
            // structure is recreated in the cloud.
            ClcCloudFileUrl uploadTargetUrl = getTargetFolder(transferManager, targetCloudFolder,
                    fileToUpload.folderPath, localFile.getName());
            FileTransfer transfer = transferManager.createFileTransfer(FileTransfer.Direction.UPLOAD, localFile,
                    uploadTargetUrl, clcMimeType);
            fileTransfers.add(transfer);
            // URLs are collected before any transfer runs, so they are returned only through the
            // DONE branch below.
            results.add(uploadTargetUrl);
        }
        FileTransferSet fileTransferSet = transferManager.createFileTransferSet(fileTransfers, true, activity);
        FileTransferSet.Status status = transferManager.submitFileTransferSet(fileTransferSet);
        if (status == FileTransferSet.Status.DONE) {
            activity.setCurrentActivity("Upload to " + targetCloudFolder.getName() + " done");
        } else {
            // Any status other than DONE rethrows the exception stored in the transfer set.
            throw fileTransferSet.getException();
        }
        // Return the URLs of the files we have uploaded
        return results;
    }

    /**
     * Appends the folder path and the file name to the parent URL, e.g. ["proj","run1"] and
     * "a.clc" give the suffix "proj/run1/a.clc".
     */
    private static ClcCloudFileUrl getTargetFolder(FileTransferManager transferManager,
            ClcCloudFileUrl targetParentFolder, List<String> folderPath, String fileName) {
        String path = folderPath.stream().map(folderName -> folderName + "/").collect(Collectors.joining(""));
        return transferManager.addSuffixToClcCloudFileUrl(targetParentFolder, path + fileName);
    }
}
