/*
 * Stores each document as one file named prefix + id + suffix inside a subfolder, with a pluggable
 * StreamSerializer turning objects into bytes. Listing the folder reverses the name mapping to
 * recover ids. A write serializes into a temp file in the same folder and then moves it over the
 * target, falling back to a copy. readDocument, writeDocument and deleteDocument take a read or
 * write lock from ten stripes chosen by the id's hash. As a result, calls for one id are
 * serialized, and different ids contend only when they land on the same stripe.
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

public class DocumentPersisterFile<T> implements DocumentPersister<T> {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, DocumentPersisterFile.class);

    /**
     * Set by the constructor; documents and temp files live directly in this folder.
     */
    private File persistenceFolder;
    private String fileNamePrefix;
    private String fileNameSuffix;

    private ReentrantReadWriteLock[] fileLocks;     // Striped by document id, used to synchronize reads and writes
    private StreamSerializer<T> serializer;

    /**
     * destinationFolder must already exist and be readable and writable, and the named subfolder
     * is created if absent; otherwise IllegalArgumentException is thrown.
     */
    public DocumentPersisterFile(final StreamSerializer<T> serializer, final File destinationFolder, final String persistenceFolderName, final String fileNamePrefix, final String fileNameSuffix) throws IllegalArgumentException {
        if(!( destinationFolder.exists() && destinationFolder.canWrite() && destinationFolder.canRead())) {
            throw new IllegalArgumentException("Persistence folder '" + destinationFolder.getPath() + "' does not exists, is not readable or writable");
        }
        assignCreatePersistenceFolder(destinationFolder, persistenceFolderName);
        this.serializer = serializer;
        this.fileNamePrefix = fileNamePrefix;
        this.fileNameSuffix = fileNameSuffix;
        fileLocks = new ReentrantReadWriteLock[10];
        for (int i = 0; i < fileLocks.length; i++) {
            fileLocks[i] = new ReentrantReadWriteLock();
        }
    }

    private void assignCreatePersistenceFolder(final File destinationFolder, final String persistenceFolderName) {
        persistenceFolder = new File(destinationFolder, persistenceFolderName);
        // An existing directory is reused. If the name is taken by a regular file, mkdir returns
        // false and construction fails.
        if (!persistenceFolder.isDirectory()) {
            if (!persistenceFolder.mkdir()) {
                throw new IllegalArgumentException("Persistence folder '" + persistenceFolderName +"' within '" + destinationFolder.getPath() + "' could not be created." );
            }
        }
    }

    private ReentrantReadWriteLock getLock(String documentId) {
        // The mask clears the sign bit so negative hash codes still map to 0..9. Example: -7 &
        // 0x7fffffff = 2147483641, and 2147483641 % 10 = 1.
        int lockIdx = ((documentId.hashCode() & 0x7fffffff) % fileLocks.length);
        ReentrantReadWriteLock lock = fileLocks[lockIdx];
        return lock;
    }

    /**
     * Each lock helper recomputes the stripe from the id, so lock and unlock must receive equal id
     * strings to pair up.
     */
    private void readUnlock(String documentId) {
        ReentrantReadWriteLock lock = getLock(documentId);
        lock.readLock().unlock();

    }
    private void readLock(String documentId) {
        ReentrantReadWriteLock lock = getLock(documentId);
        lock.readLock().lock();
    }
    private void writeUnlock(String documentId) {
        ReentrantReadWriteLock lock = getLock(documentId);
        lock.writeLock().unlock();
    }
    private void writeLock(String documentId) {
        ReentrantReadWriteLock lock = getLock(documentId);
        lock.writeLock().lock();
    }

    private String createFileNameFromId(final String processId) {
        // Example: prefix "doc_", id "42" and suffix ".json" give "doc_42.json".
        String fileName = fileNamePrefix + processId + fileNameSuffix;
        return fileName;
    }

    private String createIdFromFileName(final String fileName) {
        // Takes the text between the first prefix match and the last suffix match, so
        // "doc_42.json" gives "42". An empty string marks a name that does not match.
        int pi = fileName.indexOf(fileNamePrefix);
        int si = fileName.lastIndexOf(fileNameSuffix);
        if (pi > -1 && si > -1) {
            return fileName.substring(pi + fileNamePrefix.length(), si);
        }
        return "";
    }

    @Override
    public List<String> readDocumentIds() throws ServiceException {
        List<String> ids = createFileListOf(persistenceFolder);
        return ids;
    }

    private List<String> createFileListOf(File folder) {
        List<String> result = new ArrayList<>();
        try {
            // listFiles returns null for an unreadable or missing folder, which yields an empty
            // list. Any exception stops the scan and returns the ids gathered so far.
            final File[] files = folder.listFiles();
            if (files != null) {
                for (final File file : files) {
                    String id = createIdFromFileName(file.getName());
                    // Skips names missing the prefix or suffix, or holding nothing between them.
                    if (!id.isEmpty()) {
                        result.add(id);
                    }
                }
            }
        } catch (Exception e) {  // empty on exception
        }
        return result;
    }

    @Override
    public void writeDocument(T document, String documentId) throws ServiceException {
        LOGGER.trace("writeDocument {} for {}", document, documentId);
        // The write lock covers both serialization and the replace, so a reader on the same stripe
        // never opens the target mid-update.
        writeLock(documentId);
        try {
           File tmpFile = createTmpFile(documentId);
            try {
                try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                    serializer.serialize(document, fos);
                }
                // A successful move consumes tmpFile, so the delete in finally matters only after
                // a failure or after the copy fallback, which leaves the temp file behind.
                replaceFile(tmpFile, getFileFrom(documentId));
            } finally {
                tmpFile.delete();
            }
        } catch (ServiceException e) {
            // ServiceException passes through as is; any other failure, including IOException from
            // the serializer, is wrapped.
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            writeUnlock(documentId);
        }
    }

    /**
     * Any exception from the move leads to the copy, not just AtomicMoveNotSupportedException;
     * only the other kinds are logged, at trace level.
     */
    private void replaceFile(File src, File dest) throws IOException {
        Path srcPath = Paths.get(src.toURI());
        try {
            Path destPath = Paths.get(dest.toURI());
            // With ATOMIC_MOVE, whether an existing target is replaced or an IOException is thrown
            // is implementation-specific. The exception case falls to the copy below.
            Files.move(srcPath, destPath, StandardCopyOption.ATOMIC_MOVE);
        } catch(Exception e) {
            // Fall back to copying when the atomic move fails
            if (!( e instanceof AtomicMoveNotSupportedException)) {
                LOGGER.trace("Atomic move problem", e);
            }
            copyReplace(src, dest);
        }
        
    }

    /**
     * Overwrites dest in place and leaves src for the caller to delete.
     */
    private void copyReplace(File src, File dest) throws IOException, FileNotFoundException {
        java.nio.file.Path srcPath = Paths.get(src.toURI());
        java.nio.file.Path destPath = Paths.get(dest.toURI());
        Files.copy(srcPath, destPath, StandardCopyOption.REPLACE_EXISTING);
    }

    private File createTmpFile(String documentId) throws ServiceException {
        try {
            // The UUID prefix also meets createTempFile's minimum prefix length of three
            // characters, and createTempFile adds its own random part.
            String prefix = UUID.randomUUID().toString();
            String suffix = ".tmp";
            File tempFile = File.createTempFile(prefix, suffix, persistenceFolder); // Use persistencefolder to enable replace by move op
            if( tempFile == null) throw new IllegalArgumentException();
            return tempFile;
        } catch(Exception e) {
            // Every failure, such as an unwritable folder, surfaces as ServiceException.
            throw new ServiceException(e);
        }
    }

    private File getFileFrom(String documentId) {
        File destFile = new File(persistenceFolder, createFileNameFromId(documentId));
        return destFile;
    }

    @Override
    public void deleteDocument(String documentId) throws ServiceException, DocumentNotFoundException {
        // Existence is checked before the lock is taken. A missing file gives
        // DocumentNotFoundException; a file that exists but cannot be deleted gives
        // ServiceException.
        File fileToDelete = getFileFrom(documentId);
        if (fileToDelete.exists()) {
            try {
                writeLock(documentId);
                if (!fileToDelete.delete()) {
                    throw new ServiceException("Document with id '" + documentId + "' could not be removed.");
                }
            } finally {
                writeUnlock(documentId);
            }
        } else {
            throw new DocumentNotFoundException("Document with id '" + documentId + "' and File name '" + fileToDelete.getName() + "' was not found in " + persistenceFolder.getPath());
        }
    }

    @Override
    public T readDocument(String documentId) throws ServiceException, DocumentNotFoundException {
        LOGGER.trace("readDocument for {}", documentId);
        final T result;
        // Both the existence check and a FileNotFoundException on open map to
        // DocumentNotFoundException; any other failure, including serializer errors, becomes
        // ServiceException.
        final File destFile = getFileFrom(documentId);
        try {
            readLock(documentId);
            if (destFile.exists()) {
                try (FileInputStream fis = new FileInputStream(destFile);
                        BufferedInputStream bis = new BufferedInputStream(fis,65536)) {
                    result = serializer.deSerialize(bis);
                }
            } else {
                throw new DocumentNotFoundException("Document with id '" + documentId + "' and File name '" + destFile.getName() + "' was not found in " + persistenceFolder.getPath());
            }
        } catch(FileNotFoundException e) {
            throw new DocumentNotFoundException("Document with id '" + documentId + "' and File name '" + destFile.getName() + "' was not found in " + persistenceFolder.getPath());
        } catch(DocumentNotFoundException e) {
            // Rethrown here so the generic catch below does not wrap it in ServiceException.
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            readUnlock(documentId);
        }
        return result;
    }

    @Override
    public String readDocumentUrl(String documentId) throws DocumentNotFoundException, ServiceException {
        // Builds a file: URL for the expected path without a lock or an existence check.
        // DocumentNotFoundException arises only if no URL can be formed.
        final File destFile = getFileFrom(documentId);
        try {
            return destFile.toURI().toURL().toExternalForm();
        } catch(MalformedURLException e) {
            throw new DocumentNotFoundException(e);
        }
    }

  }
