/*
 * Stores each document of type T as one file in a subfolder of a base folder, and uses the
 * supplied StreamSerializer to turn documents into bytes and back. A write serializes into a
 * temporary file in that subfolder and then moves it over the target, so a failed serialization
 * leaves the earlier file untouched. Reads, writes and deletes take a read or write lock from a
 * pool of ten, picked by the id's hash. Ids are listed by stripping the prefix and suffix from the
 * names of the files in the subfolder.
 */
package com.zalvevio.api.clientserver.tools.persistence;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;

/**
 * Writes an Document to the file system.
 * To achieve that requires a StreamSerializer, a target folder,
 * It creates a file per document,
 * with name '{PREFIX}{ID}{SUFFIX}'
 */
public class DocumentPersisterFile<T> implements DocumentPersister<T> {

	/**
	 * Subfolder that holds every document file and the temporary files;
	 * assignCreatePersistenceFolder sets it during construction.
	 */
	private File persistenceFolder;

	private String fileNamePrefix;

	private String fileNameSuffix;

	/**
	 * Ten read-write locks shared by all ids, so ids whose hashes map to the same index also block
	 * each other's writes.
	 */
	private ReentrantReadWriteLock[] fileLocks;

	private StreamSerializer<T> serializer;
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, DocumentPersisterFile.class);

	public DocumentPersisterFile(StreamSerializer<T> serializer, File baseFolder, String persistenceFolderName, String fileNamePrefix, String fileNameSuffix) throws IllegalArgumentException {
		// The base folder must already exist and be readable and writable, or construction fails
		// with IllegalArgumentException.
		if (baseFolder.exists() && baseFolder.canWrite() && baseFolder.canRead()) {
			assignCreatePersistenceFolder(baseFolder, persistenceFolderName);
		} else {
			throw new IllegalArgumentException("Persistence folder '" + baseFolder.getPath() + "' does not exists, is not readable or writable");
		}
		this.serializer = serializer;
		this.fileNamePrefix = fileNamePrefix;
		this.fileNameSuffix = fileNameSuffix;
		fileLocks = new ReentrantReadWriteLock[10];
		for (int i = 0; i < fileLocks.length; i++) {
			fileLocks[i] = new ReentrantReadWriteLock();
		}
	}

	/**
	 * Reuses an existing subfolder or creates it with mkdir; a plain file with that name, or a
	 * failed mkdir, ends in IllegalArgumentException.
	 */
	private void assignCreatePersistenceFolder(File baseFolder, String persistenceFolderName) {
		persistenceFolder = new File(baseFolder, persistenceFolderName);
		if (persistenceFolder.isDirectory()) {
			return;
		} else if (persistenceFolder.mkdir()) {
			return;
		} else {
			throw new IllegalArgumentException("Persistence folder '" + persistenceFolderName + "' within '" + baseFolder.getPath() + "' could not be created.");
		}
	}

	@Override
	public void writeDocument(T document, String documentId) throws ServiceException {
		LOGGER.trace("writeDocument {} for {}", document, documentId);
		// The write lock covers both serializing and replacing, so readers on this stripe wait
		// until the new file is fully in place.
		writeLock(documentId);
		try {
			File tempFile = createTmpFile(documentId);
			try {
				try (
						FileOutputStream fos = new FileOutputStream(tempFile);
				) {
					serializer.serialize(document, fos);
				}
				// Runs only after the output stream has closed, so the temp file holds the
				// complete serialized form before it replaces the target.
				replaceFile(tempFile, getFileFrom(documentId));
			} finally {
				// After a successful move the temp file is already gone and this has no effect;
				// after the copy fallback or a serializer failure it removes the leftover file.
				tempFile.delete();
			}
		} catch (ServiceException ex) {
			// ServiceExceptions pass through unchanged, and any other failure, including an
			// IOException from the move or copy, is wrapped.
			throw ex;
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			writeUnlock(documentId);
		}
	}

	private void replaceFile(final File src, final File dest) throws IOException {
		final Path source = Paths.get(src.toURI());
		final Path target = Paths.get(dest.toURI());
		try {
			// The atomic move is tried first, and any failure falls back to a copy that replaces
			// the target; only failures other than AtomicMoveNotSupportedException are logged.
			Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception ex) {
			if (! (ex instanceof AtomicMoveNotSupportedException)) {
				LOGGER.trace("Atomic move problem", ex);
			}
			copyReplace(src, dest);
		}
	}

	private void copyReplace(File src, File dest) throws IOException, FileNotFoundException {
		final Path source = Paths.get(src.toURI());
		final Path target = Paths.get(dest.toURI());
		Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
	}

	private File createTmpFile(String documentId) throws ServiceException {
		File tmpFile;
		try {
			// A random UUID name with a .tmp suffix inside the persistence folder keeps the temp
			// file in the same directory as its target, so the move never crosses folders.
			tmpFile = File.createTempFile(UUID.randomUUID().toString(), ".tmp", persistenceFolder);
			if (tmpFile == null) {
				throw new IllegalArgumentException();
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		return tmpFile;
	}

	private File getFileFrom(String documentId) {
		return new File(persistenceFolder, createFileNameFromId(documentId));
	}

	@Override
	public void deleteDocument(String documentId) throws ServiceException, DocumentNotFoundException {
		File documentFile = getFileFrom(documentId);
		// A missing file gives DocumentNotFoundException, and a failed delete gives
		// ServiceException.
		if (documentFile.exists()) {
			try {
				writeLock(documentId);
				if (!documentFile.delete()) {
					throw new ServiceException("Document with id '" + documentId + "' could not be removed.");
				}
			} finally {
				writeUnlock(documentId);
			}
		} else {
			throw new DocumentNotFoundException("Document with id '" + documentId + "' and File name '" + documentFile.getName() + "' was not found in " + persistenceFolder.getPath());
		}
	}

	@Override
	public T readDocument(String documentId) throws ServiceException, DocumentNotFoundException {
		LOGGER.trace("readDocument for {}", documentId);
		File documentFile = getFileFrom(documentId);
		try {
			readLock(documentId);
			// This check runs under the read lock, so a write to this stripe cannot replace the
			// file before the read finishes.
			if (!documentFile.exists()) {
				throw new DocumentNotFoundException("Document with id '" + documentId + "' and File name '" + documentFile.getName() + "' was not found in " + persistenceFolder.getPath());
			}
			try (
					FileInputStream fis = new FileInputStream(documentFile);
					BufferedInputStream bis = new BufferedInputStream(fis, 64 * 1024)
			) {
				return (T) serializer.deSerialize(bis);
			}
		} catch (FileNotFoundException e) {
			throw new DocumentNotFoundException("Document with id '" + documentId + "' and File name '" + documentFile.getName() + "' was not found in " + persistenceFolder.getPath());
		} catch (DocumentNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			readUnlock(documentId);
		}
	}

	// Locks are striped over a fixed pool by the hash of the document id.
	private ReentrantReadWriteLock getLock(String documentId) {
		// Masking the sign bit keeps the index in 0..9 even for negative hashes: a hashCode of -7
		// becomes 2147483641, and 2147483641 % 10 = 1.
		final int index = (documentId.hashCode() & Integer.MAX_VALUE) % fileLocks.length;
		return fileLocks[index];
	}

	private void readUnlock(String documentId) {
		getLock(documentId).readLock().unlock();
	}

	private void readLock(String documentId) {
		getLock(documentId).readLock().lock();
	}

	private void writeUnlock(String documentId) {
		getLock(documentId).writeLock().unlock();
	}

	private void writeLock(String documentId) {
		getLock(documentId).writeLock().lock();
	}

	private String createFileNameFromId(String aId) {
		return fileNamePrefix + aId + fileNameSuffix;
	}

	/**
	 * Reverses createFileNameFromId. With prefix "doc_" and suffix ".xml", the name "doc_42.xml"
	 * gives start 0, end 6 and id "42". A name that lacks either part gives an empty string.
	 */
	private String createIdFromFileName(String aFileName) throws IllegalArgumentException {
		int aStartIndex = aFileName.indexOf(fileNamePrefix);
		int aEndIndex = aFileName.lastIndexOf(fileNameSuffix);
		if (aStartIndex > -1 && aEndIndex > -1) {
			aFileName = aFileName.substring(aStartIndex + fileNamePrefix.length(), aEndIndex);
		} else {
			aFileName = "";
		}
		return aFileName;
	}

	@Override
	public List<String> readDocumentIds() throws ServiceException {
		return createFileListOf(persistenceFolder);
	}


	private List<String> createFileListOf(final File aDirectory) {
		List<String> fileNames = new ArrayList<String>();
		try {
			// listFiles returns null when the folder cannot be listed, which leads to an empty
			// list; names that yield an empty id are left out.
			File[] fileList = aDirectory.listFiles();
			if (fileList != null) {
				for (File file : fileList) {
					String aId = createIdFromFileName(file.getName());
					if (!aId.isEmpty()) {
						fileNames.add(aId);
					}
				}
			}
		} catch (Exception e) {
		}
		return fileNames;
	}


	@Override
	public String readDocumentUrl(final String documentId) throws DocumentNotFoundException, ServiceException {
		// Builds a file: URL for the path where the document would be stored, without taking a
		// lock or checking that the file exists.
		File documentFile = getFileFrom(documentId);
		try {
			return documentFile.toURI().toURL().toExternalForm();
		} catch (MalformedURLException e) {
			throw new DocumentNotFoundException(e);
		}
	}
}
