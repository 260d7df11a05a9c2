/*
 * Defines a window-averaged plot model with a min-max gradient, whose per-residue scores come from
 * a fixed table of twenty values keyed by symbol index. The base class receives the window lengths
 * and the gradient type, and this class supplies the per-symbol scores and fixed limits.
 */
package com.zalvevio.protein.actions.antigenplot;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAveragingSequenceWindowInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;

public class KolaskarTongaonkarPlotInfoProviderModel
        extends AbstractAveragingSequenceWindowInfoProviderModel
{
    public KolaskarTongaonkarPlotInfoProviderModel(int[] windowLengths)
    {
        super(windowLengths, InfoProviderColorGradients.InfoProviderGradientType.MIN_MAX);
    }

    public String getId()
    {
        return "KolaskarTongaonkarPlotInfoProvider";
    }

    public String getName()
    {
        return "Kolaskar-Tongaonkar";
    }

    public KolaskarTongaonkarPlotInfoProviderModel createClone(SequenceTypeEditorModel editorModel)
    {
        // Clones carry no editor state and only copy the window lengths, so the editor model is
        // not used.
        return new KolaskarTongaonkarPlotInfoProviderModel(getWindowLengths());
    }

    @Override
    protected float getMinimumLimit()
    {
        // The limits 0.776 and 1.412 are the smallest and largest entries in the table below, so
        // no single-residue score falls outside the gradient range.
        return 0.776f;
    }

    @Override
    protected float getMaximumLimit()
    {
        return 1.412f;
    }

    @Override
    protected float getResidueValue(int symbol)
    {
        // Symbols 0 to 19 each map to one entry; for example, symbol 11 gives 0.776, the lower
        // limit, and symbol 1 gives 1.412, the upper limit.
        switch (symbol)
        {
            case 0: return 1.064f;
            case 1: return 1.412f;
            case 2: return 0.866f;
            case 3: return 0.851f;
            case 4: return 1.091f;
            case 5: return 0.874f;
            case 6: return 1.105f;
            case 7: return 1.152f;
            case 8: return 0.930f;
            case 9: return 1.250f;
            case 10: return 0.826f;
            case 11: return 0.776f;
            case 12: return 1.064f;
            case 13: return 1.015f;
            case 14: return 0.873f;
            case 15: return 1.012f;
            case 16: return 0.909f;
            case 17: return 1.383f;
            case 18: return 0.893f;
            case 19: return 1.161f;
        }
        // Any other symbol, whether negative or 20 and above, yields NaN.
        return Float.NaN;
    }
}
