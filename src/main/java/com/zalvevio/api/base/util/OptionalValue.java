package com.zalvevio.api.base.util;

import java.io.Serializable;

/**
 * A value together with whether it is switched on, such as a setting that can be enabled or
 * disabled while keeping its value.
 */
public class OptionalValue<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean enabled;
	private final T value;

	public OptionalValue(boolean enabled, T value) {
		this.enabled = enabled;
		this.value = value;
	}

	public static <T> OptionalValue<T> of(boolean enabled, T value) {
		return new OptionalValue<T>(enabled, value);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public T getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof OptionalValue)) return false;
		OptionalValue<?> other = (OptionalValue<?>) obj;
		return enabled == other.enabled && Null.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return 31 * Null.hashCode(value) + (enabled ? 1 : 0);
	}

	@Override
	public String toString() {
		return "OptionalValue[enabled=" + enabled + ", value=" + value + "]";
	}

}
