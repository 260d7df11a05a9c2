package com.zalvevio.baseimplementation.plugin;

import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.TaskMonitor;
import com.zalvevio.api.base.util.FileDownloader;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.download.HttpClients;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Class used to map the download description of Downloadable objects.
 */

public final class DownloadableTool {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "DownloadableTool");

	/**
	 * Static helpers only.
	 */
	private DownloadableTool() {
	}

	/**
	 * Reads the downloadable element names from baseurl/list_name and parses
	 * the associated properties files from the downloadable elements found.
	 * 
	 * @param baseUrl
	 * @param listName
	 * @param propName
	 * @param isPlugin
	 * @return
	 * @throws IOException
	 */
	public static final List<Downloadable> getDownlodables(final String baseUrl, final String listName, final String propName, boolean isPlugin) throws IOException {
		// With a null license file name, no license is fetched.
		return getDownlodables(baseUrl, listName, propName, isPlugin, null);
	}
	
	/**
	 * Reads the downloadable element names from baseurl/list_name and parses
	 * the associated properties files from the downloadable elements found.
	 * 
	 * @param baseUrl
	 * @param listName
	 * @param propName
	 * @param isPlugin
	 * @param licenseFileName
	 * @return
	 * @throws IOException
	 */
	public static final List<Downloadable> getDownlodables(final String baseUrl, final String listName, final String propName, boolean isPlugin, final String licenseFileName) throws IOException {
		List<Downloadable> res = new ArrayList<>();
		// The list file is read line by line. Each non-empty line names an item directory under
		// baseUrl, and that item's properties file is loaded.
		HttpClient httpClient = HttpClients.getFollowRedirectsClient();
		try {
			URI listNameUrl = new URI(baseUrl + "/" + listName);
			HttpRequest listRequest = HttpRequest.newBuilder().uri(listNameUrl).GET().build();
			HttpResponse<Stream<String>> listResponse = httpClient.send(listRequest, BodyHandlers.ofLines());
			
			// Only status 400 and above is treated as a failure. Any other code lets the body be
			// parsed.
			if (listResponse.statusCode() >= 400) {
				throw new IOException("Received status code " + listResponse.statusCode() + " when downloading " + listNameUrl);
			}

			// An item that fails is logged and skipped, so one broken entry never aborts the list.
			// The result may be shorter than the list, or empty. Requests run one after another on
			// the calling thread.
			listResponse.body().forEach((line) -> {
				// Only exactly empty lines are skipped. Other lines are trimmed before use.
				if (!line.equals("")) {
					try {
						Properties p = new Properties();
						// Example: baseUrl B and line "tool " give item B/tool and properties
						// B/tool/propName.
						URI itemUrl = new URI(baseUrl + "/" + line.trim());
						URI propUrl = new URI(itemUrl.toString() + "/" + propName);
						HttpRequest propRequest = HttpRequest.newBuilder().uri(propUrl).GET().build();
						HttpResponse<InputStream> propResponse = httpClient.send(propRequest, BodyHandlers.ofInputStream());
						if (propResponse.statusCode() >= 400) {
							throw new IOException("Received status code " + propResponse.statusCode() + " when downloading " + propUrl);
						}
						try (InputStream input = propResponse.body()) {
							// Properties.load reads the stream as ISO-8859-1.
							p.load(input);
						}							
						String licenseContents = null;
						URI licenseUrl = null;
						// Without a license file name, licenseUrl and licenseContents stay null in
						// the Downloadable.
						if (!Null.isEmpty(licenseFileName)) {
							licenseUrl = new URI(itemUrl.toString() + "/" + licenseFileName);
							HttpRequest licenseRequest = HttpRequest.newBuilder().uri(licenseUrl).GET().build();
							HttpResponse<InputStream> licenseResponse = httpClient.send(licenseRequest, BodyHandlers.ofInputStream());
							try (InputStream licenseStream = licenseResponse.body()) {
								// The license text is decoded as UTF-8.
								licenseContents = new String(licenseStream.readAllBytes(), StandardCharsets.UTF_8);
							}							
						}
						Downloadable d = new Downloadable(p, itemUrl,licenseUrl, licenseContents);
						d.setPlugin(isPlugin);
						res.add(d);
					} catch (Exception e1) {
						LOGGER.warn("Error processing description for: " + line, e1);
					}
				}
			});			
			return res;			
		} catch (URISyntaxException | InterruptedException e) {
			// Bad URIs and interrupts while waiting for a response are rethrown as IOException.
			throw new IOException(e);
		}		
	}

	/**
	 * Downloads the remote Downloadable elements to a local file. The call is
	 * blocking; after the download has ended it pauses for stepDelay
	 * milliseconds.
	 * 
	 * @param d
	 * @param monitor
	 * @param tmpFile
	 * @param stepDelay
	 * @return
	 */
	public static boolean download(Downloadable d, TaskMonitor monitor, File tmpFile, int stepDelay) {
		// Returns false when the download fails before connecting, or when the monitor is
		// cancelled after the final pause. A failure after connecting ends the sub-task with an
		// error, but the return value then depends only on cancellation.
		FileDownloader downloader = new FileDownloader(d.getFileUrl().toString(), tmpFile.getPath());
		downloader.downloadInSeperateThread();
		int delay = 50;
		// Polls every 50 ms until connected. Cancelling here leaves the loop without returning, so
		// the pause and the final cancel check still run.
		while (!downloader.isConnected()) {
			if (monitor.isCancelled()) {
				downloader.cancel();
				break;
			}
			if (downloader.isFailed()) {
				monitor.endSubTaskWithError("An error occurred while downloading", downloader.getException().getMessage());
				LOGGER.error("An error occurred while downloading", downloader.getException().getMessage());
				return false;
			}
			try {
				Thread.sleep(delay);
			} catch (Exception e) {
				// just run one more lap
			}
		}
		// The content size is cast to int, so sizes above Integer.MAX_VALUE bytes wrap around.
		monitor.startSubTask("Downloading " + d.getName(), (int) downloader.getContentSize());
		// the download is completed when it is canceled, finished or when an
		// error occured.
		boolean running = true;
		while (running) {
			// stop running if the monitor is cancelled
			if (monitor.isCancelled()) {
				downloader.cancel();
				monitor.endSubTaskWithError("Download cancelled", "The download was cancelled by the user.");
				break;
			}
			// download finished
			if (downloader.isCompleted()) {
				running = false;
				break;
			}
			if (!downloader.isFailed()) {
				// update status message for the client
				monitor.step("Downloading the file from the web-server...", (int) downloader.getTotalBytesRead());
				// wait a while before going through the loop again...
				try {
					Thread.sleep(delay); // blocking
				} catch (Exception e) {
				}
			} else {
				monitor.endSubTaskWithError("An error occured while downloading.", downloader.getException().getMessage());
				running = false;
				break;
			}
		}
		// Pause before finishing
		try {Thread.sleep(stepDelay);} catch (Exception e) {}
		if (monitor.isCancelled()) {
			monitor.endSubTaskWithError("Cancelled", "The download was cancelled by the user");
			return false;
		}
		return true;
	}
}
