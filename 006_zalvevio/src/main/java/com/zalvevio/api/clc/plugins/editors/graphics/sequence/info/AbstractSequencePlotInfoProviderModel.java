package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients.InfoProviderGradientType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.awt.Color;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Abstract extension of AbstractPlotInfoProviderModel. This class implements
 * the basic functionality for visualizing the data in a GraphPanel over
 * sequences.
 */

public abstract class AbstractSequencePlotInfoProviderModel extends AbstractPlotInfoProviderModel implements SequencePlotInfoProviderModel, SequenceColorInfoProviderModel {

	/** The calculator that is used by the color methods. */
	private final ColorCalculator<BasicIndexer> calculator = new ColorCalculator<BasicIndexer>(this, bgColorModel, fgColorModel);

	/**
	 * Instantiates a new abstract sequence plot info provider model.
	 *
	 * @param gradientType the gradient type
	 */
	public AbstractSequencePlotInfoProviderModel(final InfoProviderGradientType gradientType) {
		super(gradientType);
	}
	
	/**
	 * Returns the name used to specify the Canvas.
	 * 
	 * @return getName
	 */
	public String getCanvasName() { 
		return getName();
	}

	/**
	 * Whether to show colors for the given sequence.
	 *
	 * @param sequence the sequence
	 * @return true
	 */
	public boolean showForSequence(final Sequence sequence) { 
		return true;
	}
	
	/**
	 * Gets the value.
	 *
	 * @param sequence the sequence
	 * @param position the position
	 * @return the value
	 */
	protected abstract float getValue(final Sequence sequence, final int position);
	
	/**
	 * Maps the alignment position to a sequence position and returns the value
	 * there, or NaN if the position is a gap.
	 * 
	 * Implementation of this class should override getValue(Sequence,int).
	 */
	@Override
	public final float getValue(final BasicIndexer indexer, final int alignPosition, final int representedPositions) {
		// A negative position means the alignment column is a gap in this sequence.
		final int seqPos = indexer.getSequencePosition(alignPosition);
		if (seqPos < 0) {
			return Float.NaN;
		}
		return getValue(indexer.getSequence(), seqPos);
	}

	@Override
	public final float getValueNoNan(final BasicIndexer indexer, int alignPosition, final int representedPositions) {
		int seqPos = indexer.getSequencePosition(alignPosition);
		if (seqPos < 0) {
			// ~ undoes the negative gap encoding, so -4 becomes 3. Gap columns then read a real
			// sequence value instead of NaN.
			seqPos = ~seqPos;
		}
		return getValue(indexer.getSequence(), seqPos);
	}
	
	/**
	 * Get the color of a graph at a position, taken from the graph color model.
	 */
	@Override
	public final Color getGraphColor(final BasicIndexer indexer, final int alignPos, final int representedPositions) {
		// Uses the NaN-free relative value so gap columns still get a gradient color.
		// representedPositions is not used; the window passed is always 1.
		final float rv = this.calculator.getRelativeValueNoNan(indexer, alignPos, 1);
		return graphColorModel.getColor(rv);
	}
	
	/**
	 * Returns Agregates supported by the Model. By default this returns an
	 * empty set, making this Model unusable for box plotting. Subclasses must
	 * override this method to allow aggregate values like minimum, average and
	 * maximum.
	 * 
	 * 
	 * @return EnumSet.noneOf(Aggregate.class)
	 */
	@Override
	public Set<Aggregate> getSupportedAggregates() {
		return EnumSet.noneOf(Aggregate.class);
	}
	
	/**
	 * Gets the minimum, maximum and average values present in the part of the
	 * sequence between seqStart and seqEnd.
	 * 
	 * By default this throws an exception since this Model does not support
	 * aggregates.
	 * 
	 * This is only called where seqStart differs from seqEnd.
	 */
	protected void getAggregateValues(Sequence s, int seqStart, int seqEnd, Map<Aggregate, Float> aggregates) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void getAggregateValuesNoNan(BasicIndexer indexer, int alignStart, int alignEnd, Map<Aggregate, Float> aggregates) {
		Sequence s = indexer.getSequence();
		int seqStart = RegionTools.convertFromAlignmentCoordinates(alignStart, indexer);
		int seqEnd = RegionTools.convertFromAlignmentCoordinates(alignEnd, indexer);
		// When both ends map to the same sequence position, all three aggregates equal that single
		// value. This also keeps the precondition of getAggregateValues that start and end differ.
		if (seqStart == seqEnd) {
			float v = getValue(s, seqStart);
			aggregates.put(Aggregate.MINIMUM, v);
			aggregates.put(Aggregate.AVERAGE, v);
			aggregates.put(Aggregate.MAXIMUM, v);
		} else {
			// A subclass that advertises aggregates must override getAggregateValues, otherwise
			// this throws.
			getAggregateValues(s, seqStart, seqEnd, aggregates);
		}
	}
	
	@Override
	public final Color getBgColor(BasicIndexer basicIndexer, int alignPos, boolean positiveStrand) {
		// null means no color is drawn for this sequence.
		if (!showForSequence(basicIndexer.getSequence())) {
			return null;
		}
		// The window is fixed at 1, ignoring how many positions the column represents.
		return calculator.getBgColor(basicIndexer, alignPos, 1);
	}
	
	@Override
	public final Color getFgColor(BasicIndexer basicIndexer, int alignPos, boolean positiveStrand) {
		if (!showForSequence(basicIndexer.getSequence())) {
			return null;
		}
		return calculator.getFgColor(basicIndexer, alignPos, 1);
	}
}
