/*
 * Wraps a plain file as a workbench object that can be shown but never saved. The constructor
 * either adopts a supplied object holder or, without one, names the holder after the file and sets
 * the id to the file name. Later, setFile keeps that id in step with the new file only when no
 * holder was supplied.
 */
package com.zalvevio.api.free.datatypes.project;

import com.zalvevio.api.base.persistence.IconUtils;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;

import java.io.File;

import javax.swing.Icon;

/**
 * SCOPE: Free
 * 
 * This class is used internally by the Workbench, you should never use it from a plugin.
 * 
 */
public class FileObject extends AbstractClcObject {

	private static final long serialVersionUID = 7620088652136780916L;
	private File file;
	/**
	 * Fixed at construction; when true, the id belongs to the supplied holder, and setFile leaves
	 * it alone.
	 */
	private final boolean objectHolderSupplied;

	public FileObject(File file) {
		this(file, null);
	}

	public FileObject(File file, ClcObjectHolder originalHolder) {
		super();
		this.file = file;
		if (originalHolder != null) {
			objectHolderSupplied = true;
			setObjectHolder(originalHolder);
		} else {
			objectHolderSupplied = false;
			getObjectHolder().setName(file.getName());
			// The initial id is set between the no-undo block calls, and these two calls must stay
			// paired around it.
			startNoUndoBlock();
			setId(getIdFromFile());
			endNoUndoBlock();
		}
	}

	public String getFileName() {
		return file.getName();
	}

	public File getFile() {
		return file;
	}

	@Override
	public boolean save() throws PersistenceException {
		throw new PersistenceException(getName()+" is not a ClcObject and cannot be saved!");
	}

	@Override
	public String getDescription() {
		if(file==null)
			return super.getDescription();
		return file.getAbsolutePath();
	}

	public String getFileType(){
		// Takes the text after the last dot, so "a.tar.gz" gives "gz" and "notes." gives an empty
		// string; a name with no dot gives null.
		int pos=file.getName().lastIndexOf('.');
		if(pos!=-1)
			return file.getName().substring(pos+1);

		return null;
	}

	public void setFile(File file){
		this.file=file;

		if(!objectHolderSupplied)
			setId(getIdFromFile());
	}

	private String getIdFromFile(){
		return file.getName();//TODO unique id file name?
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.api.free.datatypes.project.FileObject";
	}

	@Override
	public Icon getIcon() {
		return IconUtils.getIcon(this);
	}
}
