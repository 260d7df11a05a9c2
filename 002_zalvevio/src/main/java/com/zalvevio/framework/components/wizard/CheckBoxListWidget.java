/*
 * Shows every candidate value of a multi-valued key as a checkbox, keeping the value on the box
 * under the client property "item_key" so a selection maps back to values. When there are more
 * values than visibleLimit, the boxes go into a scroll pane visibleLimit rows tall, with
 * select-all and deselect-all buttons beside it; otherwise they are stacked in a plain panel.
 * updateWidget ticks the boxes whose value the key holds. updateParameters writes all ticked
 * values into the key and then checks their count against the key's multiplicity.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

class CheckBoxListWidget<T> extends KeyWidget<T, Key<T>> {

    /**
     * One box per value, in the order of the values list; the list is not changed after
     * construction.
     */
    private final List<JCheckBox> boxes;
    private final JButton selectAll, deselectAll;
    /**
     * Number of rows shown before the widget switches to the scrolling layout.
     */
    private final int visibleLimit;

    /**
     * True while a bulk button is toggling boxes, so the per-box item events do not each notify
     * the state.
     */
    private boolean suppressEvents;

    CheckBoxListWidget(final WizardState state, Key<T> key, final List<T> values, Mapper<T, String> mapper, int visibleLimit) {
        super(state, key);

        ItemListener listener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // During a bulk change the button handler sends a single notification after its
                // loop instead.
                if (suppressEvents) {
                    return;
                }
                state.widgetChanged(CheckBoxListWidget.this);
            }
        };

        List<JCheckBox> list = CreateList.of();
        for (T t : values) {
            String label = mapper.getMappingOf(t);
            JCheckBox box = new JCheckBox(label);
            // The name joins the key's unique key and the label with a dot, e.g. key "k" and label
            // "A" give "k.A".
            box.setName(key.getUniqueKey() + "." + label);
            // updateWidget and updateParameters read this property back to match boxes against key
            // values.
            box.putClientProperty("item_key", t);
            box.addItemListener(listener);
            // Only values implementing Described get a tooltip.
            if (t instanceof Described) {
                box.setToolTipText(((Described) t).getDescription());
            }
            list.add(box);
        }

        boxes = list;
        this.visibleLimit = visibleLimit;

        // The buttons exist only in the scrolling case; otherwise both fields are null.
        if (visibleLimit < boxes.size()) {
            selectAll = new JButton("Select all");
            deselectAll = new JButton("Deselect all");

            selectAll.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The flag is raised before the loop so the item listener ignores each
                    // individual toggle.
                    suppressEvents = true;
                    for (JCheckBox box : boxes) {
                        box.setSelected(true);
                    }
                    // One notification after all boxes are set, then the flag is cleared.
                    state.widgetChanged(CheckBoxListWidget.this);
                    suppressEvents = false;
                }
            });
            deselectAll.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    suppressEvents = true;
                    for (JCheckBox box : boxes) {
                        box.setSelected(false);
                    }
                    state.widgetChanged(CheckBoxListWidget.this);
                    suppressEvents = false;
                }
            });
        } else {
            selectAll = deselectAll = null;
        }
    }

    public void addTo(WizardWidgetContainer container) {
        // This condition and the next are complements, so exactly one layout is built. For
        // example, with visibleLimit 5, three boxes give a plain panel and eight give a scroll
        // pane.
        if (boxes.size() <= visibleLimit) {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
            for (JCheckBox box : boxes) {
                panel.add(box);
            }
            container.add(panel, WizardWidgetContainer.Modifier.HORZ_EXPAND);
        }
        if (visibleLimit < boxes.size()) {
            // The first box's preferred height is used as the row height for every row.
            JPanel data = new ScrollableCheckPanel(visibleLimit, boxes.get(0).getPreferredSize().height);
            data.setLayout(new BoxLayout(data, BoxLayout.PAGE_AXIS));
            for (JCheckBox box : boxes) {
                data.add(box);
            }

            JScrollPane scroll = new JScrollPane(data);
            // The panel's minimum is visibleLimit rows high, e.g. 5 × 20 px = 100 px, so the
            // scroll pane is not squeezed below that.
            scroll.setMinimumSize(data.getMinimumSize());
            if (deselectAll == null) {
                container.add(scroll, WizardWidgetContainer.Modifier.HORZ_EXPAND);
            } else {
                // Two columns: the scroll pane fills the growing first column across three rows,
                // and the buttons stack in the second column. The third row grows to take the
                // remaining height.
                JPanel panel = new JPanel(new MigLayout("wrap 2, insets 0", "[fill,grow]rel[fill]", "[]rel[][fill,grow]"));
                panel.add(scroll, "span 1 3");
                panel.add(selectAll);
                panel.add(deselectAll);
                container.add(panel, WizardWidgetContainer.Modifier.HORZ_EXPAND);
            }
        }
    }

    public void updateWidget() {
        // Selection is decided by contains, so it relies on equals between key values and the
        // stored items.
        List<?> values = key.getAll();
        for (JCheckBox box : boxes) {
            box.setEnabled(state.isEnabled());
            // Every box is refreshed, so a value the key no longer holds is unticked.
            box.setSelected(values.contains(box.getClientProperty("item_key")));
        }
    }

    public void updateParameters(WizardErrorHandler errors) {
        // Ticked values are collected in box order.
        List<T> values = CreateList.<T> of();
        for (JCheckBox box : boxes) {
            if (box.isSelected()) {
                @SuppressWarnings("unchecked")
                T v = (T) box.getClientProperty("item_key");
                values.add(v);
            }
        }
        key.putAll(values);

        // The check runs after putAll, so it counts the values just written. All boxes are passed
        // as the components tied to any error.
        checkMultiplicity(errors, boxes.toArray(new Component[0]));
    }

    /**
     * A panel meant for a scroll pane: its viewport is rows × rowHeight tall, and vertical
     * scrolling moves by rows.
     */
    private static final class ScrollableCheckPanel extends JPanel implements Scrollable {
        private static final long serialVersionUID = 1L;
        private final int rows, rowHeight;

        public ScrollableCheckPanel(int rows, int rowHeight) {
            this.rows = rows;
            this.rowHeight = rowHeight;
        }

        public Dimension getMinimumSize() {
            // A minimum width of 0 constrains only the height.
            return new Dimension(0, rows * rowHeight);
        }

        public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(getPreferredSize().width, rows * rowHeight);
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            if (orientation == SwingConstants.VERTICAL) {
                // A block scroll moves one page less one row, so one row stays in view. For
                // example, 5 rows of 20 px give 80 px.
                return (rows - 1) * rowHeight;
            }
            return 50;
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            if (orientation == SwingConstants.VERTICAL) {
                return rowHeight;
            }
            return 10;
        }

        public boolean getScrollableTracksViewportHeight() {
            // Not tracking the viewport keeps the panel at its preferred size, so the scroll pane
            // scrolls instead of shrinking it.
            return false;
        }

        public boolean getScrollableTracksViewportWidth() {
            return false;
        }
    }

}
