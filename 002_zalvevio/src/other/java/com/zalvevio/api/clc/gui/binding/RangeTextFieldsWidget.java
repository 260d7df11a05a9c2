/*
 * Edits a DoubleDouble range with up to two text fields, the first showing d1 and the second d2,
 * kept in step with the range property both ways. Property changes are written into the fields.
 * Typing restarts a one-second single-shot timer, and when it fires updateDouble checks both
 * fields: any field that does not match the double pattern turns red and the property is left
 * unchanged, otherwise both values are written to the property. The suppressEvents flag keeps the
 * property listener from rewriting the text while updateDouble is setting the property.
 */
package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.util.StringTools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RangeTextFieldsWidget extends AbstractWidget implements RangeWidget {

    /**
     * The factories start every range at 0 to 1000, shown in the fields as "0.0" and "1000.0".
     */
    private static final double DEFAULT_MAXIMUM = 1000;
    private static final double DEFAULT_MINIMUM = 0;

    private final JTextField textField1;
    private final JTextField textField2;

    private final JPanel panel;

    private final Property<DoubleDouble> doubleDoubleProperty;
    /**
     * Set while one side writes to the other. A listener that fails compareAndSet returns without
     * doing anything, so the commit and the property listener never run inside each other.
     */
    private final AtomicBoolean suppressEvents = new AtomicBoolean(false);

    /**
     * Captured before any field can be marked red, so a field can be set back to its normal colour
     * once it is valid.
     */
    private final Color defaultColor;
    private static final int MARGIN = 2;

    /**
     * The three factories differ only in which fields are shown, and each creates its own
     * property.
     */
    public static RangeTextFieldsWidget create(WidgetId widgetId, ActionListener range1ActionListener) {
        return new RangeTextFieldsWidget(widgetId, new DefaultProperty<>("doubleDouble", DoubleDouble.class, new DoubleDouble(DEFAULT_MINIMUM, DEFAULT_MAXIMUM)), range1ActionListener, TextFieldsToShow.BOTH);
    }

    public static RangeTextFieldsWidget createWithOnlyMinField(WidgetId widgetId, ActionListener range1ActionListener) {
        return new RangeTextFieldsWidget(widgetId, new DefaultProperty<>("doubleDouble", DoubleDouble.class, new DoubleDouble(DEFAULT_MINIMUM, DEFAULT_MAXIMUM)), range1ActionListener, TextFieldsToShow.MIN_ONLY);
    }


    public static RangeTextFieldsWidget createWithOnlyMaxField(WidgetId widgetId, ActionListener range1ActionListener) {
        return new RangeTextFieldsWidget(widgetId, new DefaultProperty<>("doubleDouble", DoubleDouble.class, new DoubleDouble(DEFAULT_MINIMUM, DEFAULT_MAXIMUM)), range1ActionListener, TextFieldsToShow.MAX_ONLY);
    }

    private RangeTextFieldsWidget(final WidgetId widgetId, final Property<DoubleDouble> doubleDoubleProperty,
                                  final ActionListener range1ActionListener, final TextFieldsToShow textFieldsToShow) {
        super(widgetId);
        textField1 = new JTextField();
        textField2 = new JTextField();

        defaultColor = textField1.getForeground();

        panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN));
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        this.doubleDoubleProperty = doubleDoubleProperty;

        registerComponent(panel);
        panel.setName(widgetId.id);

        // MIN_ONLY shows just the first field, and every other value except BOTH shows just the
        // second. The dash label appears only with BOTH, and a hidden field is still read and
        // checked on each commit.
        if (textFieldsToShow == TextFieldsToShow.BOTH) {
            panel.add(textField1);
            final JLabel label = new JLabel("-");
            label.setToolTipText(widgetId.description);
            panel.add(label);
            panel.add(textField2);
        } else if (textFieldsToShow == TextFieldsToShow.MIN_ONLY) {
            panel.add(textField1);
        } else {
            panel.add(textField2);
        }


        textField1.setToolTipText("Mininum value");
        textField2.setToolTipText("Maximum value");

        textField1.setText("" + doubleDoubleProperty.getValue().d1);
        textField2.setText("" + doubleDoubleProperty.getValue().d2);
        textField1.setColumns(5);
        textField2.setColumns(5);

        // With a minimum size equal to the 5-column preferred size, BoxLayout keeps each field at
        // least that wide.
        textField1.setMinimumSize(textField1.getPreferredSize());
        textField2.setMinimumSize(textField2.getPreferredSize());

        textField1.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                textField1.selectAll();
            }
        });

        // Enter runs this listener at once, while the typed text reaches the property only when
        // the timer fires.
        if (range1ActionListener != null) {
            textField1.addActionListener(range1ActionListener);
        }

        textField2.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                textField2.selectAll();
            }
        });

        if (range1ActionListener != null) {
            textField2.addActionListener(range1ActionListener);
        }

        final ChangeListener propertyListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // While updateDouble is writing the property, this listener finds the flag set and
                // returns. Without that, typing "5" would be rewritten as "5.0" during its own
                // commit.
                if (suppressEvents.compareAndSet(false, true)) {
                    textField1.setText("" + doubleDoubleProperty.getValue().d1);
                    textField2.setText("" + doubleDoubleProperty.getValue().d2);
                    suppressEvents.set(false);
                }
            }
        };

        doubleDoubleProperty.addChangeListener(propertyListener);

        // Each document change restarts this single-shot timer, so typing "1" and then "2" within
        // a second commits once, a second after the last keystroke. javax.swing.Timer runs the
        // action on the event dispatch thread.
        final Timer autoCommitTimer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateDouble();
            }
        });

        autoCommitTimer.setRepeats(false);

        final DocumentListener documentListener = new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                documentChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                documentChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                documentChanged();
            }

            private void documentChanged(){
                autoCommitTimer.restart();
            }
        };

        textField1.getDocument().addDocumentListener(documentListener );
        textField2.getDocument().addDocumentListener(documentListener );

    }



    private void updateDouble(){
        // Skips the commit while the property listener is writing text into the fields.
        if(suppressEvents.compareAndSet(false,true)) {
            boolean ok = true;

            // Both fields are checked before anything is written, so one bad field blocks the
            // whole commit. Example: "12x" in the first field turns it red and leaves the property
            // unchanged, even if the second field is valid.
            if (!StringTools.JAVA_DOUBLE_PATTERN.matcher(textField1.getText().trim()).matches()) {
                textField1.setForeground(Color.RED);
                ok = false;
            } else {
                textField1.setForeground(defaultColor);
            }

            if (!StringTools.JAVA_DOUBLE_PATTERN.matcher(textField2.getText().trim()).matches()) {
                textField2.setForeground(Color.RED);
                ok = false;
            } else {
                textField2.setForeground(defaultColor);
            }

            if(ok) {

                // Runs only after both texts have matched the pattern, and sets d1 and d2 together
                // in one DoubleDouble.
                doubleDoubleProperty.setValue(new DoubleDouble(Double.valueOf(textField1.getText().trim()), Double.valueOf(textField2.getText().trim())));
                textField1.setForeground(defaultColor);
                textField2.setForeground(defaultColor);
            }
            // Cleared only after setValue returns, so the change listeners that setValue notifies
            // run while the flag is still set.
            suppressEvents.set(false);

        }
    }



    @Override
    public JComponent getComponent() {
        return panel;
    }


    @Override
    public Property<DoubleDouble> getRangeProperty() {
        return doubleDoubleProperty;
    }

    private static enum TextFieldsToShow {
        BOTH,
        MAX_ONLY,
        MIN_ONLY;
    }

}
