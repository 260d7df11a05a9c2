package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.util.EnumSet;
import java.util.Map;

/**
 * An abstract plot info provider for sequences.
 */
public abstract class AbstractSequencePlotInfoProvider extends AbstractPlotInfoProvider implements SequencePlotInfoProvider, SequenceColorInfoProvider
{
	
	private final ColorCalculator<BasicIndexer> calculator;

	/**
	 * @param wbManager the workbench
	 * @param graphColorModel the gradients to use when drawing graphs based on this
	 * @param id the id for this info provider
	 * @param name the name of this info provider
	 */
	public AbstractSequencePlotInfoProvider(WorkbenchManager wbManager, ColorGradient[] graphColorModel, String id, String name)
	{
		super(wbManager, graphColorModel, id, name);
		// The calculator receives this provider, so its colors come from this provider's values
		// and the inherited background and foreground models.
		calculator = new ColorCalculator<BasicIndexer>(this, bgColorModel, fgColorModel);
	}

	/**
	 * Get the value at <code>position</code>. In general this is called by getValue
	 * 
	 * @param ntSequence the sequence
	 * @param position the position in the sequence
	 * @return the value (not NaN)
	 */
	protected abstract float getValue(Sequence ntSequence, int position);


	/** By default no aggregates is supported */
	public java.util.Set<Aggregate> getSupportedAggregates()
	{
		return EnumSet.noneOf(Aggregate.class);
	}

	/** This method should never be called when no aggregates are supported. */
	protected void getAggregateValues(Sequence sequence, int start, int endExcl, Map<Aggregate, Float> aggValues)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Get the name of the canvas that this info provider will appear on. By default the name of the info provider is used. It is important that distinct plots
	 * have distinc canvas names.
	 *
	 * @return the canvas name
	 */
	public String getCanvasName()
	{
		return getName();
	}

	/**
	 * Should this information be shown for <code>sequence</code>?
	 *
	 * @param sequence
	 * @return true by default
	 */
	public boolean showForSequence(Sequence sequence)
	{
		return true;
	}
	
	public String getGraphLabel()
	{
		return "Graph";
	}

	public final float getValue(BasicIndexer index, int singleCoord, int maxFilterWidth)
	{
		int position = index.getSequencePosition(singleCoord);
		
		try
		{
			// A negative sequence position gives NaN; getValue is never called with it.
			if (position < 0)
			{
				return Float.NaN;
			}
		}
		catch (UnsupportedOperationException exception)
		{
			throw exception;
		}

		return getValue(index.getSequence(), position);
	}
	
	/** Negative positions are mapped to their bitwise complement instead of giving NaN. */
	public final float getValueNoNan(BasicIndexer index, int singleCoord, int maxFilterWidth)
	{
		int position = index.getSequencePosition(singleCoord);
		
		if (position < 0) {
			// The bitwise complement turns a negative position into a non-negative one: for
			// example -4 becomes 3.
			position = ~position;
		}
		
		return getValue(index.getSequence(), position);	
	}

	public final java.awt.Color getGraphColor(BasicIndexer index, int position, int mode)
	{
		// The relative value is computed with a width of 1 and mapped through the graph gradient;
		// mode is not used.
		float value = calculator.getRelativeValueNoNan(index, position, 1);
		return graphColorModel.getColor(value);
	}

	public final void getAggregateValuesNoNan(BasicIndexer index, final int start, final int end, Map<Aggregate, Float> aggValues)
	{
		Sequence sequence = index.getSequence();
		
		final int seqStart = RegionTools.convertFromAlignmentCoordinates(start, index);
		final int seqEnd = RegionTools.convertFromAlignmentCoordinates(end, index);
		
		// When both ends convert to the same sequence position, min, average and max are all that
		// single value. In this case getAggregateValues, which throws unless overridden, is not
		// called.
		if (seqStart == seqEnd)
		{
			float value = getValue(sequence, seqStart);
			aggValues.put(Aggregate.MINIMUM, value);
			aggValues.put(Aggregate.AVERAGE, value);
			aggValues.put(Aggregate.MAXIMUM, value);
		}
		else
		{
			getAggregateValues(sequence, seqStart, seqEnd, aggValues	);
		}
	}
	
	/**
	 * Compute the background color for the plot.
	 */
	public final Color getBgColor(BasicIndexer index, int position, boolean highlight)
	{
	
		try
		{
			// Sequences this provider is not shown for get no color (null).
			if (!showForSequence(index.getSequence()))
			{
				return null;
			}
		}
		catch (UnsupportedOperationException exception)
		{
			throw exception;
		}
		
		return calculator.getBgColor(index, position, 1);
	}

	/**
	 * Compute the foreground color for the plot.	
	 */
	public final Color getFgColor(BasicIndexer index, int position, boolean highlight)
	{
		try
		{
			if (!showForSequence(index.getSequence()))
			{
				return null;
			}
		}
		catch (UnsupportedOperationException exception)
		{
			throw exception;
		}

		return calculator.getFgColor(index, position, 1);
	}

}
