package com.zalvevio.api.clientserver.tools.persistence;

import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.List;

/**
 * Persister interface allowing Document Types T to be Read and Written
 * to persistent storage.
 *
 */
public interface DocumentPersister<T> {

	/**
	 * Serialize Document and send it to database (or other persistent storage). The is the positive atomic side of persistence
	 * 
	 * @param document
	 * @param id optional Id for database providing flexible handling of multiplex of documents (server specific)
	 * @throws ServiceException 
	 */
	void writeDocument(T document, String id) throws ServiceException;
		
	/**
	 * Delete Document from database (or other persistent storage). The is the negative atomic side of persistence
	 * 
	 * @param id optional Id for database providing flexible handling of multiplex of documents (server specific)
	 * @throws DocumentNotFoundException
	 * @throws ServiceException 
	 */
	void deleteDocument(String id) throws DocumentNotFoundException, ServiceException;

	
	/**
	 * Reads Document from database (or other persistent storage). The is the read atomic side of persistence
	 * 
	 * @param id optional Id for database providing flexible handling of multiplex of documents (server specific)
	 * @return Document
	 * @throws DocumentNotFoundException
	 * @throws ServiceException 
	 */
	T readDocument(String id) throws DocumentNotFoundException, ServiceException;
	
	/**
	 * Reads Server interactive URL from database (or other persistent storage). 
	 * 
	 * @param id optional Id for database providing flexible handling of multiplex of documents (server specific)
	 * @return Interactive server URL to be used in webinterface
	 * @throws DocumentNotFoundException
	 * @throws ServiceException 
	 */
	String readDocumentUrl(String id) throws DocumentNotFoundException, ServiceException;	
	
	
	/**
	 * Gets a list of IDs - NB Strings
	 * @throws ServiceException 
	 */
	List<String> readDocumentIds() throws ServiceException;
	
	
}
