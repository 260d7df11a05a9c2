package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.clc.gui.events.RowListener;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A list widget based on a {@link JList}, with properties for its list model and selection model.
 *
 * @param <T> the instance type of the list.
 */
public class ListWidget<T> extends AbstractWidget implements ListModelWidget<T>,
ListSelectionModelWidget {

	// ----------------------------------------------------------------------------------------------------
	// PUBLIC STATIC API
	// ----------------------------------------------------------------------------------------------------

	/**
	 * Creates a new widget.
	 *
	 * @param <T>  the instance type of the list.
	 * @param wid    a non-null identifier.
	 * @return  a new widget.
	 */
	public static final <T> ListWidget<T> create(WidgetId wid) {
		// The typed local fixes T; chaining begin(wid).finish() directly would infer T as Object
		// and not match ListWidget<T>.
		ListWidget.Builder<T> builder = begin(wid);
		return builder.finish();
	}

	/**
	 * Creates a new widget.
	 *
	 * @param <T>  the instance type of the list.
	 * @param wid    a non-null identifier.
	 * @param listModel  the list model.
	 * @return  a new widget.
	 */
	public static final <T> ListWidget<T> create(WidgetId wid, ListModel<T> listModel) {
		// Here the listModel argument fixes T, so chaining works.
		return begin(wid, listModel).finish();
	}

	/**
	 * Creates a new widget.
	 *
	 * @param <T>  the instance type of the list.
	 * @param wid    a non-null identifier.
	 * @param listModel  the list model.
	 * @param selectionModel the list selection model.
	 * @return  a new widget.
	 */
	public static final <T> ListWidget<T> create(WidgetId wid, ListModel<T> listModel, ListSelectionModel selectionModel) {
		return begin(wid, listModel).listSelectionModel(selectionModel).finish();
	}

	/**
	 * Creates a new widget.
	 *
	 * @param <T>  the instance type of the list.
	 * @param wid    a non-null identifier.
	 * @param listModel  the list model.
	 * @param selectionModel the list selection model.
	 * @param listCellRenderer the list cell renderer.
	 * @return  a new widget.
	 */
	public static final <T> ListWidget<T> create(WidgetId wid, ListModel<T> listModel, ListSelectionModel selectionModel, ListCellRenderer<? super T> listCellRenderer) {
		return begin(wid, listModel).listSelectionModel(selectionModel).listCellRenderer(listCellRenderer).finish();
	}

	// ----------------------------------------------------------------------------------------------------
	// INSTANCE
	// ----------------------------------------------------------------------------------------------------

	// ================================================================================
	// private: instance data
	// ================================================================================

	/**
	 * The registered row listeners.
	 */
	private final List<RowListener<T>> rowListeners = new CopyOnWriteArrayList<RowListener<T>>();

	/**
	 * The wrapped component.
	 */
	private final JList<T> list;

	/**
	 * the selection model property.
	 */
	private final Property<ListSelectionModel> listSelectionModelProperty;

	/**
	 * the model property.
	 */
	private final Property<ListModel<T>> listModelProperty;

	// ================================================================================
	// private: instance creation
	// ================================================================================

	/**
	 * Creates a new widget.
	 *
	 * @param wid    a non-null identifier.
	 * @param listModel  the list model.
	 * @param selectionModel the list selection model.
	 * @param listCellRenderer the list cell renderer.
	 */
	@SuppressWarnings("unchecked")
	private ListWidget(WidgetId wid, ListModel<T> listModel, ListSelectionModel selectionModel, ListCellRenderer<? super T> listCellRenderer) {
		super(wid);
		// JList rejects a null model with IllegalArgumentException, so a builder given a null
		// model fails here.
		list = new JList<T>(listModel);
		list.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// A disabled list ignores double clicks, Enter and focus restoration alike.
				if (!isEnabled()) {
					return;
				}

				// Only exact double clicks count; a triple click reports 3 and is ignored.
				if (e.getClickCount() != 2) {
					return;
				}

				// locationToIndex returns the nearest row for clicks below the last one, and -1
				// only when the model is empty.
				int row = list.locationToIndex(e.getPoint());
				if (row < 0) {
					return;
				}
				for (RowListener<T> listener : rowListeners) {
					// Listeners get the current model, which may differ from the initial one after
					// the model property changed.
					listener.rowActivated(list.getModel(), row);
				}
			}
		});
		list.addKeyListener(new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent e) {
				if (!isEnabled()) {
					return;
				}

				// In keyTyped only the character is set; VK_ENTER equals '\n', the character Enter
				// produces. Listeners are called even when nothing is selected.
				if (e.getKeyChar() == KeyEvent.VK_ENTER) {
					for (RowListener<T> listener : rowListeners) {
						listener.selectionActivated(list.getModel(), list.getSelectionModel());
					}
				}
			}
		});
		list.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (!isEnabled()) {
					return;
				}
				// When focus arrives with nothing selected, the previous anchor and lead are
				// reselected, clamped to the last row. Example: with 3 items, anchor 5 and lead 4
				// left over from removals both clamp to 2, selecting row 2.
				int itemCount = list.getModel().getSize();
				if (0 < itemCount) {
					if (list.isSelectionEmpty()) {
						int anchor = Math.min(itemCount - 1, list.getAnchorSelectionIndex());
						int lead = Math.min(itemCount - 1, list.getLeadSelectionIndex());
						// Anchor and lead are -1 when no selection has ever been made; then
						// nothing is selected.
						if (0 <= anchor && 0 <= lead) {
							list.getSelectionModel().setSelectionInterval(anchor, lead);
						}
					}
				}
			}
		});
		list.setName(wid.id);
		registerComponent(list);
		// Replaces the JList default selection model; JList rejects null here too.
		list.setSelectionModel(selectionModel);
		// A generic class literal cannot be written, so ListModel.class is cast through Class<?>;
		// this is the unchecked cast the annotation covers.
		listModelProperty = new DefaultProperty<ListModel<T>>("list model", (Class<ListModel<T>>) (Class<?>) ListModel.class, listModel);
		listSelectionModelProperty = new DefaultProperty<ListSelectionModel>("list selection", ListSelectionModel.class, selectionModel);
		// Only property-to-list is wired: setting the model on the JList directly leaves this
		// property holding the old model.
		listModelProperty.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				list.setModel(listModelProperty.getValue());
			}
		});
		// Same one-way rule for the selection model.
		listSelectionModelProperty.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				list.setSelectionModel(listSelectionModelProperty.getValue());
			}
		});
		// A null renderer keeps the JList default renderer.
		if (listCellRenderer != null) {
			list.setCellRenderer(listCellRenderer);
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// IMPLEMENTATION METHODS
	// ----------------------------------------------------------------------------------------------------

	/**
	 * Checks if the list is enabled.
	 *
	 * @return  {@code true} iff the list is enabled.
	 */
	private boolean isEnabled() {
		// The enabled state is read from the JList itself, the same state the builder's enabled
		// handler writes.
		return list.isEnabled();
	}

	/**
	 * Enables or disables the list.
	 *
	 * @param enabled  {@code true} iff the list is to be enabled.
	 */
	private void setEnabled(boolean enabled) {
		list.setEnabled(enabled);
	}



	// ----------------------------------------------------------------------------------------------------
	// IMPLEMENTATION OF CLASS WIDGET
	// ----------------------------------------------------------------------------------------------------

	/**
	 * @see com.zalvevio.api.clc.gui.binding.Widget#getComponent()
	 */
	@Override
	public JList<T> getComponent() {
		return list;
	}

	// ----------------------------------------------------------------------------------------------------
	// IMPLEMENTATION OF INTERFACE ListSelectionModelWidget METHOD
	// ----------------------------------------------------------------------------------------------------

	/**
	 * @see com.zalvevio.api.clc.gui.binding.ListSelectionModelWidget#getListSelectionModelProperty()
	 */
	@Override
	public Property<ListSelectionModel> getListSelectionModelProperty() {
		return listSelectionModelProperty;
	}

	// ----------------------------------------------------------------------------------------------------
	// IMPLEMENTATION OF INTERFACE LIST MODEL WIDGET METHOD
	// ----------------------------------------------------------------------------------------------------

	/**
	 * @see com.zalvevio.api.clc.gui.binding.ListModelWidget#getListModelProperty()
	 */
	@Override
	public Property<ListModel<T>> getListModelProperty() {
		return listModelProperty;
	}

	// ----------------------------------------------------------------------------------------------------
	// IMPLEMENTATION OF INTERFACE LIST MODEL WIDGET METHOD
	// ----------------------------------------------------------------------------------------------------

	/**
	 * @see com.zalvevio.api.clc.gui.binding.ListModelWidget#addRowListener(com.zalvevio.api.clc.gui.events.RowListener)
	 */
	@Override
	public void addRowListener(RowListener<T> listener) {
		// The copy-on-write list lets the event loops run while listeners are added; a listener
		// added during a loop is not seen by that loop. The same listener added twice is called
		// twice.
		rowListeners.add(listener);
	}

	// ----------------------------------------------------------------------------------------------------
	// BUILDER
	// ----------------------------------------------------------------------------------------------------

	/**
	 * Factory method for the construction of a new builder.
	 *
	 * @param <T>  the instance type of the list.
	 *
	 * @param wid    a non-null identifier.
	 * @return a new builder instance.
	 *
	 * @see Builder
	 */
	public static <T> ListWidget.Builder<T> begin(WidgetId wid) {
		return new ListWidget.Builder<T>(wid);
	}

	/**
	 * Factory method for the construction of a new builder.
	 *
	 * @param <T>  the instance type of the list.
	 *
	 * @param wid    a non-null identifier.
	 * @param listModel  the list model.
	 * @return a new builder instance.
	 *
	 * @see Builder
	 */
	public static <T> ListWidget.Builder<T> begin(WidgetId wid, ListModel<T> listModel) {
		ListWidget.Builder<T> builder = new ListWidget.Builder<T>(wid);
		builder.listModel(listModel);
		return builder;
	}

	/**
	 * Builder class for the construction of a new widget.
	 *
	 * @param <T>  the instance type of the list.
	 *
	 * @see #begin(WidgetId)
	 */
	public static class Builder<T> {

		// ================================================================================
		// private: instance data
		// ================================================================================


		/** The identifier. */
		private final WidgetId wid;

		/**
		 * The list model.
		 */
		private ListModel<T> listModel;

		/**
		 * The list selection model.
		 */
		private ListSelectionModel listSelectionModel;

		/**
		 * The list cell renderer.
		 */
		private ListCellRenderer<? super T> listCellRenderer;

		/**
		 * Creates a builder with a default list model and selection model.
		 *
		 * @param wid    a non-null identifier.
		 */
		private Builder(WidgetId wid) {
			this.wid = wid;
			// Fresh defaults per builder, so widgets from separate builders never share a model.
			this.listModel = new DefaultListModel<T>();
			this.listSelectionModel = new DefaultListSelectionModel();
			this.listCellRenderer = null;
			this.enabledHandler = null;
		}

		/**
		 * Setter.
		 *
		 * @param listModel  the list model.
		 * @return this builder.
		 */
		public ListWidget.Builder<T> listModel(ListModel<T> listModel) {
			this.listModel = listModel;
			return this;
		}

		/**
		 * Setter.
		 *
		 * @param listSelectionModel  the list selection model.
		 * @return this builder.
		 */
		public ListWidget.Builder<T> listSelectionModel(ListSelectionModel listSelectionModel) {
			this.listSelectionModel = listSelectionModel;
			return this;
		}

		/**
		 * Setter.
		 *
		 * @param listCellRenderer  the list cell renderer.
		 * @return this builder.
		 */
		public ListWidget.Builder<T> listCellRenderer(ListCellRenderer<? super T> listCellRenderer) {
			this.listCellRenderer = listCellRenderer;
			return this;
		}

		/**
		 * Setter.
		 *
		 * @see #enabledHandler
		 * @param enabledHandler  the enabled handler to be used.
		 * @return this builder.
		 */
		public ListWidget.Builder<T> enabledHandler(WidgetEnabledHandler enabledHandler) {
			this.enabledHandler = enabledHandler;
			return this;
		}

		/**
		 * Creates a new instance using the data in the builder.
		 *
		 * @return a new instance.
		 */
		public ListWidget<T> finish() {
			ListWidget<T> widget = new ListWidget<T>(wid, listModel, listSelectionModel, listCellRenderer);
			if (enabledHandler != null) {
				// The initial state is applied before the listener is attached; without it the
				// list would keep the JList default until the handler first reports a change.
				boolean enabled = enabledHandler.isEnabled();
				widget.setEnabled(enabled);
				// The handler keeps a reference to the widget through this listener.
				enabledHandler.addListener(new ListWidgetEnabledHandlerListener(widget, enabledHandler));
			}
			return widget;
		}

		/**
		 * The enabled handler that controls the enabled state of the created widget.
		 */
		private WidgetEnabledHandler enabledHandler;

	}

	/**
	 * Glue between an enabled handler and a list widget, so that the handler can update the enabled
	 * state of the widget.
	 *
	 */
	private static class ListWidgetEnabledHandlerListener implements WidgetEnabledHandler.WidgetEnabledHandlerListener {

	    /**
	     * The managed widget.
	     * @see #ListWidgetEnabledHandlerListener(ListWidget, WidgetEnabledHandler)
	     */
	    private final ListWidget<?> widget;

	    /**
	     * The managing handler.
	     * @see #ListWidgetEnabledHandlerListener(ListWidget, WidgetEnabledHandler)
	     */
	    private final WidgetEnabledHandler enabledHandler;

	    /**
	     * Creates a new listener.
	     *
	     * @param widget  the widget managed by the handler.
	     * @param enabledHandler  the handler that manages the given widget.
	     */
	    public ListWidgetEnabledHandlerListener(ListWidget<?> widget, WidgetEnabledHandler enabledHandler) {
	      super();
	      this.widget = widget;
	      this.enabledHandler = enabledHandler;
	    }

	    /**
	     * @see com.zalvevio.api.clc.gui.binding.WidgetEnabledHandler.WidgetEnabledHandlerListener#onEnabledChanged()
	     */
	    @Override
	    public void onEnabledChanged() {
	      // The callback carries no value, so the handler is asked again.
	      boolean enabled = enabledHandler.isEnabled();
	      widget.setEnabled(enabled);
	    }

	}

}
