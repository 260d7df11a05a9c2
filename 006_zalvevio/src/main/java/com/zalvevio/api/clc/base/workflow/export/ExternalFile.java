/*
 * Pairs a local file path with that file's path inside an export archive, and builds archive paths
 * made of the bundled-external-files folder, an id folder and the file name.
 */
package com.zalvevio.api.clc.base.workflow.export;

import com.zalvevio.api.base.persistence.model.PersistenceUtil;

import java.io.File;

public class ExternalFile {
	
	private String localFilePath;
	private String uniqueArchivePath;
	
	public ExternalFile(String localFilePath, String uniqueArchivePath) {
		this.localFilePath = localFilePath;
		this.uniqueArchivePath = uniqueArchivePath;
	}
	
	public String getLocalFilePath() {
		return localFilePath;
	}
	
	public String getUniqueArchivePath() {
		return uniqueArchivePath;
	}
	
	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}
	
	public void setUniqueArchivePath(String uniqueArchivePath) {
		this.uniqueArchivePath=uniqueArchivePath;
	}
	
	/**
	 * A fresh id from PersistenceUtil.getNextId becomes the folder, so two files with the same
	 * name get distinct archive paths; only the file name of the local path is kept.
	 */
	public static String createUniqueArchivePath(String filePathOfExternalFileToBeIncludedInArchive) {
		File externalFile=new File(filePathOfExternalFileToBeIncludedInArchive);
		String externalFileNAme=externalFile.getName();
		String archivePath="/bundled-external-files/"+PersistenceUtil.getNextId()+"/"+externalFileNAme;
		return archivePath;
	}
	
	/**
	 * Rebuilds the archive path of an extracted file, using the parent folder's name as the id; a
	 * file extracted to x/17/a.txt maps to /bundled-external-files/17/a.txt. The path needs a
	 * parent directory, because getParentFile returns null otherwise.
	 */
	public static String reCreateArchivePath(String extractedLocalFilePath) {
		File unarchivedFile=new File(extractedLocalFilePath);
		File unarchivedFileFolder=unarchivedFile.getParentFile();
		String unarchivedFileName=unarchivedFile.getName();
		String unarchivedFileFolderName=unarchivedFileFolder.getName();
		String archivePath="/bundled-external-files/"+unarchivedFileFolderName+"/"+unarchivedFileName;
		return archivePath;
	}

}
