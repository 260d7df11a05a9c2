/*
 * Keeps a small record on disk, in the user settings location, of temporary folders and of
 * partial-download paths keyed by URL, stored as one Java-serialized Register. Every public
 * operation is static and synchronized on the class. Each one reads the whole file, changes it in
 * memory and writes it back, so changes are not lost between calls in one JVM. cleanUp deletes
 * every registered folder and then replaces the record with an empty one, which also forgets all
 * partial downloads.
 */
package com.zalvevio.referencedata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.location.LocationManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public class TempDataDownloadRegister {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, TempDataDownloadRegister.class);

    private static String getRegisterLocation() {
        return LocationManagerFactory.getInstance().getUserSettingsLocation() + File.separator + "tmp_data_register";
    }

    private static Register readRegister() {
        String registerLocation = getRegisterLocation();
        File f = new File(registerLocation);

        // A missing, unreadable or differently shaped file ends in a new empty register being
        // written, which drops any entries the old file held.
        if (f.exists()) {
            try (FileInputStream fileIn = new FileInputStream(registerLocation);
                 ObjectInputStream in = new ObjectInputStream(fileIn)) {
                Register tempDataRegister = (Register) in.readObject();
                return tempDataRegister;
            } catch (IOException e) {
                LOGGER.warn("Failed to open temp data register");
            } catch (ClassNotFoundException c) {
                LOGGER.warn("Temp data register file is of unexpected format");
            } catch (ClassCastException e) {
            }
        }
        // Reading a missing register also creates the file, so even read-only lookups can write to
        // disk.
        return createAndGetEmptyRegister();
    }

    private static Register createAndGetEmptyRegister() {
        Register tempDataRegister = new Register();
        writeRegister(tempDataRegister);
        return tempDataRegister;
    }

    private static void writeRegister(Register tempDataRegister) {
        String registerLocation = getRegisterLocation();
        File registerFolder = new File(registerLocation).getParentFile();
        // Creates the settings folder if needed; a write failure is only logged, so the in-memory
        // change is lost.
        registerFolder.mkdirs();
        try (FileOutputStream fileOut = new FileOutputStream(registerLocation);
             ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            out.writeObject(tempDataRegister);
        } catch (IOException e) {
            LOGGER.warn("Failed to write to temp data register", e);
        }
    }

    public static synchronized void addDirectory(String tempDir) {
        Register tempDataRegister = readRegister();
        tempDataRegister.addDirectory(tempDir);
        writeRegister(tempDataRegister);
    }

    public static synchronized void removeDirectory(String tempDir) {
        Register tempDataRegister = readRegister();
        tempDataRegister.removeDirectory(tempDir);
        writeRegister(tempDataRegister);
    }

    public static synchronized void cleanUp() {
        for (String dir : readRegister().getTempFolders()) {
            try {
                // A folder that fails to delete is logged and still dropped from the register when
                // it is reset below.
                FileUtils.deleteDirectory(new File(dir));
            } catch (IOException e) {
                LOGGER.warn("Failed to delete temporary folder" + dir);
            }
        }
        createAndGetEmptyRegister();
    }

    public static synchronized String getPartialDownload(String url) {
        return readRegister().getPartialDownload(url);
    }

    /**
     * Replaces any earlier path stored for the same URL.
     */
    public static synchronized void putPartialDownload(String url, String file) {
        Register tempDataRegister = readRegister();
        tempDataRegister.putPartialDownload(url, file);
        writeRegister(tempDataRegister);
    }

    private static class Register implements Serializable {
        /**
         * Must stay unchanged for existing register files to deserialize; a mismatch is treated as
         * unreadable, and the register is reset to empty.
         */
        private static final long serialVersionUID = 3465374151953250185L;

        Set<String> tempFolders = new HashSet<>();
        Map<String, String> partialDownloads = new HashMap<>();

        public Register() {
        }

        public void addDirectory(String tempDir) {
            tempFolders.add(tempDir);
        }

        public void removeDirectory(String tempDir) {
            tempFolders.remove(tempDir);
        }

        /**
         * Returns a read-only view, so changes must go through addDirectory and removeDirectory.
         */
        Set<String> getTempFolders() {
            return Collections.unmodifiableSet(tempFolders);
        }

        public String getPartialDownload(String url) {
            return partialDownloads.get(url);
        }

        public String putPartialDownload(String url, String file) {
            return partialDownloads.put(url, file);
        }
    }


}
