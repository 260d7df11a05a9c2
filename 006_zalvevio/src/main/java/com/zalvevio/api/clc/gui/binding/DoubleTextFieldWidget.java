/*
 * Edits a Double property through a text field. The field shows the property's value as text, and
 * a property change rewrites that text. Typing restarts a one-second timer, and when the timer
 * fires, updateDouble parses the trimmed text into the property. The instance-wide suppresEvents
 * flag keeps the parse's own property write from rewriting what the user typed. An optional
 * ActionListener is attached to the field's action events but plays no part in the binding.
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

    public static DoubleTextFieldWidget create(WidgetId wid, ActionListener listener)
    {
        // Starts the value at 0.0, so the field first shows 0.0.
        return new DoubleTextFieldWidget(wid, 
            new DefaultProperty<Double>("double", Double.class, 0.),
            listener
        );
    }
    
    private final JTextField textField;
    private final Property<Double> doubleProperty;
    private final AtomicBoolean suppresEvents = new AtomicBoolean(false);
            
    private DoubleTextFieldWidget(WidgetId wid, final Property<Double> doubleProperty, ActionListener actionListener)
    {
        super(wid);
        textField = new JTextField();
        this.doubleProperty = doubleProperty;
        registerComponent(textField);

        textField.setName(wid.id);
        textField.setToolTipText(wid.description);
        textField.setText(doubleProperty.getValue().toString());
        textField.setColumns(5);
        // Fixes the minimum size at the size preferred for five columns.
        textField.setMinimumSize(textField.getPreferredSize());
        textField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e)
            {
                // Selecting all text on focus lets a typed value replace the old one.
                textField.selectAll();
            }
        });
        
        if(actionListener != null) {
            textField.addActionListener(actionListener);
        }

        ChangeListener cl = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (suppresEvents.compareAndSet(false, true)) {
                    // This setText changes the document, which restarts the commit timer; the
                    // later parse of the same text yields an equal value.
                    textField.setText(doubleProperty.getValue().toString());
                    suppresEvents.set(false);
                }
            }
        };
        
        this.doubleProperty.addChangeListener(cl);
        
        // Every change to the document restarts this timer, so the value is committed
        // only once the text has stayed unchanged for a second.
        final Timer autoCommitTimer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                updateDouble();
            }});
        // Gives one commit per pause; without this, the timer would keep firing every second.
        autoCommitTimer.setRepeats(false); 
        
        DocumentListener dl = new DocumentListener()
        {
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                documentChanged();
            }
            
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                documentChanged();
            }
            
            @Override
            public void changedUpdate(DocumentEvent e)
            {
                documentChanged();
            }

            private void documentChanged()
            {
                autoCommitTimer.restart();
            }
        };
        
        textField.getDocument().addDocumentListener(dl);
    }

    private void updateDouble()
    {
        if (suppresEvents.compareAndSet(false, true))
        {
            try
            {
                // Surrounding spaces are trimmed, so " 2.5 " commits 2.5.
                this.doubleProperty.setValue(Double.valueOf(textField.getText().trim()));
            }
            catch (NumberFormatException e)
            {
                // Empty or unparsable text such as abc commits 0.0; the flag keeps the text as
                // typed instead of replacing it with 0.0.
                this.doubleProperty.setValue(0.);
            }
            suppresEvents.set(false);
        }
    }

    @Override
    public JComponent getComponent()
    {
        return textField;
    }

    @Override
    public Property<Double> getDoubleProperty()
    {
        return doubleProperty;
    }
}
