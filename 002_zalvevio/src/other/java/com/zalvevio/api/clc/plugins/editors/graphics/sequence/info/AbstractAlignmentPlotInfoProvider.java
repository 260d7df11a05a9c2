/*
 * Adapts the color and plot provider machinery to alignment views, where a MultiIndexer addresses
 * cells by row and column. A single ColorCalculator serves both the graph color and the cell
 * colors, built from this provider and its background and foreground gradient models. The graph
 * color takes the calculator's relative value and maps it through graphColorModel. Aggregates are
 * not offered: the supported set is empty and the aggregate query throws.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractAlignmentPlotInfoProvider extends AbstractPlotInfoProvider implements 
                                                                AlignmentColorInfoProvider, AlignmentPlotInfoProvider {
    /**
     * Field initializers run after the superclass constructor returns, so the calculator receives
     * the color models that the constructor chain has already assigned.
     */
    private final ColorCalculator<MultiIndexer> calculator = new ColorCalculator<MultiIndexer>(this, bgColorModel, fgColorModel);
    
    public AbstractAlignmentPlotInfoProvider(WorkbenchManager manager, ColorGradient[] gradients, String initialStart, String initialEnd) {
    	super(manager,gradients, initialStart, initialEnd);
    }

    public String getCanvasName() {
	    return getName();
    }
	
	@Override
	public String getGraphLabel() {
		return "Graph";
	}
    
	@Override
	public float getValueNoNan(MultiIndexer id, int row, int col) {
		return getValue(id, row, col);
	}
	

	@Override
    public Set<Aggregate> getSupportedAggregates() {
	    return EnumSet.noneOf(Aggregate.class);
    }

	@Override
    public void getAggregateValuesNoNan(MultiIndexer id, int orow, int ocol, Map<Aggregate, Float> values) {
	    throw new UnsupportedOperationException();
    }

	@Override
    public Color getGraphColor(MultiIndexer id, int row, int col) {
	    float relativeValue = calculator.getRelativeValue(id, row, col);	    
	    return graphColorModel.getColor(relativeValue);
    }

	@Override
    public Color getBgColor(MultiIndexer id, SequencePart sp, int col, boolean isReverseStrand) {
		return calculator.getBgColor(id, col, 1);
    }

	@Override
    public Color getFgColor(MultiIndexer id, SequencePart sp, int col, boolean isReverseStrand) {
		return calculator.getFgColor(id, col, 1);
    }
}
