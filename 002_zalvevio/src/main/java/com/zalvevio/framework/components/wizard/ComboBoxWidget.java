/*
 * Presents a fixed list of values for a key as a combo box, with each entry wrapped together with
 * its label and optional tool tip. The constructor builds the entries in list order, rejects
 * duplicates and composes one HTML tool tip, and a wrapping renderer puts each entry's tool tip on
 * its own row. updateWidget selects the entry for the key's value, updateParameters writes the
 * selected entry's value back, and selections are reported to the wizard state.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A combo-box widget.
 */
final class ComboBoxWidget<T> extends KeyWidget<T, Key<T>> {

    private final JComboBox<Item<T>> comboBox;
    private final Map<T, Item<T>> valueMap;

    ComboBoxWidget(final WizardState state, final Key<T> key, List<T> values, Mapper<T, String> labelMapper) {
        // This is the default tool tip mapper. Values implementing Described use their description
        // and all others get null, which turns off the per-value section of the combined tool tip.
        this(state, key, values, labelMapper, new Mapper<T, String>() {
            @Override
            public String getMappingOf(T object) {
                return object instanceof Described ? ((Described) object).getDescription() : null;
            }
        });
    }

    ComboBoxWidget(final WizardState state, final Key<T> key, List<T> values, Mapper<T, String> labelMapper,
                          Mapper<T, String> toolTipMapper) {

        super(state, key);

        // Prepare list of items:
        this.valueMap = new LinkedHashMap<T, Item<T>>(values.size());
        // Starts true and is ANDed with each value's tool tip presence, so a single null tool tip
        // disables the combined tool tip. An empty values list leaves it true.
        boolean addToolTips = true;
        for (T value : values) {
            // valueMap is keyed by value, so a second entry would replace the first and leave
            // fewer items than values.
            if (valueMap.containsKey(value))
                throw new IllegalArgumentException("Duplicate entry '" + value + "' in values list: " + values);

            final String toolTip = toolTipMapper.getMappingOf(value);
            valueMap.put(value, new Item<T>(value, labelMapper.getMappingOf(value), toolTip));

            // Tool tips enabled if all items provide a tool tip:
            addToolTips &= (toolTip != null);
        }

        // The LinkedHashMap keeps insertion order, so items appear in the order of the values
        // argument.
        this.comboBox = new JComboBox<Item<T>>(valueMap.values().toArray(new Item[0]));

        // Custom renderer for tool tips:
        comboBox.setRenderer(new TooltipCellRenderer(comboBox.getRenderer()));

        comboBox.setName(key.getUniqueKey());

        // Set tool tip:
        final String longDescription = key.getLongDescription();
        final String toolTipText;
        if (addToolTips) {
            final StringBuilder s = new StringBuilder();
            s.append("<html>");
            if (longDescription != null)
                s.append(StringTools.wrapWholeWord(key.getLongDescription(), 80, "<br>"));

            // Per-value descriptions are added only for ten or fewer items. With eleven items the
            // HTML holds just the key's long description, wrapped at 80 characters.
            if (valueMap.values().size() <= 10)
                for (Item<T> item : valueMap.values())
                    s.append("<b>").append(item.label).append(":</b> ").append(StringTools.wrapWholeWord(item.tooltip, 80, "<br>"));

            s.append("</html>");
            toolTipText = s.toString();

        }
        else {
            toolTipText = StringTools.getTooltipText(longDescription);
        }
        comboBox.setToolTipText(toolTipText);

        comboBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                // Changing the selection fires DESELECTED for the old item and SELECTED for the
                // new one, so filtering on SELECTED notifies the state once per change.
                if (e.getStateChange() == ItemEvent.SELECTED)
                    state.widgetChanged(ComboBoxWidget.this);
            }
        });

    }

    public void addTo(WizardWidgetContainer container) {
        container.addLabeled(key.getShortDescription(), comboBox, WizardWidgetContainer.Modifier.NORMAL);
    }

    public void updateWidget() {
        comboBox.setEnabled(state.isEnabled());

        // The key's value is used as a map key, so it must match a listed value by equals and
        // hashCode.
        final Item<T> item = valueMap.get(key.get());
        if (item == null)
            throw new IllegalStateException("Unsupported value: " + key.get());
        comboBox.setSelectedItem(item);
    }

    public void updateParameters(WizardErrorHandler handler) {
        key.put(((Item<T>) comboBox.getSelectedItem()).value);
    }


    /**
     * Pairs a value with its label and tool tip. toString returns the label, which is the text the
     * combo box displays.
     */
    private static final class Item<T> {

        final T value;
        final String label;
        final String tooltip;

        public Item(T value, String label, String tooltip) {
            this.value = value;
            this.label = label;
            this.tooltip = tooltip;
        }

        @Override
        public String toString() {
            return label;
        }

    }


    private class TooltipCellRenderer implements ListCellRenderer<Item<T>> {

        private final ListCellRenderer<? super Item<T>> delegate;

        public TooltipCellRenderer(ListCellRenderer<? super Item<T>> delegate) {
            this.delegate = delegate;
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends Item<T>> list,
                                                      Item<T> value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            // The cast assumes the delegate renderer returns a JLabel. The tool tip is set only
            // when the item has one, so rows without one keep whatever the delegate set.
            final JLabel component = (JLabel) delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            final String tooltipToUse = value.tooltip;
            if (tooltipToUse != null)
                component.setToolTipText(tooltipToUse);
            return component;
        }
    }


}
