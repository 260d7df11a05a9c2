/*
 * Holds one data series' colour as a side-panel property, taking its starting colour from a
 * per-index factory strategy and saving it under a key made of a prefix plus the series index.
 * Instances come only from the nested Builder. The Builder defaults to a strategy that asks
 * SingleSeriesCommons for each index's colour and to the prefix "color", and create is that
 * Builder with no overrides. setValue sends a COLOR event to the receiver given at build time.
 */
package com.zalvevio.api.clc.editors.graph.series;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.graph.SingleSeriesCommons;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelMultiDataSeriesEvent;

import java.awt.Color;

public class SeriesColorProperty extends SeriesProperty<Color> {
    
    /**
     * Key prefix for save and load; keys join the prefix and the index with no separator, so the
     * default prefix and index 3 give "color3".
     */
    private final String ukey;
    
    private SeriesColorProperty(ChangeEventReceiver changeEventReceiver, FactoryValueStrategy<Color> factoryColorStrategy, final String ukey) {
	super(SidePanelMultiDataSeriesEvent.EventType.COLOR, changeEventReceiver, factoryColorStrategy);
	this.ukey = ukey;
    }
    
    @Override
    public void saveState(final State target, final int index) {
	target.put(ukey + index, value);
    }
    
    @Override
    public void loadState(final State source, final int index) {
	// If nothing is stored for this index, the colour already held, for example the factory one,
	// stays in place.
	Color tryGetColor = (Color) source.get(ukey + index, Color.class);
	if (tryGetColor != null) {
	    value = tryGetColor;
	}
    }
    
    /**
     * Use the default factory color strategy with the default ukey.
     *
     * @param changeEventReceiver The change receiver
     * @return The <code>SeriesColorProperty</code>
     */
    public static SeriesColorProperty create(ChangeEventReceiver changeEventReceiver) {
	return begin(changeEventReceiver).finish();
    }
    
    public static Builder begin(ChangeEventReceiver changeEventReceiver) {
	return new Builder(changeEventReceiver);
    }
    
    public static class Builder {
	
	private final ChangeEventReceiver changeEventReceiver;
	private FactoryValueStrategy<Color> factoryValueStrategy = DefaultFactoryColorStrategy.DEFAULT_INSTANCE;
	private String ukey = "color";
	
	public Builder(ChangeEventReceiver changeEventReceiver) {
	    this.changeEventReceiver = changeEventReceiver;
	}
	
	public Builder factoryColor(final Color color) {
	    // Replaces any earlier strategy, so whichever of factoryColor and factoryColorStrategy is
	    // called last wins; the constant colour is returned for every index.
	    this.factoryValueStrategy = new ConstantFactoryValueStrategy<>(color);
	    return this;
	}
	
	public Builder factoryColorStrategy(final FactoryValueStrategy<Color> factoryValueStrategy) {
	    this.factoryValueStrategy = factoryValueStrategy;
	    return this;
	}
	
	public Builder ukey(final String ukey) {
	    this.ukey = ukey;
	    return this;
	}
	
	public SeriesColorProperty finish() {
	    return new SeriesColorProperty(changeEventReceiver, factoryValueStrategy, ukey);
	}
    }
    
    
    private static class DefaultFactoryColorStrategy implements FactoryValueStrategy<Color> {
	
	public static final FactoryValueStrategy<Color> DEFAULT_INSTANCE = new DefaultFactoryColorStrategy();
	
	@Override
	public Color getFactoryValue(int index) {
	    return SingleSeriesCommons.getColor(index);
	}
	
    }
}
