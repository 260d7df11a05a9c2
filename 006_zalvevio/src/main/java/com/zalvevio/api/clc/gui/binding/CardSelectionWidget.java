package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.util.CollectionTools;

import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

/**
 * The metaphor for this is: - a set of property changers is presented as a set
 * of cards which may be selected. Thus a set of e.g. widgets which control
 * the same property are put in place and only one of these is
 * visible at a time.
 */
public class CardSelectionWidget<T> extends AbstractSelectionWidget<T> {

	private final CardLayout cardLayout;
	private final JPanel panel;
        private final List<T> items = new ArrayList<T>();
        private final List<Widget> children = new ArrayList<Widget>();

	public static <T> CardSelectionWidgetBuilder<T> build(WidgetId wid, Class<T> itemType) {
		return new CardSelectionWidgetBuilder<T>(wid, itemType);
	}

	/**
	 * Items and widgets are added in pairs: the item at index i selects the card of the widget at
	 * index i. done wires the panel and indexes the items, so anything added after it is not
	 * shown.
	 */
	public static class CardSelectionWidgetBuilder<T> {

		private final CardSelectionWidget<T> result;

		public CardSelectionWidgetBuilder(WidgetId wid, Class<T> itemType) {
			result = new CardSelectionWidget<T>(wid, itemType);
		}

		public CardSelectionWidgetBuilder<T> add(T item, Widget widget) {
			result.items.add(item);
			result.children.add(widget);
			return this;
		}

		public CardSelectionWidget<T> done() {
			result.init();
			return result;
		}
	}

	private CardSelectionWidget(WidgetId wid, Class<T> itemType) {
		super(wid, itemType);
		cardLayout = new CardLayout();
		panel = new JPanel(cardLayout);
		panel.setName(wid.id);
		panel.setToolTipText(wid.description);
	}

	private void init() {
		// Items are matched by equals, not identity.
		Map<T, Integer> itemIndex = CollectionTools.indexListEquals(items);
		Binding binding = new Binding() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (e.getSource() == selectedItemProperty) {
					T item = selectedItemProperty.getValue();
					// Cards are keyed by widget name, so the child widgets need distinct names.
					// The selected item must be one of the added items, or the index lookup yields
					// null and unboxing it throws.
					cardLayout.show(panel, children.get(itemIndex.get(item)).getName());
				}
			}
			@Override
			public void unbind() {
				// This binding lives as long as the widget and cannot be removed.
				throw new UnsupportedOperationException();
			}
		};
		selectedItemProperty.addChangeListener(binding);
		for (Widget widget : children) {
			panel.add(widget.getComponent(), widget.getName());
		}
	}

	@Override
	public JComponent getComponent() {
		return panel;
	}
}
