/*
 * Wraps another HeatMapAccessor and forwards every HeatMapAccessor method to it unchanged, so a
 * subclass can override only the calls it wants to alter. The interface's default methods are
 * forwarded too, so getRange, getColumnCount and getRowCount come from the delegate rather than
 * from this object's own getValue or name lists. A subclass that overrides getValue or
 * getColumnNames must also override those methods if they are to follow.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import java.util.List;

public class DelegatingHeatMapAccessor implements HeatMapAccessor {
    /**
     * Must be non-null, because every method dereferences it and the constructor does not check
     * it.
     */
    protected final HeatMapAccessor delegate;

    public DelegatingHeatMapAccessor(HeatMapAccessor delegate) {
        this.delegate = delegate;
    }

    @Override
    public List<String> getColumnNames() {
        return delegate.getColumnNames();
    }

    @Override
    public List<String> getRowNames() {
        return delegate.getRowNames();
    }

    @Override
    public double getValue(int rowIndex, int columnIndex) {
        return delegate.getValue(rowIndex, columnIndex);
    }

    @Override
    public HeatMapRange getRange() {
        return delegate.getRange();
    }

    @Override
    public int getColumnCount() {
        return delegate.getColumnCount();
    }

    @Override
    public int getRowCount() {
        return delegate.getRowCount();
    }

    @Override
    public boolean hasColumnTree() {
        return delegate.hasColumnTree();
    }

    @Override
    public int[] getColumnTree() {
        return delegate.getColumnTree();
    }

    @Override
    public boolean hasRowTree() {
        return delegate.hasRowTree();
    }

    @Override
    public int[] getRowTree() {
        return delegate.getRowTree();
    }

    @Override
    public String getColumnExtraDetails(String columnName) {
        return delegate.getColumnExtraDetails(columnName);
    }

    @Override
    public String getRowExtraDetails(String rowName) {
        return delegate.getRowExtraDetails(rowName);
    }

    @Override
    public boolean hasColumnMetadatas() {
        return delegate.hasColumnMetadatas();
    }

    @Override
    public HeatMapMetadataAccessor getColumnMetadatas() {
        return delegate.getColumnMetadatas();
    }

    @Override
    public boolean hasRowMetadatas() {
        return delegate.hasRowMetadatas();
    }

    @Override
    public HeatMapMetadataAccessor getRowMetadatas() {
        return delegate.getRowMetadatas();
    }

    @Override
    public HeatMapUpToDateState getUpToDateState() {
        return delegate.getUpToDateState();
    }

    /**
     * Forwarded so that a state obtained from the delegate's getUpToDateState is judged by that
     * same delegate.
     */
    @Override
    public boolean isUpToDate(final HeatMapUpToDateState upToDateState) {
        return delegate.isUpToDate(upToDateState);
    }
}
