/*
 * Locates a platform-specific native executable by probing a fixed series of candidate paths and
 * returning the first that exists. Two helpers build a relative path from a platform folder name,
 * an architecture suffix and the executable name, adding .exe on Windows. The locator tries the
 * product home exec folder, then the plugin manager's exec path for the plugin id, then the
 * plugin's exec folder one and two directories above the working directory. Each location is tried
 * first with the architecture-matched folder and then with the 32-bit folder. If nothing exists,
 * it logs some candidate locations and throws.
 */
package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;

import java.io.File;

import org.slf4j.Logger;

/**
 * Some plugins/parts of the program might want to use compiled executables for Linux, Mac or Windows.
 * 
 * <p>A group of helper methods to find a suitable executable within the whole environment.
 * The plugin may have placed the tool in the release exec directory, the
 * plugin directory or a development environment.
 * 
 * @deprecated
 */
@Deprecated
public class NativeCodeTools {

    /**
     * Builds, for example, linux-64/tool on 64-bit Linux or win-32\tool.exe on 32-bit Windows. If
     * the platform is none of the three, no folder name is added and the path starts with only the
     * suffix, such as -64/tool.
     */
    static final String getExecutable64or32Bit(String executable) {
        StringBuilder sb = new StringBuilder();
        if (Platform.getCurrentPlatform() == Platform.LINUX) {
            sb.append("linux");
        } else if (Platform.getCurrentPlatform() == Platform.MAC) {
            sb.append("mac");
        } else if (Platform.getCurrentPlatform() == Platform.WINDOWS) {
            sb.append("win");
        }
        // The suffix follows the architecture Platform reports: -64 when it is 64-bit, otherwise
        // -32.
        sb.append(Platform.is64BitArch() ? "-64" : "-32");
        sb.append(Platform.getFileSeparator());
        sb.append(executable);
        // Callers pass the bare name because the .exe extension is added here for Windows only.
        if (Platform.getCurrentPlatform() == Platform.WINDOWS) {
            sb.append(".exe");
        }
        return sb.toString();
    }
    
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "NativeCodeTools");

    /**
     * Same layout as the 64-or-32 variant but always uses the 32-bit folder, so on a 32-bit
     * machine both helpers yield the same path and each 32-bit probe repeats the one before it.
     */
    static final String getExecutable32Bit(String executable) {
        StringBuilder sb = new StringBuilder();
        if (Platform.getCurrentPlatform() == Platform.LINUX) {
            sb.append("linux-32");
        } else if (Platform.getCurrentPlatform() == Platform.MAC) {
            sb.append("mac-32");
        } else if (Platform.getCurrentPlatform() == Platform.WINDOWS) {
            sb.append("win-32");
        }
        sb.append(Platform.getFileSeparator());
        sb.append(executable);
        if (Platform.getCurrentPlatform() == Platform.WINDOWS) {
            sb.append(".exe");
        }
        return sb.toString();
    }

    /**
     * Overload that takes the product home directory from ProgramInfo.
     */
    public static final File getExecutableFile(
            String pluginId,
            String basicPluginName,
            ApplicationContext appContext,
            String execName)
    {
        return getExecutableFile(pluginId, basicPluginName, appContext, ProgramInfo.getProductHomeDir(), execName);
    }

    /**
     * The first existing file wins, so a copy under productHome shadows plugin and development
     * copies. Candidates starting with .. resolve against the process working directory.
     */
    public static final File getExecutableFile(
            String pluginId,
            String basicPluginName,
            ApplicationContext appContext,
            String productHome,
            String execName)
    {
    	//try the easy location for release jars
        String possibleLocation = productHome + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + getExecutable64or32Bit(execName);
        File file = new File(possibleLocation);
        if (file.exists()) {
            return file;
        }
        
        // try for 32-bit
        possibleLocation = productHome + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + getExecutable32Bit(execName);
        file = new File(possibleLocation);
        if (file.exists()) {
            return file;
        }

        // With no plugin manager, both plugin-path probes and their log line are skipped.
        if (appContext.getPluginManager() != null) {
			// Try the plugin manager location convention
       		possibleLocation = appContext.getPluginManager().getPluginExecPath(pluginId) + Platform.getFileSeparator() + getExecutable64or32Bit(execName);
		    file = new File(possibleLocation);
		    if (file.exists()) {
		        return file;
		    }
       		possibleLocation = appContext.getPluginManager().getPluginExecPath(pluginId) + Platform.getFileSeparator() + getExecutable32Bit(execName);
		    file = new File(possibleLocation);
		    if (file.exists()) {
		        return file;
		    }
        }

        // Development layout: the plugin's exec folder in a sibling of the working directory.
        possibleLocation = ".." + Platform.getFileSeparator() + basicPluginName + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + getExecutable64or32Bit(execName);
        file = new File(possibleLocation);
        if (file.exists()) {
            return file;
        }
        //Try for 32-bit
        possibleLocation = ".." + Platform.getFileSeparator() + basicPluginName + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + getExecutable32Bit(execName);
        file = new File(possibleLocation);
        if (file.exists()) {
            return file;
        }

        // The same layout two levels up, for a working directory nested one level deeper.
        possibleLocation = ".." + Platform.getFileSeparator() + ".." + Platform.getFileSeparator() + basicPluginName + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + getExecutable64or32Bit(execName);
        file = new File(possibleLocation);
        if (file.exists()) {
            return file;
        }
        //Try for 32-bit
        possibleLocation = ".." + Platform.getFileSeparator() + ".." + Platform.getFileSeparator() + basicPluginName + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + getExecutable32Bit(execName);
        file = new File(possibleLocation);
        if (file.exists()) {
            return file;
        }


        // The log shows only the 32-bit form of each location and leaves out the two-levels-up
        // paths.
        LOGGER.info("location 1: (release) " + productHome + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + getExecutable32Bit(execName));
        if (appContext.getPluginManager() != null) {
            LOGGER.info("location 2: (plugin) " + appContext.getPluginManager().getPluginExecPath(pluginId) + Platform.getFileSeparator() + getExecutable32Bit(execName));
        }
        LOGGER.info("location 3: (eclipse) " + ".." + Platform.getFileSeparator() + basicPluginName + Platform.getFileSeparator() + "exec" + Platform.getFileSeparator() + getExecutable32Bit(execName));

        // Null is never returned; callers must handle this exception when no candidate exists.
        throw new IllegalArgumentException("No executable found on requested location.");
    }

}
