package com.zalvevio.api.clc.gui.wizard;

import java.util.Set;

/**
 * A part of a wizard step that edits one or more algorithm parameters.
 */
public interface WizardWidget {

    /**
     * Adds the widget's components to the container.
     */
    void addTo(WizardWidgetContainer container);

    /**
     * Shows the current parameter values in the components.
     */
    void updateWidget();

    /**
     * Writes the values of the components into the parameters; invalid values are reported to
     * the error handler.
     */
    void updateParameters(WizardErrorHandler errorHandler);

    /**
     * The unique keys of the parameters this widget edits or depends on.
     */
    Set<String> getParameterKeys();
}
