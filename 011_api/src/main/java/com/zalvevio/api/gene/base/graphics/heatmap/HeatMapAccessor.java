package com.zalvevio.api.gene.base.graphics.heatmap;

import java.util.List;

/***
 * The HeatMapAccessor is responsible for providing access to all
 * of the data that appears in a heatmap, including the scaling of
 * values to be used to assign colours.
 *
 *
 */
public interface HeatMapAccessor {

    /***
     * @return The list of column names from beginning to end
     */
    List<String> getColumnNames();

    /***
     * @return The list of row names from top to bottom
     */
    List<String> getRowNames();

    /***
     * @param rowIndex index of the row (0 is top)
     * @param columnIndex index of the column (0 is left-most)
     * @return the value at that position
     */
    double getValue(int rowIndex, int columnIndex);

    /***
     * @return the range of values.
     */
    default HeatMapRange getRange() {
        // By default the range is rebuilt through HeatMapRange.computeFrom on every call.
        // Accessors with a fixed scale can override this.
        return HeatMapRange.computeFrom(this);
    }

    /**
     * The counts follow the name lists, so there must be one name per column and one per row.
     */
    default int getColumnCount() {
        return getColumnNames().size();
    }

    default int getRowCount() {
        return getRowNames().size();
    }

    default boolean hasColumnTree() {
        return false;
    }

    /**
     * The default throws, so callers check hasColumnTree first. The same rule pairs hasRowTree
     * with getRowTree and the metadata checks with their getters.
     */
    default int[] getColumnTree() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("No column tree");
    }

    default boolean hasRowTree() {
        return false;
    }

    default int[] getRowTree() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("No row tree");
    }

    /**
     * null means there are no extra details for this name.
     */
    default String getColumnExtraDetails(String columnName) {
        return null;
    }

    default String getRowExtraDetails(String rowName) {
        return null;
    }

    default boolean hasColumnMetadatas(){
        return false;
    }

    default HeatMapMetadataAccessor getColumnMetadatas() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("No metadatas for columns");
    }

    default boolean hasRowMetadatas(){
        return false;
    }

    default HeatMapMetadataAccessor getRowMetadatas() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("No metadatas for rows");
    }

    /**
     * Accessors whose data never changes share the IMMUTABLE state.
     */
    default HeatMapUpToDateState getUpToDateState() {
        return ImmutableHeatMapUpToDateState.IMMUTABLE;
    }

    /**
     * Only an ImmutableHeatMapUpToDateState counts as current. Any other state is reported stale
     * unless this is overridden.
     */
    default boolean isUpToDate(final HeatMapUpToDateState upToDateState) {
        if (upToDateState instanceof ImmutableHeatMapUpToDateState instanceUpToDateState) {
            return true;
        }
        return false;
    }

}
