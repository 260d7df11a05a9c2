/*
 * Links a Swing component to whichever series property the source reports as current, asking the
 * source again on every call so the widget follows selection changes. updateWidget copies the
 * property into the component with listeners silenced, so component events caused by that copy do
 * not write back. updateProperty, called by subclasses from their listeners, copies the component
 * into the property unless listeners are silenced or no property is current.
 */
package com.zalvevio.api.clc.editors.graph.series;

import javax.swing.JComponent;

public abstract class SeriesPropertyWidget<P extends SeriesProperty<?>> {
    
    private final CurrentPropertySource<P> propertySource;
    /**
     * This is a counter rather than a flag, so nested begin/end pairs work; every begin must be
     * matched by an end, as the finally blocks here ensure.
     */
    private int silenceListenerCount = 0;
    
    public SeriesPropertyWidget(CurrentPropertySource<P> propertySource) {
	this.propertySource = propertySource;
    }
    
    public void updateWidget() {
	final P property = getProperty();
	if (property == null) {
	    return;
	}
	
	beginSilenceListener();
	try {
	    doUpdateWidget(property);
	} finally {
	    endSilenceListener();
	}
    }
    
    /**
     * Subclasses should call this when the widget changes the property.
     */
    protected void updateProperty() {
	final P property = getProperty();
	if (property == null) {
	    return;
	}
	
	if (isSilenceListener()) {
	    return;
	}
	
	doUpdateProperty(property);
    }
    
    protected void beginSilenceListener() {
	silenceListenerCount++;
    }
    
    protected void endSilenceListener() {
	silenceListenerCount--;
    }
    
    protected P getProperty() {
	return propertySource.getCurrent();
    }
    
    protected boolean isSilenceListener() {
	return silenceListenerCount > 0;
    }
    
    protected abstract void doUpdateWidget(P property);
    
    protected abstract void doUpdateProperty(P property);
    
    public abstract JComponent getComponent();
    
    public void setEnabled(final boolean enabled) {
	getComponent().setEnabled(enabled);
    }
    
    public interface CurrentPropertySource<W extends SeriesProperty<?>> {
        public W getCurrent();
    }
    
}
