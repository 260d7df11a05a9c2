/*
 * Base for numeric keys shown as a JSpinner. Each subclass supplies the model through createModel,
 * and every spinner change notifies the wizard state. updateWidget copies the key's value and the
 * state's enabled flag into the spinner, and addTo places it next to the key's short description.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;

import java.awt.Dimension;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

abstract class SpinnerWidget<T, K extends Key<T>> extends KeyWidget<T, K> {

    /**
     * The initializer runs right after KeyWidget's constructor has set key, so createModel can
     * read it. It runs before any subclass field initializer or constructor body.
     */
    private final JSpinner widget = new JSpinner(createModel());

    SpinnerWidget(final WizardState state, K key) {
        super(state, key);
        Dimension size = widget.getPreferredSize();
        // The preferred width is raised to at least 50 px; the height is kept.
        if (size.width < 50) {
            size.width = 50;
        }
        widget.setPreferredSize(size);
        widget.setName(key.getUniqueKey());
        widget.setToolTipText(StringTools.getTooltipText(key.getLongDescription()));
        // setValue in updateWidget also fires this listener, not only user edits.
        widget.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                state.widgetChanged(SpinnerWidget.this);
            }
        });
    }

    /**
     * Called during construction to supply the spinner's model.
     */
    abstract SpinnerNumberModel createModel();

    JSpinner getSpinner() {
        return widget;
    }

    public void addTo(WizardWidgetContainer container) {
        container.addLabeled(key.getShortDescription(), widget, WizardWidgetContainer.Modifier.NORMAL);
    }

    public void updateWidget() {
        widget.setEnabled(state.isEnabled());
        widget.setValue(key.get());
    }

}
