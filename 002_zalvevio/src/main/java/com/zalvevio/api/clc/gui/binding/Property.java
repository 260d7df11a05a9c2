package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.util.State;

import javax.swing.event.ChangeListener;

/**
 * A Java-beans like property with getters and setters for the value, however modified to account for
 * the addition of <tt>ChangeListeners</tt> that can be used to bind two properties, and with provision
 * for arbitrary names so that it is possible to ask a property for its name.
 */
public interface Property<T> {

    /**
     * Key under which save and load keep the value inside a property's State.
     */
    static final String VALUE_KEY = "value";

    /**
     * The name or label of the bound value.
     */
    public String getName();

    /**
     * The type of the value.
     */
    public Class<T> getType();

    /**
     * Get the bound value.
     */
    public T getValue();

    /**
     * Is this property write-protected?
     */
    public boolean isReadOnly();

    /**
     * Set the bound value.
     */
    public void setValue(T value);

    /**
     * Bindings and widgets observe value changes through these listeners; mapped properties in
     * PropertyTools register them on their source.
     */
    public void addChangeListener(ChangeListener listener);

    public void removeChangeListener(ChangeListener listener);

    /**
     * Save the state which is the value of this property -- must be identical to the value of the state for
     * key VALUE_KEY.
     */
    public State save();

    /**
     * Load the property from the value of the state for key VALUE_KEY.
     */
    public void load(State state);

}
