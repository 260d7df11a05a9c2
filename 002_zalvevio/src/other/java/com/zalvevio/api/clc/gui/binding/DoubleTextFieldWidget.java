/*
 * Edits a Double property through a JTextField. Typed text is parsed and committed to the property
 * one second after the last edit, and a value set on the property from elsewhere is written back
 * into the field. An AtomicBoolean shared by both directions keeps a commit from rewriting the
 * field under the user. An optional ActionListener also receives the field's Enter actions.
 */
package com.zalvevio.api.clc.gui.binding;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DoubleTextFieldWidget extends AbstractWidget implements DoubleWidget
{

    private final JTextField textField;
    private final Property<Double> doubleProperty;
    /**
     * Set while either direction is writing, so the change that write triggers on the other side
     * is skipped.
     */
    private final AtomicBoolean suppresEvents = new AtomicBoolean(false);


    public static DoubleTextFieldWidget create(WidgetId id,
                                            ActionListener actionListener) {
        // Starts at 0.0, so the field first shows "0.0".
        Property<Double> doubleProperty = new DefaultProperty<>("double", Double.class, 0.0);
        return new DoubleTextFieldWidget(id, doubleProperty, actionListener);
    }

    private DoubleTextFieldWidget(WidgetId id, Property<Double> doubleProperty, ActionListener actionListener) {
        super(id);

        textField = new JTextField();

        this.doubleProperty = doubleProperty;
        registerComponent(textField);

        textField.setName(id.id);
        textField.setToolTipText(id.description);

        textField.setText(doubleProperty.getValue().toString());
        textField.setColumns(5);
        // Five columns set the preferred width, which is also made the minimum so layouts do not
        // squeeze the field narrower.
        textField.setMinimumSize(textField.getPreferredSize());
        textField.addFocusListener(new FocusAdapter() {
                                    @Override
                                    public void focusGained(FocusEvent e) {
                                        // Selecting all on focus lets the user replace the whole
                                        // number by typing.
                                        textField.selectAll();
                                    }
                                });
        if (actionListener!=null) {
            textField.addActionListener(actionListener);
        }
        ChangeListener propertyListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Skipped while updateDouble is committing, so the parsed number does not
                // overwrite what the user typed. When it does run, the new text fires document
                // events, and one second later the same value is parsed back with no further
                // change event.
                if(suppresEvents.compareAndSet(false,true)) {
                    textField.setText(doubleProperty.getValue().toString());
                    suppresEvents.set(false);
                }
            }
        };
        this.doubleProperty.addChangeListener(propertyListener);

        //commit the typed value once editing has paused for a second
        final Timer autoCommitTimer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                updateDouble();
            }
        });
        // One shot only; each document change calls restart, so the commit runs once, one second
        // after the last edit.
        autoCommitTimer.setRepeats(false);
        DocumentListener documentListener = new DocumentListener() {
            public void removeUpdate(DocumentEvent evt) { documentChanged(); }
            public void insertUpdate(DocumentEvent evt) { documentChanged(); }
            public void changedUpdate(DocumentEvent evt) { documentChanged(); }
            private void documentChanged() {
                autoCommitTimer.restart();
            }
        };
        textField.getDocument().addDocumentListener(documentListener);
    }

    private void updateDouble(){
        if(suppresEvents.compareAndSet(false,true)) {
            try {
                // Surrounding spaces are trimmed, so " 2.5 " commits 2.5. Empty or unparsable text
                // such as "abc" commits 0.0 while the field keeps showing "abc", because the
                // suppression flag stops the property listener from rewriting it.
                String text = textField.getText().trim();
                doubleProperty.setValue(Double.valueOf(text));
            } catch (NumberFormatException ex) {
                //unparsable input falls back to zero
                doubleProperty.setValue(0.0);
            }
            suppresEvents.set(false);
        }
    }
    @Override
    public JComponent getComponent() {
        return textField;
    }

    @Override
    public Property<Double> getDoubleProperty() {
        return this.doubleProperty;
    }
}
