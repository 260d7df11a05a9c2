/*
 * Plots G/C content along nucleotide sequences by scoring each residue index through
 * getResidueValue inside the sliding windows set up by the superclass, whose lengths come in
 * through the constructor and are carried into clones. The scale is fixed from 0 to 1 and shown as
 * a percent with one decimal. The plot is offered for any sequence whose alphabet type is not
 * protein.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAveragingSequenceWindowInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class GcContentInfoProvider extends AbstractAveragingSequenceWindowInfoProvider
{

    /**
     * One decimal place, so 0.4375 shows as "43.8%".
     */
    private static final NumberFormat PERCENT_FORMAT = new DecimalFormat("0.0%");


    public GcContentInfoProvider(WorkbenchManager manager,
            ColorGradient[] gradients, int[] windows)
    {
        super(manager, gradients, windows, "0%", "100%");
    }

    public InfoProvider createClone(SequenceTypeEditor me)
    {
        return new GcContentInfoProvider(getManager(), getGradients(),
                getWindowLengths());
    }

    public String getName()
    {
        return "G/C content";
    }

    protected float getMinimumLimit()
    {
        return 0f;
    }

    protected float getMaximumLimit()
    {
        return 1f;
    }

    /**
     * Indices 1 and 2 score 1, indices 0 and 3 score 0, and every other index scores 0.5, so a
     * residue outside those four pulls the value toward 50% instead of toward either end.
     */
    protected float getResidueValue(int id)
    {
        switch (id)
        {
            case 0:
            case 3:
                return 0f;
            case 1:
            case 2:
                return 1f;
            default:
                return 0.5f;
        }
    }

    public String getId()
    {
        return "GcContentSequenceInfoFactory";
    }

    @Override
    public NumberFormat getUserFormat()
    {
        return PERCENT_FORMAT;
    }

    @Override
    public boolean showForSequence(Sequence s)
    {
        // Only protein sequences are excluded; every other alphabet type gets the plot.
        return s.getAlphabetType() != AlphabetTools.PROTEINTYPE;
    }

    @Override
    public String getToolTipText()
    {
        return "Plot the percentage of G and C nucleotides";
    }

}
