package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.TaskMonitor;
import com.zalvevio.api.base.util.FileDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;

public final class DownloadableTool {
    
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "DownloadableTool");

    private DownloadableTool() {
    }

    /**
     * Gets a list of Downloadable objects
     *
     * @param baseUrl        The base url under which to search for listFileName
     * @param listFileName   The name of the file that contains a list of folders where the real descriptor files are placed.
     * @param descriptorName The descriptor file that describes each downloadable object
     * @param plugin         If they are plugins or tools.
     * @return A List of Downloadable objects.
     * @throws java.io.IOException if there was an exception.
     */
    public static final List<Downloadable> readDownloadableList(String baseUrl, String listFileName, String descriptorName, boolean plugin) throws IOException {
        List<Downloadable> result = new ArrayList<>();
        // download the list and parse linebyline
        File listfile = File.createTempFile("tmp_list", "");
        try {
            String location = listfile.getAbsolutePath();
            FileDownloader downloader = new FileDownloader(baseUrl + "/" + listFileName, location);
            int size = downloader.downloadFile();
            if (size == -1) {
                return result;
            }
            BufferedReader reader = new BufferedReader(new FileReader(listfile));
            String line = reader.readLine();
            while (line != null) {
                if (!line.equals("")) {
                    try {
                        Properties descriptionProperties = new Properties();
                        URL u = new URL(baseUrl + "/" + line.trim());
                        URL descriptionUrl = new URL(u.toString() + "/" + descriptorName);
                        descriptionProperties.load(descriptionUrl.openStream());
                        Downloadable d = new Downloadable(descriptionProperties, u.toURI());
                        d.setPlugin(plugin);
                        result.add(d);
                    } catch (Exception e) {
                        LOGGER.error("Error processing description for: " + line, e);
                    }

                }
                line = reader.readLine();
            }
            reader.close();
        } finally {
            listfile.delete();
        }

        return result;
    }

    /**
     * Downloads a file to the given location. Also puts up a taskmonitor interface.
     *
     * @param descriptorDownloadable the Downloadable from the list of plugins
     * @param subTaskMonitor         the subtask monitor
     * @param pluginFile             the file to download to
     * @param timeout                the time to wait after the download before returning
     * @return OK or Not OK
     */
    public static boolean downloadWithMonitor(Downloadable descriptorDownloadable, TaskMonitor subTaskMonitor, File pluginFile, int timeout) {
        FileDownloader downloader = new FileDownloader(descriptorDownloadable.getFileUrl().toString(), pluginFile.getPath());
        // start downloader in new thread
        downloader.downloadInSeperateThread();

        // wait for downloader to connect
        int sleepTime = 50;
        while (!downloader.isConnected()) {
            if (subTaskMonitor.isCancelled()) {
                downloader.cancel();
                break;
            }
            if (downloader.isFailed()) {
                subTaskMonitor.endSubTaskWithError("An error occurred while downloading", downloader.getException().getMessage());
                LOGGER.error("An error occurred while downloading", downloader.getException().getMessage());
                return false;
            }

            try {
                Thread.sleep(sleepTime);
            } catch (Exception ex) {
            }
        }

        subTaskMonitor.startSubTask("Downloading " + descriptorDownloadable.getName(), (int) downloader.getContentSize());

        boolean downloading = true;
        boolean succes = true;

        while (downloading) {
            if (subTaskMonitor.isCancelled()) {
                downloader.cancel();
                downloading = false;
                subTaskMonitor.endSubTaskWithError("Download cancelled", "The download was cancelled by the user.");
                succes = false;
                break;
            }
            if (downloader.isCompleted()) {
                downloading = false;
                break;
            }
            if (downloader.isFailed()) {
                subTaskMonitor.endSubTaskWithError("An error occured while downloading.", downloader.getException().getMessage());
                downloading = false;
                succes = false;
                break;
            }
            subTaskMonitor.step("Downloading the file from the web-server...", (int) downloader.getTotalBytesRead());
            try {
                Thread.sleep(sleepTime); //To avoid polling too often
            } catch (Exception e) {
            }
        }
        try {
            // wait the given time before the final cancel check
            Thread.sleep(timeout);
        } catch (Exception e) {
        }

        if (subTaskMonitor.isCancelled()) {
            subTaskMonitor.endSubTaskWithError("Cancelled", "The download was cancelled by the user");
            succes = false;
        }

        return succes;
    }

}
