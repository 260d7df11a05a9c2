/*
 * Binds a ColorPickerLabel to a Color selection property in both directions. One binding object
 * listens to both sides. A colour picked in the label is written to the property, and a value set
 * on the property is shown in the label, with a flag stopping each write from bouncing back.
 */
package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.free.gui.components.ColorPickerLabel;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;

public class ColorSelectionWidget extends AbstractSelectionWidget<Color> {

    private final ColorPickerLabel colorPicker;

    public static ColorSelectionWidget create(WidgetId id, String text) {
        // New widgets start at black, and the property is seeded with that colour in the
        // constructor.
        ColorPickerLabel colorPickerLabel = new ColorPickerLabel(Color.BLACK, text);
        return new ColorSelectionWidget(id, colorPickerLabel);
    }

    private ColorSelectionWidget(WidgetId id,
                          final ColorPickerLabel colorPicker) {
        super(id, Color.class);

        this.colorPicker = colorPicker;
        registerComponent(colorPicker);

        ActionBinding cmd = new ActionBinding() {

            // One flag per widget, set while either direction is writing, so the listener the
            // write triggers returns at once.
            private boolean suppressEvents = false;

            @Override
            public void unbind() {
                // This binding cannot be detached: unbind throws UnsupportedOperationException.
                throw new UnsupportedOperationException();
            }

            @Override
            public void stateChanged(ChangeEvent e) {
                if (suppressEvents) {
                    return;
                }

                suppressEvents = true;
                colorPicker.setColor(selectedItemProperty.getValue());
                suppressEvents = false;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if (suppressEvents) {
                    return;
                }

                suppressEvents = true;
                selectedItemProperty.setValue(colorPicker.getColor());
                suppressEvents = false;
            }
        };

        // Seeded before the listeners are registered, so this first write notifies neither side.
        selectedItemProperty.setValue(colorPicker.getColor());
        selectedItemProperty.addChangeListener(cmd);
        colorPicker.addActionListener(cmd);
    }

    @Override
    public JComponent getComponent() {
        return colorPicker;
    }
}
