/*
 * Adds integer columns for forward and reverse read coverage to the variant table registry,
 * directly after the "Reverse read count" column. A static flag limits this to one registration
 * per class load.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.table;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AnnotationVariantTableColumn;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableColumn;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableColumnsRegistry;

import org.slf4j.Logger;

public class GenomicsVariantTableConfiguration {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, GenomicsVariantTableConfiguration.class);
    private static final VariantTableColumn FORWARD_READ_COVERAGE = new AnnotationVariantTableColumn("Forward read coverage", Integer.class);
    private static final VariantTableColumn REVERSE_READ_COVERAGE = new AnnotationVariantTableColumn("Reverse read coverage", Integer.class);

    private static boolean configured = false;

    public static void configure() {
        if (configured) {
            // Repeated calls change nothing in the registry and only log a warning.
            LOGGER.warn("Columns have already been attempted configured");
            return;
        }
        VariantTableColumnsRegistry.addAfter("Reverse read count", new VariantTableColumn[]{FORWARD_READ_COVERAGE, REVERSE_READ_COVERAGE});
        // Set only after addAfter returns, so if registration throws, a later call tries again.
        configured = true;

    }
}
