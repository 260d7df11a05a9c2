/*
 * Adds server operations to the reference model wrapper: remote index rebuild, hostname, port and
 * fetching as a FileObject. Each is forwarded by casting `wrapped` to ServerPersistenceModel. The
 * constructor does not check that type, so a different inner model fails with ClassCastException
 * on the first such call.
 */
package com.zalvevio.api.clc.referencedata;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.ServerPersistenceModel;
import com.zalvevio.api.free.datatypes.project.FileObject;

public class ServerReferencePersistenceModel extends ReferencePersistenceModel implements ServerPersistenceModel {

	public ServerReferencePersistenceModel(PersistenceModel wrapped) {
		super(wrapped);
	}

	@Override
	public void rebuildIndexRemote() {
		((ServerPersistenceModel) wrapped).rebuildIndexRemote();
	}

	@Override
	public String getServerHostname() {
		return ((ServerPersistenceModel) wrapped).getServerHostname();
	}

	@Override
	public int getServerPort() {
		return ((ServerPersistenceModel) wrapped).getServerPort();
	}

	@Override
	public FileObject fetchAsFileObject(String id) throws PersistenceException {
		return ((ServerPersistenceModel) wrapped).fetchAsFileObject(id);
	}
}
