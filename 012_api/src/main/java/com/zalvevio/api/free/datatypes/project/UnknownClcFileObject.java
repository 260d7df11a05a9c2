/*
 * File object for data that cannot be opened; it passes the optional original holder to
 * FileObject, keeps its own reference to it, and shows a warning icon.
 */
package com.zalvevio.api.free.datatypes.project;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;

import java.io.File;

import javax.swing.Icon;

/**
 * SCOPE: Free
 * 
 * This class is used internally by the Workbench, you should never use it from a plugin.
 */
public class UnknownClcFileObject extends FileObject {

	private static final long serialVersionUID = 1534574812724724466L;

	/**
	 * Transient, so a deserialized instance has this null and reports the newer-version message.
	 */
	private transient ClcObjectHolder originalHolder;


	public UnknownClcFileObject(File file, ClcObjectHolder originalHolder) {
		super(file,originalHolder);
		this.originalHolder=originalHolder;
	}

	@Override
	public String getDescription() {
		// With no holder only the file is known, so the message asks for an upgrade; with a holder
		// it also allows for a missing plugin.
		if(originalHolder==null)
			return "This file seems to be from a newer CLC Workbench version.\nPlease upgrade and try again.";
		return "This data element cannot be opened.\nIt may have been created by a plugin not currently installed or by a newer version of our software.";		
	}

	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon("alert_or_warning.png");
	}

	public ClcObjectHolder getOriginalHolder() {
		return originalHolder;
	}
}
