/*
 * Works out where an exported file should be written below a root output directory. The public
 * overloads reduce a WorkflowOutputPath to a file name and an optional sub-folder path. One
 * routine then builds the extension, sanitizes the base name and each folder name, creates missing
 * folders, and picks a name that does not yet exist on disk. The returned File is only a path; the
 * file itself is not created here.
 */
package com.zalvevio.api.clc.base.algo.export.destination;

import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class ExportDirectoryTools {

    public static File getDestinationFile(File rootOutputDirectory, WorkflowBaseTool.WorkflowOutputPath outputPath) throws IOException {
        return getDestinationFile(rootOutputDirectory, outputPath, null);
    }
    
    public static File getDestinationFile(File rootOutputDirectory, WorkflowBaseTool.WorkflowOutputPath outputPath, String additionalExtension) throws IOException {
        String filename = outputPath.getName();
        Optional<Path> optionalFolders = outputPath.getPath();
        return getDestinationFile(rootOutputDirectory, filename, optionalFolders, additionalExtension);
    }

    public static File getDestinationFile(File rootOutputDirectory, String fileName, Optional<Path> optionalFolders, String additionalExtension) throws IOException {
        // Find out if the filename already has an extension
        String baseName = FilenameUtils.removeExtension(fileName);
        String baseExtension = FilenameUtils.getExtension(fileName);
        
        // Build the final extension
        String extension;
        // Example: fileName "report.txt" with additionalExtension "zip" gives baseName "report"
        // and extension "txt.zip". With fileName "report" and "zip", the extension is just "zip".
        // A blank or null additionalExtension keeps "txt".
        if (StringUtils.isNotBlank(additionalExtension)) {
            if (baseExtension.isEmpty()) {
                extension = additionalExtension;
            } else {
                extension = baseExtension + "." + additionalExtension;
            }
        } else {
            extension = baseExtension;
        }
        
        String sanitizedBaseFileName = ContainerUtils.getLegalName(baseName, false);
        
        File saveToDirectory;
        if (optionalFolders.isPresent()) {
            Path rootPath = rootOutputDirectory.toPath();
            Path targetPath = rootPath;
            Path folders = optionalFolders.get();
            // Iterating a Path yields its name elements, so "a/b" adds two sanitized levels below
            // the root; a root component of the folder path is not included.
            for (Path folder : folders) {
                String folderName =  folder.toString();
                String sanitizedFolderName = ContainerUtils.getLegalName(folderName, false);
                targetPath = targetPath.resolve(sanitizedFolderName);
            }
            saveToDirectory = targetPath.toFile();
            // An existing entry at the target that is not a directory is rejected with an
            // IOException; a missing directory is created together with its parents.
            if (!saveToDirectory.exists()) {
                saveToDirectory.mkdirs();
            } else if (!saveToDirectory.isDirectory()){
                throw new IOException("Not a directory: " + saveToDirectory.getAbsolutePath());
            }
        } else {
            saveToDirectory = rootOutputDirectory;
        }
        
        File file = getFileWithNonDuplicateName(saveToDirectory, sanitizedBaseFileName, extension);
        return file;
    }

    private static File getFileWithNonDuplicateName(File saveToDirectory, String baseFileName, String extension) throws IOException {
        String partBeforeIncrementedNumber = baseFileName;
        String partAfterIncrementedNumber = "." + extension;
        
        File file = new File(saveToDirectory, partBeforeIncrementedNumber + partAfterIncrementedNumber);
        
        int i = 1;
        // Example: if "report.txt.zip" exists, this tries "report.1.txt.zip", then
        // "report.2.txt.zip", and so on. The counter is incremented after each candidate is built,
        // so building suffix 5000 pushes it past the limit and throws before that name is checked.
        while (file.exists()) {
            file = new File(saveToDirectory, partBeforeIncrementedNumber + "." + i + partAfterIncrementedNumber);
            i++;
            if (i > 5000) {
                throw new IOException("Failed to find a filename for " + baseFileName + ". Please remove some files before trying again.");
            }
        }

        return file;
    }
}
