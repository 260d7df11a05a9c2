/*
 * Displays a String property in a JLabel, updating the label text whenever the property changes.
 * The property is either created here, starting empty, or supplied by the caller.
 */
package com.zalvevio.api.clc.gui.binding;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LabelTextWidget extends AbstractWidget implements TextWidget {

    private final JLabel label;
    private final Property<String> textProperty;

    public static LabelTextWidget create(WidgetId id) {
        // The new property holds null at first, so the label starts blank.
        Property<String> stringProperty = new DefaultProperty<>("text", String.class);
        return new LabelTextWidget(id, stringProperty);
    }

    public static LabelTextWidget create(WidgetId id, Property<String> stringProperty) {
        return new LabelTextWidget(id, stringProperty);
    }

    private LabelTextWidget(WidgetId id, Property<String> stringProperty) {
        super(id);

        label = new JLabel();

        this.textProperty = stringProperty;
        registerComponent(label);

        label.setName(id.id);
        label.setToolTipText(id.description);

        ChangeListener propertyListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Reads the current property value rather than anything from the event.
                label.setText(stringProperty.getValue());}
        };

        // Sets the initial text before listening, so the label is correct even if the property
        // never changes.
        label.setText(stringProperty.getValue());
        this.textProperty.addChangeListener(propertyListener);
    }

    @Override
    public JComponent getComponent() {
        return label;
    }

    @Override
    public Property<String> getTextProperty() {
        return textProperty;
    }
}
