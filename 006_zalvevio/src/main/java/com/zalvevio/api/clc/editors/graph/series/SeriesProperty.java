/*
 * Base class for one editable attribute of a data series. It keeps the current value, a factory
 * strategy that supplies defaults by series index, and the receiver told about edits. setValue
 * stores the value and reports an event tagged with this property's event type. setValueNoEvent,
 * loadFrom and setToFactory change the value without any event. Subclasses only add saving and
 * loading of the value in a State under per-index keys.
 */
package com.zalvevio.api.clc.editors.graph.series;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelMultiDataSeriesEvent;

public abstract class SeriesProperty<V> {
    
    private final SidePanelMultiDataSeriesEvent.EventType eventType;
    private final ChangeEventReceiver changeEventReceiver;
    private final FactoryValueStrategy<V> factoryValueStrategy;
    protected V value;
    
    public SeriesProperty(SidePanelMultiDataSeriesEvent.EventType eventType, ChangeEventReceiver owner, FactoryValueStrategy<V> factoryValueStrategy) {
	this.eventType = eventType;
	this.changeEventReceiver = owner;
	this.factoryValueStrategy = factoryValueStrategy;
	// The value starts as the default for index 0; setToFactory later replaces it with the default
	// for the actual index.
	this.value = factoryValueStrategy.getFactoryValue(0);
    }
    
    public V getValue() {
	return value;
    }
    
    public void setValue(V value) {
	this.value = value;
	SidePanelMultiDataSeriesEvent event = new SidePanelMultiDataSeriesEvent(eventType);
	changeEventReceiver.onChanged(event);
    }
    
    public void setValueNoEvent(V value) {
	this.value = value;
    }
    
    public void loadFromIfChanged(SeriesProperty<V> otherProperty, final SidePanelMultiDataSeriesEvent event) {
	// Copies only when the event names this property's type, so an event about colour leaves a
	// line type property untouched.
	if (event.hasEventOfType(eventType)) {
	    loadFrom(otherProperty);
	}
    }
    
    public void loadFrom(SeriesProperty<V> otherProperty) {
	value = otherProperty.getValue();
    }
    
    public void setToFactory(int index) {
	value = factoryValueStrategy.getFactoryValue(index);
    }
    
    public abstract void saveState(final State target, final int index);
    
    public abstract void loadState(final State source, final int index);

    
    public interface ChangeEventReceiver {
	public void onChanged(SidePanelMultiDataSeriesEvent e);
    }
    
    public interface FactoryValueStrategy<W> {
        public W getFactoryValue(int index);
    }
    
    public static class ConstantFactoryValueStrategy<W> implements FactoryValueStrategy<W> {
	
	private final W factoryValue;
	
	public ConstantFactoryValueStrategy(final W factoryValue) {
	    this.factoryValue = factoryValue;
	}

	@Override
	public W getFactoryValue(int index) {
	    return factoryValue;
	}
	
    }
    
}
