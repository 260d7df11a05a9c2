/*
 * Wizard widget for picking several values of a key from a list. The choices come from a source
 * that is re-read on every updateWidget, and the selection comes from the key's current values.
 * Any change to the selector model notifies the wizard state. updateParameters writes the selected
 * items back to the key and then checks the number of values against the key's multiplicity.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.components.listselector.DefaultListSelectorModel;
import com.zalvevio.api.clc.gui.components.listselector.ListModelTools;
import com.zalvevio.api.clc.gui.components.listselector.ListSelectorField;
import com.zalvevio.api.clc.gui.components.listselector.ListSelectorModel;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;

import java.util.Collection;
import java.util.Collections;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ListSelectorWidget<T> extends KeyWidget<T, Key<T>> {
    private final ListSelectorField<T> listField;
    private final ListSelectorModel<T> selectorModel;
    private final Source<? extends Collection<T>> source;

    ListSelectorWidget(WizardState state, Key<T> key, Source<? extends Collection<T>> vs, Mapper<T, String> descriptor) {
        super(state, key);
        this.source = vs;
        // Starts with no items; the available items are filled in only by updateWidget.
        this.selectorModel = new DefaultListSelectorModel<T>(Collections.<T>emptyList());
        this.listField = new ListSelectorField<T>(selectorModel, descriptor, "Select: " + key.getShortDescription());
        this.listField.setName(key.getUniqueKey());
        this.listField.setToolTipText(StringTools.getTooltipText(key.getLongDescription()));
        // Any selection change in the model tells the wizard state that this widget changed.
        this.selectorModel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                state.widgetChanged(ListSelectorWidget.this);
            }
        });
    }

    public void addTo(WizardWidgetContainer container) {
        container.addLabeled(key.getShortDescription(), this.listField, WizardWidgetContainer.Modifier.HORZ_EXPAND);
    }

    public void updateWidget() {
        this.selectorModel.setAvailableItems(source.get());
        this.selectorModel.setSelection(key.getAll());
        this.listField.setEnabled(state.isEnabled());
    }

    public void updateParameters(WizardErrorHandler handler) {
        // The selection is stored even when its size breaks the multiplicity; checkMultiplicity
        // then reports against the list field through the handler.
        key.putAll(ListModelTools.asTypedList(this.selectorModel.getSelectedItems()));
        checkMultiplicity(handler, listField);
    }
}
