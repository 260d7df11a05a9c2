/*
 * Writes SOAP attachments to files in a new temporary directory created under a caller-given base
 * directory and returns the files in input order. Both public overloads wrap their inputs in the
 * inner Attachment type, a data handler plus a name, and pass them to saveAttachments. Names lose
 * spaces and parentheses and must resolve inside the new directory, while unnamed attachments get
 * generated temp file names. Streaming handlers are moved to the target, through a scratch temp
 * directory when the target lies outside java.io.tmpdir, and in-VM handlers backed by a URL are
 * copied from the file the URL names.
 */
package com.zalvevio.server.tools;

import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.ClcServerInVMDatahandler;
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;
import com.zalvevio.server.model.SOAPBinaryData;
import com.sun.xml.ws.developer.StreamingDataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.URLDataSource;

public class SoapAttachmentHandler {

	public List<File> getasLocalFilesWithRightNames(
			File destinationDirectoryBase,
			ClcUrlParameterWithAttachment... clcUrlParamWithAttachments)
			throws ServiceException {
		return saveAttachments(destinationDirectoryBase,
				toAttachments(clcUrlParamWithAttachments));
	}

	/**
	 * These are regular expressions for replaceAll, so the parentheses are escaped; "my file
	 * (1).txt" becomes "myfile1.txt".
	 */
	private String[] illegalPatterns = { " ", "\\(", "\\)" };

	public List<File> getasLocalFilesWithRightNames(
			File destinationDirectoryBase,
			SOAPBinaryData... clcUrlParamWithAttachments)
			throws ServiceException {
		return saveAttachments(destinationDirectoryBase,
				toAttachments(clcUrlParamWithAttachments));
	}

	/**
	 * Inner class that reads the dataHandler field of each parameter directly, along with its
	 * resource or data name.
	 */
	private class Attachment {
		DataHandler dataHandler;
		String resourceName;

		public Attachment(ClcUrlParameterWithAttachment param) {
			this.dataHandler = param.dataHandler;
			this.resourceName = param.getResourceName();
		}

		public Attachment(SOAPBinaryData param) {
			this.dataHandler = param.dataHandler;
			this.resourceName = param.getDataName();
		}
	}

	private Attachment[] toAttachments(ClcUrlParameterWithAttachment[] attamts) {
		final Attachment[] as = new Attachment[attamts.length];
		for (int i = 0; i < attamts.length; i++) {
			as[i] = new Attachment(attamts[i]);
		}
		return as;
	}

	private Attachment[] toAttachments(SOAPBinaryData[] attamts) {
		final Attachment[] as = new Attachment[attamts.length];
		for (int i = 0; i < attamts.length; i++) {
			as[i] = new Attachment(attamts[i]);
		}
		return as;
	}

	private List<File> saveAttachments(File destinationDirectoryBase,
			Attachment... attatchments) throws ServiceException {

		// A null or empty attachment array returns null rather than an empty list.
		if (attatchments != null && attatchments.length > 0) {
			List<File> result = new ArrayList<File>();
			try {

				// Destination Dir base mandatory !!!
				File dir = Files.createTempDirectory(
						destinationDirectoryBase.toPath(), null).toFile();

				for (int i = 0; i < attatchments.length; i++) {
					File file;
					String resourceName = attatchments[i].resourceName;
					if (resourceName != null && resourceName.length() > 0) {
						resourceName = removeAllIllegalStrings(resourceName);
						file = new File(dir, resourceName);
						// Canonical paths resolve "..", so a name such as "../x" lands outside the
						// new directory and is rejected with an IOException.
						if (!isInside(dir.getCanonicalPath(),
								file.getCanonicalPath())) {
							throw new IOException("Invalid attachment name: "
									+ resourceName);
						}
					} else {
						// With a null suffix, createTempFile uses ".tmp", giving a name like
						// JAXWSATTACH followed by random digits and ".tmp".
						file = File.createTempFile("JAXWSATTACH", null, dir);
					}

					String tmpDir = System.getProperty("java.io.tmpdir");
					final boolean isOutsideTmpDir = !isInside(tmpDir,
							file.getCanonicalPath());

					if (attatchments[i].dataHandler instanceof StreamingDataHandler) {
						StreamingDataHandler dataHandler = (StreamingDataHandler) attatchments[i].dataHandler;
						// When the target is outside the system temp directory, the data is first
						// moved into a scratch directory from FileUtil.getTempDir, then copied to
						// the target in 8 KB chunks.
						if (isOutsideTmpDir) {
							File tmpDirLoc = null;
							try {
								tmpDirLoc = FileUtil.getTempDir();
								File tmpFileLoc = new File(tmpDirLoc, resourceName);
								if (!isInside(tmpDirLoc.getCanonicalPath(),
										tmpFileLoc.getCanonicalPath())) {
									throw new IOException("Invalid attachment name: "
											+ resourceName);
								}
								dataHandler.moveTo(tmpFileLoc);
								try (OutputStream os = new FileOutputStream(
										file);
										InputStream is = new FileInputStream(
												tmpFileLoc)) {

									byte[] buff = new byte[8192];
									int read;
									while ((read = is.read(buff)) != -1) {
										os.write(buff, 0, read);
									}
								}
							} finally {
								// The scratch directory is deleted whether or not the move and
								// copy succeeded.
								if (tmpDirLoc != null) {
									FileUtil.deleteDirectory(tmpDirLoc);
								}
							}
						} else {
							dataHandler.moveTo(file);
						}
						// The handler is closed only after its data has been moved.
						dataHandler.close();
					} else if (attatchments[i].dataHandler instanceof ClcServerInVMDatahandler) {
						// An in-VM data handler with a URL data source is
						// copied from the file the URL points to.
						if (attatchments[i].dataHandler.getDataSource() instanceof URLDataSource) {
							URLDataSource dataSource = (URLDataSource) attatchments[i].dataHandler
									.getDataSource();
							try {
								// The URL is turned into a file through its URI; a malformed URI
								// is wrapped right here, and other failures reach the outer catch.
								File sourceFile = new File(dataSource.getURL()
										.toURI());
								try (OutputStream os = new FileOutputStream(
										file);
										InputStream is = new FileInputStream(
												sourceFile)) {

									byte[] buff = new byte[8192];
									int read;
									while ((read = is.read(buff)) != -1) {
										os.write(buff, 0, read);
									}
								}
							} catch (URISyntaxException e) {
								throw new ServiceException(e);
							}
						}
					}
					// The file is added even if neither branch wrote data, as happens for other
					// handler types or in-VM handlers without a URL source.
					result.add(file);
				}
				return result;
			} catch (NoSuchFileException e) {
				// For example, a base directory that does not exist makes createTempDirectory
				// throw NoSuchFileException.
				throw new ServiceException(
						"Unable to create file at: "
								+ e.getMessage()
								+ ". The file path does not exist.", e);
			} catch (Exception e) {
				throw new ServiceException(e);
			}
		}
		return null;
	}

	/**
	 * Walks up from the canonical file until it reaches the canonical folder; the folder itself
	 * counts as inside, so /tmp/a/b is inside /tmp/a but /tmp/ab is not.
	 */
	private boolean isInside(String dir, String fileCanonicalPath)
			throws IOException {
		File file = new File(fileCanonicalPath).getCanonicalFile();
		File folder = new File(dir).getCanonicalFile();
		File fileParentNav = file;
		while(fileParentNav != null && fileParentNav.compareTo(folder) != 0)
			fileParentNav = fileParentNav.getParentFile();
		return fileParentNav != null;
	}

	/**
	 * Applies each pattern in order and replaces every match with nothing.
	 */
	public String removeAllIllegalStrings(String resourceName) {
		for (int i = 0; i < illegalPatterns.length; i++)
			resourceName = resourceName.replaceAll(illegalPatterns[i], "");
		return resourceName;
	}

}
