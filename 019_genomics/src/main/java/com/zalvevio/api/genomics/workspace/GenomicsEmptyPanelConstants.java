/*
 * Holds a single priority constant, zero, for the genomics empty panel.
 */
package com.zalvevio.api.genomics.workspace;

public class GenomicsEmptyPanelConstants {

    public static final int PRIORITY = 0;

}
