/*
 * Finds a native executable by trying candidate paths in order and returning the first that
 * exists: the product home exec directory, the plugin's exec path from the plugin manager, then
 * ../<dir>/exec and ../../<dir>/exec relative to the working directory. Each candidate ends in a
 * platform folder and name built by platformExecutableName. If none exists, the method logs the
 * release, eclipse and plugin locations and throws IllegalArgumentException.
 */
package com.zalvevio.base.util;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.NativeExecutables;

import java.io.File;

public class NativeExecutablesImpl extends NativeExecutables {

    public static final int UNOBFUSCATED = 0;

    @Override
    public File getExecutableFile(String pluginId, String pluginDirectoryName, ApplicationContext context, String executableName) {
        String productHomeDir = ProgramInfo.getProductHomeDir();

        // For normal release, check 'ProgramInfo.productHome'/exec/'platform'/'executableName'
        String location = productHomeDir + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + platformExecutableName(executableName);
        File file = new File(location);
        // The release location wins over every other candidate, even when a plugin copy also
        // exists.
        if (file.exists()) {
            return file;
        }

        // For a plugin, check the exec path of the plugin
        PluginManager pluginManager = context.getPluginManager();
        // Without a plugin manager the plugin candidate is skipped and the search moves on to the
        // relative paths.
        if (pluginManager != null) {
            location = pluginManager.getPluginExecPath(pluginId) + Platform.getFileSeparator() + platformExecutableName(executableName);
            file = new File(location);
            if (file.exists()) {
                return file;
            }
        }

        // If it is eclipse, check in '..'/'pluginDirectoryName'/exec/'executableName'
        location = ".." + Platform.getFileSeparator() + pluginDirectoryName + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + platformExecutableName(executableName);
        file = new File(location);
        if (file.exists()) {
            return file;
        }

        // Also check one directory further up: '..'/'..'/'pluginDirectoryName'/exec/'executableName'
        location = ".." + Platform.getFileSeparator() + ".." + Platform.getFileSeparator() + pluginDirectoryName + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + platformExecutableName(executableName);
        file = new File(location);
        if (file.exists()) {
            return file;
        }

        String releaseLocation = productHomeDir + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + platformExecutableName(executableName);
        LOGGER.info("location: (release) " + releaseLocation);
        String eclipseLocation = ".." + Platform.getFileSeparator() + pluginDirectoryName + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + platformExecutableName(executableName);
        LOGGER.info("location: (eclipse) " + eclipseLocation);
        if (pluginManager != null) {
            String pluginLocation = pluginManager.getPluginExecPath(pluginId);
            // A null exec path means the plugin manager did not recognise pluginId, which is
            // reported separately from an absent manager.
            if (pluginLocation != null) {
                LOGGER.info("location: (plugin) " + pluginLocation + Platform.getFileSeparator() + platformExecutableName(executableName));
            } else {
                LOGGER.info("location: (plugin) The plugin id '" + pluginId + "' used in the code does not match the id used in plugin.properties.");
            }
        } else {
            LOGGER.info("location: (plugin) This location could not be checked, as plugin manager was not initialized.");
        }
        // Callers get an unchecked exception rather than null when nothing is found.
        throw new IllegalArgumentException("No executable found on requested location.");
    }

    /**
     * Examples: on Linux "tool" gives "linux-64" + separator + "tool"; on Windows it gives
     * "win-64" + separator + "tool.exe". On any other platform no folder is added, so the result
     * is just the separator followed by the name.
     */
    private final static String platformExecutableName(String executableName) {
        StringBuilder sb = new StringBuilder();
        if (Platform.getCurrentPlatform() == Platform.LINUX) {
            sb.append("linux-64");
        } else if (Platform.getCurrentPlatform() == Platform.MAC) {
            sb.append("mac-64");
        } else if (Platform.getCurrentPlatform() == Platform.WINDOWS) {
            sb.append("win-64");
        }
        sb.append(Platform.getFileSeparator()).append(executableName);
        if (Platform.getCurrentPlatform() == Platform.WINDOWS) {
            sb.append(".exe");
        }
        return sb.toString();
    }

}
