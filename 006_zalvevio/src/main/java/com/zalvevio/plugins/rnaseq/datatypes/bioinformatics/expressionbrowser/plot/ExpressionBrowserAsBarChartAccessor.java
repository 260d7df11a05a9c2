/*
 * Presents an ExpressionBrowser as a bar chart, taking its live settings from an Environment.
 * Every query first takes an EnvironmentSnapshot of those settings. It reuses the cached
 * ExpressionBrowserBarChartState while that snapshot matches the one the state was built from, and
 * builds a new state otherwise. Up-to-date tokens wrap a snapshot the same way, so the chart can
 * ask later whether any setting has changed since it read the data. Titles come straight from the
 * browser's name, its view and the current metric's caption.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot;

import com.zalvevio.api.clc.graphics.barchart.BarChartAccessor;
import com.zalvevio.api.clc.graphics.barchart.BarChartDomainItem;
import com.zalvevio.api.clc.graphics.barchart.BarChartSeries;
import com.zalvevio.api.clc.graphics.barchart.BarChartUpToDateState;
import com.zalvevio.api.clc.graphics.barchart.connections.BarChartSeriesConnection;
import com.zalvevio.api.clc.graphics.barchart.connections.BarChartSeriesGroupConnection;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser.MetadataGroup;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser.StatisticalComparisonInfo;
import com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.ExpressionMetric;
import com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot.statcomp.StatisticalComparisonCriterion;
import com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser.plot.statcomp.StatisticalComparisonsForBarChart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class ExpressionBrowserAsBarChartAccessor implements BarChartAccessor {
    private final ExpressionBrowser expressionBrowser;
    private final Environment environment;
    /**
     * Set together with cachedForSnapshot in getOrCreateState; both are null until the first query
     * that needs state.
     */
    private ExpressionBrowserBarChartState cachedState;
    private EnvironmentSnapshot cachedForSnapshot;

    public ExpressionBrowserAsBarChartAccessor(ExpressionBrowser expressionBrowser, Environment environment) {
        this.expressionBrowser = expressionBrowser;
        this.environment = environment;
    }

    @Override
    public String getTitle() {
        return expressionBrowser.getName();
    }

    @Override
    public String getDomainTitle() {
        return getFeatureTitle(expressionBrowser);
    }

    @Override
    public String getValueTitle() {
        return environment.getMetric().getCaption();
    }

    @Override
    public int getDomainItemCount() {
        return getOrCreateState().getDomainItems().size();
    }

    @Override
    public BarChartDomainItem getDomainItem(int domainItemIndex) throws IndexOutOfBoundsException {
        return getOrCreateState().getDomainItems().get(domainItemIndex);
    }

    @Override
    public int getSeriesCount() {
        return getOrCreateState().getSeries().size();
    }

    @Override
    public BarChartSeries getSeries(int seriesIndex) throws IndexOutOfBoundsException {
        return getOrCreateState().getSeries().get(seriesIndex);
    }

    @Override
    public Collection<? extends BarChartSeriesConnection> getSeriesConnections() {
        return getOrCreateState().getSeriesConnections();
    }

    @Override
    public Collection<? extends BarChartSeriesGroupConnection> getSeriesGroupConnections() {
        return getOrCreateState().getSeriesGroupConnections();
    }

    /**
     * Records the environment as it is now; isUpToDate later compares a fresh snapshot against it.
     */
    @Override
    public BarChartUpToDateState getUpToDateState() {
        EnvironmentSnapshot environmentSnapshot = new EnvironmentSnapshot();
        return new ExpressionBrowserBarChartUpToDateState(environmentSnapshot);
    }

    @Override
    public boolean isUpToDate(BarChartUpToDateState upToDateState) {
        // A token of any other type, or null, is reported as out of date.
        if(upToDateState instanceof ExpressionBrowserBarChartUpToDateState) {
            ExpressionBrowserBarChartUpToDateState ebUpToDateState = (ExpressionBrowserBarChartUpToDateState) upToDateState;
            EnvironmentSnapshot environmentSnapshot = new EnvironmentSnapshot();
            return environmentSnapshot.matches(ebUpToDateState.getSnapshot());
        } else {
            return false;
        }
    }

    @Override
    public boolean isAvailable() {
        return getOrCreateState().getUnavailableMessage() == null;
    }

    @Override
    public String getUnavailableMessage() {
        return getOrCreateState().getUnavailableMessage();
    }

    /**
     * Each call reads the whole environment, including copying the feature indices and comparison
     * lists, but builds a new state only when something differs. Example: after the metric
     * changes, metric.equals fails, so the next getSeriesCount builds and caches a new state.
     */
    private ExpressionBrowserBarChartState getOrCreateState() {
        EnvironmentSnapshot snapshot = new EnvironmentSnapshot();
        // The null check covers the first call, when nothing is cached yet.
        if(cachedForSnapshot != null && cachedForSnapshot.matches(snapshot)) {
            return cachedState;
        } else {
            ExpressionBrowserBarChartState newState = new ExpressionBrowserBarChartState(expressionBrowser, environment);
            cachedState = newState;
            cachedForSnapshot = snapshot;
            return newState;
        }
    }

    /**
     * Named views use the view's own name and DEFAULT uses a generic label. Any other view value
     * throws IllegalArgumentException, so a new view constant must be added here.
     */
    public static String getFeatureTitle(ExpressionBrowser expressionBrowser) {
        ExpressionView.View view = expressionBrowser.getExpressionView();
        switch(view) {
            case GENE_LEVEL:
            case SMALL_RNA_MATURE:
            case SMALL_RNA_SEED:
            case TRANCRIPT_LEVEL:
            case ISOMIR:
                return view.getName();
            case DEFAULT:
                return "Features";
            default:
                throw new IllegalArgumentException("Unexpected view " + view);
        }
    }

    /**
     * Supplies the current chart settings; they are read again every time a snapshot is taken.
     * Unless overridden, series keep their built order.
     */
    public interface Environment {
        int[] getFeatureIndices();
        ExpressionMetric getMetric();
        List<? extends MetadataGroup> getGroupBy();
        boolean isCollapseGroup();
        default ExpressionBrowserBarChartSeriesOrderer getSeriesOrderer() {
            return DefaultExpressionBrowserBarChartSeriesOrderer.INSTANCE;
        }
        StatisticalComparisonsForBarChart getStatisticalComparisons();
    }

    /**
     * A non-static inner class, so it reads the enclosing accessor's environment. The feature
     * indices and both comparison lists are copied, so later changes to them in the environment
     * show up as mismatches. The metric and groupBy are kept as returned.
     */
    private class EnvironmentSnapshot {
        private final int[] featureIndices;
        private final ExpressionMetric metric;
        private final List<? extends MetadataGroup> groupBy;
        private final boolean collapseGroup;
        private final ExpressionBrowserBarChartSeriesOrderer seriesOrderer;
        private final List<? extends StatisticalComparisonInfo> statisticalComparisonInfos;
        private final List<? extends StatisticalComparisonCriterion> criteria;

        public EnvironmentSnapshot() {
            int[] curFeatureIndices = environment.getFeatureIndices();
            featureIndices = Arrays.copyOf(curFeatureIndices, curFeatureIndices.length);
            metric = environment.getMetric();
            groupBy = environment.getGroupBy();
            collapseGroup = environment.isCollapseGroup();
            seriesOrderer = environment.getSeriesOrderer();
            StatisticalComparisonsForBarChart statisticalComparisons = environment.getStatisticalComparisons();
            this.statisticalComparisonInfos = new ArrayList<>(statisticalComparisons.getStatisticalComparisons());
            this.criteria = new ArrayList<>(statisticalComparisons.getCriteria());
        }

        /**
         * Feature indices must match in content and order. groupBy uses Objects.equals, so null on
         * both sides matches. The orderer decides sameness through isSameOrderAs, and the criteria
         * through isAllSameAs. The metric is dereferenced here, so it must not be null.
         */
        public boolean matches(EnvironmentSnapshot snapshot) {
            return Arrays.equals(featureIndices, snapshot.featureIndices) &&
                   metric.equals(snapshot.metric) &&
                   Objects.equals(groupBy, snapshot.groupBy) &&
                   collapseGroup == snapshot.collapseGroup &&
                   seriesOrderer.isSameOrderAs(snapshot.seriesOrderer) &&
                   statisticalComparisonInfos.equals(snapshot.statisticalComparisonInfos) &&
                   StatisticalComparisonCriterion.isAllSameAs(criteria, snapshot.criteria);
        }
    }

    /**
     * The opaque token handed to the chart; it only carries a snapshot for isUpToDate to compare
     * against.
     */
    private static class ExpressionBrowserBarChartUpToDateState implements BarChartUpToDateState {
        private final EnvironmentSnapshot snapshot;

        public ExpressionBrowserBarChartUpToDateState(EnvironmentSnapshot snapshot) {
            this.snapshot = snapshot;
        }

        public EnvironmentSnapshot getSnapshot() {
            return snapshot;
        }
    }
}
