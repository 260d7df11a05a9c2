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
 * Use this interface when needing two way notification bewteen a model and its view - a typical situation in the side panel
 */
public interface SidePanelModelViewSynchronizer {

	/**
	 * View to model: called when the user changes the component, and it should push the component
	 * state into the model.
	 */
	void componentChanged();

	/**
	 * Model to view: should read the model and update the component. Setting a Swing value here
	 * usually fires componentChanged back.
	 */
	void modelChanged();

    /** Checks whether a string is valid input */
    public interface StringValidator {
    	public boolean isValid( String string );
    }

	/**
	 * Any item state change calls componentChanged, including setSelected from modelChanged, so
	 * implementations must tolerate echoes.
	 */
	abstract class CheckBox extends JCheckBox implements SidePanelModelViewSynchronizer {
		private static final long serialVersionUID = 1L;

		public CheckBox( String text ) {
			super( text );
			addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged( ItemEvent e ) {
					componentChanged();
				}
			});
		}
	}

	/**
	 * A color picker label.
	 */
	abstract class ColorPicker extends ColorPickerLabel implements SidePanelModelViewSynchronizer {

		public ColorPicker( String text ) {
			super( Color.WHITE, text );
			addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					componentChanged();
				}
			} );
		}
		private static final long serialVersionUID = 1L;
	}

	class FontSelector extends FontView implements SidePanelModelViewSynchronizer {

		public FontSelector( FontView.FontEditWrapper fewTextSize, String title ) {
			super( fewTextSize, title );
		}

		public FontSelector( FontView.FontEditWrapper fewTextSize, FontView.FontEditColorWrapper fesTextColor, String title ) {
			super( fewTextSize, fesTextColor, title );
		}

		private static final long serialVersionUID = 1L;

		public void componentChanged() {
		}

		/**
		 * Refreshes the view only. Nothing is written to the model from here.
		 */
		public void modelChanged() {
			updateUI();
		}
	}

	/**
	 * Fires on every change event, including each step of a drag and programmatic setValue calls.
	 */
	abstract class Slider extends JSlider implements SidePanelModelViewSynchronizer {

		private static final long serialVersionUID = 1L;

		public Slider ( int min, int max, int value ) {
			super( min, max, value );
			addChangeListener( new ChangeListener() {
				public void stateChanged( ChangeEvent e ) {
					componentChanged();
				}
			} );
		}
	}

	/**
	 * ItemListener fires once for the deselected item and once for the selected one, so
	 * componentChanged usually runs twice per selection change.
	 */
	abstract class ComboBox extends JComboBox<Object> implements SidePanelModelViewSynchronizer {
		private static final long serialVersionUID = 1L;
		public ComboBox(Object[] items ) {
			super(items);
			addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					componentChanged();
				}
			});
		}
	}

	/** A {@link JComboBox} that handles the situation when there are no metadata categories to show */
	public abstract class ComboBoxMutableItems extends ComboBox {

		private static final long serialVersionUID = 1L;
		/** lets the user know that there are no available metadata categories */
		private final Object noItemsItem;
		/**
		 * True only while modelChanged rebuilds the item list.
		 */
		private boolean suppresChanges = false;

		public ComboBoxMutableItems(Object noItemsItem ) {
			super(new Object[]{});
			this.noItemsItem = noItemsItem;
		}

		/** @return the collection of objects to show in this UI */
		protected abstract Collection<Object> getItems();

		/** @return whether the UI should be enabled */
		protected abstract boolean shouldBeEnabled();

		/** @return the selected item as a {@link String}, or null if the UI should not be initialized to an item */
		protected abstract String getSelectedItemFromModel();

		/**
		 * @param metadataCategoryName  the selected metadata name, or null if none is selected
		 */
		protected abstract void setSelectedMetadataToModel(String metadataCategoryName);

		@Override
		public void modelChanged() {
			// removeAllItems and addItem fire item events and select the first added item, so
			// without this flag those interim selections would be written to the model.
			suppresChanges = true; // Prevent this->model->view loops
			setEnabled(shouldBeEnabled());

			removeAllItems();
			Collection<Object> metas = getItems();
			// The list is never left empty. The placeholder item is mapped back to null in
			// componentChanged.
			if( metas.size() == 0 ){
				addItem( noItemsItem );
			} else {
				for( Object metaName: metas ){
					addItem(metaName);
				}
			}
			// With no model selection, the box keeps whatever addItem selected, which is the first
			// item.
			if( getSelectedItemFromModel() != null ){
				setSelectedItem(getSelectedItemFromModel());
			}
			suppresChanges = false; // Stop aborting update-loops
		}

		@Override
		public void componentChanged() {

			// Prevent changes from updating the model while the list of metadata categories is still updating
			if( suppresChanges ) {
				return;
			}

			Object metaItem = getSelectedItem();
			// Compared by identity, so only the exact placeholder object means "nothing selected".
			if( metaItem == noItemsItem ){
				setSelectedMetadataToModel(null);
			}else{
				String selectedMetadata = getSelectedItem().toString();
				setSelectedMetadataToModel(selectedMetadata);
			}
		}

		/**
		 * Overridden to conditionally prevent separators from being selected
		 */
		@Override
		public void setSelectedIndex(int anIndex) {
			// Don't allow selection of a separator
			int size = dataModel.getSize();
			// Indices outside the list, such as -1 to clear the selection, go to super unchanged.
			if (anIndex >= 0 && anIndex < size) {
				Object item = getItemAt(anIndex);
				// A separator index is ignored and the current selection stays.
				if (item != null && item instanceof JSeparator) {
					return;
				}
			}
			super.setSelectedIndex(anIndex);
		}
	}

	/**
	 * A button ChangeListener also fires on rollover, press and arm, not just selection, so
	 * componentChanged must read isSelected and be idempotent.
	 */
	abstract class RadioButton extends JRadioButton implements SidePanelModelViewSynchronizer {
		private static final long serialVersionUID = 1L;

		public RadioButton( String name ) {
			super(name);
			this.addChangeListener( new ChangeListener() {
				public void stateChanged( ChangeEvent e ) {
					componentChanged();
				}
			} );
		}
	}

	/**
	 * Base panel taking part in the model-view synchronization.
	 */
	abstract class Panel extends JPanel implements SidePanelModelViewSynchronizer {

		private static final long serialVersionUID = 1L;

	}

	/**
	 * Convenience wrapper of a different model-view synchronizer, enabling that panel in its normal SidePanelModelViewSynchronizer lifecycle
	 */
	class PanelWrapper extends Panel {

		private static final long serialVersionUID = 1L;
		/**
		 * Both directions are forwarded to this object. The added component itself is only
		 * displayed.
		 */
		private final SidePanelModelViewSynchronizer synchronizer;

		/**
		 * @param uiComponent  the component to show
		 * @param synchronizer  its corresponding model-view synchronizer
		 */
		public PanelWrapper(JComponent uiComponent, SidePanelModelViewSynchronizer synchronizer) {
			this.synchronizer = synchronizer;
			add(uiComponent);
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
	 * A text field that reports every change of its text as a component change
	 */
	public abstract class TextField extends JTextField implements SidePanelModelViewSynchronizer {
		private static final long serialVersionUID = 1L;

		public TextField() {
			// Every edit notifies. setText does a remove and then an insert, so it calls
			// componentChanged twice.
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
	 * Uses a delay on component changes
	 *
	 * Used to smooth out updates based on user input
	 */
	abstract class TextFieldDelayed extends JTextField implements SidePanelModelViewSynchronizer {

		private static final long serialVersionUID = 1L;
		/**
		 * Single-shot timer, restarted on every edit, so componentChangedAfterDelay runs once,
		 * delayMillis after the last edit.
		 */
		private final Timer delayer;


		public TextFieldDelayed ( int delayMillis ) {
			super();
			delayer = new Timer( delayMillis, new ActionListener() {
			    @Override
			    public void actionPerformed( ActionEvent ev ) {
			    	componentChangedAfterDelay();
			    }
			} );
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

		/** Low-cost update performed before restarting the timer */
		private void update() {
			// Cheap feedback runs on every edit, and the expensive work waits for the timer.
			componentChangedNoDelay();
			delayer.restart();
		}

		/** Update method called without a delay */
		protected abstract void componentChangedNoDelay();

		@Override
		public void componentChanged() {
		}

		@Override
		public void modelChanged() {
			// While an edit is pending, model changes are ignored so they don't overwrite text
			// still being typed. A setText in modelChangedSafe also counts as an edit and restarts
			// the timer.
			if( !isWaitingForDelay() ){
				modelChangedSafe();
			}
		}

		/** The standard modelChanged-method that gets called if no update is currently pending */
		protected void modelChangedSafe() {
			// pass by default
		}

		/** Method that gets called after the delay */
		protected abstract void componentChangedAfterDelay();

		/** Clients should not override this */
		protected boolean isWaitingForDelay() {
			return delayer.isRunning();
		}
	}

	abstract class TextFieldDelayedValidator extends TextFieldDelayed {
		private static final long serialVersionUID = 1L;
		protected final static Color INVALID_TEXT_COLOR = Color.RED.darker();
		protected final Color defaultColor;
		private final StringValidator stringValidator;

		/** Textfield with a delay after which forgiving checks are performed
		*
		* @param delayMillis  number of milliseconds to wait after recieving changes before updating model
		*/
		public TextFieldDelayedValidator( int delayMillis, StringValidator stringValidator ) {
			super( delayMillis );
			this.stringValidator = stringValidator;
			// Captured once at construction and used to restore valid text.
			defaultColor = this.getForeground();
		}

		/** Changes font color of the text without a delay */
		@Override
		protected void componentChangedNoDelay() {
			if( stringValidator.isValid(getText()) ){
				this.setForeground( defaultColor );
			}else{
				this.setForeground( INVALID_TEXT_COLOR );
			}
		}
	}

	/**
	 * Text field that marks text which is not empty or a non-negative integer
	 */
	abstract class TextFieldPositiveInteger extends TextFieldDelayedValidator {
		/**
		 * null and "" are valid; "12" and "+12" are valid; "-3", "abc" and numbers beyond int
		 * range are invalid. "-0" parses to 0 and passes.
		 */
		private static final StringValidator POSITIVE_INTEGER_VALIDATOR = new StringValidator() {
			public boolean isValid( String string ) {
				try{
					if( string == null || string.length() == 0 ) {
						return true;
					}
					// Parse the integer
					int val = -1;
					try{
						val = Integer.parseInt(string);
					}catch( NumberFormatException e ){
						return false;
					}

					if( val < 0 ) {
						return false;
					}
				}catch(NumberFormatException nfe){
				}
				return true;
			}
		};

		private static final long serialVersionUID = 1L;

		public TextFieldPositiveInteger() {
			// Validates 600 ms after the last edit, besides the immediate check in
			// componentChangedNoDelay.
			super( 600, POSITIVE_INTEGER_VALIDATOR );
		}

		/** Changes font color of the text after a delay */
		@Override
		protected void componentChangedAfterDelay() {
        	String text = getText();
			if( POSITIVE_INTEGER_VALIDATOR.isValid(text) ){
				this.setForeground( defaultColor );
			}else{
				this.setForeground( INVALID_TEXT_COLOR );
			}
		}
	}

	/** Wrapper for making a JComboBox render "separator" elements as separators */
	class JComboBoxSeparatorRendererWrapper implements ListCellRenderer<Object> {

		/** Delegate renderer */
		private final ListCellRenderer<? super Object> listCellRenderer;

		public JComboBoxSeparatorRendererWrapper( ListCellRenderer<? super Object> listCellRenderer) {
			this.listCellRenderer = listCellRenderer;
		}

		public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The separator is returned as the cell component itself, so it draws as a line. Any
			// other value goes to the delegate.
			if( value instanceof JSeparator ) {
				return (JSeparator)value;
			}else{
				return listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			}
		}
	}


	abstract class JComponentDisabler extends SidePanelModelViewSynchronizer.Panel {

		private static final long serialVersionUID = 1L;
		private final JComponent component;

		public JComponentDisabler(JComponent component ) {
			this.component = component;
			add( component );
		}

		public abstract boolean shouldDisable();

		/**
		 * Only the component and its direct children are toggled; deeper descendants keep their
		 * state.
		 */
		public void modelChanged() {
			boolean disabled = shouldDisable();
			component.setEnabled( !disabled );

			// Disable child components
			Component[] comps = component.getComponents();
			for( Component button : comps ){
				button.setEnabled( !disabled );
			}

		}

		public void componentChanged() {
		}
	}
}
