/*
 * Wraps a heat map accessor so that an export sees only the metadata its parameters ask for.
 * Column and row metadata count as present only when the underlying accessor has them and the
 * matching showMetadata parameter is on. When a restrictToMetadata list is given, the metadata
 * accessor is wrapped again. Its categories then become exactly the named captions that exist, in
 * list order. Each missing name is reported to the warning receiver and does not stop the export.
 */
package com.zalvevio.main.base.graph.export;

import com.zalvevio.api.gene.base.graphics.heatmap.DelegatingHeatMapAccessor;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapAccessor;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapMetadataAccessor;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapMetadataCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HeatMapAccessorForExport extends DelegatingHeatMapAccessor {
    private final HeatMapGraphicsExportAlgoParameters params;
    private final HeatMapExportWarningReceiver warningReceiver;
    
    public HeatMapAccessorForExport(HeatMapAccessor delegate, HeatMapGraphicsExportAlgoParameters params, HeatMapExportWarningReceiver warningReceiver) {
        super(delegate);
        this.params = params;
        this.warningReceiver = warningReceiver;
    }
    
    @Override
    public boolean hasColumnMetadatas() {
        // Both conditions must hold: the delegate has column metadata and the column showMetadata
        // switch is on.
        if (!super.hasColumnMetadatas()) {
            return false;
        }
        if (!params.columnParameters.showMetadata.get()) {
            return false;
        }
        return true;
    }
    
    @Override
    public HeatMapMetadataAccessor getColumnMetadatas() {
        HeatMapMetadataAccessor forDelegate = super.getColumnMetadatas();
        List<String> restrictToMetadata = params.columnParameters.restrictToMetadata.getAll();
        // An empty restriction list keeps every category of the delegate, so the delegate is
        // returned without a wrapper.
        if (restrictToMetadata.isEmpty()) {
            return forDelegate;
        }
        return new HeatMapMetadataAccessorForExport(forDelegate, restrictToMetadata);
    }

    @Override
    public boolean hasRowMetadatas() {
        if (!super.hasRowMetadatas()) {
            return false;
        }
        if (!params.rowParameters.showMetadata.get()) {
            return false;
        }
        return true;
    }
    
    @Override
    public HeatMapMetadataAccessor getRowMetadatas() {
        HeatMapMetadataAccessor forDelegate = super.getRowMetadatas();
        List<String> restrictToMetadata = params.rowParameters.restrictToMetadata.getAll();
        if (restrictToMetadata.isEmpty()) {
            return forDelegate;
        }
        return new HeatMapMetadataAccessorForExport(forDelegate, restrictToMetadata);
    }
    /**
     * Inner class, so it reports through the enclosing accessor's warningReceiver.
     */
    private class HeatMapMetadataAccessorForExport implements HeatMapMetadataAccessor {
        private final HeatMapMetadataAccessor delegate;
        private final List<String> restrictToMetadata;

        public HeatMapMetadataAccessorForExport(HeatMapMetadataAccessor delegate, List<String> restrictToMetadata) {
            this.delegate = delegate;
            this.restrictToMetadata = restrictToMetadata;
        }

        @Override
        public List<? extends HeatMapMetadataCategory> getCategories() throws UnsupportedOperationException {
            // Builds the result in the order of restrictToMetadata, not the delegate's order; a
            // name given twice yields that category twice.
            List<HeatMapMetadataCategory> result = new ArrayList<>(restrictToMetadata.size());
            for (String category : restrictToMetadata) {
                HeatMapMetadataCategory cat = findCategory(category);
                if (cat != null) {
                    result.add(cat);
                } else {
                    // don't fail, but generate a warning
                    Collection<String> available = new ArrayList<>();
                    Collection<? extends HeatMapMetadataCategory> categories = delegate.getCategories();
                    for (HeatMapMetadataCategory each : categories) {
                        available.add(each.getCaption());
                    }
                    // Example: restricting to Tissue and Age when the delegate has Tissue and Sex
                    // returns only Tissue and warns "No such category Age, got [Tissue, Sex]".
                    String warning = "No such category " + category + ", got " + available;
                    warningReceiver.addWarning(warning);
                }
            }
            return result;
        }

        /**
         * Linear search by exact, case-sensitive caption match; the first match wins, and null
         * means no category has that caption.
         */
        private HeatMapMetadataCategory findCategory(String category) {
            Collection<? extends HeatMapMetadataCategory> categories = delegate.getCategories();
            for (HeatMapMetadataCategory each : categories) {
                if (category.equals(each.getCaption())) {
                    return each;
                }
            }
            return null;
        }
    }
}
