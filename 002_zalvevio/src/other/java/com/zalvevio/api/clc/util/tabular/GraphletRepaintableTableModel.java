/*
 * Adapts a graphlet track's table model to the editor table framework and ties row selection in
 * the table to a highlighted region on the track. Table queries (row and column counts, names,
 * values, classes, header and tooltips) all forward to the model taken from the track when this
 * object is built. Single left clicks and row selections rewrite the track's shared selection
 * object. Cleanup passes through to the base model when it supports it.
 */
package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.awt.event.MouseEvent;

public class GraphletRepaintableTableModel extends RepaintableTableModel implements Cleanupable
{
    private static final long serialVersionUID = 1L;
    /**
     * Track whose selection object is rewritten on every row selection; the base model is read
     * from it once, in the constructor.
     */
    GraphletTrack graphletTrack;
    private final GraphletTableModel baseModel;

    public GraphletRepaintableTableModel(GraphletTrack track)
    {
        graphletTrack = track;
        baseModel = track.getTableModel();
    }

    @Override
    public void rowsSelected(int[] rows)
    {
        TrackSelection selection = graphletTrack.getSelection();
        // Clearing first means every early return below leaves the track with no selection rather
        // than a stale one.
        selection.clear();
        // An empty selection or one of more than 50 rows highlights nothing; for example, 51
        // selected rows leave the selection cleared.
        if (rows.length == 0 || 50 < rows.length)
        {
            return;
        }
        Chromosome chromosome = baseModel.getChromosome(rows[0]);
        // Only the first row's region is used; later rows are checked for their chromosome but do
        // not widen the highlighted region.
        Region region = baseModel.getRegion(rows[0]);
        for (int i = 1; i < rows.length; ++i)
        {
            // Chromosomes are compared by reference, so all rows must return the very same
            // Chromosome instance to be highlighted.
            if (chromosome != baseModel.getChromosome(rows[i]))
            {
                // cannot have selection on multiple chromosomes; cannot continue
                return;
            }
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
    public Class<?> getColumnClass(int columnIndex)
    {
        return baseModel.getColumnClass(columnIndex);
    }

    @Override
    public void cleanup()
    {
        if (baseModel instanceof Cleanupable)
        {
            ((Cleanupable)baseModel).cleanup();
        }
    }	
}
