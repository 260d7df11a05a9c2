package com.zalvevio.genomics.base;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AnnotationVariantTableColumn;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableColumn;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableColumnsRegistry;

import org.slf4j.Logger;

/**
 * Registers the columns for forward and reverse coverage. configureColumns can be called any number of times, but
 * only the first time has any effect; later calls log a warning.
 */
public class CoverageColumns {
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, CoverageColumns.class);
    private static final VariantTableColumn forwardCoverageColumn = new AnnotationVariantTableColumn("Forward read coverage", Integer.class);
    private static final VariantTableColumn reverseCoverageColumn = new AnnotationVariantTableColumn("Reverse read coverage", Integer.class);
    private static boolean columnsConfigured = false;

    public CoverageColumns() {
    }

    /**
     * Both columns go after the column named "Reverse read count". The flag is set only after
     * addAfter returns, so a registration that throws can be tried again.
     */
    public static void configureColumns() {
        if (columnsConfigured) {
            logger.warn("Columns have already been attempted configured");
        } else {
            VariantTableColumnsRegistry.addAfter("Reverse read count", new VariantTableColumn[]{forwardCoverageColumn, reverseCoverageColumn});
            columnsConfigured = true;
        }

    }
}
