/*
 * Collects bindings so they can all be detached in one call.
 */
package com.zalvevio.api.clc.gui.binding;

import java.util.ArrayList;
import java.util.List;

public class DefaultBindingManager implements BindingManager {
    
    final List<Binding> bindings = new ArrayList<>();

    @Override
    public void cleanup() {
        // Unbinds in the order the bindings were added, then empties the list so a second cleanup
        // does nothing.
        for (Binding binding : bindings) {
            binding.unbind();
        }

        bindings.clear();
    }

    @Override
    public void add(Binding binding) {
        bindings.add(binding);
    }
}
