/*
 * Serves file choosers a view of the file system built only from java.io.File calls. Roots come
 * from File.listRoots, every file counts as a file system file, and display names and icons come
 * from the file name and the look and feel's file view icons. The default directory falls back to
 * the user's home directory, which is read from the user.home property on each call.
 */
package com.zalvevio.api.free.gui.components;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * A file system view that works on plain {@link File}s only, without the platform's shell folders.
 * File choosers fall back to it when the platform's view can not be made.
 */
public class SimpleFileSystemView extends FileSystemView {

	private static final String NEW_FOLDER_NAME = "New Folder";

	private final File defaultDirectory;

	public SimpleFileSystemView() {
		this(null);
	}

	/**
	 * @param defaultDirectory the directory a chooser starts in; the user's home directory when
	 *            null
	 */
	public SimpleFileSystemView(File defaultDirectory) {
		this.defaultDirectory = defaultDirectory;
	}

	@Override
	public File createNewFolder(File containingDir) throws IOException {
		if (containingDir == null) {
			throw new IOException("Containing directory is null");
		}
		File newFolder = new File(containingDir, NEW_FOLDER_NAME);
		// Names are tried as "New Folder", then "New Folder 2", "New Folder 3" and so on, until
		// one does not exist.
		int i = 2;
		while (newFolder.exists()) {
			newFolder = new File(containingDir, NEW_FOLDER_NAME + " " + i++);
		}
		// mkdir returns false when the folder could not be made, for example when it appeared
		// after the exists check or the directory is not writable; that is reported as an
		// IOException instead of returning a folder that does not exist.
		if (!newFolder.mkdir()) {
			throw new IOException("Could not create folder " + newFolder);
		}
		return newFolder;
	}

	@Override
	public File[] getRoots() {
		return File.listRoots();
	}

	@Override
	public boolean isRoot(File f) {
		// Null and relative files are never roots; an absolute file is a root only when it equals
		// one of the File.listRoots entries, which are fetched again on each call.
		if (f == null || !f.isAbsolute()) {
			return false;
		}
		for (File root : File.listRoots()) {
			if (root.equals(f)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public File getHomeDirectory() {
		return new File(System.getProperty("user.home"));
	}

	@Override
	public File getDefaultDirectory() {
		return defaultDirectory != null ? defaultDirectory : getHomeDirectory();
	}

	@Override
	public File getParentDirectory(File dir) {
		return dir == null ? null : dir.getParentFile();
	}

	@Override
	public File getChild(File parent, String fileName) {
		return new File(parent, fileName);
	}

	@Override
	public boolean isFileSystem(File f) {
		return true;
	}

	@Override
	public boolean isHiddenFile(File f) {
		return f.isHidden();
	}

	@Override
	public Boolean isTraversable(File f) {
		return Boolean.valueOf(f.isDirectory());
	}

	@Override
	public String getSystemDisplayName(File f) {
		if (f == null) {
			return null;
		}
		String name = f.getName();
		// Roots such as "/" have an empty name, so their path is shown instead.
		return name.isEmpty() ? f.getPath() : name;
	}

	@Override
	public String getSystemTypeDescription(File f) {
		return null;
	}

	@Override
	public Icon getSystemIcon(File f) {
		if (f == null) {
			return null;
		}
		return UIManager.getIcon(f.isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
	}

	@Override
	public File[] getFiles(File dir, boolean useFileHiding) {
		// listFiles gives null when dir is not a directory or cannot be read; that case becomes an
		// empty array.
		File[] children = dir.listFiles();
		if (children == null) {
			return new File[0];
		}
		List<File> files = new ArrayList<File>(children.length);
		for (File child : children) {
			// With useFileHiding false every child is kept; otherwise children for which
			// File.isHidden is true are dropped.
			if (!useFileHiding || !isHiddenFile(child)) {
				files.add(child);
			}
		}
		return files.toArray(new File[0]);
	}
}
