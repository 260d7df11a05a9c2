/*
 * Writes a list of plugin descriptors to CLCServerPluginList.xml in a working directory with
 * XMLEncoder and reads it back with XMLDecoder. Reading catches nothing, so a missing file reaches
 * the caller as FileNotFoundException.
 */
package com.zalvevio.server.grid;

import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PluginListPersister {
	
	public static final String PERSISTED_FILE_NAME = "CLCServerPluginList.xml";
    
    public static void serializePluginList(List<ThinPluginDescriptor> pluginList, String workingDirectory) throws FileNotFoundException, IOException {
    	serializeToFile(pluginList, workingDirectory, PERSISTED_FILE_NAME);
    }
    
    public static List<ThinPluginDescriptor> deserializePluginList(String workingDirectory) throws FileNotFoundException, IOException {
    	// Unchecked cast of whatever the decoder returned. It is null only if deserializeFromFile
    	// reads nothing.
    	return (List<ThinPluginDescriptor>) deserializeFromFile(workingDirectory, PERSISTED_FILE_NAME);
	}
    
    @SuppressWarnings("resource")
	private static void serializeToFile(Object object, String dir, String filename) throws FileNotFoundException, IOException {
    	File mapFile = new File(dir, filename);
        FileOutputStream mapFileOut = null;
        try {
        	mapFileOut = new FileOutputStream(mapFile);
			XMLEncoder encoder = new XMLEncoder(mapFileOut);
			encoder.writeObject(object);
			encoder.close();
		} finally {
			if (mapFileOut != null) mapFileOut.close();
		} 
    }
    
    @SuppressWarnings("resource")
	private static Object deserializeFromFile(String dir, String filename) throws FileNotFoundException, IOException {
    	File mapFile = new File(dir, filename);
    	FileInputStream mapFileIn = null;
    	Object returnObject = null;
        try {
        	mapFileIn = new FileInputStream(mapFile);
            XMLDecoder decoder = new XMLDecoder(mapFileIn);
            // Reads only the first top-level object in the file, which is the list that
            // serializeToFile wrote.
            returnObject = decoder.readObject();
            decoder.close();
        } finally {
			if (mapFileIn != null) mapFileIn.close();
		}
		return returnObject;
    }

}
