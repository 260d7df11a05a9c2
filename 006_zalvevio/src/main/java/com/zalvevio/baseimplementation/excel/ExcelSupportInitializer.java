package com.zalvevio.baseimplementation.excel;

import org.apache.poi.util.IOUtils;

/**
 * This class manages the initialization of POI for files written
 * in MS Excel format.
 *
 */
public class ExcelSupportInitializer {

    private ExcelSupportInitializer(){}

    /**
     * Lifts POI's byte array size cap to Integer.MAX_VALUE, so large workbooks can be read into
     * memory; call this before reading them.
     */
    public static void initialize() {
        //Allow loading of big Excel files into RAM
        IOUtils.setByteArrayMaxOverride(Integer.MAX_VALUE);
    }
}
