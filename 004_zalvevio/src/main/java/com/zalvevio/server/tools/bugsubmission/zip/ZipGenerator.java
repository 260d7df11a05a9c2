/*
 * Builds a zip archive from a list of files and directories. createZipFile opens one
 * ZipOutputStream on the target file and passes each listed item to addToZip. addToZip walks into
 * directories and writes each regular file as one entry through copyStream, after which
 * createZipFile finishes and closes the stream. If adding one item throws an IOException, the
 * trace is printed and the loop carries on with the next item.
 */
package com.zalvevio.server.tools.bugsubmission.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipGenerator {

	public void createZipFile(List<FileOrDirToBeZipped> toBeIncludedInZip, File zipFile, String atFolderInZip) throws FileNotFoundException {
		// This short form always walks into subdirectories.
		createZipFile(toBeIncludedInZip, true, zipFile, atFolderInZip);
	}

    /**
     * Compress the given files and directories into a zip file.
     */
	public void createZipFile(List<FileOrDirToBeZipped> toBeIncludedInZip, boolean addFolderContentsRecursively, File zipFile, String atFolderInZip) throws FileNotFoundException {
	     // If the target cannot be opened, FileNotFoundException reaches the caller before any
	     // entry is written.
	     ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
	     for (FileOrDirToBeZipped fileOrDir : toBeIncludedInZip)
			try {
				addToZip(fileOrDir, addFolderContentsRecursively, zos, atFolderInZip);
			} catch (IOException e) {
				e.printStackTrace();
			}
	        try {
	          zos.flush();
	          zos.finish();
	          zos.close();

	        } catch( Exception ex ) {
	            ex.printStackTrace();
	        }
	}
 
 
    /**
     * Add a single file, or the files of a directory, to the zip.
     */
    private void addToZip(FileOrDirToBeZipped fileOrDir, boolean addFolderContentsRecursively, ZipOutputStream zos, String zipPathPrefix) throws IOException {
		// This test also covers the items passed in at the top level, so a dot-named directory is
		// skipped together with everything below it.
		if (fileOrDir.fileOrDir.getName().startsWith("."))  // pretend not to see invisible files/folders
			return;
		if (fileOrDir.fileOrDir.isDirectory() && fileOrDir.fileOrDir.exists()) {
			File[] files = fileOrDir.fileOrDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					// With recursion off, subdirectories are skipped, but plain files directly
					// inside the listed directory are still added.
					if (!addFolderContentsRecursively)
						continue;
					// Children are always wrapped with reflectParentFolderInZip true, so only
					// their immediate folder name shows up in the entry name, never the full
					// relative path.
					addToZip(new FileOrDirToBeZipped(files[i], true), addFolderContentsRecursively, zos, zipPathPrefix);
					continue;
				} else {
					addToZip(new FileOrDirToBeZipped(files[i], true), addFolderContentsRecursively, zos, zipPathPrefix);
				}
			}
			return;
		}
        // A non-directory path that does not exist is skipped without any error.
        if( !fileOrDir.fileOrDir.exists() ) {
            return;
        }
        String pathInZip;
        // Example with prefix "bug": logs/a.txt found inside a listed directory becomes
        // "bug/logs/a.txt", and logs/sub/b.txt becomes "bug/sub/b.txt", because only one parent
        // level is kept.
        if (fileOrDir.reflectParentFolderInZip)
		 pathInZip = zipPathPrefix + "/" + fileOrDir.fileOrDir.getParentFile().getName() + "/" + fileOrDir.fileOrDir.getName();
        else 
		 pathInZip = zipPathPrefix + "/" + fileOrDir.fileOrDir.getName();
         ZipEntry ze = new ZipEntry(pathInZip);
         zos.putNextEntry(ze);
         FileInputStream in = new FileInputStream(fileOrDir.fileOrDir);
         copyStream(in, zos);
         in.close();
         zos.closeEntry();
    }
 
 
    /**
     * Copy the contents of the given InputStream to the given OutputStream.
     */
    private void copyStream(InputStream in, OutputStream out) throws FileNotFoundException, IOException {
        // Copies in 1024-byte chunks until read reports that no more bytes are available.
        byte[] tmp = new byte[1024];
        int len;
        while ((len = in.read(tmp)) > 0) {
            out.write(tmp, 0, len);
        }
        out.flush();
    }
}
