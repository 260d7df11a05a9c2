/*
 * Moves the byte payload of a single-element lazy list between the object and a side file kept in
 * a folder next to the document. removeLinkedDataFromObject writes the element's bytes at its
 * offset in the file named by its fileUID, swaps in a fixed placeholder and returns the original
 * bytes so restoreLinkedDataInObject can put them back. readLinkedDataAndUpdateObject later
 * replaces that placeholder with the bytes read back from the same file and offset. The remaining
 * methods derive the folder and file paths, then size, compare or delete the folder.
 */
package com.zalvevio.api.clc.datatypes.linkeddata;

import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.lazycontainer.LazyIoListBlock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.List;

/**
 * Class to store read/write linked data to and from a document.
 *
 */
public class LinkedDataClcObjectUtils {

    private static final String LINKED_DATA_FOLDER_PREFIX = ".db-";
    /**
     * Reads compare contents with Arrays.equals, so any element whose data equals these bytes is
     * treated as stored in the side file.
     */
    private static final byte[] LINKED_DATA_PLACEHOLDER = "LINKED_DATA".getBytes(StandardCharsets.US_ASCII);

    public static void readLinkedDataAndUpdateObject(File fileSrc, Object object) throws IOException {
        // Acts only on a LazyIoListBlock holding exactly one element that is a
        // LinkedDataElementImpl; any other object is left unchanged.
        if (object instanceof LazyIoListBlock && ((List<?>) object).size() == 1) {
            Object firstElement = ((List<?>) object).get(0);

            if (firstElement instanceof LinkedDataElementImpl) {
                LinkedDataElementImpl element = (LinkedDataElementImpl) firstElement;

                // Data other than the placeholder is already in memory, so nothing is read.
                if (Arrays.equals(element.data, LINKED_DATA_PLACEHOLDER)) {
                    try (RandomAccessFile f = new RandomAccessFile(getLinkedFilename(fileSrc.toPath(), element.fileUID)
                            .toString(), "r")) {

                        // A fresh buffer of element.length bytes is filled from element.offset and
                        // then replaces the placeholder.
                        byte[] readData = new byte[element.length];
                        f.seek(element.offset);
                        f.read(readData, 0, element.length);

                        element.data = readData;
                    } catch (FileNotFoundException e) {
                        // A missing linked file surfaces as an IOException to the caller.
                        throw new IOException("Could not read linked data!", e);
                    }

                }
            }
        }
    }

    public static byte[] removeLinkedDataFromObject(File fileSrc, Object object) throws IOException {
        byte[] linkedData = null;

        if (object instanceof LazyIoListBlock && ((List<?>) object).size() == 1) {
            Object firstElement = ((List<?>) object).get(0);

            if (firstElement instanceof LinkedDataElementImpl) {
                LinkedDataElementImpl editor = (LinkedDataElementImpl) firstElement;

                // The original bytes are returned so the caller can put them back with
                // restoreLinkedDataInObject after the placeholder has been persisted.
                linkedData = editor.data;

                Path linkedFolder = getLinkedFolder(fileSrc.toPath());
                // mkdir creates only the last folder level, and its result is not checked, so an
                // existing folder is fine.
                linkedFolder.toFile().mkdir();
                Path linkedFilepath = getLinkedFilename(fileSrc.toPath(), editor.fileUID);

                // Mode "rw" creates the file if it is absent, and writing at an offset past the
                // end extends it.
                try (RandomAccessFile f = new RandomAccessFile(linkedFilepath.toString(), "rw")) {
                    f.seek(editor.offset);
                    f.write(linkedData);
                } catch (Exception e) {
                    throw new IOException("Could not write linked data", e);
                }

                // Reached only after a successful write, so on failure the element keeps its real
                // data.
                editor.data = LINKED_DATA_PLACEHOLDER;
            }
        }
        // Stays null when the object is not a matching single-element block.
        return linkedData;
    }

    public static void restoreLinkedDataInObject(Object object, byte[] linkedData) {
        if (object instanceof LazyIoListBlock && ((List<?>) object).size() == 1) {
            Object firstElement = ((List<?>) object).get(0);

            if (firstElement instanceof LinkedDataElementImpl) {
                LinkedDataElementImpl editor = (LinkedDataElementImpl) firstElement;
                editor.data = linkedData;
            }
        }
    }

    /* File handling utility method */
    public static Path getLinkedFilename(Path clcFilepath, String fileUID) {
        Path folder = getLinkedFolder(clcFilepath).normalize();
        Path path = folder.resolve(fileUID).normalize();
        // Both paths are normalized, so a fileUID such as "../x" that leaves the folder is
        // rejected, as is "." which resolves to the folder itself.
        if (!path.startsWith(folder) || path.equals(folder)) {
            throw new IllegalArgumentException("Invalid file id " + fileUID);
        }
        return path.toAbsolutePath();
    }

    public static Path getLinkedFolder(Path clcFilepath) {
        Path parent = clcFilepath.getParent();
        // A bare file name with no parent directory is rejected.
        if (parent == null) {
            throw new IllegalArgumentException("Invalid path " + clcFilepath);
        }
        String clcFileName = clcFilepath.getFileName().toString();
        // Drops the last four characters of the name, e.g. "report.dat" under /d gives
        // /d/.db-report; names shorter than four characters throw StringIndexOutOfBoundsException.
        Path path = parent.resolve(LINKED_DATA_FOLDER_PREFIX + clcFileName.substring(0, clcFileName.length() - 4));
        return path.toAbsolutePath();
    }

    public static long getSizeOfLinkedFolder(Path clcFilepath) {
        File linkedFolder = getLinkedFolder(clcFilepath).toFile();

        long length = 0;

        try {
            // Only direct children are summed. listFiles returns null for a missing folder, and
            // the resulting exception is caught so the size is 0.
            for (File file : linkedFolder.listFiles()) {
                length += file.length();
            }
        } catch (Exception e) {
            length = 0;
        }
        return length;
    }

    public static boolean validateLinkedFolder(File clcFileSrc, File clcFileDst) {
        // Returns false when either document is missing.
        if (clcFileSrc.exists() && clcFileDst.exists()) {
            // Then we should check all of the files
            final Path src = getLinkedFolder(clcFileSrc.toPath());
            final Path dst = getLinkedFolder(clcFileDst.toPath());

            try {
                Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        FileVisitResult result = super.visitFile(file, attrs);

                        // Each file's path relative to src is resolved under dst, so files are
                        // compared pairwise by position. Files present only in dst are never
                        // visited.
                        Path relativize = src.relativize(file);
                        Path fileInDst = dst.resolve(relativize);
                        if (FileUtil.checkSum(file.toFile()) != FileUtil.checkSum(fileInDst.toFile())) {
                            // Throwing aborts the walk; this exception, like one from a missing
                            // src folder, becomes a false result below.
                            throw new IOException(file + " is not equal to " + fileInDst);
                        }

                        return result;
                    }

                });
            } catch (IOException e) {
                return false;
            }
            return true;
        }

        return false;
    }

    public static void deleteLinkedFolder(Path clcFilepath) {
        File tmpLinkedFolder = getLinkedFolder(clcFilepath).toFile();
        // Nothing is done when the folder is absent.
        if (tmpLinkedFolder.exists()) {
            FileUtil.deleteDirectory(tmpLinkedFolder);
        }
    }
}
