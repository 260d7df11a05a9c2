/*
 * Locates a native library file for the current platform. It first tries the installed product
 * location, then two development checkouts relative to the working directory. getLibraryPath
 * builds the platform-specific file name from a prefix and an extension and returns the first
 * candidate that exists, or null when none does. The single instance holds no state.
 */
package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.NativeExecutables;

import java.nio.file.Path;

import org.slf4j.Logger;

public final class NativeLibraries
{
    protected static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, NativeLibraries.class);

    private static final NativeLibraries INSTANCE = new NativeLibraries();

    private static final String PARENT_FOLDER = "..",
                                CLC_BASE_PROJECT = "clc-base",
                                NATIVE_FOLDER = "native",
                                INSTALLED_SERVER_NATIVE_LIB_FOLDER = "native",
                                INSTALLED_WORKBENCH_NATIVE_LIB_FOLDER = "lib/native_lib";
    
    public enum MacExtension
    {
        JNILIB(".jnilib"), DYLIB(".dylib");
        private String extension;
        
        private MacExtension(String extension)
        {
            this.extension = extension;
        }
        
        public String getExtension()
        {
            return extension;
        }
    }

    public static NativeLibraries getInstance()
    {
        return INSTANCE;
    }

    public Path getLibraryPath(String libraryName, MacExtension macExtension)
    {
        // The first candidate is product home, then the server or workbench library folder, the
        // dev-kit path contribution and the file name. It is returned as built, while the two
        // fallbacks are made absolute because they depend on the working directory.
        Path candidate = Path.of(ProgramInfo.getProductHomeDir(), getProductLibraryFolder(),
                NativeExecutables.getDevKitPathContribution(), getLibraryName(libraryName, macExtension));
        if (candidate.toFile().exists())
            return candidate;

        candidate = Path.of(PARENT_FOLDER, CLC_BASE_PROJECT,
                NATIVE_FOLDER, NativeExecutables.getOsSpecificFolder(), getLibraryName(libraryName, macExtension));
        if (candidate.toFile().exists())
            return candidate.toAbsolutePath();

        // Also look one directory further up
        candidate = Path.of(PARENT_FOLDER, PARENT_FOLDER, CLC_BASE_PROJECT,
                NATIVE_FOLDER, NativeExecutables.getOsSpecificFolder(), getLibraryName(libraryName, macExtension));
        if (candidate.toFile().exists())
            return candidate.toAbsolutePath();

        return null;
    }

    private static String getProductLibraryFolder()
    {
        if (ProgramInfo.isServer())
            return INSTALLED_SERVER_NATIVE_LIB_FOLDER;
        else
            return INSTALLED_WORKBENCH_NATIVE_LIB_FOLDER;
    }

    /**
     * For a library "foo" this yields "libfoo.so" on Linux, "foo.dll" on Windows, and
     * "libfoo.dylib" or "libfoo.jnilib" elsewhere, chosen by macExtension.
     */
    private static String getLibraryName(String libraryName, MacExtension macExtension)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(getLibraryPrefix()).append(libraryName).append(getLibraryExtension(macExtension));
        return builder.toString();
    }

    private static String getLibraryPrefix()
    {
        if (Platform.isWindows())
            return "";

        return "lib";
    }

    private static String getLibraryExtension(MacExtension macExtension)
    {
        if (Platform.isWindows())
            return ".dll";

        if (Platform.isLinux())
            return ".so";
        
        // Reached only on platforms other than Windows and Linux, so macExtension matters only
        // there; a null value at this point throws NullPointerException.
        return macExtension.getExtension();
    }

}
