package com.zalvevio.api.base.util.clcurl.identifiers;

/**
 * An object on a server: the host and port of the server, and the persistence entry of the
 * object there.
 */
public class ClcServerEntry implements ClcResourceIdentifier<ClcPersistenceEntry> {

	private final String host;
	private final int port;
	private final ClcPersistenceEntry resource;

	public ClcServerEntry(String host, int port, ClcPersistenceEntry resource) {
		this.host = host;
		this.port = port;
		this.resource = resource;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public ClcPersistenceEntry getResource() {
		return resource;
	}

}
