/*
 * Redeclares equals and hashCode because colorables serve as hash map keys.
 */
package com.zalvevio.api.clc.gui.color;

public interface Colorable {
    @Override
    int hashCode();

    @Override
    boolean equals(Object obj);
}
