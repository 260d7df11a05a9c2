/*
 * Builds a wizard combo box for a single-valued key, configured through Builder and created by
 * finish. The choices come from a Source that is read again on every updateWidget. The items are
 * rebuilt only when the list differs from the last one, and itemMap maps each value to its item so
 * the key's value can be selected. Names and descriptions come from mappers, and the descriptions
 * also feed per-row and whole-box tooltips. The lenient flag decides whether an unknown key value
 * or an empty selection throws or is handled. Selection changes go to a callback that defaults to
 * the wizard state.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.ConstantSource;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WidgetChangedCallback;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.free.algorithm.wizard.InputError;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

final class ComboBoxWizardWidget<T> extends AbstractKeyWizardWidget<T, Key<T>> {

    // The "no selection" value, always null
    private final T noSelectionValue = null;

    // Never null
    private final Source<List<T>> valuesSource;

    // Both never null
    private final Mapper<T, String> valueNames, valueDescriptions;

    // Never null
    private final JComboBox<Item<T>> comboBox;

    // From values to items
    // Never null
    private final Map<T, Item<T>> itemMap;

    // If false, throw an exception if no valid value can be found to set in the widget
    private final boolean lenient;

    // If true, a no-selection option is included
    private final boolean includeNoSelectOption;

    // For no-selection option.
    private final String noSelectionOptionName;
    private final String noSelectionOptionDescription;

    // For identifying whether or not to update the values
    // Null until the items have been set
    private List<T> currentValues;

    // Used when widget is first created; models hasn't been set yet.
    private boolean suspendListener = false;

    private ComboBoxWizardWidget(final WizardState state,
                                 final Key<T> key,
                                 final Source<List<T>> valuesSource,
                                 final boolean constantValues,
                                 final Mapper<T, String> valueNames,
                                 final Mapper<T, String> valueDescriptions,
                                 final boolean lenient,
                                 final boolean includeNoSelectOption,
                                 final String noSelectionOptionName,
                                 final String noSelectionOptionDescription,
                                 final WidgetChangedCallback widgetChangedCallback) {
        super(state, key);

        this.valuesSource = valuesSource;
        this.valueNames = valueNames;
        this.valueDescriptions = valueDescriptions;

        this.comboBox = new JComboBox<Item<T>>();
        // Wraps the look-and-feel renderer so each dropdown row shows its item's description as a
        // tooltip.
        comboBox.setRenderer(new ComboBoxRendererWrapper(comboBox.getRenderer()));
        comboBox.setName(key.getUniqueKey());

        comboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                if (suspendListener) {
                    return;
                }
                // Swing fires a DESELECTED event for the old item and a SELECTED event for the new
                // one, so reacting only to SELECTED gives one callback per change.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    widgetChangedCallback.widgetChanged(ComboBoxWizardWidget.this);
                }
            }
        });

        this.itemMap = new HashMap<T, Item<T>>();

        this.lenient = lenient;
        this.includeNoSelectOption = includeNoSelectOption;
        this.noSelectionOptionName = noSelectionOptionName;
        this.noSelectionOptionDescription = noSelectionOptionDescription;

        // With a constant list the items are filled at construction, with the listener muted.
        // Adding the first item to an empty combo box selects it and fires SELECTED before the
        // widget is fully built. Other sources are filled on the first updateWidget, while
        // currentValues is still null.
        if (constantValues) {
            suspendListener = true;
            List<T> values = valuesSource.get();
            updateItems(values);
            suspendListener = false;
        }
    }

    JComboBox<?> getComboBox() {
        return comboBox;
    }

    @Override
    public void addTo(final WizardWidgetContainer wwc) {
        wwc.addLabeled(key.getShortDescription(), comboBox, WizardWidgetContainer.Modifier.NORMAL);
    }

    @Override
    public void updateWidget() {
        // Update items
        List<T> valuesToSet = valuesSource.get();
        // List equality compares element by element, so the same values in a different order also
        // trigger a rebuild.
        if ((currentValues == null) || !currentValues.equals(valuesToSet)) {
            updateItems(valuesToSet);
        }

        // Update enabled state
        comboBox.setEnabled(state.isEnabled());

        // Update selected item
        Item<T> item = itemMap.get(key.get());
        if (item == null) {
            if (!lenient) {
                throw new IllegalStateException("Unsupported value: " + key.get());
            } else {
                comboBox.setSelectedIndex(-1);
            }
        } else {
            comboBox.setSelectedItem(item);
        }
    }

    /**
     * Rebuilds the combo box and itemMap from scratch. A duplicate is detected through itemMap, so
     * a value equal to an earlier one, or null while the no-selection option is present, throws.
     */
    private void updateItems(final List<T> valuesToSet) {
        comboBox.removeAllItems();
        itemMap.clear();

        // Starts true and turns false as soon as one value maps to a null description; the tooltip
        // is then only the key's own text.
        boolean allValuesDescribed = true;

        if (includeNoSelectOption) {
            Item<T> item = new Item<T>(noSelectionValue, noSelectionOptionName, noSelectionOptionDescription);
            comboBox.addItem(item);
            itemMap.put(noSelectionValue, item);
        }

        for (T value : valuesToSet) {

            if (itemMap.containsKey(value)) {
                throw new IllegalArgumentException("Duplicate entry '" + value + "' in values list: " + valuesToSet);
            }

            String name = valueNames.getMappingOf(value);
            String description = valueDescriptions.getMappingOf(value);

            Item<T> item = new Item<T>(value, name, description);
            comboBox.addItem(item);
            itemMap.put(value, item);

            allValuesDescribed = allValuesDescribed && (description != null);
        }

        // Set tooltip
        final int maxDisplayedValues = 10;
        final String baseTextForTooltip = getTextForTooltip(key);
        String tooltipText;
        if (allValuesDescribed) {
            StringBuilder sb = new StringBuilder();
            sb.append("<html>");
            if (baseTextForTooltip != null) {
                sb.append(StringTools.wrapWholeWord(baseTextForTooltip, 80, "<br>"));
            }
            if (itemMap.values().size() <= maxDisplayedValues) {
                // Each value is added as a bold name followed by its wrapped description. The
                // no-selection option is not in valuesToSet, so it never appears here.
                for (T value : valuesToSet) {
                    Item<T> item = itemMap.get(value);
                    if ((noSelectionValue != item.value) || (item.description != null)) {
                        sb.append("<b>").append(item.name).append(":</b> ").
                                append(StringTools.wrapWholeWord(item.description, 80, "<br>"));
                    }
                }
            }
            sb.append("</html>");
            tooltipText = sb.toString();
        } else {
            tooltipText = StringTools.getTooltipText(baseTextForTooltip);
        }

        comboBox.setToolTipText(tooltipText);
        // A copy is stored so the next comparison sees the list as it was at this rebuild.
        currentValues = new ArrayList<T>(valuesToSet);
    }

    @Override
    public void updateParameters(final WizardErrorHandler errorHandler) {
        Item<T> selectedItem = (Item<T>)comboBox.getSelectedItem();
        // There is no selection when there are no items, or when lenient updateWidget cleared it.
        // In lenient mode, a mandatory key reports missing input pointing at the combo box, and an
        // optional key gets an empty list of values. Otherwise the call throws.
        if (selectedItem == null) {
            if (lenient) {
                if (key.isMandatory()) {
                    String msg = "The parameter is mandatory but there are no options available";
                    errorHandler.put(new InputError(InputError.Type.MISSING_INPUT, msg, new Component[] { comboBox }));
                } else {
                    key.putAll(Collections.<T>emptyList());
                }
                return;
            } else {
                throw new IllegalStateException("No item selected");
            }
        }
        // If the no-selection option is chosen, this writes null, the noSelectionValue.
        key.put(selectedItem.value);
    }

    /**
     * Entry point for construction: call begin, chain the setters, then call finish.
     */
    public static <T> Builder<T> begin(final WizardState state, final Key<T> key) {
        return new Builder<T>(state, key);
    }

    // --------------------------------------------------
    // Private classes
    // --------------------------------------------------

    private static final class Item<T> {

        final T value;

        final String name;

        final String description;

        public Item(final T value, final String name, final String description) {
            super();
            this.value = value;
            this.name = name;
            this.description = description;
        }

        @Override
        public String toString() {
            // The default renderer displays toString, so the combo box shows each item's name.
            return name;
        }
    }

    private class ComboBoxRendererWrapper implements ListCellRenderer<Item<T>> {

        // Never null
        private final ListCellRenderer<? super Item<T>> listCellRenderer;

        public ComboBoxRendererWrapper(final ListCellRenderer<? super Item<T>> listCellRenderer) {

            this.listCellRenderer = listCellRenderer;
        }

        @Override
        public Component getListCellRendererComponent(final javax.swing.JList<? extends Item<T>> list, final Item<T> value, final int index, final boolean isSelected,
                                                      final boolean cellHasFocus) {
            JLabel renderer = (JLabel)listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value != null) {
                // The tooltip is set for every row, and reset to null for a null value, because
                // the default renderer reuses one component for all rows.
                renderer.setToolTipText(value.description);
            } else {
                renderer.setToolTipText(null);
            }
            return renderer;
        }
    }

    /**
     * Default naming: Named values use getName, and others use Objects.toString, which gives
     * "null" for null.
     */
    private static class DefaultValueNames<T> implements Mapper<T, String> {
        @Override
        public String getMappingOf(final T source) {
            if (source instanceof Named) {
                return ((Named)source).getName();
            } else {
                return Objects.toString(source);
            }
        }
    }

    private static class DefaultValueDescriptions<T> implements Mapper<T, String> {
        @Override
        public String getMappingOf(final T source) {
            // Values that are not Described get a null description, which disables the per-value
            // tooltip list.
            return source instanceof Described ? ((Described)source).getDescription() : null;
        }
    }

    public static class Builder<T> {

        private final WizardState state;

        private final Key<T> key;

        private Source<List<T>> valuesSource;

        /**
         * Only values() sets this flag. A source set through valuesSource leaves it false, so the
         * list is first read in updateWidget.
         */
        private boolean constantValues = false;

        private Mapper<T, String> valueNames = new DefaultValueNames<T>();

        private Mapper<T, String> valueDescriptions = new DefaultValueDescriptions<T>();

        private boolean lenient = false;

        private boolean includeNoSelectOption = false;

        private String noSelectionOptionName = "-no selection-";

        private String noSelectionOptionDescription = null;

        private WidgetChangedCallback widgetChangedCallback;

        private Builder(final WizardState state, final Key<T> key) {
            this.state = state;
            this.key = key;

            // Defaults to the wizard state itself; widgetChangedCallback can replace it.
            widgetChangedCallback = state;
        }

        /**
         * Sets the source providing the values to choose from.
         *
         * @param valuesSource The source of the values
         * @return This for chaining
         */
        public Builder<T> valuesSource(final Source<List<T>> valuesSource) {
            this.valuesSource = valuesSource;
            return this;
        }

        /**
         * Sets a constant list of values to choose from.
         *
         * @param values The values
         * @return This for chaining
         */
        public Builder<T> values(final List<T> values) {
            this.valuesSource = new ConstantSource<List<T>>(values);
            this.constantValues = true;
            return this;
        }

        public Builder<T> valueNames(final Mapper<T, String> valueNames) {
            this.valueNames = valueNames;
            return this;
        }

        public Builder<T> valueDescriptions(final Mapper<T, String> valueDescriptions) {
            this.valueDescriptions = valueDescriptions;
            return this;
        }

        /**
         * If called, the widget will be initialized without errors even if there are no items available at initialization
         * time.
         *
         * @return This for chaining
         */
        public Builder<T> lenient() {
            // Lenient mode clears the selection for an unknown key value and reports or stores
            // empty for no selection, instead of throwing in either case.
            lenient = true;
            return this;
        }

        public Builder<T> includeNoSelectOption() {
            includeNoSelectOption = true;
            return this;
        }

        public Builder<T> noSelectionOptionName(final String noSelectionOptionName) {
            this.noSelectionOptionName = noSelectionOptionName;
            return this;
        }

        public Builder<T> noSelectionOptionDescription(final String noSelectionOptionDescription) {
            this.noSelectionOptionDescription = noSelectionOptionDescription;
            return this;
        }

        public Builder<T> widgetChangedCallback(final WidgetChangedCallback widgetChangedCallback) {
            this.widgetChangedCallback = widgetChangedCallback;
            return this;
        }

        public ComboBoxWizardWidget<T> finish() {
            // Only the values source has no default; the mappers and flags all start with usable
            // values.
            if (valuesSource == null) {
                throw new IllegalStateException("A values-source must be set");
            }
            return new ComboBoxWizardWidget<T>(state, key, valuesSource, constantValues, valueNames, valueDescriptions, lenient, includeNoSelectOption, noSelectionOptionName, noSelectionOptionDescription, widgetChangedCallback);
        }
    }

}
