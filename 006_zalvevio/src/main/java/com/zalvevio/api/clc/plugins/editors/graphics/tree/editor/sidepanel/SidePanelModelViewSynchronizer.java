package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.free.gui.components.ColorPickerLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A synchronizer of two directions.
 * 
 * In one direction, how should the view update when the model changes?
 * In the other direction, how shall the model be changed when something happens in the view?
 * 
 * It is an error to invoke modelChanged() in a context where a change of the view was invoked.
 * It is an error to invoke componentChanged() in a context where a modelChanged() was invoked.
 *
 */
public interface SidePanelModelViewSynchronizer {
	
	/**
	 * Method called when the model has changed and UI in the panel should be updated.
	 */
	void modelChanged();
	
	/**
	 * Method called when UI has changed due to user interaction and the model
	 * should be updated with new visualization settings.
	 */
	void componentChanged();
	
	
	/**
	 * Combination of ComboBox that listens to item events
	 *
	 */
	abstract class ComboBox extends JComboBox<Object> implements SidePanelModelViewSynchronizer {
		private static final long serialVersionUID = 1L;
		
		public ComboBox(Object[] items) {
			super(items);
			// Item events fire for both the deselected and the selected item, so one user choice
			// calls componentChanged twice. Programmatic changes such as addItem and
			// setSelectedItem fire them as well.
			addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					componentChanged();
				}
			});
		} 
	}
	
	/**
	 * Combination of Slider that listens to change events
	 *
	 */
	abstract class Slider extends JSlider implements SidePanelModelViewSynchronizer {
		private static final long serialVersionUID = 1L;

		public Slider(int min, int max, int value) {
			super(min, max, value);
			// The listener also fires while the knob is dragged and on programmatic setValue, so
			// componentChanged runs for every intermediate value.
			addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					componentChanged();
				}
			});
		}

	}

	/**
	 * CheckBox that listens to item change events
	 *
	 */
	abstract class CheckBox extends JCheckBox implements SidePanelModelViewSynchronizer {
		private static final long serialVersionUID = 1L;

		public CheckBox(String text) {
			super(text);
			addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					componentChanged();
				}
			});
		}
		
	}
	
	/**
	 * RadioButton that listens to change events
	 *
	 */
	abstract class RadioButton extends JRadioButton implements SidePanelModelViewSynchronizer {
		private static final long serialVersionUID = 1L;

		public RadioButton(String text) {
			super(text);
			// ChangeEvents on a button fire for armed, pressed and rollover changes too, not only
			// for selection. componentChanged therefore runs far more often than the selection
			// changes.
			addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					componentChanged();
				}
			});
		}
		
	}
	
	
	abstract class ColorPicker extends ColorPickerLabel implements SidePanelModelViewSynchronizer {
		private static final long serialVersionUID = 1L;
		public ColorPicker(String chooseString) {
			// Shows white until modelChanged sets the model's color.
			super(Color.WHITE, chooseString);
			addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					componentChanged();
				}
			});
		}
	}
	
	abstract class TextField extends JTextField implements SidePanelModelViewSynchronizer {
		private static final long serialVersionUID = 1L;
		
		public TextField() {
			// setText fires a remove and then an insert, so text set from the model also calls
			// componentChanged, twice.
			getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void removeUpdate(DocumentEvent e) {
					componentChanged();
				}
				
				@Override
				public void insertUpdate(DocumentEvent e) {
					componentChanged();
				}
				
				@Override
				public void changedUpdate(DocumentEvent e) {
					componentChanged();
				}
			});
		}
	}

	/**
	 * TextField that listens to updates and sends it out after a delay
	 * so we do not produce any noise while a user rapidly edits the field.
	 *
	 */
	abstract class TextFieldDelayed extends JTextField implements SidePanelModelViewSynchronizer {
		private static final long serialVersionUID = 1L;
		private final Timer delayer;
		public TextFieldDelayed(int delay) {
			delayer = new Timer(delay, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					componentChangedAfterDelay();
				}
			});
			// Fires once, delay ms after the last edit.
			delayer.setRepeats(false);

			getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void removeUpdate(DocumentEvent e) {
					update();
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					update();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					update();
				}
			});
		}
		/**
		 * Immediate feedback runs on every edit. restart() pushes the deadline back, so
		 * componentChangedAfterDelay runs only after delay ms with no further edits.
		 */
		private void update() {
			componentChangedNoDelay();
			delayer.restart();
		}
		/**
		 * Subclasses react through componentChangedNoDelay and componentChangedAfterDelay instead.
		 */
		@Override
		public void componentChanged() {
			// Disabled. Do not call
		}
		@Override
		public void modelChanged() {
			// Only update from model if we are not waiting for articicial delay to end.
			if(!isWaitingForDelay()) {
				modelChangedSafe();
			}
		}
		
		protected void modelChangedSafe() {
			// Optional override for dealing with model change on the safe event
		}
		/**
		 * On update or delete, does some stuff right away. this method can be empty
		 * if nothing is done right away.
		 */
		protected abstract void componentChangedNoDelay();
		/**
		 * Method called when enough time has elapsed
		 */
		protected abstract void componentChangedAfterDelay();
		 /**
		  * Returns true if after a modal change we should not update because of an maybe upcoming
		  * change.
		  * @return
		  */
		protected boolean isWaitingForDelay() {
			return delayer.isRunning();
		}
	}
	
	interface StringValidator  {
		/**
		 * Method to check validity. Should be e.g. all decimals, but not if empty
		 * @param string
		 * @return
		 */
		boolean isValid(String string);
	}
	/**
	 * combination of TextFieldDelayed that validates delayed.
	 */
	abstract class TextFieldDelayedValidator extends TextFieldDelayed {
		private static final long serialVersionUID = 1L;
		protected static final Color INVALID_TEXT_COLOR = Color.RED.darker();
		protected final Color defaultColor;
		private final StringValidator stringValidator;
		public TextFieldDelayedValidator(int delay, StringValidator stringValidator) {
			super(delay);
			this.stringValidator = stringValidator;
			// The foreground captured at construction is restored whenever the text becomes valid.
			this.defaultColor = getForeground();
		}
		@Override
		protected void componentChangedNoDelay() {
			if(stringValidator.isValid(getText())) {
				setForeground(defaultColor);
			} else {
				setForeground(INVALID_TEXT_COLOR);
			}
		}
	}

	/**
	 * TextField that validates user input for a non-negative int (or empty text) following the 600 ms delay.
	 */
	
	abstract class TextFieldPositiveInteger extends TextFieldDelayedValidator {
		private static final long serialVersionUID = 1L;
		private static final StringValidator POSITIVE_INTEGER_VALIDATOR = new StringValidator() {
			@Override
			public boolean isValid(String string) {
				// Empty text is accepted, as is anything Integer.parseInt reads as 0 or more, such
				// as "0", "-0" or "+5". Blanks, decimals and numbers above Integer.MAX_VALUE fail
				// to parse and are rejected.
				if(string == null || string.length() == 0) {
					return true;
				}
				try {
					int i = Integer.parseInt(string);
					return i >= 0;
				} catch(NumberFormatException e) {
					return false;
				}
			}
		};
		public TextFieldPositiveInteger() {
			super(600, POSITIVE_INTEGER_VALIDATOR);
		}
		@Override
		protected void componentChangedAfterDelay() {
			final String text = getText();
			if(POSITIVE_INTEGER_VALIDATOR.isValid(text)) {
				setForeground(defaultColor);
			} else {
				setForeground(INVALID_TEXT_COLOR);
			}
		}
	}
	
	class FontSelector extends FontView implements SidePanelModelViewSynchronizer {
		private static final long serialVersionUID = 1L;

		public FontSelector(FontEditWrapper wrapper, String title) {
			super(wrapper, title);
		}

		public FontSelector(FontEditWrapper wrapper, FontEditColorWrapper colorWrapper, String title) {
			super(wrapper, colorWrapper, title);
		}
		
		@Override
		public void componentChanged() {
			
		}

		@Override
		public void modelChanged() {
			updateUI();
		}
		
	}
	
	/**
	 * Base class for drop down boxes where we do not know all content from start.
	 * Analyze the model and set them in an consistent fashion as items in the drop down.
	 */
	abstract class ComboBoxMutableItems extends ComboBox {
		private static final long serialVersionUID = 1L;
		private boolean suppresChanges = false;
		private final Object noItemsItem;
		
		public ComboBoxMutableItems(Object noItemsItem) {
			super(new Object[] {});
			this.noItemsItem = noItemsItem;
		}
		
		/**
		 * returns all the items that we should have in the box.
		 * @return
		 */
		protected abstract Collection<Object> getItems();
		/**
		 * Returns if we should be enabled
		 * @return
		 */
		protected abstract boolean shouldBeEnabled();

		/**Returns the item that is currently selected in the model
		 * @return
		 */
		protected abstract String getSelectedItemFromModel();
		/**
		 * Sets the property on the model based on the user choice/selection
		 * @param metadataName
		 */
		protected abstract void setSelectedMetadataToModel(String metadataName);

		public void modelChanged() {
			// removeAllItems, addItem and setSelectedItem all fire item events. Without this flag,
			// componentChanged would write each intermediate selection back to the model.
			suppresChanges = true;
			setEnabled(shouldBeEnabled());
			removeAllItems();
			Collection<Object> metaCategories = getItems();
			// The placeholder keeps the box from being empty. componentChanged maps it back to
			// null.
			if(metaCategories.size() == 0) {
				addItem(noItemsItem);
			} else {
				for(Object metadataName : metaCategories) {
					addItem(metadataName);
				}
			}
			// Select the previous
			if(getSelectedItemFromModel() != null) {
				// addItem on an empty model selects the first item. A model selection that is not
				// among the items leaves that first item selected.
				setSelectedItem(getSelectedItemFromModel());
			}
			suppresChanges = false;
		}

		public void componentChanged() {
			if(suppresChanges) {
				return;
			}
			// Identity comparison, so only the exact placeholder object maps to null.
			if(getSelectedItem() == noItemsItem) {
				setSelectedMetadataToModel(null);
			} else {
				// The model receives the item's toString(), not the item itself.
				setSelectedMetadataToModel(getSelectedItem().toString());
			}
		}
		
		@Override
		public void setSelectedIndex(int anIndex) {
			int size = dataModel.getSize();
			// Separators can never become the selection, so the previous selection stays.
			// Out-of-range indices and -1 go to JComboBox unchanged.
			if ( anIndex >= 0 && anIndex < size) {
				Object item = getItemAt(anIndex);
				if(item != null) {
					if(item instanceof JSeparator) {
						return; // Don't set it
					}
				}
			}
			super.setSelectedIndex(anIndex);
		}
		
	}
	
	
	abstract class Panel extends JPanel implements SidePanelModelViewSynchronizer {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * A panel that wraps a component, but also the update behaviour.
	 * This class is useful to get to know when component X is added 
	 * to a panel, while new settings appear fly.
	 * This way we can update the list of components in the panel, to
	 * reflect new settings.
	 *
	 */
	class PanelWrapper extends Panel {
		private static final long serialVersionUID = 1L;
		private final SidePanelModelViewSynchronizer synchronizer;

		public PanelWrapper(JComponent comp,
				SidePanelModelViewSynchronizer synchronizer) {
			this.synchronizer = synchronizer;
			add(comp);
		}
		
		@Override
		public void modelChanged() {
			synchronizer.modelChanged();
		}

		@Override
		public void componentChanged() {
			synchronizer.componentChanged();
		}

	}
	
	/**
	 * To avoid combo box to select seperators, we are wrapping list cell renderers with this
	 */
	class JComboBoxSeparatorRendererWrapper implements ListCellRenderer<Object> {
		private final ListCellRenderer<? super Object> listCellRenderer;

		public JComboBoxSeparatorRendererWrapper(ListCellRenderer<? super Object> listCellRenderer) {
			this.listCellRenderer = listCellRenderer;
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			if(value instanceof JSeparator) {
				// A separator item is its own component and is drawn as is, whatever its selection
				// state.
				return (JSeparator)value;
			}
			return listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}

	}

	/**
	 * A panels that listens to changes to the metadata layout model to disable themselves if we have
	 * no data.
	 */
	abstract class JComponentDisabler extends Panel {
		private static final long serialVersionUID = 1L;
		private final JComponent component;

		public JComponentDisabler(JComponent component) {
			this.component = component;
			add(component);
		}
		public abstract boolean shouldDisable();
		@Override
		public void componentChanged() {
		}

		@Override
		public void modelChanged() {
			// The result of shouldDisable() is used as is. The component and its direct children
			// are disabled when it returns true. Deeper descendants are not touched here.
			boolean shouldEnable = shouldDisable();
			component.setEnabled(!shouldEnable);
			for(Component childComponent : component.getComponents()) {
				childComponent.setEnabled(!shouldEnable);
			}
		}
		
	}
	
}
