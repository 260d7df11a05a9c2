package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.table.FilterableTableEntry;
import com.zalvevio.api.free.datatypes.AsynchronousClcTableModel;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

/**
 * Rows are addressed by index. fetchInterval may be interrupted and declares InterruptedException,
 * so callers must handle or propagate it.
 */
public interface VariantTableModel extends TypedClcTableModel, AsynchronousClcTableModel, FilterableTableEntry.TableModelWithFilterableTableEntryMixin {

    /**
     * Get the chromosome corresponding to the row with index {@code row} in this {@link VariantTableModel}.
     * @param row The index of the row of interest
     * @return The chromosome corresponding to the row
     */
    Chromosome getChromosome(int row);

    ClcKeyValue getKeyValue(int row, int column);

     Variant getVariant(int rowIndex);

    boolean[] getDefaultColumns();

    /**
     * Get the minimum and maximum indices of rows corresponding to data in {@code interval} on {@code chromosome}.
     * @param chromosome The chromosome of interest
     * @param interval The interval of interest on {@code chromosome}
     * @return The minimum and maximum indices of rows corresponding to {@code interval} on {@code chromosome}
     */
    DoubleInt getRowsOfInterval(Chromosome chromosome, Interval interval);

    /**
     * Fetch the data for the {@code interval} region on {@code chromosome}.
     */
    void fetchInterval(Chromosome chromosome, Interval interval, Activity activity) throws InterruptedException;



}
