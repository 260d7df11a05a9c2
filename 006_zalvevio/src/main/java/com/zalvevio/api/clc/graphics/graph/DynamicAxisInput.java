/*
 * An axis input with registered listeners that receive the new title when the title changes.
 */
package com.zalvevio.api.clc.graphics.graph;

public interface DynamicAxisInput extends AxisInput {

    public interface Listener {
        public void onTitleChanged(final String newTitle);
    }

    public void addListener(final Listener listener);
    public void removeListener(final Listener listener);
    
}
