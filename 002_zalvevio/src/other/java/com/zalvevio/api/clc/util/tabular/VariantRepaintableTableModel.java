/*
 * Adapts a variant track's table model to the editor table framework, with deferred initialization
 * and filtering, and ties row selection to a highlighted region on the track. Table queries,
 * default columns and filter checks forward to the base model taken from the track when this
 * object is built. initialize runs the base model's initialization until one call has succeeded.
 * Selecting 1 to 50 rows on one chromosome sets the track's shared selection to the union of those
 * rows' variant spans and fires a highlight event.
 */
package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.table.FilterableTableEntry;
import com.zalvevio.api.free.datatypes.AsynchronousClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.awt.event.MouseEvent;

public class VariantRepaintableTableModel extends RepaintableTableModel implements Cleanupable,
        AsynchronousClcTableModel, FilterableTableEntry.TableModelWithFilterableTableEntryMixin
{
    private static final long serialVersionUID = 1L;
    private final VariantTrack variantTrack;
    private final VariantTableModel baseModel;
    /**
     * Set only after the base initialize returns normally; if it is interrupted the flag stays
     * false, so a later call tries again.
     */
    private boolean isInitialized = false;

    public VariantRepaintableTableModel(VariantTrack variantTrack)
    {
        this.variantTrack = variantTrack;
        baseModel = variantTrack.getTableModel();
    }

    public void initialize(Activity activity) throws InterruptedException
    {
        // Once initialized, later calls return without touching the base model.
        if (isInitialized())
        {
            return;
        }
        baseModel.initialize(activity);
        isInitialized = true;
    }

    public boolean isInitialized()
    {
        return isInitialized;
    }

    public void willInitializeLater()
    {
        baseModel.willInitializeLater();
    }

    @Override
    public void rowsSelected(int[] rows)
    {
        TrackSelection selection = variantTrack.getSelection();
        // Clearing first means every early return below leaves the track with no selection rather
        // than a stale one.
        selection.clear();
        // An empty selection or one of more than 50 rows highlights nothing.
        if (rows.length == 0 || 50 < rows.length)
        {
            return;
        }
        Chromosome chromosome = baseModel.getChromosome(rows[0]);
        SequenceAlteration alteration = baseModel.getVariant(rows[0]).getSequenceAlteration();
        // The highlighted region starts as the first row's variant span, from its alteration's
        // start to its end.
        Region region = new Region(alteration.getStart(), alteration.getEnd());
        for (int i = 1; i < rows.length; ++i)
        {
            // Chromosomes are compared by reference; a row on a different instance aborts and
            // leaves the selection cleared.
            if (chromosome != baseModel.getChromosome(rows[i]))
            {
                // cannot have selection on multiple chromosomes; cannot continue
                return;
            }
            SequenceAlteration thisAlteration = baseModel.getVariant(rows[i]).getSequenceAlteration();
            Region thisregion = new Region(thisAlteration.getStart(), thisAlteration.getEnd());
            // Each further row's variant span is folded into the running region, so the highlight
            // covers every selected variant.
            region = region.getUnion(thisregion);
        }
        selection.setChromosome(chromosome);
        selection.setRegion(region);
        selection.fireHighlightEvent();

    }

    @Override
    public void cellClicked(int row, int column, int[] rows, MouseEvent e)
    {
        // Only a single left click changes the selection; double clicks and other buttons leave it
        // as it was.
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1)
        {
            rowsSelected(rows);
        }
    }

    @Override
    public int getRowCount()
    {

        return baseModel.getRowCount();
    }

    @Override
    public int getColumnCount()
    {
        return baseModel.getColumnCount();
    }

    @Override
    public String getColumnName(int column)
    {
        return baseModel.getColumnName(column);
    }

    @Override
    public String getHeaderText()
    {
        return baseModel.getHeaderText();
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        return baseModel.getValueAt(row, column);
    }

    @Override
    public String getToolTip(int column)
    {
        return baseModel.getColumnDescription(column);
    }

    @Override
    public boolean[] getDefaultColumns()
    {

      return baseModel.getDefaultColumns();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return baseModel.getColumnClass(columnIndex);
    }

    @Override
    public void cleanup()
    {
        // The base model is cleaned up only when it implements Cleanupable.
        if (baseModel instanceof Cleanupable)
        {
            ((Cleanupable)baseModel).cleanup();
        }
    }

    /**
     * The filter capability checks are answered entirely by the base model.
     */
    public boolean canFilterDouble(int column)
    {
        return baseModel.canFilterDouble(column);
    }

    public boolean canFilterString(int column)
    {
        return baseModel.canFilterString(column);
    }

    public boolean canfilterRegion(int column)
    {
        return baseModel.canfilterRegion(column);
    }
}
