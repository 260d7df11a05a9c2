/*
 * Holds a series' line type as a property that sends LINE_TYPE events on setValue and saves it as
 * the enum ordinal under "lineType" plus the series index. The default factory strategy returns
 * FunctionSeriesCommons.DEFAULT_LINE_TYPE for every index, and factoryLineType in the Builder
 * swaps in another constant.
 */
package com.zalvevio.api.clc.editors.graph.series;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.graphics.function.FunctionSeriesCommons;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelMultiDataSeriesEvent;

public class SeriesLineTypeProperty extends SeriesProperty<LineType> {
    
    private static final String UKEY = "lineType";
    
    private SeriesLineTypeProperty(ChangeEventReceiver changeEventReceiver, FactoryValueStrategy<LineType> factoryValueStrategy) {
	super(SidePanelMultiDataSeriesEvent.EventType.LINE_TYPE, changeEventReceiver, factoryValueStrategy);
    }
    
    @Override
    public void saveState(final State target, final int index) {
	// The type is saved as its ordinal, so reordering or inserting LineType constants changes
	// which type an existing saved state loads as.
	target.put(UKEY + index, value.ordinal());
    }
    
    @Override
    public void loadState(final State source, final int index) {
	Integer i = (Integer) source.get(UKEY + index, Integer.class);
	if (i != null) {
	    // The stored number must be a valid ordinal. A missing entry keeps the current value, but
	    // a number outside the range of values() throws ArrayIndexOutOfBoundsException.
	    value = LineType.values()[i];
	}
    }
    
    public static SeriesLineTypeProperty create(ChangeEventReceiver changeEventReceiver) {
	return begin(changeEventReceiver).finish();
    }
    
    public static Builder begin(ChangeEventReceiver changeEventReceiver) {
	return new Builder(changeEventReceiver);
    }

    public static class Builder {
	
	private final ChangeEventReceiver changeEventReceiver;
	private FactoryValueStrategy<LineType> factoryValueStrategy = DefaultFactoryLineTypeStrategy.DEFAULT_INSTANCE;
	
	public Builder(ChangeEventReceiver changeEventReceiver) {
	    this.changeEventReceiver = changeEventReceiver;
	}
	
	public Builder factoryLineType(final LineType lineType) {
	    this.factoryValueStrategy = new ConstantFactoryValueStrategy<>(lineType);
	    return this;
	}
	
	public SeriesLineTypeProperty finish() {
	    return new SeriesLineTypeProperty(changeEventReceiver, factoryValueStrategy);
	}
    }
    
    private static class DefaultFactoryLineTypeStrategy implements FactoryValueStrategy<LineType> {
	
	public static final FactoryValueStrategy<LineType> DEFAULT_INSTANCE = new DefaultFactoryLineTypeStrategy();

	@Override
	public LineType getFactoryValue(int index) {
	    // The index is ignored.
	    return FunctionSeriesCommons.DEFAULT_LINE_TYPE;
	}
	
    }
}
