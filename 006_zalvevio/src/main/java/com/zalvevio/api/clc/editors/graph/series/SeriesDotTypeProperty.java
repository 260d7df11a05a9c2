/*
 * Holds a series' dot type as a property that sends DOT_TYPE events on setValue and saves its
 * state as an integer under "dotType" plus the series index. The default factory strategy asks
 * DotSeriesCommons for a dot type for each index. factoryDotType in the Builder fixes one type for
 * all indices instead. The storage key cannot be changed.
 */
package com.zalvevio.api.clc.editors.graph.series;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.graphics.graph.DotSeriesCommons;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelMultiDataSeriesEvent;

public class SeriesDotTypeProperty extends SeriesProperty<DotType> {
    
    private static final String UKEY = "dotType";
    
    private SeriesDotTypeProperty(ChangeEventReceiver changeEventReceiver, FactoryValueStrategy<DotType> factoryValueStrategy) {
	super(SidePanelMultiDataSeriesEvent.EventType.DOT_TYPE, changeEventReceiver, factoryValueStrategy);
    }
    
    @Override
    public void saveState(final State target, final int index) {
	// The type is stored via asInt and restored via DotType.getFromInt, so the two conversions
	// must stay inverse to each other for a saved state to reload as the same type.
	target.put(UKEY + index, value.asInt());
    }
    
    @Override
    public void loadState(final State source, final int index) {
	// When no integer is stored for this index, the value already held, for example the factory
	// one, stays unchanged.
	Integer i = (Integer) source.get(UKEY + index, Integer.class);
	if (i != null) {
	    value = DotType.getFromInt(i);
	}
    }
    
    public static SeriesDotTypeProperty create(ChangeEventReceiver changeEventReceiver) {
	return begin(changeEventReceiver).finish();
    }
    
    public static Builder begin(ChangeEventReceiver changeEventReceiver) {
	return new Builder(changeEventReceiver);
    }
    
    public static class Builder {
	
	private final ChangeEventReceiver changeEventReceiver;
	private FactoryValueStrategy<DotType> factoryValueStrategy = DefaultFactoryDotTypeStrategy.DEFAULT_INSTANCE;
	
	public Builder(ChangeEventReceiver changeEventReceiver) {
	    this.changeEventReceiver = changeEventReceiver;
	}
	
	public Builder factoryDotType(final DotType dotType) {
	    this.factoryValueStrategy = new ConstantFactoryValueStrategy<>(dotType);
	    return this;
	}
	
	public SeriesDotTypeProperty finish() {
	    return new SeriesDotTypeProperty(changeEventReceiver, factoryValueStrategy);
	}
    }
    
    private static class DefaultFactoryDotTypeStrategy implements FactoryValueStrategy<DotType> {
	
	public static final FactoryValueStrategy<DotType> DEFAULT_INSTANCE = new DefaultFactoryDotTypeStrategy();

	@Override
	public DotType getFactoryValue(int index) {
	    return DotSeriesCommons.getDotType(index);
	}
	
    }
}
