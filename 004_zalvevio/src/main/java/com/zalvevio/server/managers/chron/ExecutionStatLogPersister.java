/*
 * Saves, loads and deletes process reflection snapshots through a file-based document persister
 * rooted at the server's home configuration path. Each snapshot is stored under its own process
 * ID, so the key later passed to read or delete must be that ID as used by write.
 */
package com.zalvevio.server.managers.chron;

import com.zalvevio.api.clientserver.tools.persistence.DocumentNotFoundException;
import com.zalvevio.api.clientserver.tools.persistence.DocumentPersister;
import com.zalvevio.api.clientserver.tools.persistence.DocumentPersisterFile;
import com.zalvevio.api.clientserver.tools.persistence.StreamSerializerOStream;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.server.configuration.ServerConfigurationHelper;

import java.io.File;

public class ExecutionStatLogPersister
{
	private DocumentPersister<ClcProcessReflection> persister;

	public ExecutionStatLogPersister()
	{
		File storagePath = new File(ServerConfigurationHelper.getCLCServerHomeConfFilePath());
		StreamSerializerOStream<ClcProcessReflection> serializer = new StreamSerializerOStream<ClcProcessReflection>();
		// The three strings are handed to the file persister as given; writing a reflection whose
		// process ID is already stored goes to the same document key.
		persister = new DocumentPersisterFile<ClcProcessReflection>(serializer, storagePath, "CESS", "CES-", ".bin");
	}
	
	public void write(ClcProcessReflection reflection) throws ServiceException
	{
		persister.writeDocument(reflection, reflection.getProcessID());
	}

	public ClcProcessReflection read(String key) throws ServiceException, DocumentNotFoundException
	{
		return persister.readDocument(key);
	}
	
	public void delete(String key) throws ServiceException, DocumentNotFoundException
	{
		persister.deleteDocument(key);
	}

}
