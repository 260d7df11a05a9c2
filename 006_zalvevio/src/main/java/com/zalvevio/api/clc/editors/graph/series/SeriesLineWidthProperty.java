/*
 * Holds a series' line width as a property that sends LINE_WIDTH events on setValue and saves it
 * as the enum ordinal under "lineWidth" plus the series index. The default factory strategy
 * returns FunctionSeriesCommons.DEFAULT_LINE_WIDTH whatever the index, and factoryLineWidth in the
 * Builder replaces it with another constant.
 */
package com.zalvevio.api.clc.editors.graph.series;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.function.FunctionSeriesCommons;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelMultiDataSeriesEvent;

public class SeriesLineWidthProperty extends SeriesProperty<LineWidth> {
    
    private static final String UKEY = "lineWidth";
    
    private SeriesLineWidthProperty(ChangeEventReceiver changeEventReceiver, FactoryValueStrategy<LineWidth> factoryValueStrategy) {
	super(SidePanelMultiDataSeriesEvent.EventType.LINE_WIDTH, changeEventReceiver, factoryValueStrategy);
    }
    
    @Override
    public void saveState(final State target, final int index) {
	// The ordinal ties saved states to the declaration order of LineWidth: a width saved as 2
	// loads as whichever constant is third when the state is loaded.
	target.put(UKEY + index, value.ordinal());
    }
    
    @Override
    public void loadState(final State source, final int index) {
	Integer i = (Integer) source.get(UKEY + index, Integer.class);
	if (i != null) {
	    // A missing entry keeps the current value; an integer outside the range of values() throws
	    // ArrayIndexOutOfBoundsException.
	    value = LineWidth.values()[i];
	}
    }
    
    public static SeriesLineWidthProperty create(ChangeEventReceiver changeEventReceiver) {
	return begin(changeEventReceiver).finish();
    }
    
    public static Builder begin(ChangeEventReceiver changeEventReceiver) {
	return new Builder(changeEventReceiver);
    }

    public static class Builder {
	
	private final ChangeEventReceiver changeEventReceiver;
	private FactoryValueStrategy<LineWidth> factoryValueStrategy = DefaultFactoryLineWidthStrategy.DEFAULT_INSTANCE;
	
	public Builder(ChangeEventReceiver changeEventReceiver) {
	    this.changeEventReceiver = changeEventReceiver;
	}
	
	public Builder factoryLineWidth(final LineWidth lineWidth) {
	    this.factoryValueStrategy = new ConstantFactoryValueStrategy<>(lineWidth);
	    return this;
	}
	
	public SeriesLineWidthProperty finish() {
	    return new SeriesLineWidthProperty(changeEventReceiver, factoryValueStrategy);
	}
    }
    
    private static class DefaultFactoryLineWidthStrategy implements FactoryValueStrategy<LineWidth> {
	
	public static final FactoryValueStrategy<LineWidth> DEFAULT_INSTANCE = new DefaultFactoryLineWidthStrategy();

	@Override
	public LineWidth getFactoryValue(int index) {
	    // Every index gets the same width, so every new series starts with the same width.
	    return FunctionSeriesCommons.DEFAULT_LINE_WIDTH;
	}
	
    }
    
}
