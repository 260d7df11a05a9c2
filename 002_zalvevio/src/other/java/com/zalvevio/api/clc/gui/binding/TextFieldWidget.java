package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.math.misc.SingleBool;

import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Widget to enter/display a single text line.
 */
public class TextFieldWidget extends AbstractWidget implements TextWidget{

	/**
	 * Creates bound text field.
	 * @param id the id
	 * @param trim true if to trim the text entered in the text field
	 * @param actionListener gets actions when the field ends in an accepted edited state (enter)
	 * @return widget
	 */
	public static TextFieldWidget create( WidgetId id, boolean trim, ActionListener actionListener ){
		// Backed by a fresh property that starts as the empty string.
		return new TextFieldWidget(id,new DefaultProperty<String>("text", String.class, ""),trim,actionListener,0);
	}

	/**
	 * Creates bound text field.
	 * @param id the id
	 * @param prefColumns preferred number of columns
	 * @param trim true if to trim the text entered in the text field
	 * @param actionListener gets actions when the field ends in an accepted edited state (enter) 
	 * @return widget
	 */
	public static TextFieldWidget create( WidgetId id, boolean trim, ActionListener actionListener, int prefColumns ){
		return new TextFieldWidget(id,new DefaultProperty<String>("text", String.class, ""),trim,actionListener,prefColumns);
	}

	/**
	 * Creates bound text field.
	 * @param id the id
	 * @param trim true if to trim the text entered in the text field
	 * @param actionListener gets actions when the field ends in an accepted edited state (enter)
	 * @return widget
	 */
	public static TextFieldWidget create( WidgetId id, Property<String> doubleProperty, boolean trim, ActionListener actionListener ){
		return new TextFieldWidget(id,doubleProperty,trim,actionListener,0);
	}

	/**
	 * Creates bound text field.
	 * @param id the id
	 * @param prefColumns preferred number of columns
	 * @param trim true if to trim the text entered in the text field
	 * @param actionListener gets actions when the field ends in an accepted edited state (enter)
	 * @return widget
	 */
	public static TextFieldWidget create( WidgetId id, Property<String> doubleProperty, boolean trim, ActionListener actionListener, int prefColumns ){
		return new TextFieldWidget(id,doubleProperty,trim,actionListener,prefColumns);
	}

	/**
	 * Text field
	 */
	private final JTextField textField;

	/**
	 * Text property
	 */
	private final Property<String> doubleProperty;

	/**
	 * Create
	 */
	private TextFieldWidget( WidgetId wid, Property<String> textProperty, boolean trim, ActionListener actionListener, int prefColumns ) {
		super(wid);
		textField = new JTextField();
		doubleProperty = textProperty;
		registerComponent( textField );
		textField.setName(wid.id);
		textField.setToolTipText(wid.description);
		// Set before the document listener exists, so the initial text is not written back to the
		// property.
		textField.setText(textProperty.getValue());
		// Zero or less keeps JTextField's own column count. setColumns would throw on a negative
		// value.
		if( prefColumns>0 ){
			textField.setColumns(prefColumns);
		}
		textField.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent fe) {
				// Selecting everything on focus lets typing replace the whole value.
				textField.selectAll();
			}
		});
		// A null listener is allowed and simply not registered.
		if( actionListener!=null ){
			textField.addActionListener(actionListener);
		}

		// Event suppresion when things change
		SingleBool eventsSuppressed = new SingleBool(false);

		// When the input property changes
		ChangeListener inputChangeListener = new ChangeListener() {
			public void stateChanged( ChangeEvent event ) {
				if( eventsSuppressed.b ){
					return;
				}
				eventsSuppressed.b = true;
				// setText fires a remove and then an insert. With the flag set, neither writes the
				// intermediate empty text back to the property.
				textField.setText(textProperty.getValue());
				eventsSuppressed.b = false;
			}
		};
		doubleProperty.addChangeListener(inputChangeListener);

		// Watch contents for changes
		DocumentListener documentListener = new DocumentListener(){
			public void removeUpdate( DocumentEvent documentEvent ) {
				documentChanged();
			}
			public void insertUpdate( DocumentEvent documentEvent ) {
				documentChanged();
			}
			public void changedUpdate( DocumentEvent documentEvent ) {
				documentChanged();
			}

			private void documentChanged(){
				if( eventsSuppressed.b ){
					return;
				}
				eventsSuppressed.b = true;

				// Only the property is trimmed, and the field keeps what was typed. For example, "
				// ab " stays in the field while the property becomes "ab". The suppression keeps
				// that property change from rewriting the field.
				if( trim ){
					textProperty.setValue(textField.getText().trim());
				} else {
					textProperty.setValue(textField.getText());
				}
				eventsSuppressed.b = false;
			}
		};
		textField.getDocument().addDocumentListener(documentListener);
	}

	/**
	 * The component
	 * @return component
	 */
	public JComponent getComponent() {
		return textField;
	}

	/**
	 * Text property
	 * @return text property
	 */
	public Property<String> getTextProperty(){
		return doubleProperty;
	}
}
