/*
 * Binds one JTextField to a String property in both directions. Property changes replace the
 * field's text, and each insert or removal in the document writes the text, trimmed when
 * requested, back to the property at once with no delay. A single SingleBool flag is shared by
 * both directions so the write each one causes is not echoed back.
 */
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

public class TextFieldWidget extends AbstractWidget implements TextWidget {
    /**
     * A columns value of 0 keeps the JTextField's default column count.
     */
    public static TextFieldWidget create(WidgetId wid, boolean trimText, ActionListener actionListener) {
        return new TextFieldWidget(wid, new DefaultProperty<>("text", String.class, ""), trimText, actionListener, 0);
    }

    public static TextFieldWidget create(WidgetId wid, boolean trimText, ActionListener actionListener, int columns) {
        return new TextFieldWidget(wid, new DefaultProperty<>("text", String.class, ""), trimText, actionListener, columns);
    }

    public static TextFieldWidget create(WidgetId wid, Property<String> textProperty, boolean trimText, ActionListener actionListener) {
        return new TextFieldWidget(wid, textProperty, trimText, actionListener, 0);
    }

    public static TextFieldWidget create(WidgetId wid, Property<String> textProperty, boolean trimText, ActionListener actionListener, int columns) {
        return new TextFieldWidget(wid, textProperty, trimText, actionListener, columns);
    }

    private final JTextField textField = new JTextField();
    
    private final Property<String> doubleProperty;
    
    
    private TextFieldWidget(WidgetId wid, final Property<String> textProperty, final boolean trim, final ActionListener actionListener, final int columns) {
        super(wid);
        this.doubleProperty = textProperty;
        registerComponent(textField);
        this.textField.setName(wid.id);
        this.textField.setToolTipText(wid.description);
        this.textField.setText(textProperty.getValue());
        // Only positive counts change the width; zero or negative leaves the default.
        if (columns > 0) {
            this.textField.setColumns(columns);
        }
        this.textField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(final FocusEvent e) {
                textField.selectAll();
            }
        });
        if (actionListener != null) {
            this.textField.addActionListener(actionListener);
        }


        
        // One flag for both listeners: setText raises document events, and a property write raises
        // change events, so without it each update would bounce back to its source.
        final SingleBool suppressEvents = new SingleBool(false);
        
        final ChangeListener cl = new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {
                if (suppressEvents.b) {
                    return;
                }
                suppressEvents.b = true;
                // Replacing the text fires a removal and an insertion in the document; both are
                // ignored while the flag is set.
                textField.setText(textProperty.getValue());
                suppressEvents.b = false;
            }
        };
        this.doubleProperty.addChangeListener(cl);
        
        

        final DocumentListener dl = new DocumentListener() {

            @Override
            public void removeUpdate(final DocumentEvent e) {
                documentChanged();
            }

            @Override
            public void insertUpdate(final DocumentEvent e) {
                documentChanged();
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                documentChanged();
            }

            private void documentChanged() {
                if (suppressEvents.b) {
                    return;
                }
                suppressEvents.b = true;
                // The property gets the trimmed text but the field keeps what was typed, since the
                // property listener is suppressed during this write; typing " ab " stores "ab"
                // while the field still shows " ab ".
                if (trim) {
                    textProperty.setValue(textField.getText().trim());
                } else {
                    textProperty.setValue(textField.getText());
                }
                suppressEvents.b = false;
            }
        };
        textField.getDocument().addDocumentListener(dl);
    }
    
    
    @Override
    public JComponent getComponent() {
        return this.textField;
    }

	@Override
	public Property<String> getTextProperty() {
		return doubleProperty;
	}

}
