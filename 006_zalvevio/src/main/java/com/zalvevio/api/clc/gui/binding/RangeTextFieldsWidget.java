/*
 * Edits a numeric range in one or two text fields bound to a DoubleDouble property, with d1 as the
 * minimum and d2 as the maximum. Each edit restarts a one-second timer, and when it fires
 * updateDouble checks both fields, marks any unparsable one red and writes the property only if
 * both are valid. Property changes flow back by rewriting both fields. The shared suppressEvents
 * flag lets each direction skip the other while it runs, so neither loops into the other.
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
     * Every factory starts from this range, 0.0 to 1000.0, so the fields first show "0.0" and
     * "1000.0".
     */
    private static final double DEFAULT_MAXIMUM = 1000.0;
    private static final double DEFAULT_MINIMUM = 0.0;

    public static RangeTextFieldsWidget create(WidgetId wid, ActionListener actionListener) {
        return new RangeTextFieldsWidget(wid, new DefaultProperty<>("doubleDouble", DoubleDouble.class, new DoubleDouble(DEFAULT_MINIMUM, DEFAULT_MAXIMUM)) , actionListener, TextFieldsToShow.BOTH);
    }

    /**
     * The max field is left out of the panel but still holds "1000.0" and is still parsed on each
     * commit, so the committed range keeps d2 at 1000.0 unless the property is changed elsewhere.
     */
    public static RangeTextFieldsWidget createWithOnlyMinField(WidgetId wid, ActionListener actionListener) {
        return new RangeTextFieldsWidget(wid, new DefaultProperty<>("doubleDouble", DoubleDouble.class, new DoubleDouble(DEFAULT_MINIMUM, DEFAULT_MAXIMUM)) , actionListener, TextFieldsToShow.MIN_ONLY);
    }

    /**
     * Mirrors the min-only case: the hidden min field keeps "0.0" and is parsed on each commit, so
     * d1 stays 0.0.
     */
    public static RangeTextFieldsWidget createWithOnlyMaxField(WidgetId wid, ActionListener actionListener) {
        return new RangeTextFieldsWidget(wid, new DefaultProperty<>("doubleDouble", DoubleDouble.class, new DoubleDouble(DEFAULT_MINIMUM, DEFAULT_MAXIMUM)) , actionListener, TextFieldsToShow.MAX_ONLY);
    }

    private enum TextFieldsToShow {
        BOTH,
        MAX_ONLY,
        MIN_ONLY
    }

    private final JTextField textField1;
    private final JTextField textField2;
    private final JPanel panel;
    private final Property<DoubleDouble> doubleDoubleProperty;
    /**
     * Held by whichever sync direction is running; the other direction's compareAndSet then fails
     * and it returns instead of writing back.
     */
    private final AtomicBoolean suppressEvents = new AtomicBoolean(false);

    /**
     * Taken before any red marking, so valid fields can be put back to the look-and-feel colour.
     */
    private final Color defaultColor;

    private static final int MARGIN = 2;


    private RangeTextFieldsWidget(WidgetId wid, Property<DoubleDouble> doubleDoubleProperty, final ActionListener actionListener, TextFieldsToShow textFieldsToShow) {
        super(wid);
        this.textField1 = new JTextField();
        this.textField2 = new JTextField();
        this.defaultColor = textField1.getForeground();
        this.panel = new JPanel();
        this.panel.setBorder(BorderFactory.createEmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN));
        this.panel.setLayout(new BoxLayout(this.panel, BoxLayout.X_AXIS));
        // Both fields follow the enabled state, including one that was left out of the panel.
        super.enabledProperty.addChangeListener(e -> {
            textField1.setEnabled(enabledProperty.getValue());
            textField2.setEnabled(enabledProperty.getValue());
        });
        this.doubleDoubleProperty = doubleDoubleProperty;
        registerComponent(panel);
        panel.setName(wid.id);
        if (textFieldsToShow == TextFieldsToShow.BOTH) {
            panel.add(textField1);
            JLabel dash = new JLabel("-");
            dash.setToolTipText(wid.description);
            panel.add(dash);
            panel.add(textField2);
        } else if (textFieldsToShow == TextFieldsToShow.MIN_ONLY) {
            panel.add(textField1);
        } else {
            panel.add(textField2);
        }

        textField1.setToolTipText("Mininum value");
        textField2.setToolTipText("Maximum value");
        // String concatenation gives Java's double form, so 0.0 shows as "0.0", not "0".
        textField1.setText("" + doubleDoubleProperty.getValue().d1);
        textField2.setText("" + doubleDoubleProperty.getValue().d2);
        textField1.setColumns(5);
        textField2.setColumns(5);
        textField1.setMinimumSize(textField1.getPreferredSize());
        textField2.setMinimumSize(textField2.getPreferredSize());
        textField1.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(final FocusEvent e) {
                textField1.selectAll();
            }
        });
        // Enter calls actionListener directly and does not commit; within a second of typing, the
        // property may still hold the previous range when the listener runs.
        if (actionListener != null) {
            textField1.addActionListener(actionListener);
        }
        textField2.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(final FocusEvent e) {
                textField2.selectAll();
            }
        });
        if (actionListener != null) {
            textField2.addActionListener(actionListener);
        }

        final ChangeListener cl = new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                // Fails while updateDouble holds the flag, so a commit never rewrites the text
                // being typed. The two setText calls raise document events, which restart the
                // timer, so the same text is committed again a second later.
                if (suppressEvents.compareAndSet(false, true)) {
                    textField1.setText("" + doubleDoubleProperty.getValue().d1);
                    textField2.setText("" + doubleDoubleProperty.getValue().d2);
                    suppressEvents.set(false);
                }
            }
        };
        this.doubleDoubleProperty.addChangeListener(cl);

        // Debounces commits: each edit restarts the countdown and repeats are off, so typing "2"
        // then "5" 300 ms apart commits "25" once, about one second after the "5".
        final Timer autoCommitTimer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                updateDouble();
            }
        });
        autoCommitTimer.setRepeats(false);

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
                autoCommitTimer.restart();
            }
        };
        textField1.getDocument().addDocumentListener(dl);
        textField2.getDocument().addDocumentListener(dl);
    }



    private void updateDouble() {
        // Returns without committing if the property listener is mid-update.
        if (suppressEvents.compareAndSet(false, true)) {
            boolean success = true;
            // Both fields are checked on their own, so each gets its colour set even when the
            // other fails.
            if (!StringTools.JAVA_DOUBLE_PATTERN.matcher(textField1.getText().trim()).matches()) {
                textField1.setForeground(Color.RED);
                success = false;
            } else {
                textField1.setForeground(defaultColor);
            }
            if (!StringTools.JAVA_DOUBLE_PATTERN.matcher(textField2.getText().trim()).matches()) {
                textField2.setForeground(Color.RED);
                success = false;
            } else {
                textField2.setForeground(defaultColor);
            }
            // The flag is still held here, so the property listener cannot rewrite the fields with
            // their parsed form; typed "5" stays "5" instead of becoming "5.0".
            if (success) {
                doubleDoubleProperty.setValue( new DoubleDouble(Double.valueOf(textField1.getText().trim()),
                                                Double.valueOf(textField2.getText().trim())) );
                textField1.setForeground(defaultColor);
                textField2.setForeground(defaultColor);
            }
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
}
