/*
 * Stores and restores two lists for running jobs, process status reflections and command outputs,
 * as XML files in a working directory using the java.beans XMLEncoder and XMLDecoder. Both
 * serialize methods share serializeToFile, which overwrites its target file. Both readers install
 * a listener that discards exceptions the decoder reports while parsing. They return an empty list
 * when the file is absent, and the status reader also returns empty on any other failure.
 */
package com.zalvevio.server.grid;

import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JobResultPersister {
	
	public static final String PERSISTED_FILE_NAME_STAT = "CLCServerPersistedJobStatus.xml";
    public static final String PERSISTED_FILE_NAME_OUT = "CLCServerPersistedJobOutput.xml";
    
    /**
     * Empty handler, so recoverable XMLDecoder parse problems are neither printed nor rethrown.
     */
    private static ExceptionListener silentExceptionListener = new ExceptionListener() {
		@Override
		public void exceptionThrown(Exception e) {}
	};
    
    
    public static void serializeProcessStatus(List<ClcProcessReflection> processReflections, String workingDirectory) throws FileNotFoundException, IOException {
    	serializeToFile(processReflections, workingDirectory, PERSISTED_FILE_NAME_STAT);
    }
    
    public static void serializeProcessOutput(List<ServerCommandOutput> processOutputs, String workingDirectory) throws IOException {
    	serializeToFile(processOutputs, workingDirectory, PERSISTED_FILE_NAME_OUT);
    }
    
    /**
     * Catches every Exception, so a missing, empty or corrupt status file all yield an empty list
     * rather than an error.
     */
    public static List<ClcProcessReflection> deserializeProcessStatus(String workingDirectory) throws IOException {
    	File fileObj = new File(workingDirectory, PERSISTED_FILE_NAME_STAT);
    	FileInputStream fis = null;
    	List<ClcProcessReflection> rtn = new ArrayList<ClcProcessReflection>();
        try {
        	fis = new FileInputStream(fileObj);
            XMLDecoder decoder = new XMLDecoder(fis);
            decoder.setExceptionListener(silentExceptionListener);
            Object readObject = decoder.readObject();
            rtn = (List<ClcProcessReflection>)readObject;
            decoder.close();
        } catch (Exception e) {
        	// a missing or unreadable file leaves the list empty
		} finally {
			try {
				// fis stays null when opening the file failed, hence the check before closing.
				if (fis != null) fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rtn;
	}
    
    /**
     * Only FileNotFoundException is swallowed here; other failures from decoding propagate to the
     * caller.
     */
    public static List<ServerCommandOutput> deserializeProcessOutput(String workingDirectory) throws IOException {
    	File fileObj = new File(workingDirectory, PERSISTED_FILE_NAME_OUT);
    	FileInputStream fis = null;
    	List<ServerCommandOutput> rtn = new ArrayList<ServerCommandOutput>();
        try {
        	fis = new FileInputStream(fileObj);
            XMLDecoder decoder = new XMLDecoder(fis);
            decoder.setExceptionListener(silentExceptionListener);
            Object readObject = decoder.readObject();
            rtn = (List<ServerCommandOutput>)readObject;
            decoder.close();
            fis.close();
        } catch (FileNotFoundException fnfe) {
        	// no persisted output yet, return an empty list
        } finally {
			try {
				if (fis != null) fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rtn;
	}
    
    /**
     * Shared writer: opens the file for overwrite, encodes the object, and closes the underlying
     * stream in finally even if encoding throws.
     */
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

}
