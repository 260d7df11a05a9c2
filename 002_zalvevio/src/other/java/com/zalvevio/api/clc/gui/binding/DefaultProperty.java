/*
 * A plain property holding one value of type T that notifies its listeners when the value changes.
 */
package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.util.Null;

public final class DefaultProperty<T> extends AbstractProperty<T> {

    private T value;

    public DefaultProperty(String propertyName, Class<T> type) {
        // Starts with a null value.
        this(propertyName, type, null);
    }

    public DefaultProperty(String propertyName, Class<T> type, T value) {
        super(propertyName, type);
        this.value = value;
    }

    @Override
    public String toString() {
        return getName() + "=" + value;
    }

    @Override
    public T getValue() {
        return value;
    }
    
    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void setValue(T value) {
        // Compares with Null.equals, so setting an equal value, or null over null, fires no change
        // event.
        if (!Null.equals(value, this.value)) {
            this.value = value;
            fireChangeEvent();
        }
    }
}
