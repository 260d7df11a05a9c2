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
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.List;

/** 
 * Utilities around LinkedDataClcObjects
 */
public class LinkedDataClcObjectUtils {

	/**
	 * The linked folder is this prefix plus the container file name without ".clc", e.g. "a.clc"
	 * gives ".db-a".
	 */
	private static final String LINKED_DATA_FOLDER_PREFIX = ".db-";
	/**
	 * When data is moved to a linked file, these bytes are stored in its place.
	 */
	private static final byte[] LINKED_DATA_PLACEHOLDER = "LINKED_DATA".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Read linked data object from file and put it in the clc object
	 * @param fileName the file with with previously removed linked data 
	 * @param container the clcobject with removed linked data
	 * @throws IOException 
	 */
	public static void readLinkedDataAndUpdateObject(File fileName, Object container) throws IOException {
		// Only a block holding exactly one LinkedDataElementImpl is handled. Anything else is left
		// unchanged.
		if (container instanceof LazyIoListBlock) {
			List<?> block = ((List<?>) container);

			if (block.size() == 1) {
				Object elm = block.get(0);
				if (elm instanceof LinkedDataElementImpl) {
					LinkedDataElementImpl linkedData = (LinkedDataElementImpl) elm;
					// Only placeholder elements are loaded. Elements still holding real data pass
					// through.
					if (Arrays.equals(linkedData.data, LINKED_DATA_PLACEHOLDER)) {
						// It's a placeholder for Linked data!
						try (RandomAccessFile linkedDataFile = new RandomAccessFile(
								getLinkedFilename(fileName.toPath(), linkedData.fileUID).toString(), "r")) {
							byte[] data = new byte[linkedData.length];
							// offset and length locate the element inside the linked file, where
							// removeLinkedDataFromObject wrote it.
							linkedDataFile.seek(linkedData.offset);
							linkedDataFile.read(data, 0, linkedData.length);
							linkedData.data = data;
						} catch (FileNotFoundException e) {
							// A missing linked file is reported as an IOException.
							throw new IOException("Could not read linked data!", e);
						}
					}
				}

			}
		}
	}

	/**
	 * Removes linked data from a Linked Data instance and stores it in a separate file.
	 * The placeholder is now a byte array filled with the string LINKED_DATA.
	 *  
	 * @param fileName the file
	 * 
	 * @param container the container
	 * @throws IOException 
	 * @return the extracted linked data
	 */
	public static byte[] removeLinkedDataFromObject(File fileName, Object container) throws IOException {
		byte[] linkedDataRes = null;
		if (container instanceof LazyIoListBlock) {
			List<?> block = ((List<?>) container);

			if (block.size() == 1) {
				Object elm = block.get(0);
				if (elm instanceof LinkedDataElementImpl) {
					LinkedDataElementImpl linkedData = (LinkedDataElementImpl) elm;
					// The original bytes are returned so the caller can put them back with
					// restoreLinkedDataInObject.
					linkedDataRes = linkedData.data;
					
					//make a folder if there isn't one
					File linkedDataFolder = getLinkedFolder(fileName.toPath()).toFile();
					// An already existing folder is fine, so the result is not checked.
					linkedDataFolder.mkdir();

					//write the linked file
					Path linkedFileName = getLinkedFilename(fileName.toPath(), linkedData.fileUID);
					try (RandomAccessFile linkedDataFile = new RandomAccessFile(
							linkedFileName.toString(), "rw")) {
						// Writing at the element offset lets successive blocks of one file UID
						// rebuild the whole file.
						linkedDataFile.seek(linkedData.offset);
						linkedDataFile.write(linkedDataRes);
					} catch (Exception e) {
						throw new IOException("Could not write linked data", e);
					}

					// Write the placeholder
					linkedData.data = LINKED_DATA_PLACEHOLDER;
				}

			}
		}


		// Null when the container was not a single-element LinkedDataElementImpl block.
		return linkedDataRes;
	}
	/** 
	 * Puts previously removed linked data back into the container.
	 * @param container the container
	 * @param data the linked data to restore
	 */
	public static void restoreLinkedDataInObject(Object container, byte[] data) {
		if (container instanceof LazyIoListBlock) {
				List<?> block = ((List<?>) container);
				
				if (block.size() == 1) {
					Object elm = block.get(0);
					if (elm instanceof LinkedDataElementImpl) {
						LinkedDataElementImpl linkedData = (LinkedDataElementImpl) elm;					
						linkedData.data = data;
					}
				}
			}	
	}	
		
	/**
	 * Function that resolves a path to Linked file
	 * 
	 * @param fileName the clccontainer file path
	 * 
	 * @param dbId the id of the linked file to get
	 * 
	 */
	public static Path getLinkedFilename(Path fileName, String dbId) {
		Path container = getLinkedFolder(fileName).normalize();
		Path result = Paths.get(container.toString(), dbId).toAbsolutePath().normalize();
		// After normalizing, a dbId such as "../x" would leave the folder and is rejected.
		if (!result.startsWith(container)) {
			throw new IllegalArgumentException("Linked file is outside the linked data folder: " + dbId);
		}
		return result;
	}
	
	/**
	 * Function that resolves a path to Linked datas folder
	 * 
	 * @param fileName the clccontainerfile path
	 * 
	 */
	public static Path getLinkedFolder(Path fileName) {
		String folderName = fileName.getFileName().toString();
		// fileName needs a parent and a name ending in ".clc". For example, /p/a.clc gives
		// /p/.db-a.
		return Paths.get(fileName.getParent().toString(), 
			LINKED_DATA_FOLDER_PREFIX + folderName.substring(0, folderName.length() - ".clc".length())).toAbsolutePath();
	}

	/**
	 * Function calculating sum of file sized in Linked folder
	 * @param fileName the clccontainer file path
	 * @return the total size in bytes, 0 if it cannot be determined
	 */
	public static long getSizeOfLinkedFolder(Path fileName) {
		File f = LinkedDataClcObjectUtils.getLinkedFolder(fileName).toFile();
		long size = 0;
		try {
			// Only direct children are counted. A missing folder makes listFiles return null,
			// which the catch turns into 0.
			for (File file : f.listFiles()) {
				size += file.length();
			}
		} catch (Exception e) {
			size = 0;
		}
		
		return size;
	}

	/**
	 * Check that all files in source folder are identical to corresponding ones in destination folder.
	 * 
	 * @param sourceClcFile file and folder to be compared
	 * 
	 * @param destClcFile file the folder to be compared to
	 * 
	 * @return true if the folders contain all the same data
	 */
	public static boolean validateLinkedFolder (File sourceClcFile, File destClcFile) {
		try {
			if (!sourceClcFile.exists() || !destClcFile.exists()) {
				return false;
			}
			//walk through all the written files and compare checksums
			final Path source = getLinkedFolder(sourceClcFile.toPath());
			final Path dest = getLinkedFolder(destClcFile.toPath());
			
			//walk the source and compare with dest
			Files.walkFileTree(source, new SimpleFileVisitor<Path>() {

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) 
						throws IOException {
					FileVisitResult res = super.visitFile(file, attrs);
					Path relPart = source.relativize(file);
					Path destFile = dest.resolve(relPart); 
					try {
						// Only files present in source are checked. Extra files in dest do not
						// affect the result.
						if (FileUtil.checkSum(file.toFile()) != FileUtil.checkSum(destFile.toFile()))
							throw new IOException(file + " is not equal to " + destFile);
					} catch (FileNotFoundException e) {
						throw e;
					}
					return res;
				}
				
			});	
			
		} catch (IOException e) {
			// Any I/O failure, including a checksum mismatch, makes the result false.
			return false;
		}
		
		return true;

	}

	/**
	 * Delete the Linked folder.
	 * 
	 * @param shortFileName the file path to clccontainer
	 * 
	 */
	public static void deleteLinkedFolder (Path shortFileName) {
		File f = getLinkedFolder(shortFileName).toFile();
		// Nothing happens when the folder is absent.
		if (f.exists()) {
			FileUtil.deleteDirectory(f);
		}
	}

}
