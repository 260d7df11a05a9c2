package com.zalvevio.server.model.command;

import com.zalvevio.api.free.datatypes.project.FileObject;

import java.io.File;

/**
 * A wrapper for {@link java.io.File} that also has file ownership, which means it will be deleted when client side
 * FileObject is disposed
 * 
 * 1. when this bit is ticked, this FileObject is used as declaration on the server.
 * 2. when this bit is ticked, care should be taken when garbage collecting such FileObject.
 * 
 * 3. when this bit is untick, this FileObject is used as 1. final output of an application 2. reference to
 * external file. In both cases, this bit should NOT be ticked!
 * 
 * 
 */
public class ServerAlgoFileObject extends FileObject {

	private static final long serialVersionUID = -638500378863745179L;

	private boolean fileOwnerShip = false;

	public ServerAlgoFileObject(File file) {
		super(file);
	}

	public boolean isFileOwnerShip() {
		return fileOwnerShip;
	}

	public void setFileOwnerShip(boolean fileOwnerShip) {
		this.fileOwnerShip = fileOwnerShip;
	}

}
