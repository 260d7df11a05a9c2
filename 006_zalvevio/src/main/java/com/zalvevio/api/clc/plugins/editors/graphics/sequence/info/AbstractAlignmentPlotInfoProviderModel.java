/*
 * Adapts the generic plot model to alignment columns read through a MultiIndexer. Plot values pass
 * straight through from getValue. The graph color comes from the graph gradient applied to the
 * calculator's relative value. Background and foreground colors for a single column are delegated
 * to a shared ColorCalculator, built over this model and its two color gradients. No aggregates
 * are offered, so the aggregate query is never meant to be reached.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;

import java.awt.Color;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractAlignmentPlotInfoProviderModel extends AbstractPlotInfoProviderModel implements AlignmentPlotInfoProviderModel, AlignmentColorInfoProviderModel {
	
	/**
	 * Built once per model over this model and the inherited background and foreground gradients,
	 * so later gradient changes are seen through the same objects.
	 */
	private final ColorCalculator<MultiIndexer> calculator;
	
	public AbstractAlignmentPlotInfoProviderModel(InfoProviderColorGradients.InfoProviderGradientType gradientType) {
		super(gradientType);
		// Runs after super so that bgColorModel and fgColorModel already exist when they are
		// handed to the calculator.
		calculator = new ColorCalculator<MultiIndexer>(this, bgColorModel, fgColorModel);
	}

	@Override
	public String getCanvasName() {
		return getName();
	}
	
	@Override
	public float getValueNoNan(MultiIndexer data, int alignmentPos, int contiguousLengthup) {
		return getValue(data, alignmentPos, contiguousLengthup);
	}

	@Override
	public Set<Aggregate> getSupportedAggregates() {
		return EnumSet.noneOf(Aggregate.class);
	}

	@Override
	public void getAggregateValuesNoNan(MultiIndexer data, int startAlignmentPos, int endAlignmentPos, Map<Aggregate, Float> aggregates) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Color getGraphColor(MultiIndexer data, int alignmentPos, int contiguousLengthup) {
		// The calculator maps the raw value to a relative position, and the graph gradient turns
		// that position into the color.
		float rv = calculator.getRelativeValue(data, alignmentPos, contiguousLengthup);
		return graphColorModel.getColor(rv);
	}

	@Override
	public Color getBgColor(MultiIndexer data, SequencePart part, int alignmentPos, boolean onLegalStrand) {
		// single alignment space column so length is always 1
		return calculator.getBgColor(data, alignmentPos, 1);
	}

	@Override
	public Color getFgColor(MultiIndexer data, SequencePart part, int alignmentPos, boolean onLegalStrand) {
		// single alignment space column so length is always 1
		return calculator.getFgColor(data, alignmentPos, 1);
	}
}
