/*
 * Plots how conserved each alignment column is, as the share of all entries in the column taken by
 * its most common residue, on a fixed 0 to 1 scale shown as a whole percent. Gaps count toward the
 * column total but never toward a residue, so gappy columns score lower. The constructor and
 * setToFactoryInternal apply the same three settings (foreground gradient running from 1 at the
 * start to 0 at the end, and mode index 1), so a factory reset gives the same look as a new
 * instance.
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

public class ConservationInfoProvider extends AbstractAlignmentPlotInfoProvider
{
    public static final String CONSERVATION_ID = "ConservationAlignmentPlotInfoFactory";

    private static final NumberFormat PERCENT_FORMAT = new DecimalFormat("0%");


    public ConservationInfoProvider(WorkbenchManager manager, ColorGradient[] gradients)
    {
        // The end labels "0%" and "100%" match the fixed limits 0 and 1 returned below.
        super(manager, gradients, "0%", "100%");
        fgColorModel.setEnd(0.0f);
        fgColorModel.setStart(1.0f);
        modeBox.setSelectedIndex(1);
    }

    @Override
    public InfoProvider createClone(SequenceTypeEditor me)
    {
        return new ConservationInfoProvider(getManager(), getGradients());
    }

    @Override
    public float getValue(MultiIndexer idx, int column, int lay)
    {

        // With no sequences the result is 0, returned before the alphabet or the column is read.
        if (idx.getSequenceCount(false, true) == 0)
        {
            return 0.f;
        }
        // The byte first holds the alphabet size, which sizes one counter per residue index, and
        // is reused below for each residue index read.
        byte id = idx.getAlphabet().size();
        int[] count = new int[id];
        int num = 0;
        for (Iterator itr = idx.getAlignmentColumn(column); itr.hasNext();)
        {
            AlignmentColumnEntry e = (AlignmentColumnEntry) itr.next();

            for (int pos : e.getSequencePositions())
            {
                // Every position is counted, including gaps (negative positions), so num is the
                // full column depth.
                num++;
                if (pos >= 0)
                {
                    id = idx.getSequence(e.getSequenceLocator()).getResidueIndexAt(pos);
                    // Residue indices outside the counter array are skipped but were already
                    // counted in num, so they lower the result.
                    if (0 <= id && id < count.length)
                    {
                        count[id]++;
                    }
                }
            }
        }
        // A column with no entries returns 0 instead of dividing by zero.
        if (num == 0)
        {
            return 0.f;
        }
        int max = 0;

        for (int i = 0; i < count.length; i++)
        {
            if (count[i] > max)
            {
                max = count[i];
            }
        }

        // Example: 10 entries with 6 of one residue, 2 of another and 2 gaps gives max 6 and num
        // 10, so 0.6, shown as "60%".
        return (float) max / (float) num;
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
        return "Conservation";
    }

    @Override
    public String getId()
    {
        return CONSERVATION_ID;
    }

    @Override
    public NumberFormat getUserFormat()
    {
        return PERCENT_FORMAT;
    }

    @Override
    protected void setToFactoryInternal()
    {
        super.setToFactoryInternal();
        fgColorModel.setEnd(0.0f);
        fgColorModel.setStart(1.0f);
        modeBox.setSelectedIndex(1);
    }

}
