package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.table.FilterableTableEntry;
import com.zalvevio.api.free.datatypes.AsynchronousClcTableModel;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;

/**
 * A marker interface tagging a {@link javax.swing.table.TableModel} as a
 * source of {@link Feature} data.
 */
public
interface FeatureTrackTableModel extends TypedClcTableModel, AsynchronousClcTableModel, FilterableTableEntry.TableModelWithFilterableTableEntryMixin {
    /**
     * Get a feature for a row number.
     */
    Feature getFeature(int rowIndex);

    /**
     * Give a ClcKeyValue for the cell in a track table model.
     * @param rowIndex Row index.
     * @param columnIndex Column index.
     * @return The ClcKeyValue value for the addressed position.
     */
    ClcKeyValue getKeyValue(int rowIndex, int columnIndex);

    /**
     *
     * @param chromosome The required chromosome.
     * @param pos The position in chromosome for which the index is computed.
     * @return The first index of the exons that intersect pos, or the first radius exon after pos, or the last exon before pos.
     * Returns -1 if unable to compute such an index (e.g. if the feature-table is empty)...
     */
    int getFirstIndexOfPosition(Chromosome chromosome, Position pos);

    /**
     * Gives the chromosome of a row. Together with getFeature(rowIndex), it places the row on the
     * genome.
     */
    Chromosome getChromosome(int rowIndex);}
