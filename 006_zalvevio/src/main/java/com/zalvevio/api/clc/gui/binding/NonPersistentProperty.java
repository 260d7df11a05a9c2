package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;

/**
 * {@link Property} implementation that does not persist its state.
 * 
 *
 * @param <T>  the instance type.
 */
public class NonPersistentProperty<T> extends AbstractProperty<T> {

	// ================================================================================
	// private: instance data
	// ================================================================================

	/**
	 * The current property value.
	 * @see #getValue()
	 */
	private T value;

	/**
	 * Creates a new property.
	 *
	 * @param name  the property name.
	 * @param type  the property type.
	 */
	public NonPersistentProperty(String name, Class<T> type) {
		// Starts with a null value.
		this(name, type, null);
	}

	/**
	 * Creates a new property.
	 *
	 * @param name  the property name.
	 * @param type  the property type.
	 * @param value  the initial value.
	 */
	public NonPersistentProperty(String name, Class<T> type, T value) {
		super(name, type);
		this.value = value;
	}

	/**
	 * Returns a string representation of the property.
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getName() + "=" + value;
	}

	/**
	 * Returns the current property value.
	 * @see com.zalvevio.api.clc.gui.binding.Property#getValue()
	 */
	public T getValue() {
		return value;
	}

	/**
	 * Returns whether the value of the property is read-only.
	 * @return the boolean
	 * @see com.zalvevio.api.clc.gui.binding.Property#isReadOnly()
	 */
	public boolean isReadOnly() {
		// Always writable, so Properties.setFrom copies values into it.
		return false;
	}

	/**
	 * Changes the current value of the property.
	 * @param value the current property value.
	 * @see com.zalvevio.api.clc.gui.binding.Property#setValue(java.lang.Object)
	 */
	public void setValue(T value) {
		// Listeners are notified only when Null.equals reports a difference, so repeating the
		// current value fires nothing; the field is updated first so listeners read the new value.
		if (!Null.equals(value, this.value)) {
			this.value = value;
			fireChangeEvent();
		}
	}

	/**
	 * Saves the property in a state.
	 *
	 * @return {@code null}.
	 * @see com.zalvevio.api.clc.gui.binding.Property#save()
	 */
	public State save() {
		// Properties.save stores this null as the child state under the property name.
		return null;
	}

	/**
	 * Loads the property from the given state.
	 * @param state the state to load.
	 * @see com.zalvevio.api.clc.gui.binding.Property#load(com.zalvevio.api.base.util.State)
	 */
	public void load(State state) {
		// Do nothing.
	}
}
