/*
 * Detects at construction whether the program was started by Java Web Start (the jnlp.webstart
 * system property), resolves the codebase URL and tries to load the distribution properties from
 * it, recording webstart and online flags. It also builds URLs for distribution files and JNLP
 * service endpoints, and mirrors a remote settings directory into the local product home. The
 * single instance is created lazily by getInstance, so the first call does the network checks.
 * syncSettings reads a remote WebstartDirectory tree and hands it to syncDirs, which removes local
 * entries absent online and downloads missing or changed files through syncFile.
 */
package com.zalvevio.api.clc.online;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.FileDownloader;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.util.DebugUtil;
import com.zalvevio.webstart.objects.WebstartDirectory;
import com.zalvevio.webstart.objects.WebstartFile;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;

import org.slf4j.Logger;

public class OnlineInfo {
    
    /**
     * Stays null until the first getInstance call, which runs the constructor and its network
     * checks.
     */
    private static OnlineInfo instance = null;
    
    
    /* 
     * The directory name of the dist directory
     */
    private static final String DIST_DIR = "dist";
    
    /**
     * Looked up both online under the dist directory and locally directly in the product home
     * directory.
     */
    private static final String PROP_FILE = "programinfo.properties";
    
    private static final String WBHOME_FILE = "wbhome.zip";

    private static final String SETTINGS_DIR = "settings";
    
    /**
     * Name of the settings listing file, appended to the settings URL when the webstart version is
     * 1.0.
     */
    private static final String SETTINGS_LIST = "list";
    
    private static final Logger LOGGER = ClcLogger.Core;
    
    // Instance vars (non static)
    
    private boolean webstart=false;
    
    /**
     * Becomes true only when the properties fetch succeeds and, for version 2.0 or higher, the
     * dynamic plugin list also opens.
     */
    private boolean online=false;
    
    /**
     * Remains null for the bundled program, or when both the override property and the
     * BasicService lookup fail; every URL builder that concatenates it needs it non-null.
     */
    private URL codebaseUrl;
    
    /**
     * Null unless the online fetch in the constructor succeeded.
     */
    private Properties distProperties = null;
    
    /**
     * Returns the singleton instance
     * @return The OnlineInfo object
     */
    public static OnlineInfo getInstance() {
        if (instance == null) {
            // Create
            instance = new OnlineInfo();
        }
        
        return instance;
    }
    
    /**
     * Constructor - private to make it singleton
     */
    private OnlineInfo() {
        
        LOGGER.debug("Creating webstart info object");
        
        // The default "false" means an absent property selects the bundled path; only the exact
        // value "true" selects webstart.
        if (System.getProperty("jnlp.webstart", "false").equals("true")) {
            // Program started from webstart
            this.webstart = true;
            
            // A webstart_url_override property takes precedence over the JNLP BasicService. A
            // malformed value is logged and leaves codebaseUrl null, so the BasicService lookup
            // below is still tried.
            String eclipseWebstartUrl = System.getProperty("webstart_url_override");
            if(eclipseWebstartUrl != null) {
                try {
                    codebaseUrl=new URL(eclipseWebstartUrl);
                } catch (Exception e) {
                    ClcLogger.Core.error("", e);
                }
            }
            if(codebaseUrl == null) {
                try {
                    // Get the BasicService instance
                    BasicService basicService = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
                    
                    // Get the application code base
                    codebaseUrl = basicService.getCodeBase();
                } catch (Exception e) {
                    LOGGER.error("", e);
                }
            }
            LOGGER.debug("Getting properties from online distribution");
            
            // Any failure in this block is logged and leaves online false, while webstart stays
            // true.
            try {
                distProperties = this.fetchOnlineDistProperties();
            
                LOGGER.info("Product: " + distProperties.getProperty("PRODUCT_NAME"));
                LOGGER.info("version: " + distProperties.getProperty("VERSION"));
                
                // Check the dynamic (jnlp and version >= 2.0) connection
                if (this.getWebstartVersion() >= 2.0) {
                    // Opening and immediately closing the plugin list stream only probes that the
                    // JNLP service answers; an exception here skips setting online.
                    this.getDynamicListUrl().openStream().close();
                }
                
                this.online = true;   
            } catch(Exception ex) {
                LOGGER.error("", ex);
            }
            
            
            LOGGER.info("Webstart: " + webstart);
            LOGGER.info("Online: " + online);
            LOGGER.info("URL is: " + codebaseUrl);

        } else {
            // Bundeled version
        }
    }
    
    
    /**
     * Reads the properties of the online distribution and returns them
     */
    private Properties fetchOnlineDistProperties() 
        throws NotOnlineException, MalformedURLException, IOException {

            // The properties are read from "<codebase>/dist/programinfo.properties".
            URL propUrl = new URL(this.codebaseUrl.toString() + "/" + DIST_DIR + "/" + PROP_FILE);
            Properties props = new Properties();
            props.load(propUrl.openStream());
            return props;
    }
    
    /**
     * Read the local installed dist properties from disk
     */
    public Properties readLocalDistProperties() throws FileNotFoundException, IOException {
        // The local copy lives directly in the product home directory, not under a dist
        // subdirectory.
        String propFile = ProgramInfo.getProductHomeDir() + File.separator + PROP_FILE;
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(propFile))) {
            props.load(in);
        }
        return props;
    }

    /**
     * Returns whether this is a webstart or a bundled program
     */
    public boolean isWebstart() {
        return this.webstart;
    }
    
    /**
     * Returns true if the program is online (read it was able to
     * successfully fetch info from the online location
     */
    public boolean isOnline() {
        return this.online;
    }
    
    /**
     * Returns the codebase url - used when running online
     * (webstart or multi deployment)
     */
    public URL getCodebaseUrl() {
        return this.codebaseUrl;
    }
    
    /**
     * Returns the online distribution properties
     */
    public Properties getOnlineDistProperties() {
        return distProperties;
    }
    
    /**
     * Returns a URL to wbhome.zip 
     */
    public URL getWBHomeURL() throws MalformedURLException {
        URL url = new URL(this.codebaseUrl.toString() + "/" + DIST_DIR + "/" + WBHOME_FILE);
        return url;
    }
    
    /**
     * Returns a URL to the file supplied
     */
    public URL getFileURL(String file) throws MalformedURLException {
        // The file name is appended as given, without URL encoding.
        URL url = new URL(this.codebaseUrl.toString() + "/" + DIST_DIR + "/" + file);
        return url;
    }
    
    /**
     * Mirrors the remote tree wsDir into locDir in two passes: first it deletes local entries
     * whose names are not in wsDir, then it creates subdirectories and downloads files, recursing
     * for each remote subdirectory. baseUrl is the URL of wsDir's parent, so the encoded directory
     * name is appended; for example base B, directory "settings" and file "a b.xml" give
     * "B/settings/a%20b.xml".
     */
    private void syncDirs(WebstartDirectory wsDir, File locDir, String baseUrl) throws URISyntaxException, IOException {
        // Remove files *not* found online 
        String[] contents = locDir.list();
        
        // File.list returns null when locDir is not a directory or cannot be read; the whole
        // subtree is then skipped.
        if (contents == null) {
            LOGGER.warn("Failed to list " + locDir);
            return;
        }
        LOGGER.info("Sync: " + baseUrl + "/" + wsDir.getName() + " with: " + locDir.getPath());
        
        String urlSubDir = baseUrl + "/" + encForUrl(wsDir.getName());
        
        LOGGER.info("1st pass");
        for (int i = 0; i < contents.length; i++) {
            String fName = contents[i];
            
            // Filter out hidden files
            if (fName.startsWith(".")) {
                continue;
            }
            
            // Local names are compared exactly against the keys of the remote contents map.
            if (wsDir.getContents().keySet().contains(fName)) {
                continue;
            } else {
                File file = new File(locDir.getPath() + File.separator + fName);
                try {
                    // A failed recursive directory delete propagates and aborts this pass, while a
                    // failed file delete is only logged and the loop goes on.
                    if (file.isDirectory()) {
                        try {
                            FileUtil.deleteDirectory(file);
                        } catch (IOException e) {
                            throw e;
                        }
                    } else {
                        try {
                            Files.delete(file.toPath());
                        } catch(IOException ex) {
                            LOGGER.error("Could not delete file: " + file.getAbsolutePath(), ex);
                        }
                    }

                    LOGGER.info("Removing local file: " + file);
                } catch(Exception ex) {
                    throw ex;
                }
            }
        }
        
        LOGGER.info("2nd pass");
        File newFile;
        long lastMod;
        long locMod;
        Iterator i = wsDir.getContents().values().iterator();
        while (i.hasNext()) {
            try {
                WebstartFile wsf = (WebstartFile) i.next();
                // For a remote directory, a plain local file of the same name is deleted first so
                // a directory can take its place; then the method recurses with urlSubDir as the
                // new base.
                if (wsf instanceof WebstartDirectory) {
                    // Sync/create dir and recall this method
                    WebstartDirectory subDir = (WebstartDirectory) wsf;
                    File sd = new File(locDir.getPath() + File.separator+ subDir.getName());
                    
                    // Erase the file if it shares the name 
                    // of a directory in web-start dir
                    try {
                        if (sd.exists() && !sd.isDirectory()) {
                            Files.delete(sd.toPath());
                        }
                        if (!sd.exists()) {
                            try {
                                // An exception from the directory already existing is ignored,
                                // covering its creation between the exists check and this call.
                                Files.createDirectory(sd.toPath());
                            } catch (FileAlreadyExistsException faee) {
                                // Already exists, which is fine
                            }
                        }
                    } 
                    catch (IOException ex) {
                        throw ex;
                    }
                    catch (Exception ex) {
                        throw ex;
                    }
                    
                    syncDirs(subDir, sd, urlSubDir);
                    
                } else {
                    // Do sync
                    LOGGER.info("Syncing file: " + wsf.getName());
                    newFile = new File(locDir.getPath() + File.separator + wsf.getName());
                    
                    boolean createNew = false;
                    // A file is downloaded when it is missing or when its local modification time
                    // differs in any direction from the remote one; for example local 1000 and
                    // remote 2000 ms trigger a download.
                    if (!newFile.exists()) {
                        createNew = true;
                        LOGGER.info(" - File does not exist locally");
                    } else {
                        // Compare last modified
                        lastMod = newFile.lastModified();
                        locMod = wsf.getLastModified();
                        if (lastMod != locMod) {
                            LOGGER.info(" - Modification date do not match");
                            createNew = true;
                        }
                    }
                    if (createNew) {
                        syncFile(urlSubDir + "/" + encForUrl(wsf.getName()), newFile, wsf.getLastModified());
                    }
                }
            }catch (IOException ex) {
                LOGGER.error("", ex);
            }
        }
    }
    
    private void syncFile(String url, File file, long lastModified) 
            throws IOException, URISyntaxException {
        
        LOGGER.info("Downloading: " + url);
        
        FileDownloader downloader = new FileDownloader(url, file.getPath());
        downloader.downloadFile();
        
        // Stamping the remote modification time makes the equality check in syncDirs skip this
        // file on the next sync.
        Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(lastModified));
    }
    
    
    
    private URL getDynamicSettingsListUrl() 
        throws MalformedURLException {
        
        String baseLocation = System.getProperty("jnlp.service_url");
        String pid = System.getProperty("jnlp.profile_id");
        // Gives "<service_url>/list/settings/<profile_id>" from the JNLP system properties.
        return new URL(baseLocation + "/list/settings/" + pid);
    }
    
    private URL getDynamicSettingsBaseUrl() 
        throws MalformedURLException {
        String url;
        // Used as the settings download base when the webstart version is not 1.0.
        url = System.getProperty("jnlp.download_url");
        return new URL(url);
    }
    
    /**
     * Gives "<service_url>/list/plugins/<profile_id>"; the constructor also opens it as a
     * reachability probe.
     */
    public URL getDynamicListUrl() 
        throws MalformedURLException {
        
        String baseLocation = System.getProperty("jnlp.service_url");
        String pid = System.getProperty("jnlp.profile_id");
        return new URL(baseLocation + "/list/plugins/" + pid);
    }
    
    public URL getDynamicPropertiesUrl(String propertyFile) 
        throws MalformedURLException {
        
        String baseLocation = System.getProperty("jnlp.service_url");
        String pid = System.getProperty("jnlp.profile_id");
        // For example property file "x.properties" gives
        // "<service_url>/properties/plugins/<profile_id>/x.properties".
        return new URL(baseLocation + "/properties/plugins/" + pid + "/" + propertyFile);
    }
    
    /**
     * Gets the version of the webstart code base
     */
    public double getWebstartVersion() {
        // A missing or unparsable jnlp.webstart_version is treated as version 1.0.
        if (System.getProperty("jnlp.webstart_version") == null) {
            return 1.0;
        } else {
            try {
                return Double.valueOf(System.getProperty("jnlp.webstart_version")).doubleValue();
            } catch (NumberFormatException ex) {
                return 1.0;
            }
        }
    }
    
    /**
     * Downloads the remote settings listing and mirrors it into the local settings directory,
     * choosing static codebase URLs for version 1.0 and the JNLP service URLs otherwise.
     */
    public void syncSettings() throws MalformedURLException, IOException {
        
        URL setUrl;
        URL listUrl;
        WebstartDirectory wsSettingsDir; 
        
        // The check is exact equality with 1.0, so a value such as 1.5 takes the dynamic branch
        // here, although the constructor probes the service only from 2.0.
        if (getWebstartVersion() == 1.0) {
            setUrl = new URL(codebaseUrl.toString() + "/" + OnlineInfo.SETTINGS_DIR + "/");
            listUrl = new URL(setUrl + OnlineInfo.SETTINGS_LIST);
        } else {
            // Get the setting list
            listUrl = getDynamicSettingsListUrl();
        }
        DebugUtil.debug("Syncing settings from: " + listUrl);
        // The listing is an XMLDecoder stream whose first object must be a WebstartDirectory, or
        // the cast throws ClassCastException.
        XMLDecoder dec = new XMLDecoder(new BufferedInputStream(listUrl.openStream()));
        wsSettingsDir = (WebstartDirectory) dec.readObject();
        dec.close();
        LOGGER.info("Got webstart dir");
        
        wsSettingsDir.print("");
        
        File locSettingsDir = new File(ProgramInfo.getProductHomeDir() + File.separator + OnlineInfo.SETTINGS_DIR);
        
        // Create the local settings dir if it doesn't already exist
        try {
            // createDirectory makes only the last path element, so the product home directory must
            // already exist or an IOException propagates.
            Files.createDirectory(locSettingsDir.toPath());
        } 
        catch (FileAlreadyExistsException faee) {
            // Already exists, which is fine
        }
        
        if (locSettingsDir.exists()) {
            // This local tree is used only for the print call below.
            WebstartDirectory locWsDir = new WebstartDirectory(locSettingsDir);
            
            LOGGER.info("Local Dir");
            locWsDir.print("");

            // Sync settings dirs
            try {
                // Get base url
                URL url;
                // With version 1.0 the base is the codebase, so syncDirs appends the remote
                // directory's own name beneath it.
                if (getWebstartVersion() == 1.0) {
                    url = codebaseUrl;
                } else {
                    url = getDynamicSettingsBaseUrl();
                }
                
                syncDirs(wsSettingsDir, locSettingsDir, url.toString());
            } catch (URISyntaxException ex) {
                LOGGER.error("", ex);
            }
        }
    }
    
    /**
     * Reads a plain text listing with one file name per line, trimming each line, then downloads
     * every named file into the local settings directory; a failure on one file is logged and the
     * others continue.
     */
    public void syncSettingsOld() 
        throws MalformedURLException, IOException {
        
        List list = new ArrayList();
        
        URL setUrl = new URL(codebaseUrl.toString() + "/" + OnlineInfo.SETTINGS_DIR + "/");
        URL listUrl = new URL(setUrl + OnlineInfo.SETTINGS_LIST);
        DebugUtil.debug("Syncing settings from: " + listUrl);
        
        BufferedReader inp = new BufferedReader(new InputStreamReader(listUrl.openStream()));
        String line;
        while ((line=inp.readLine()) != null) {
            DebugUtil.debug("Setting file: " + line);
            list.add(line.trim());
        }
        
        DebugUtil.debug("Number of setting files: " + list.size());
        inp.close();
        
        File settingsDir = new File(ProgramInfo.getProductHomeDir() + File.separator + OnlineInfo.SETTINGS_DIR);
        Files.createDirectory(settingsDir.toPath());
        
        // Download
        // First check if it already exists
        if (settingsDir.exists()) {
            FileDownloader downloader;
            Iterator i = list.iterator();
            while(i.hasNext()) {
                try {
                    String fileName = (String) i.next();
                    // setUrl already ends with "/", so the file name is appended directly.
                    String source = setUrl + fileName;
                    String destination = settingsDir.getCanonicalFile() + File.separator + fileName;
                    downloader = new FileDownloader(source, destination);
                    downloader.downloadFile();
                } catch (Exception ex) {
                    LOGGER.error("", ex);
                }
            }
        }
    }
    
    /*
     * Encodes a path for use in a URL. Falls back to the
     * unencoded string if it cannot be encoded.
     */
    private String encForUrl(String urlString) {
        
        try {
            // The multi-argument URI constructor quotes characters not allowed in a path and
            // toASCIIString also escapes non-ASCII ones; for example "a b" becomes "a%20b", while
            // "/" is kept.
            URI uri = new URI(null, urlString, null);
            return uri.toASCIIString();
        } catch (Exception e) {
            return urlString;
        }
    }
}
