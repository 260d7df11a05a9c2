/*
 * Plots, for each alignment column, the fraction of entries that are gaps, on a fixed 0 to 1 scale
 * shown as a whole percent. getValue walks every sequence position in the column and counts the
 * negative ones as gaps.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAlignmentPlotInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.AlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;

public class GapFractionInfoProvider extends AbstractAlignmentPlotInfoProvider
{
    private static final NumberFormat PERCENT_FORMAT = new DecimalFormat("0%");


    public GapFractionInfoProvider(WorkbenchManager manager, ColorGradient[] gradients)
    {
        super(manager, gradients, "0%", "100%");
    }

    @Override
    public InfoProvider createClone(SequenceTypeEditor me)
    {
        return new GapFractionInfoProvider(getManager(), getGradients());
    }

    @Override
    public float getValue(MultiIndexer idx, int column, int lay)
    {
        int gapped = 0;
        int total = 0;
        for (Iterator itr = idx.getAlignmentColumn(column); itr.hasNext();)
        {
            AlignmentColumnEntry e = (AlignmentColumnEntry) itr.next();
            for (int pos : e.getSequencePositions())
            {
                total++;
                // A negative position means this sequence has no residue in the column.
                if (pos < 0)
                {
                    gapped++;
                }
            }
        }
        // An empty column returns 0; otherwise the division would be 0/0 and yield NaN.
        if (total == 0)
        {
            return 0.f;
        }
        // Example: 3 gaps among 12 entries gives 0.25, which PERCENT_FORMAT shows as "25%".
        return (float) gapped / (float) total;
    }

    @Override
    public float getMinimumLimit(MultiIndexer idx)
    {
        return 0.0f;
    }

    @Override
    public float getMaximumLimit(MultiIndexer idx)
    {
        return 1f;
    }

    public String getName()
    {
        return "Gap fraction";
    }

    @Override
    public String getId()
    {
        return "GapAlignmentPlotInfoProvider";
    }

    @Override
    public NumberFormat getUserFormat()
    {
        return PERCENT_FORMAT;
    }

}
