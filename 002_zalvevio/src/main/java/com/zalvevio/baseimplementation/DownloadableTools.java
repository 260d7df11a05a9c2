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

/**
 * Util class with various methods for downloading plugins and related files.
 */
public final class DownloadableTools {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "DownloadableTool");

    private DownloadableTools() {
    }

    /**
     * Constructs a list of downloadables from a list file at the download
     * location. Each non-empty line of the list file names a folder at the
     * download location containing the description file.
     *
     * @param downloadLocation the download Url
     * @param pluginLocation name of the list file at the download location
     * @param configFile name of the description file in each folder
     * @param addFullName whether the downloadables are plugins
     * @return list of downloadables
     * @throws IOException if the temporary list file can't be created or read
     */
    public static final List<Downloadable> listDownloadables(String downloadLocation,
            String pluginLocation, String configFile, boolean addFullName) throws IOException {
        List<Downloadable> result = new ArrayList<Downloadable>();
        File list_file = File.createTempFile("tmp_list", "");
        try {
            String downloadFileLocation = list_file.getAbsolutePath();
            FileDownloader downloader = new FileDownloader(downloadLocation + "/" + pluginLocation, downloadFileLocation);
            if (downloader.downloadFile() != -1) {
                BufferedReader br = new BufferedReader(new FileReader(list_file));
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.equals("")) {
                        continue;
                    }
                    try {
                        Properties p = new Properties();
                        URL properties_path = new URL(downloadLocation + "/" + line.trim());
                        p.load(new URL(properties_path.toString() + "/" + configFile).openStream());
                        Downloadable d = new Downloadable(p, properties_path.toURI());
                        d.setPlugin(addFullName);
                        result.add(d);
                    } catch (Exception e) {
                        logger.error("Error processing description for: " + line, e);
                    }
                }
                br.close();
            }
        } finally {
            list_file.delete();
        }
        return result;
    }

    /**
     * Downloads the file of a downloadable while reporting progress to the
     * monitor
     *
     * @param downloadable the download
     * @param monitor the task monitor
     * @param autoinstallDirectory target path of the download
     * @param pollTime time to wait after the download before the final
     *            cancellation check
     * @return indicate whether this succeeded
     */
    public static boolean downloadWithMonitor(Downloadable downloadable, TaskMonitor monitor, File autoinstallDirectory, int pollTime) {
        FileDownloader downloader = new FileDownloader(downloadable.getFileUrl().toString(), autoinstallDirectory.getPath());
        downloader.downloadInSeperateThread();
        int millisWait = 50;
        while (true) {
            if (downloader.isConnected()) {
                break;
            }
            if (monitor.isCancelled()) {
                downloader.cancel();
                break;
            }
            if (downloader.isFailed()) {
                monitor.endSubTaskWithError("An error occurred while downloading", downloader.getException().getMessage());
                logger.error("An error occurred while downloading", downloader.getException().getMessage());
                return false;
            }
            try {
                Thread.sleep(millisWait);
            } catch (Exception e) {
            }
        }
        monitor.startSubTask("Downloading " + downloadable.getName(), (int) downloader.getContentSize());
        boolean run = true;
        while (run) {
            if (monitor.isCancelled()) {
                downloader.cancel();
                monitor.endSubTaskWithError("Download cancelled", "The download was cancelled by the user.");
                break;
            }
            if (downloader.isCompleted()) {
                run = false;
                continue;
            }
            if (downloader.isFailed()) {
                monitor.endSubTaskWithError("An error occured while downloading.", downloader.getException().getMessage());
                return false;
            }
            monitor.step("Downloading the file from the web-server...", (int) downloader.getTotalBytesRead());
            try {
                Thread.sleep(millisWait);
            } catch (Exception e) {
            }
        }
        try {
            Thread.sleep(pollTime);
        } catch (Exception e) {
        }
        if (monitor.isCancelled()) {
            monitor.endSubTaskWithError("Cancelled", "The download was cancelled by the user");
            return false;
        }
        return true;
    }

}
