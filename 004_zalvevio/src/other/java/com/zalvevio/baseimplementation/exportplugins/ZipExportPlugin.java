/*
 * Exports the selection into a zip archive in three steps. Each object is written into a temporary
 * directory with ContainerUtils, the produced files are indexed, and the directory tree is then
 * zipped into the target stream. Progress is split evenly between exporting and zipping. The
 * temporary directory's contents are deleted in a finally block whether the export succeeds or
 * fails. getParameters stores the parameter object that exportObjectToDir passes to the indexing
 * helpers, so it is expected to run before doExport.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ClcExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileActivityManager;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;

public class ZipExportPlugin extends ExportPlugin {
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "ZipExportPlugin");

    private ClcExportAlgoParameters exportParameters = null;

    @Override
    public boolean canExport(Class<?>[] outputClasses) {
        // Every type is accepted.
        return true;
    }

    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] { "zip" }, "Zip file (.zip)");
    }
    
    /** {@inheritDoc} */
    @Override
    public ExportAlgoParameters getParameters(AlgoParameters algoParams) {
    	exportParameters = new ClcExportAlgoParameters(algoParams, true);
        return exportParameters;
    }
    

    /** {@inheritDoc} */
    @Override
    public boolean doExport(final ClcObject[] selection, BufferedOutputStream targetStream,
            Map<String, Object> optionsMap, Activity progress) throws IOException, InterruptedException {
    	// The "file" option is only checked for presence. The archive itself is written to
    	// targetStream.
    	File target = (File) optionsMap.get("file");
    	
        if (target == null) {
            throw new IOException("File must be specified for ZipExport");
        }
        
        // A single folder whose container is the recycle bin is refused. When several objects are
        // selected, this check does not run.
        if (selection.length == 1 && selection[0] instanceof FolderObject) {
        	FolderObject folderObject = (FolderObject) selection[0];
            FolderObject targetFolder = folderObject;
            PersistenceContainer targetFolderContainer = targetFolder.getPersistenceContainer();
            if(targetFolderContainer instanceof RecycleBin){
            	throw new IOException("A recycle bin cannot be exported");
            }
        }            
        

        final File tempDir = FileUtil.getTempDir();
        try {
        	Activity indexingProgress = progress.getChildActivity(0.5);
            // Each object gets 1/n of the first half of the progress. A failure of any kind is
            // rewrapped as an IOException with the same message. checkStop lets a cancel end the
            // loop before the next object starts.
            for (int i=0; i < selection.length; i++) {
                indexingProgress.checkStop();
                indexingProgress.setCurrentActivity("Exporting " + selection[i].getName());
                ClcObject e = selection[i];
                try {
                    exportObjectToDir(e, tempDir, indexingProgress.getChildActivity(1.0 / selection.length));
                }
                catch (Exception e1) {
                    throw new IOException(e1.getMessage(), e1);
                }
            }
            indexingProgress.setProgress(1.0);
            
            // Zip the exported data
            Activity zipProgress = progress.getChildActivity(0.5);
            zipProgress.setCurrentActivity("Zipping exported data");
            
            // prefixToSkip is the temp path length plus one for the separator, so entry names are
            // relative to tempDir. For example, tempDir /tmp/x gives 7, and /tmp/x/a/b.clc becomes
            // a/b.clc. Closing the ZipOutputStream also closes targetStream.
            try (ZipOutputStream zipOut = new ZipOutputStream(targetStream)) {
				addFileToZip(tempDir, zipOut, tempDir.getAbsolutePath().length() + 1, FileActivityManager.newInstance(tempDir, zipProgress));
            	zipOut.flush();
            	zipOut.finish();
            }
            zipProgress.setProgress(1.0);
            return true;
        }
        finally {
            try {
                // Cleanup errors are only logged at debug level, so they never replace the
                // export's own result or exception.
                FileUtil.deleteContents(tempDir);
                tempDir.delete();
            } catch (Exception e) {
                logger.debug("", e);
            }

        }
    }

    private void exportObjectToDir(ClcObject cloDynStr, File targetFolder, Activity indexingProgress)
            throws PersistenceException, InterruptedException, IOException {
        // Half of this object's progress goes to the container export and half to indexing.
        // Indexing runs only when the collection step returns at least one file.
        File tempFile = ContainerUtils.export(cloDynStr, targetFolder, indexingProgress.getChildActivity(0.5));

        List<File> filesToIndex = ClcObjectExportPlugin.collectFilesToIndex(tempFile, exportParameters);
        if(filesToIndex.size()>0){
        	ClcObjectExportPlugin.indexFiles(filesToIndex, indexingProgress.getChildActivity(0.5));
        }
        // The exported file is also marked for deletion at JVM exit, in addition to the cleanup of
        // tempDir in doExport.
        if(tempFile!=null){
        	tempFile.deleteOnExit();
        }
    }
    

    private void addFileToZip(File dir, ZipOutputStream zipOut, int prefixToSkip, FileActivityManager activity) throws IOException, InterruptedException {
        // Any name starting with a dot is skipped, whether it is a file or a whole directory.
        if (dir.getName().startsWith(".")) return;
        
        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                activity.checkStop();
                addFileToZip(f, zipOut, prefixToSkip, activity);
            }
        } 
        else {
			// Backslashes become forward slashes so that entry names use the zip separator on
			// every platform.
			String name = dir.getAbsolutePath().replaceAll("\\\\", "/").substring(prefixToSkip);
        	
            zipOut.putNextEntry(new ZipEntry(name));
            
            try (InputStream in = new FileInputStream(dir)) {
                copyWithProgress(in, zipOut, dir.length(), activity.getActivityFor(dir));
            }
            
            // Complete the entry
            zipOut.closeEntry();
        }
    }

    /**
     * Copies in 128 KB chunks, checking for a stop after each chunk. Progress is bytes copied over
     * the file length, so 256 KB of a 512 KB file reports 0.5.
     */
    private static void copyWithProgress(InputStream in, OutputStream out, long totalBytes, Activity client) throws IOException, InterruptedException {
        // copy
        byte[] buffer = new byte[128*1024];
        int count = 0;
        long bytesCopied = 0;
        while ((count = in.read(buffer)) >= 0) {
            out.write(buffer, 0, count);
            bytesCopied += count;
            client.checkStop();
            client.setProgress(bytesCopied / (double) totalBytes);
        }
        out.flush();
    }
    

    @Override
    public String getName() {
        return "Zip";
    }

    public String getDescription() {
        return "Export files and folder structure in CLC format to a zip file";
    }
    
    @Override
    public double getVersion() {
        return 1.1;
    }

	@Override
	public String getClassKey() {
		return "zip";
	}

}
