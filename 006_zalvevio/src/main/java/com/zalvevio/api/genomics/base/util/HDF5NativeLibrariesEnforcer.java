package com.zalvevio.api.genomics.base.util;

import ch.systemsx.cisd.hdf5.HDF5FactoryProvider;
import ch.systemsx.cisd.hdf5.IHDF5Factory;

import com.zalvevio.api.clc.util.NativeLibraries;

import java.nio.file.Path;

/**
 * Forces the jhdf5 native library paths to the locations found by {@link NativeLibraries}
 * by setting the {@code native.libpath.<library>} system properties before the HDF5 factory is used.
 * A library that cannot be found is skipped.
 */
public class HDF5NativeLibrariesEnforcer {

    static {
        // This runs when the class is initialised, so these properties are already set before
        // getIHDF5Factory can reach HDF5FactoryProvider.
        setLibPathPropertyIfLibraryPresent("jhdf5");
        setLibPathPropertyIfLibraryPresent("unix");
        setLibPathPropertyIfLibraryPresent("nativedata");
    }

    private HDF5NativeLibrariesEnforcer() {
        // do nothing
    }


    public static IHDF5Factory getIHDF5Factory() {
        return HDF5FactoryProvider.get();
    }


    private static void setLibPathPropertyIfLibraryPresent(String library) {

        Path libPath = NativeLibraries.getInstance().getLibraryPath(library, NativeLibraries.MacExtension.JNILIB);
        // Null means the library was not found. The property is then left untouched.
        if (libPath != null) {
            System.getProperties().put("native.libpath." + library, libPath.toString());
        }

    }
}
