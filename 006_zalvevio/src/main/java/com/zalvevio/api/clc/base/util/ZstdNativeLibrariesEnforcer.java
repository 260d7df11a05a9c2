/*
 * Creates zstd-jni streams without finalizers, after a static block has tried to point the
 * ZstdNativePath system property at a bundled native zstd library. Because both factory methods
 * live in this class, the first call to either one runs that block, so the property is set before
 * the first stream is built.
 */
package com.zalvevio.api.clc.base.util;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.util.NativeLibraries;
import com.github.luben.zstd.ZstdInputStreamNoFinalizer;
import com.github.luben.zstd.ZstdOutputStreamNoFinalizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import org.slf4j.Logger;

public class ZstdNativeLibrariesEnforcer {

    protected static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ZstdNativeLibrariesEnforcer.class);

    static{
        setLibPathPropertyIfLibraryPresent("zstd-jni-1.5.2-2");
    }

    private ZstdNativeLibrariesEnforcer() {
    }

    public static ZstdInputStreamNoFinalizer createInputStreamNoFinalizer(InputStream inputStream) throws IOException {
        return new ZstdInputStreamNoFinalizer(inputStream);
    }

    public static ZstdOutputStreamNoFinalizer createOutputStreamNoFinalizer(OutputStream outputStream) throws IOException {
        return new ZstdOutputStreamNoFinalizer(outputStream);
    }

    private static void setLibPathPropertyIfLibraryPresent(String library) {
        Path libPath = NativeLibraries.getInstance().getLibraryPath(library, NativeLibraries.MacExtension.DYLIB);
        // If no library path is found, the property is left unset and only an error is logged;
        // stream creation still goes ahead.
        if (libPath != null) {
            System.getProperties().put("ZstdNativePath", libPath.toString());
        }else{
            LOGGER.error("Could not locate native zstd library ("+library+") will attempt to extract on-the-fly from jar file");
        }
    }

}
