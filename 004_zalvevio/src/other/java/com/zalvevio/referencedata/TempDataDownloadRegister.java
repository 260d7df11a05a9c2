/*
 * Keeps a record of temporary folders, and of partial downloads keyed by location, across program
 * runs. The record is stored as a Java-serialized Register in a file under the user settings
 * location. Each public method is static and synchronized: it reads the whole file, changes the
 * copy in memory and writes it back, so the file is the only shared state. A missing or unreadable
 * file is replaced by a fresh empty register, which drops earlier entries.
 */
package com.zalvevio.referencedata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.location.LocationManagerFactory;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;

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

/**
 * Used to store data that should be persisted between different runs.
 *
 *
 */
public class TempDataDownloadRegister {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, TempDataDownloadRegister.class);

    private static String getRegisterFilePath() {
        return LocationManagerFactory.getInstance().getUserSettingsLocation() + File.separator + "tmp_data_register";
    }

    @ClcObfuscationExclude
    private static class Register implements Serializable {
        /**
         * Fixed so that a stored register stays readable after the class is recompiled with
         * compatible fields.
         */
        private static final long serialVersionUID = 3465374151953250185L;

        // Temporary folders
        Set<String> tempFolders = new HashSet<>();

        // record of partial downloads
        Map<String, String> partialDownloads = new HashMap<>();

        public void addDirectory(String dir) {
            tempFolders.add(dir);
        }

        public void removeDirectory(String dir) {
            tempFolders.remove(dir);
        }

	    /**
	     * Returns a read-only view, so callers iterating it cannot alter the stored set.
	     */
	    Set<String> getTempFolders() {
	    	return Collections.unmodifiableSet(tempFolders);
	    }

        public String getPartialDownload(String key) {
            return partialDownloads.get(key);
        }

        /**
         * Replaces any earlier value for the key and returns it, or returns null if there was
         * none.
         */
        public String putPartialDownload(String key, String value) {
            return partialDownloads.put(key, value);
        }
    }

    private static Register readRegister() {
        String registerFilePath = getRegisterFilePath();
        File registerFile = new File(registerFilePath);
        // A missing file skips straight to creating and writing an empty register.
        if (registerFile.exists()) {
            try (FileInputStream fileInput = new FileInputStream(registerFilePath);
                 ObjectInputStream register = new ObjectInputStream(fileInput)) {
                return (Register) register.readObject();
            } catch (IOException e) {
                logger.warn("Failed to open temp data register");
            } catch (ClassNotFoundException e) {
                logger.warn("Temp data register file is of unexpected format");
            } catch (ClassCastException e) {
                // Ignore
            }
        }
        // Every failure above, including a file that holds some other object type, falls through
        // to a new empty register that overwrites the file.
        return createRegister();
    }

    private static Register createRegister() {
        Register register = new Register();
        // The empty register is written at once, so even read-only calls create the file.
        writeRegister(register);
        return register;
    }

    private static void writeRegister(Register register) {
        String registerFilePath = getRegisterFilePath();
        File registerFile = new File(registerFilePath);
        // Parent folders are created first, and a write failure is only logged, so the change is
        // lost.
        registerFile.getParentFile().mkdirs();
        try (FileOutputStream fileOutput = new FileOutputStream(registerFilePath);
             ObjectOutputStream registerOutput = new ObjectOutputStream(fileOutput)) {
            registerOutput.writeObject(register);
        } catch (IOException e) {
            logger.warn("Failed to write to temp data register", e);
        }
    }

    /**
     * Adding a folder that is already present leaves the set unchanged.
     */
    public static synchronized void registerTempFolder(String folderPath) {
        Register tempRegister = readRegister();
        tempRegister.addDirectory(folderPath);
        writeRegister(tempRegister);
    }

    public static synchronized void unregisterTempFolder(String folderPath) {
        Register tempRegister = readRegister();
        tempRegister.removeDirectory(folderPath);
        writeRegister(tempRegister);
    }

    public static synchronized void deleteTempFolders() {
        Register tempRegister = readRegister();
        for (String tempFolder : tempRegister.getTempFolders()) {
            try {
                // A folder that fails to delete is logged, and the loop continues.
                FileUtils.deleteDirectory(new File(tempFolder));
            } catch (IOException e) {
                logger.warn("Failed to delete temporary folder" + tempFolder);
            }
        }
        // Writing a fresh register afterwards forgets every folder, including ones that failed to
        // delete, and also clears all partial download records.
        createRegister();
    }

    /**
     * Returns the id stored for the location, or null when none was recorded.
     */
    public static synchronized String getPartialDownload2(String location) {
        Register tempRegister = readRegister();
        return tempRegister.getPartialDownload(location);

    }

    /**
     * Overwrites any id previously stored for the same location.
     */
    public static synchronized void putPartialDownload2(String location, String id) {
        Register tempRegister = readRegister();
        tempRegister.putPartialDownload(location, id);
        writeRegister(tempRegister);

    }

}
