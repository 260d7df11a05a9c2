package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.components.listselector.DefaultListSelectorModel;
import com.zalvevio.api.clc.gui.components.listselector.ListModelTools;
import com.zalvevio.api.clc.gui.components.listselector.ListSelectorField;
import com.zalvevio.api.clc.gui.components.listselector.ListSelectorModel;
import com.zalvevio.api.clc.gui.wizard.WidgetChangedCallback;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A <code>WizardWidget</code> for supplying values for a bound <code>ParameterKey</code>. The widget provides a
 * list selector field. The options in the list is supplied by a <code>Source</code>, allowing the options list to be
 * updated later on. A mapper must be supplied, from the option type to string, used to display the options.
 *
 * @param <T> Type of list selector options.
 */
final class PickListWizardWidget<T> extends AbstractKeyWizardWidget<T, Key<T>> {

    private final ListSelectorField<T> selectorField;
    private final ListSelectorModel<T> selectorModel;
    private final Source<? extends Collection<T>> available;

    PickListWizardWidget(final WizardState state, final Key<T> key, final Source<? extends Collection<T>> available, final Mapper<T, String> userStringMapper) {
        this(state, key, available, userStringMapper, state);
    }

    PickListWizardWidget(final WizardState state, final Key<T> key, final Source<? extends Collection<T>> available, final Mapper<T, String> userStringMapper,
                         final WidgetChangedCallback widgetChangedCallback) {
        super(state, key);

        this.available = available;

        // The model starts with no options. Options are read from the source on every
        // updateWidget, so the list can change after construction.
        this.selectorModel = new DefaultListSelectorModel<>(Collections.emptyList());
        this.selectorField = new ListSelectorField<>(selectorModel, userStringMapper, "Select: " + key.getShortDescription());
        this.selectorField.setName(key.getUniqueKey());
        this.selectorField.setToolTipText(StringTools.getTooltipText(getTextForTooltip(key)));

        // Every change event from the model is forwarded to the callback, with this widget as the
        // source.
        selectorModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                widgetChangedCallback.widgetChanged(PickListWizardWidget.this);
            }
        });
    }

    @Override
    public void addTo(final WizardWidgetContainer wwc) {
        wwc.addLabeled(key.getShortDescription(), selectorField, WizardWidgetContainer.Modifier.HORZ_EXPAND);
    }

    @Override
    public void updateWidget() {
        updateWidget(true);
    }

    /**
     * Refreshes the options and the selection from the key without writing the key back. This
     * suits a widget that shares the key with another widget.
     */
    public void updateWidgetDontUpdateKey() {
        updateWidget(false);
    }


    /**
     * Options are loaded before the key's values are selected. With updateKey the key is then
     * rewritten from the model's selection, so it holds whatever the model kept.
     */
    private void updateWidget(boolean updateKey) {
        selectorModel.setAvailableItems(available.get());
        selectorModel.setSelection(key.getAll());
        selectorField.setEnabled(state.isEnabled());

        if(updateKey) {
            key.putAll(ListModelTools.asTypedList(selectorModel.getSelectedItems()));
        }
    }

    @Override
    public void updateParameters(final WizardErrorHandler errorHandler) {
        // Note that only values currently allowed is copied to the key, even
        // when the selector is not enabled. This makes sure the key is updated
        // with valid values if the chosen options are no longer available.
        final Collection<T> availableItems = available.get();
        final List<T> selectedItems = ListModelTools.asTypedList(selectorModel.getSelectedItems());

        // Only selections still among the current options reach the key. Example: selected [a, b]
        // with options now [b, c] stores [b].
        key.putAll(
                selectedItems.stream()
                        .filter(availableItems::contains)
                        .collect(Collectors.toList())
        );

        // Value count errors are checked against the key just written.
        super.postValueCountErrors(errorHandler, selectorField);
    }

    public ListSelectorField<T> getField() {
        return selectorField;
    }

    ListSelectorModel<T> getSelectorModel() {
        return selectorModel;
    }
}
