/*
 * A file object whose getFile exports the remote content into a local temp copy through its own
 * CheckedOutFileUtil. setFile first drops that copy, so a later getFile exports anew.
 */
package com.zalvevio.api.server.persistence;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.project.FileObject;

import java.io.File;
import java.io.IOException;

/**
 * Represents a persistence FileObject on the server:
 * Need to download a local filename copy prior to use! 
 *
 */
public class ServerPersistenceFileObject extends FileObject
{
	/**
	 * Class version
	 */
	static final private long serialVersionUID = -5983653273299988939L;
	
	/**
	 * Transient, so the checked-out local copy is not serialized along with the object.
	 */
	private transient CheckedOutFileUtil util = new CheckedOutFileUtil();
	
	/**
	 * Constructor
	 */
	public ServerPersistenceFileObject(String id, String name)
	{
		super(new File(name));
		startNoUndoBlock();
		this.setId(id);
		this.endNoUndoBlock();
	}
	
	@Override
	public File getFile()
	{
		try
		{
			return util.getFile(this);
		}
		catch( PersistenceException | IOException e)
		{
			// Export failures are wrapped unchecked so that getFile itself declares no checked
			// exceptions.
			throw new IllegalStateException("Failed to save remote file to local temp folder.", e);
		}
	}
	
	@Override
	public void setFile(File f)
	{
		util.clearCache();
		super.setFile(f);
	}

	public String getDescription()
	{
		return getName();
	}
}
