/*
 * Writes a queue of command execution requests to an XML file in the server's configuration
 * directory and reads it back into live requests. Each request is written inside a holder carrying
 * its session's encrypted username and password plus the last server host and port. Reading
 * decrypts these values, creates a user session through AdminHelper and attaches it, with the
 * servlet context, to each decoded request. The single shared instance must be given the
 * ServletContext through initialize before deserializeQueue, because both session creation and
 * request restoration use it.
 */
package com.zalvevio.server.services;

import com.zalvevio.api.clc.util.EncryptionUtils;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.command.execution.CommandExecutionRequest;
import com.zalvevio.server.model.command.execution.CommandExecutionRequestSerializationHolder;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

public class ProcessPersistenceHelper
{

    private static ProcessPersistenceHelper instance;
	private ServletContext servletContext;
	/**
	 * Reading MESSAGES here works because static fields are initialized when the class loads,
	 * before the first instance's field initializers run.
	 */
	private String queueFileName = MESSAGES[1];
	private static final String[] MESSAGES = { decode(""), decode("") };
    
	private ProcessPersistenceHelper(){
	}
	
	public void initialize(ServletContext servletContext)
	{
		this.servletContext = servletContext;
	}

	/**
	 * Lazily creates the shared instance; the method is synchronized so concurrent first calls
	 * cannot create two instances.
	 */
	public synchronized static ProcessPersistenceHelper getInstance()
	{
		if(instance == null)instance = new ProcessPersistenceHelper();

		return instance;
	}

	public void serializeQueue(List<CommandExecutionRequest> queue) throws IOException
	{
		//wrap each request together with its session's encrypted credentials
		List<CommandExecutionRequestSerializationHolder> finalQueue = toSerializationHolders(queue);
		//serialize the holders
		FileOutputStream fos = null;
		XMLEncoder encoder = null;
		try{
			String path = ServerConfigurationHelper.getCLCServerHomeConfFilePath() + File.separatorChar + queueFileName;
			fos = new FileOutputStream(path);
			encoder = new XMLEncoder(fos);
			encoder.writeObject(finalQueue);
		}finally{
			// The encoder is closed first so it writes out its buffered objects and the closing
			// document before the stream is closed. XMLEncoder.close also closes the stream, and
			// the second close has no further effect.
			if(encoder != null){
				encoder.close();
			}
			if(fos != null){
				fos.close();
			}
		}
	}
	

	private List<CommandExecutionRequestSerializationHolder> toSerializationHolders(List<CommandExecutionRequest> queue)
	{
		List<CommandExecutionRequestSerializationHolder> holders = new ArrayList();
		for(CommandExecutionRequest request : queue){
			CLCServerApplicationSession appSession = request.getSession();
			String encUName = EncryptionUtils.encrypt(appSession.getUsername());
			// getPassword supplies characters that are turned into a String so the password can be
			// encrypted the same way as the username.
			String encPsw = EncryptionUtils.encrypt(new String(appSession.getPassword()));
			CommandExecutionRequestSerializationHolder holder = new CommandExecutionRequestSerializationHolder();
			holder.setRequest(request);
			holder.setEncPsw(encPsw);
			holder.setEncUsrName(encUName);
			holder.setApplicationSessionServerHostName(appSession.getLastServerName());
			holder.setApplicationSessionServerPort(appSession.getLastServerPort());
			holders.add(holder);
		}
		return holders;
	}
	
	private List<CommandExecutionRequest> toExecutionRequests(List<CommandExecutionRequestSerializationHolder> queue) throws ServiceException
	{
		List<CommandExecutionRequest> requests = new ArrayList();
		// A null list, such as when the file held a null object, yields an empty result.
		if(queue != null){
			for(CommandExecutionRequestSerializationHolder holder : queue){
				String userName = holder.getEncUsrName();
				String psw = holder.getEncPsw();
				userName = EncryptionUtils.decrypt(userName);
				psw = EncryptionUtils.decrypt(new String(psw));
				CLCServerApplicationSession appSession = createSession(userName, psw);
				appSession.setLastServerName(holder.getApplicationSessionServerHostName());
				appSession.setLastServerPort(holder.getApplicationSessionServerPort());
				CommandExecutionRequest request = holder.getRequest();
				// Attaches the rebuilt session and the servlet context to the decoded request.
				request.setNonBeanFields(appSession, servletContext);
				requests.add(request);
			}
		}
		return requests;
	}

	private CLCServerApplicationSession createSession(String userName, String psw) throws ServiceException
	{
		return AdminHelper.getCreateUserAppSession(servletContext, psw.toCharArray(), userName);
	}

	public List<CommandExecutionRequest> deserializeQueue() throws IOException, ClassNotFoundException, ServiceException
	{
		String queuePath = ServerConfigurationHelper.getCLCServerHomeConfFilePath() + "" + queueFileName;

        // check to see if we did store something on disk
		List<CommandExecutionRequestSerializationHolder> commandExecutionRequestSerializationHolders = new ArrayList();
		try {
			FileInputStream inputStream = new FileInputStream(queuePath);
			XMLDecoder xmlDecoder = new XMLDecoder(inputStream);
			commandExecutionRequestSerializationHolders = (List<CommandExecutionRequestSerializationHolder>)xmlDecoder.readObject();
			inputStream.close();

			// A notice with the path is printed only when at least one entry was read.
			if (commandExecutionRequestSerializationHolders != null && commandExecutionRequestSerializationHolders.size() > 0) {
				System.out.println(MESSAGES[0] + queuePath);
			}
		} catch(FileNotFoundException e) {
		}
		return toExecutionRequests(commandExecutionRequestSerializationHolders);
	}

	// undoes the XOR masking of the message literals
	private static String decode(String masked)
	{
		char[] chars = masked.toCharArray();
		int index = 0;
		do {
			chars[index] ^= mask(index);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	private static int mask(int index)
	{
		switch (index % 5) {
			case 0:
				return 64;
			case 1:
				return 120;
			case 2:
				return 82;
			case 3:
				return 8;
			default:
				return 98;
		}
	}
}
