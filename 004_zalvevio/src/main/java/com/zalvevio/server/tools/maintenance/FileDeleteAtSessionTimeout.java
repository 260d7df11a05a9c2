/*
 * Deletes the held file or directory when this object is unbound from an HTTP session, which also
 * happens when the session expires or is invalidated. Binding does nothing.
 */
package com.zalvevio.server.tools.maintenance;

import com.zalvevio.api.base.util.FileUtil;

import java.io.File;
import java.io.Serializable;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Tells container delete a File when session timeout.
 */
public class FileDeleteAtSessionTimeout implements HttpSessionBindingListener, Serializable {

	private static final long serialVersionUID = -1946319659685118101L;

	private File file;

	public FileDeleteAtSessionTimeout(File file) {
		this.file = file;
	}

	@Override
	public void valueBound(HttpSessionBindingEvent event) {}

	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
		// A null file or a path that no longer exists is ignored. Directories are removed through
		// FileUtil.deleteDirectory.
		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				FileUtil.deleteDirectory(file);
			} else {
				file.delete();
			}
		}
	}
}
