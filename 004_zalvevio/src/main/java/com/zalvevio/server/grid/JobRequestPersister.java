/*
 * Saves a list of command execution requests to CLCServerPersistedJobRequest.xml in a working
 * directory using the java.beans XMLEncoder, and reads them back with XMLDecoder. Before writing,
 * each request is rebuilt with its user name and password passed through EncryptionUtils.encrypt.
 * After reading, the same rebuild runs through EncryptionUtils.decrypt, so callers always give and
 * get plain credentials. The command request and origin facade version are carried over unchanged,
 * and every public method works on that one file name inside the given directory.
 */
package com.zalvevio.server.grid;

import com.zalvevio.api.base.util.EncryptionUtils;
import com.zalvevio.server.model.command.request.BareCommandExecutionRequest;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * A class for persisting and later restoring command execution requests.
 * User names and passwords are stored encrypted.
 *  
 */
public class JobRequestPersister {

    /**
     * Creates an empty request file if none exists; createNewFile returns false and leaves an
     * existing file untouched.
     */
    public static void prepareJobRequest(File workingDirectory) throws IOException {
        File file = new File(workingDirectory, "CLCServerPersistedJobRequest.xml");
        file.createNewFile();
    }
    
    public static void serializeAndPersistRequest(List<BareCommandExecutionRequest> requestsForBlastManager, String workingDirectory) throws IOException {
        // Encryption happens on copies, so the caller's list keeps its plain credentials.
        final List<BareCommandExecutionRequest> encryptedRequests = encryptRequests(requestsForBlastManager);
        
        //Start writing to an XML file
        final File file = new File(workingDirectory, "CLCServerPersistedJobRequest.xml");
        final FileOutputStream fos = new FileOutputStream(file);
        // XMLEncoder writes the whole list as one object and replaces any earlier content of the
        // file; close() flushes the XML before the stream itself is closed.
        XMLEncoder encoder = new XMLEncoder(fos);
        encoder.writeObject(encryptedRequests);
        encoder.close();
        fos.close();
    }
    
    /**
     * A missing file is not an error: the FileNotFoundException is caught and logged, the empty
     * list passes through decryptRequests, and an empty list comes back.
     */
    public static List<BareCommandExecutionRequest> deserializeRequest(String workingDirectory) throws IOException {
        List<BareCommandExecutionRequest> persistedRequest = new ArrayList<BareCommandExecutionRequest>();
        final File file = new File(workingDirectory, "CLCServerPersistedJobRequest.xml");
        try (FileInputStream fis = new FileInputStream(file);
        		XMLDecoder decoder = new XMLDecoder(fis);
        		) {
            // The cast is unchecked; the element type is trusted to match what
            // serializeAndPersistRequest wrote.
            persistedRequest = (List<BareCommandExecutionRequest>) decoder.readObject();
            System.out.println("INFO: read persisted command request at " + file.getPath());
        } catch (FileNotFoundException fnfe) {
            System.out.println("INFO: no persisted command request found at " + file.getPath());
        }
    	
		return decryptRequests(persistedRequest);
	}
    
    /**
     * Mirrors encryptRequests. It builds new request objects because the user name and password
     * are set only through the constructor here.
     */
    private static List<BareCommandExecutionRequest> decryptRequests(List<BareCommandExecutionRequest> requestsForBlastManager) {
    	List<BareCommandExecutionRequest> decryptedRequests = new ArrayList<BareCommandExecutionRequest>();
    	for(BareCommandExecutionRequest request : requestsForBlastManager) {
    		String username = EncryptionUtils.decrypt(request.getUsername());
    		// The password is held as a char array, so it is turned into a String for
    		// EncryptionUtils and back into a char array for the new request.
    		String password = EncryptionUtils.decrypt(new String(request.getPassword()));
    		decryptedRequests.add(new BareCommandExecutionRequest(username, password.toCharArray(), request.getCommandExecutionRequest(), request.getRequestOriginServerFacadeVersion()));
    	}
    	return decryptedRequests;
    }
    
    /**
     * Removes the request file after a job no longer needs restoring; a missing file is silently
     * ignored.
     */
    public static void deletePersistedRequestIn(File workingDirectory) throws IOException {
    	File tokenFile = new File(workingDirectory, "CLCServerPersistedJobRequest.xml");
        if (tokenFile.exists()) {
        	tokenFile.delete();
        }
    }
    
    private static List<BareCommandExecutionRequest> encryptRequests(List<BareCommandExecutionRequest> requestsForBlastManager) {
    	List<BareCommandExecutionRequest> encryptedRequests = new ArrayList<BareCommandExecutionRequest>();
    	for(BareCommandExecutionRequest request : requestsForBlastManager) {
    		String username = EncryptionUtils.encrypt(request.getUsername());
    		String password = EncryptionUtils.encrypt(new String(request.getPassword()));
    		encryptedRequests.add(new BareCommandExecutionRequest(username, password.toCharArray(), request.getCommandExecutionRequest(), request.getRequestOriginServerFacadeVersion()));
    	}
    	return encryptedRequests;
    }
}
