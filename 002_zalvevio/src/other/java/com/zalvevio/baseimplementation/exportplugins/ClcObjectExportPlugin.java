/*
 * Exports a single object in CLC container format. ContainerUtils first writes the object to a
 * file under a temporary directory, and that file is then copied to the output stream. Progress is
 * split evenly, half for building the container and half for copying. The temporary directory's
 * contents are removed afterwards, even when the copy fails or is stopped.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

public class ClcObjectExportPlugin extends ExportPlugin {
	public static final String CLC_KEY = "clc";


	public boolean canExport(Class<?>[] exportedClasses) {
		if (exportedClasses == null || exportedClasses.length != 1) {
			return false;
		}
		Class<?> exportedClass = exportedClasses[0];
		// Folders and file objects are refused even though they may also be ClcObjects; other
		// ClcObject types pass, and only when exactly one class is given.
		if (FolderObject.class.isAssignableFrom(exportedClass)) {
			return false;
		}
		if (FileObject.class.isAssignableFrom(exportedClass)) {
			return false;
		}
		if (ClcObject.class.isAssignableFrom(exportedClass)) {
			return true;
		}
		return false;
	}


	public ClcFileFilter createFileFilter() {
		return new ClcFileFilter(new String[] { CLC_KEY }, "CLC (.clc)");
	}


	@Override
	public boolean doExport(ClcObject[] object, BufferedOutputStream out, Map<String, Object> writingOptions, Activity monitor) throws IOException, PersistenceException, InterruptedException {
		// Only the first object is written; any further array elements are ignored.
		ClcObject clco = object[0];
		File tempDir = FileUtil.getTempDir();
		File d = ContainerUtils.export(clco, tempDir, monitor.getChildActivity(0.5));
		d.deleteOnExit();
		// The length feeds the copy progress; for an empty file the loop never runs, so the
		// division below is never reached.
		long fileSize = d.length();
		byte[] buffer = new byte[128 * 1024];
		Activity childActivity = monitor.getChildActivity(0.5);
		try {
		try (FileInputStream fis = new FileInputStream(d)) {
			long index = 0;
			int bytesRead = 0;
			while ((bytesRead = fis.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
				index += bytesRead; 
				// For example, after two 128 KiB reads of a 1 MiB file, the copy child activity
				// reports 0.25.
				childActivity.setProgress(((double) index) / ((double) fileSize));
				childActivity.checkStop();
			}
		}
		return true;
		} finally {
			FileUtil.deleteContents(tempDir);
			tempDir.delete();
		}
	}


	@Override
	public double getVersion() {
		return 1.0;
	}


	@Override
	public String getName() {
		return "CLC";
	}


	@Override
	public String getDescription() {
		return "Export data in rich CLC format. All information and folder structure is retained";
	}


    @Override
    public String getClassKey() {
        return CLC_KEY;
    }

}
