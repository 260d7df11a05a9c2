/*
 * Represents a clc object URL addressed through a server entry, which supplies the host, the port
 * and the persistence entry. Every getter delegates to that entry.
 */
package com.zalvevio.api.base.util.clcurl;

import com.zalvevio.api.base.util.clcurl.identifiers.ClcPersistenceEntry;
import com.zalvevio.api.base.util.clcurl.identifiers.ClcServerEntry;

public class ClcServerObjectUrl extends ClcObjectUrl{

	ClcServerEntry resource;

	ClcServerObjectUrl(String source, ClcServerEntry res) throws InvalidClcUrlException {
		super(source);
		resource=res;
	}

	
	//Port and host represent the server
	public int getPort() {
		return resource.getPort();
	}

	public String getHost() {
		return resource.getHost();
	}

	@Override
	public ClcPersistenceEntry getResource() {
		// Returns the entry nested in the server entry, not the server entry itself.
		return resource.getResource();
	}
	
	public static ClcServerObjectUrl valueOf(String url) throws InvalidClcUrlException{
		return ClcUrlFactory.castToServerObjectUrl(ClcUrlFactory.createClcUrl(url));
	}

}
