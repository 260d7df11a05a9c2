/*
 * Marks widgets whose edited value is a Double held in a bindable property, read and written
 * through getDoubleProperty.
 */
package com.zalvevio.api.clc.gui.binding;

public interface DoubleWidget extends Widget {

    Property<Double> getDoubleProperty();

}
