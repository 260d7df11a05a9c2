package com.zalvevio.api.base.attribute_custom;

/**
 * A custom attribute whose values are numbers within bounds.
 */
public interface CustomNumberAttribute extends CustomAttribute {

	Number getMinimumValue();

	Number getMaximumValue();

}
