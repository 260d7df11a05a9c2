/*
 * Reads a file into Properties by delegating to IOUtil.readProperties, letting IOException
 * propagate.
 */
package com.zalvevio.api.base.util;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class PropertyTools {

    public static Properties readPropertiesFromFile(File f) throws IOException {
        return IOUtil.readProperties(f);
    }
}
