package com.zalvevio.api.base.util;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Base64;

import javax.xml.ws.http.HTTPException;

import org.slf4j.Logger;

/**
 * Downloads a file from a URL.
 */

public class FileDownloader {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, FileDownloader.class);
	
	public static final RetryStrategy NO_RETRY = new RetryStrategy() {
		public boolean get(DownloadError downloadError) {
			return false;
		}	
	};
	/**
	 * Listen to the progress of a file download
	 */
	public interface Listener {
		/**
		 * Called periodically while downloading.
		 * 
		 * @param bytesRead the total bytes read so far. 
		 */
		void progress(long bytesRead);
		/**
		 * Called when a download status event occurs. This includes that the download
		 * is connected, failed, completed or cancelled.
		 * 
		 * @param status an object describing what kind of event happened
		 */
		void downloadStatus(FileDownloadStatus status);
	}

	public interface RetryStrategy {
		boolean get(DownloadError downloadError);
	}
	/**
	 * The size of the listener callback event.
	 * It is expressed in bytes.
	 */
	private static final long BYTES_PROGRESS = 32768;
	private static final class DummyListener implements Listener {
		public void progress(long totalRead) { }
		public void downloadStatus(FileDownloadStatus status) { }
	}
	private final String fromURL;
	private final String toFile;
	private final boolean resume;
	private Listener listener = new DummyListener();
	private final byte [] buffer = new byte[8192];
	private long totalRead, size;
	private boolean cancel, connected = false, failed = false;
	private Exception exception;
	private boolean completed = false;
	private String credentials = null;
	private RetryStrategy retryStrategy = NO_RETRY;
	private Integer timeout;
		
	/**
	 * Creates a downloader for the given URL. 
	 * 
	 * @param fromURL the URL to download
	 * @param toFile the file to download to
	 * @param resume whether to resume downloading if the file exists.
	 * 	This requires the web server to support partial downloads and
	 *  the client to compare sizes of the remote and local files.
	 */
	public FileDownloader(String fromURL, String toFile, boolean resume, RetryStrategy retryStrategy) {
		this.fromURL = fromURL;
		this.toFile = toFile;
		this.resume = resume;
		this.size = -1;
		this.retryStrategy = retryStrategy;
	}
	
	/**
	 * Creates a downloader for the given URL. 
	 * The file will not be resumed if it exists.
	 * 
	 * @param fromURL the URL to download
	 * @param toFile the file to download to
	 */
	public FileDownloader(String fromURL, String toFile) {
		this(fromURL, toFile, false);
	}
	
	/**
	 * Creates a downloader for the given URL. 
	 * No retry will be attempted in case of file creation failure or connection problem. 
	 * 
	 * @param fromURL the URL to download
	 * @param toFile the file to download to
	 * @param resume whether to resume downloading if the file exists.
	 * 	This requires the web server to support partial downloads and
	 *  the client to compare sizes of the remote and local files.
	 */
	public FileDownloader(String fromURL, String toFile, boolean resume) {
		this(fromURL, toFile, resume, NO_RETRY);
	}

	/**
	 * Sets the user name and password sent with the request as basic authentication.
	 * 
	 * @param username the user name
	 * @param password the password of the user
	 */
	public void setAuthenticatedSession(String username, String password) {
		credentials = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
	}

	/**
	 * Sets a time-out (in milliseconds) on File download
	 * 
	 * @param timeout time out in milliseconds
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int downloadFile() throws IOException {
		return downloadFile(false);
	}

	/**
	 * Downloads the file immediately in the current thread.
	 * @param deleteOnExit true if the file should be deleted on exit of the virtual machine, false if not
	 * 
	 * @return the number of bytes read
	 * @throws IOException e.g. if the file does not exist
	 */
	public int downloadFile(boolean deleteOnExit) throws IOException {
		try {
			return (int)download(deleteOnExit);
		} catch (DownloadErrorException e) {
			if (e.getCause() instanceof IOException) {
				throw (IOException)e.getCause();
			} else if (e.getCause() instanceof HTTPException) {
				throw (HTTPException)e.getCause();
			} else {
				return -1;
			}
		}
	}

	public void downloadInSeperateThread() {
		downloadInSeperateThread(false);
	}

	/**
	 * Downloads the file in a separate thread. After this method has been called,
	 * there is no guarantee that the file has been downloaded when the method
	 * returns.
	 */
	public void downloadInSeperateThread(final boolean deleteOnExit) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					LOGGER.debug("Starting download...");
					do {
						try {
							download(deleteOnExit);
						} catch (DownloadErrorException e) {
							DownloadError downloadError = e.getDownloadError();
							if (!retryStrategy.get(downloadError)) {
								if (cancel) {
									listener.downloadStatus(FileDownloadStatus.CANCELLED);
									return; // we were cancelled, finish thread
								} else {
									throw e;
								}
							} else {
								LOGGER.debug("Retrying download...");
								continue; // we retry
							}
						}
						// we finished without exceptions
						LOGGER.debug("Download finished...");
						break;
					} while (true);
				} catch(Exception e) {
					exception = e;
					failed = true;
					listener.downloadStatus(FileDownloadStatus.FAILED);
				}
			}
		}, "Download Thread " + fromURL);
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}
	
	public enum FileDownloadStatus {
		CONNECTED("Connected"),FAILED("Failed"),COMPLETED("Completed"),CANCELLED("Cancelled");
		private final String name;
		
		private FileDownloadStatus(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Error types.
	 */
	public enum ErrorType {
		HTTP, FTP, TIME_OUT, IO, FILE_CREATION, UNKNOWN
	};
	
	private enum ConnectionType { HTTP, FTP, UNKNOWN }
	
 	/**
	 * Downloads the file immediately in the current thread.
	 * @param deleteOnExit true if the file should be deleted on exit of the virtual machine, false if not
	 * 
	 * @return the number of bytes read
	 * @throws DownloadErrorException if the download fails
	 */
	private long download(boolean deleteOnExit) throws DownloadErrorException {
		File file = new File(toFile);
		if(deleteOnExit) {
			file.deleteOnExit();
		}
		int responseCode = -1;
		ConnectionType connectionType = ConnectionType.UNKNOWN;
		try {
			URL url = new URL(fromURL);
			URLConnection con = url.openConnection();
			configureConnection(con);
			if (con instanceof HttpURLConnection) {
				connectionType = ConnectionType.HTTP;
			} else {
				connectionType = ConnectionType.FTP;
			}
			long fileLength = file.length();
			if(fileLength > 0) {
				if(resume) {
					if(con.getContentLengthLong() == fileLength) {
						// we have already downloaded the file
						listener.downloadStatus(FileDownloadStatus.COMPLETED);
						completed = true;
						return fileLength;
					}
					// redo the connection
					con = url.openConnection();
					configureConnection(con);
					con.setRequestProperty("Range", "bytes=" + fileLength + "-");
				}
				else {
					PrintWriter writer = new PrintWriter(file);
					writer.close();
					fileLength = file.length();
					if(fileLength > 0) {
						LOGGER.warn("Was unable to clear file (\"{}\") before re-downloading it. Size was {}. Writeable: {}",
								new Object [] {file,file.length(),file.canWrite()});
					}
				}
			}

			if (credentials != null) {
				con.setRequestProperty("Authorization", "Basic " + credentials);
			}

			long receivedLength = -1;
			String contentLengthString = con.getHeaderField("Content-Length");
			if(contentLengthString != null) {
				try {
					receivedLength = Long.parseLong(contentLengthString);
				}
				catch(NumberFormatException e) {
				}
			}

			try {
				file.createNewFile();
			} catch (Exception e) {
				IOException ex = new IOException("Unable to create temporary file", e);
				throw new DownloadErrorException(ex, new DownloadError(FileDownloadStatus.FAILED, ErrorType.FILE_CREATION));
			}
			try(RandomAccessFile fileOut = new RandomAccessFile(file, "rw")) {
				if (con instanceof HttpURLConnection) {
					responseCode = ((HttpURLConnection)con).getResponseCode();
					if (responseCode == 404) {
						failed = true;
						completed = false;
						throw new DownloadErrorException(new IOException("404 Not Found"),
								new DownloadError(FileDownloadStatus.FAILED, ErrorType.HTTP));
					} else if (responseCode >= 400 && responseCode < 500) {
						completed = false;
						failed = true;
						throw new DownloadErrorException(new HTTPException(responseCode),
								new DownloadError(FileDownloadStatus.FAILED, ErrorType.HTTP, responseCode));
					}
				}
				if(responseCode == HttpURLConnection.HTTP_PARTIAL) {
					fileOut.seek(fileLength);
					totalRead += fileLength;
					listener.progress(totalRead);
					if(receivedLength > 0) {
						size = receivedLength + fileLength;
					}
					else {
						size = receivedLength;
					}
				}
				else {
					size = receivedLength;
				}
				try (InputStream urlIn = con.getInputStream()) {
					// we are now connected, do as we like
					connected = true;
					listener.downloadStatus(FileDownloadStatus.CONNECTED);
					long lastUpdatedProgress = totalRead;
					for(int read;(read = urlIn.read(buffer)) != -1 && !cancel;) {
						totalRead += read;
						fileOut.write(buffer, 0, read);
						if(totalRead - lastUpdatedProgress >= BYTES_PROGRESS) {
							listener.progress(totalRead);
							lastUpdatedProgress = totalRead;
						}
					}
					if(lastUpdatedProgress != totalRead) {
						listener.progress(totalRead);
					}
				} catch (Exception e) {
					failed = true;
					if (e instanceof HTTPException) {
						throw new DownloadErrorException(e, new DownloadError(FileDownloadStatus.FAILED, ErrorType.HTTP));
					} else {
						IOException ex = new IOException("Error during file transfer", e);
						throw new DownloadErrorException(ex, new DownloadError(FileDownloadStatus.FAILED, ErrorType.IO));
					}
				}
			}
			if(cancel && !resume) {
				LOGGER.debug("File download cancelled... deleting the file");
				if(!file.delete()) {
					LOGGER.warn("Was unable to delete downloaded file {}", file);
				}
			}
		} catch(UnknownHostException e) {
			IOException ex = new IOException("The web server could not be contacted", e);
			failed = true;
			throw new DownloadErrorException(ex, new DownloadError(FileDownloadStatus.FAILED,
					connectionType == ConnectionType.HTTP ? ErrorType.HTTP : ErrorType.FTP));
		} catch(IOException e) {
			if (responseCode == 401) { // unauthorized
				throw new DownloadErrorException(new HTTPException(responseCode),
						new DownloadError(FileDownloadStatus.FAILED,
								connectionType == ConnectionType.HTTP ? ErrorType.HTTP : ErrorType.FTP, responseCode));
			} else {
				IOException ex = new IOException("The file could not be found on the server", e);
				failed = true;
				throw new DownloadErrorException(ex, new DownloadError(FileDownloadStatus.FAILED,
						connectionType == ConnectionType.HTTP ? ErrorType.HTTP : ErrorType.FTP, responseCode));
			}
		}

		// we reached the end, so signal that we have finished
		if(cancel) {
			listener.downloadStatus(FileDownloadStatus.CANCELLED);
		} else {
			listener.downloadStatus(FileDownloadStatus.COMPLETED);	
		}
		completed = true;
		return totalRead;
	}

	private void configureConnection(URLConnection con) {
		if (timeout != null) {
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
		}
	}

	/** Gets the file size in bytes, returns -1 if the size is unknown */
	public long getContentSize() {
		return size;
	}

	/** Gets the total number of bytes read so far */
	public long getTotalBytesRead() {
		return totalRead;
	}

	/** Cancels an ongoing download */
	public void cancel() {
		cancel = true;
	}
	
	public Exception getException() {
		return exception;
	}
	
	public boolean isFailed() {
		return failed;
	}

	public boolean isCompleted() {
		return completed;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	
	public static class DownloadError {
		FileDownloadStatus fileDownloadStatus;
		int errorCode;
		public FileDownloadStatus getFileDownloadStatus() {
			return fileDownloadStatus;
		}
		public int getErrorCode() {
			return errorCode;
		}
		public ErrorType getErrorType() {
			return errorType;
		}
		ErrorType errorType = null;
		
		DownloadError(FileDownloadStatus fileDownloadStatus, ErrorType errorType) {
			this(fileDownloadStatus, errorType, -1);
		}
		
		DownloadError(FileDownloadStatus fileDownloadStatus, ErrorType errorType, int errorCode){
			this.fileDownloadStatus = fileDownloadStatus;
			this.errorCode = errorCode;
			this.errorType = errorType;
		}
	}
	
	private static class DownloadErrorException extends Exception {	
		private static final long serialVersionUID = -6062510907904768030L;
		Exception exception;
		DownloadError downloadError;

		public Exception getCause(){
			return exception;
		}
		
		public DownloadError getDownloadError() {
			return downloadError;
		}
		
		DownloadErrorException(Exception exception, DownloadError downloadError){
			this.exception = exception;
			this.downloadError = downloadError;
		}
	}

}
