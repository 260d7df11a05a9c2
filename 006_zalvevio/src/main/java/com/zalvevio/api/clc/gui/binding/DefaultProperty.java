/*
 * A mutable property that keeps its value in a field and reports isReadOnly as false; the value
 * starts as null unless one is given.
 */
package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.util.Null;

public final class DefaultProperty<T> extends AbstractProperty<T>
{
    private T value;
    
    public DefaultProperty(String name, Class<T> type)
    {
        this(name, type, null);
    }
    
    public DefaultProperty(String name, Class<T> type, T value)
    {
        super(name, type);
        this.value = value;
    }
    
    @Override
    public String toString()
    {
        return getName() + '=' + value;
    }
    

    @Override
    public T getValue()
    {
        return value;
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    public void setValue(T value)
    {
        // Writing a value that Null.equals the current one does nothing, so a repeated write fires
        // no change event.
        if (!Null.equals(value, this.value))
        {
            this.value = value;
            fireChangeEvent();
        }
    }
}
