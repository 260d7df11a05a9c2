/*
 * Lists the expression metrics a track can report, each with a display caption and a per-feature
 * value read through ExpressionTrackInfo. getRelevantTo decides which metrics form each track's
 * column group in the table model. It returns all four when any track has a set total count for
 * any feature, otherwise only RPKM and TPM.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Expression metrics available from an expression track.
 */
public enum ExpressionMetric {

    TOTAL_COUNT("Total counts") {
        @Override
        public double getExpressionValue(ExpressionBrowser.ExpressionTrackInfo expressionTrack, int featureIndex) {
            return expressionTrack.getTotalCount(featureIndex);
        }
    },
    RPKM("RPKM") {
        @Override
        public double getExpressionValue(ExpressionBrowser.ExpressionTrackInfo expressionTrack, int featureIndex) {
            return expressionTrack.getRpkm(featureIndex);
        }
    },
    TPM("TPM") {
        @Override
        public double getExpressionValue(ExpressionBrowser.ExpressionTrackInfo expressionTrack, int featureIndex) {
            return expressionTrack.getTpm(featureIndex);
        }
    },
    CPM("CPM") {
        @Override
        public double getExpressionValue(ExpressionBrowser.ExpressionTrackInfo expressionTrack, int featureIndex) {
            return expressionTrack.getCpm(featureIndex);
        }
    };

    private final String caption;

    private ExpressionMetric(String caption) {
        this.caption = caption;
    }

    /**
     * Each constant overrides this with the matching ExpressionTrackInfo getter.
     */
    public abstract double getExpressionValue(ExpressionBrowser.ExpressionTrackInfo expressionTrack, int featureIndex);

    public String getCaption() {
        return caption;
    }

    public static Collection<? extends ExpressionMetric> getAll() {
        return Arrays.asList(values());
    }

    /**
     * The order of the returned list fixes the sub-column order and the captions used by the table
     * model.
     */
    public static List<? extends ExpressionMetric> getRelevantTo(ExpressionBrowser expressionBrowser) {
        if (hasTotalCounts(expressionBrowser)) {
            return Arrays.asList(TOTAL_COUNT, RPKM, TPM, CPM);
        }

        return Arrays.asList(RPKM, TPM);
    }

    /**
     * Scans the tracks and features and stops at the first total count that
     * ExpressionTrack.isNotSet does not flag. A browser with no tracks or no features counts as
     * having totals, so it keeps the four-metric layout.
     */
    private static boolean hasTotalCounts(ExpressionBrowser expressionBrowser) {
        List<ExpressionBrowser.ExpressionTrackInfo> expressionTrackInfos = expressionBrowser.getExpressionTrackInfos();
        final int featureCount = expressionBrowser.numberOfFeatures();
        if (expressionTrackInfos.isEmpty() || featureCount == 0) {
            return true;
        }

        for (ExpressionBrowser.ExpressionTrackInfo expressionTrackInfo : expressionTrackInfos) {
            for (int featureIndex = 0; featureIndex < featureCount; featureIndex++) {
                double totalCount = expressionTrackInfo.getTotalCount(featureIndex);
                if (!ExpressionTrack.isNotSet(totalCount)) {
                    return true;
                }
            }
        }
        return false;
    }
}
