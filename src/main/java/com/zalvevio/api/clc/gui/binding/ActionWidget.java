package com.zalvevio.api.clc.gui.binding;

import javax.swing.Action;

/**
 * A widget that performs an action, exposed as a property.
 */
public interface ActionWidget extends Widget {

    Property<Action> getActionProperty();
}
