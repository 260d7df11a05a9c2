package com.zalvevio.base.util;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.base.util.Null;

import java.io.File;
import java.nio.file.Path;

/**
 * Locates native executables on disk.
 *
 */
public class NativeExecutablesImpl extends NativeExecutables {
    
    /**
     * Relative paths built from this resolve against the process working directory, not the
     * product home.
     */
    private static final String PARENT_DIR = "..";

    /**
     * Fallback folder tried on ARM Macs only after the native OS folder misses, and only for the
     * plugin and relative locations, never for the released one.
     */
    private static final String MAC_X86_64 = "macosx_x86_64";
        
    /**
     * Get the native executable.
     * The released location 'exec/&lt;dev kit path&gt;/programname' below the product home is checked first.
     * If the plugin ID is supplied, and the plugin manager has been initialised, the plugin 'exec' location is checked next.
     * Then '../projectName/exec/&lt;os folder&gt;/programname' and '../../projectName/exec/&lt;os folder&gt;/programname' are checked.
     * On ARM Macs the 'macosx_x86_64' folder is tried as a fallback for the plugin and relative locations.
     *
     * These options are checked in this order.
     *
     * @param pluginId the id of the plugin, used to find the location of the exec path of the plugin - can be 'null' to prevent checking in this location
     * @param project the eclipse project containing the native code, just appended to ".."
     * @param appContext the application context the plugin is being used in
     * @param programName the program name, without operating system prefix or file extension.
     * @return the native executable
     * @throws IllegalArgumentException if no executable is found at the requested placement in the file system.
     */
    @Override
    public File getExecutableFile(String pluginId, final String project, ApplicationContext appContext, final String programName) {
        // first get released location
        String currentDir = ProgramInfo.getProductHomeDir();
        // The released location uses the dev kit path instead of the OS folder, and no ARM
        // fallback is tried here.
        Path candidate = Path.of(currentDir, "exec", getDevKitPathContribution(), getExecutableName(programName));
        File exec = candidate.toFile();
        if (exec.exists()) {
            return exec;
        }
        // check if plugin manager has been initialised, and if so try to use it to locate the exec
        if (!Null.isEmpty(pluginId)) {
            // appContext is only dereferenced when a plugin id is given, so it may be null when
            // pluginId is null or empty.
            PluginManager pm = appContext.getPluginManager();
            if (pm != null) {
                String pathname = pm.getPluginExecPath(pluginId) + Platform.getFileSeparator() + getExecutable64Bit(programName);
                exec = new File(pathname);
                if (exec.exists()) {
                    return exec;
                } else if (Platform.getCurrentPlatform() == Platform.MAC && Platform.getCurrentArch() == Platform.ARCH_ARM) {
                    pathname = pm.getPluginExecPath(pluginId) + Platform.getFileSeparator() + MAC_X86_64 +  Platform.getFileSeparator() + getExecutableName(programName);
                    exec = new File(pathname);
                    if (exec.exists()) {
                        return exec;
                    }
                }                
            }
        }
        // Second location is (relative) eclipse with plugin structure
        String pathname = PARENT_DIR + Platform.getFileSeparator() + project + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + getExecutable64Bit(programName);
        exec = new File(pathname);
        if (exec.exists()) {
            return exec;
        } else if (Platform.getCurrentPlatform() == Platform.MAC && Platform.getCurrentArch() == Platform.ARCH_ARM) {
            pathname = PARENT_DIR + Platform.getFileSeparator() + project + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + MAC_X86_64 +  Platform.getFileSeparator() + getExecutableName(programName);
            exec = new File(pathname);
            if (exec.exists()) {
                return exec;
            }
        }
        // Third location is the project two directory levels up
        pathname = PARENT_DIR + Platform.getFileSeparator() + PARENT_DIR + Platform.getFileSeparator() + project + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + getExecutable64Bit(programName);
        exec = new File(pathname);
        if (exec.exists()) {
            return exec;
        } else if (Platform.getCurrentPlatform() == Platform.MAC && Platform.getCurrentArch() == Platform.ARCH_ARM) {
            pathname = PARENT_DIR + Platform.getFileSeparator() + PARENT_DIR + Platform.getFileSeparator() + project + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + MAC_X86_64 +  Platform.getFileSeparator() + getExecutableName(programName);
            exec = new File(pathname);
            if (exec.exists()) {
                return exec;
            }
        }
        
        LOGGER.info("location: (release) " + currentDir + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + getExecutable64Bit(programName));
        LOGGER.info("location: (eclipse) " + PARENT_DIR + Platform.getFileSeparator() + project + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + getExecutable64Bit(programName));
        // Diagnostic logging runs only after every candidate has been missed.
        if (!Null.isEmpty(pluginId)) {
            PluginManager pm = appContext.getPluginManager();
            if (pm != null) {
                String pluginExecPath = pm.getPluginExecPath(pluginId);
                if (pluginExecPath != null) {
                    LOGGER.info("location: (plugin) " + pluginExecPath + Platform.getFileSeparator() + getExecutable64Bit(programName));
                } else {
                    LOGGER.info("location: (plugin) The plugin id '" + pluginId + "' used in the code does not match the id used in plugin.properties.");
                }
            }
        } else {
            LOGGER.info("location: (plugin) This location could not be checked, as plugin manager was not initialized.");
        }
        // Callers get an exception rather than null when nothing is found.
        throw new IllegalArgumentException("No executable found on requested location.");
    }
    
    /**
     * Get 64-bit (standard) executable for the current OS Platform
     * @param programName
     * @return the relative path of the native executable
     */
    private static final String getExecutable64Bit(String programName) {
        // <os specific folder>/<program name>[.exe]
        StringBuilder program = new StringBuilder(getOsSpecificFolder());
        // For program "foo" this gives "<os folder>/foo", or "<os folder>\foo.exe" on Windows.
        program.append(Platform.getFileSeparator());
        program.append(getExecutableName(programName));
        return program.toString();
    }
    
    /**
     * Get the native executable name for the current OS Platform
     * @param programName
     * @return  the name of the native executable for current system
     */
    private static final String getExecutableName(String programName) {
        // Only Windows adds a suffix: "foo" becomes "foo.exe"; other platforms use the bare name.
        if (Platform.getCurrentPlatform() == Platform.WINDOWS) {
            return programName+".exe";
        } else {
            return programName;
        }
    } 

}
