/*
 * A file object for server content of an unknown type, with the same checkout behaviour as
 * ServerPersistenceFileObject. getFile exports a local temp copy through its own
 * CheckedOutFileUtil, and setFile drops that copy first. The local name always gets a ".clc"
 * suffix.
 */
package com.zalvevio.api.server.persistence;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.project.UnknownClcFileObject;

import java.io.File;
import java.io.IOException;

public class UnknownClcServerPersistenceFileObject extends UnknownClcFileObject
{
	/**
	 * Class version
	 */
	static final private long serialVersionUID = 7523452399955237714L;
	
	private transient CheckedOutFileUtil util = new CheckedOutFileUtil();
	
	/**
	 * Constructor
	 */
	public UnknownClcServerPersistenceFileObject(String id, String name, ClcObjectHolder originalHolder)
	{
		// A name of "reads" gives the local File "reads.clc".
		super(new File(name + ".clc"), originalHolder);
		// The id argument is applied only when originalHolder is null; with a holder it is ignored
		// here.
		if (originalHolder == null) {
			startNoUndoBlock();
			this.setId(id);
			this.endNoUndoBlock();
		}
	}

	@Override
	public File getFile()
	{
		try
		{
			return util.getFile(this);
		}
		catch( PersistenceException | IOException e) {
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
		// The description is the name followed by fixed text saying the type is unknown.
		return getName() + " is of an unknown type. ";
	}

}
