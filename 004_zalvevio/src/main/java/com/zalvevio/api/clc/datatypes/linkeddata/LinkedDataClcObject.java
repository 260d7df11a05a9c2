package com.zalvevio.api.clc.datatypes.linkeddata;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;

/**
 * Interface for internal access to data in a data stream having 
 * a human readable string as tag.
 * 
 */
public interface LinkedDataClcObject extends ClcObject {

	/**
	 * Get the internal id of the file that the given tag name points to. 
	 * 
	 * @param tag - identifies which file you want.
	 * 
	 * @return internal file name
	 */
	public String getFileUID(String tag);

	/**
	 * This provides the internal ids of the contained linked data files
	 */
	public List<String> getAllFileUIDs();

	/**
	 * Get the local file that the given tag name points to in the given folder.
	 * 
	 * @param folder the folder the file is stored in
	 * 
	 * @param tag - identifies which file you want.
	 * 
	 * @return a file object pointing at the local file.
	 * @throws FileNotFoundException if the file does not exist
	 */
	public File getFile(Path folder, String tag) throws FileNotFoundException ;


	/**
	 * Get the content of the file that the given tag name points to directly as a InputStream. 
	 * 
	 * @param tag identifies which file you want.
	 * 
	 * @return one of possibly many InputStreams that can be read separately 
	 */
	public InputStream getInputStream(String tag);


}
