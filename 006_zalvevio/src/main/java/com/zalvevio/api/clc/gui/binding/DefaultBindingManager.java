/*
 * Keeps bindings in insertion order; cleanup unbinds each in that order and then empties the list,
 * so the manager can collect new bindings afterwards.
 */
package com.zalvevio.api.clc.gui.binding;

import java.util.ArrayList;
import java.util.List;

public class DefaultBindingManager implements BindingManager
{
    final List<Binding> bindings = new ArrayList<Binding>();
    
    @Override
    public void cleanup()
    {
        for (Binding b : bindings)
        {
            b.unbind();
        }
        bindings.clear();
    }

    @Override
    public void add(Binding binding)
    {
        bindings.add(binding);
    }
}
