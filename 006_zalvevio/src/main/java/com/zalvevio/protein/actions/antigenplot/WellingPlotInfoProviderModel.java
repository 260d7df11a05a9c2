/*
 * Defines a window-averaged plot model with a min-max gradient, whose per-residue scores come from
 * a fixed table of twenty signed values keyed by symbol index. The base class receives the window
 * lengths and the gradient type, and this class supplies the per-symbol scores and the fixed
 * limits that bound them.
 */
package com.zalvevio.protein.actions.antigenplot;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAveragingSequenceWindowInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;

public class WellingPlotInfoProviderModel
        extends AbstractAveragingSequenceWindowInfoProviderModel
{
    public WellingPlotInfoProviderModel(int[] windowLengths)
    {
        super(windowLengths, InfoProviderColorGradients.InfoProviderGradientType.MIN_MAX);
    }

    public String getId()
    {
        return "WellingPlotInfoProvider";
    }

    public String getName()
    {
        return "Welling";
    }

    public WellingPlotInfoProviderModel createClone(SequenceTypeEditorModel editorModel)
    {
        // A clone copies only the window lengths and ignores the editor model, so it holds no
        // sequence state.
        return new WellingPlotInfoProviderModel(getWindowLengths());
    }

    @Override
    protected float getMinimumLimit()
    {
        // The limits -0.385 and 0.312 equal the lowest entry (symbol 10) and the highest entry
        // (symbol 6) in the table below.
        return -0.385f;
    }

    @Override
    protected float getMaximumLimit()
    {
        return 0.312f;
    }

    @Override
    protected float getResidueValue(int symbol)
    {
        // Symbols 0 to 19 each map to one score; for example, symbol 4 gives -0.141, and a window
        // of symbols 6 and 10 has a mean of -0.0365.
        switch (symbol)
        {
            case 0: return 0.115f;
            case 1: return -0.120f;
            case 2: return 0.065f;
            case 3: return -0.071f;
            case 4: return -0.141f;
            case 5: return -0.184f;
            case 6: return 0.312f;
            case 7: return -0.292f;
            case 8: return 0.206f;
            case 9: return 0.075f;
            case 10: return -0.385f;
            case 11: return -0.077f;
            case 12: return -0.053f;
            case 13: return -0.011f;
            case 14: return 0.058f;
            case 15: return -0.026f;
            case 16: return -0.045f;
            case 17: return -0.013f;
            case 18: return -0.114f;
            case 19: return 0.013f;
        }
        // Any symbol outside 0 to 19 yields NaN instead of a score.
        return Float.NaN;
    }
}
