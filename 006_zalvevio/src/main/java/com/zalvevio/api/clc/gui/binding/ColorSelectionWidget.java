/*
 * Shows a ColorPickerLabel in a panel and keeps its color in step with the widget's Color-typed
 * selected-item property. One ActionBinding carries both directions: property changes set the
 * picker's color, and picker actions write the picker's color into the property. A shared flag
 * guards each direction, so the callback that the other direction triggers returns early.
 */
package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.free.gui.components.ColorPickerLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

public class ColorSelectionWidget extends AbstractSelectionWidget<Color>
{

    public static ColorSelectionWidget create(WidgetId wid, String makeColorChoiceString)
    {
        return new ColorSelectionWidget(wid,
            ColorPickerLabel.create(Color.BLACK, makeColorChoiceString, null, false));
    }

    private final JPanel panel;

    private ColorSelectionWidget(WidgetId wid, final ColorPickerLabel colorPicker)
    {
        super(wid, Color.class);
        // Forwards every change of the widget's enabled property to the picker.
        enabledProperty.addChangeListener(
            e -> colorPicker.setEnabled(enabledProperty.getValue())
        );
        panel = new JPanel(new BorderLayout());
        // A 4-pixel strut on the leading edge offsets the picker from the start of the panel.
        panel.add(Box.createHorizontalStrut(4), BorderLayout.BEFORE_LINE_BEGINS);
        panel.add(colorPicker, BorderLayout.CENTER);
        registerComponent(panel);
        ActionBinding binding = new ActionBinding()
        {
            private boolean suppressEvents = false;

            @Override
            public void unbind()
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public void stateChanged(ChangeEvent e)
            {
                if (suppressEvents) return;
                suppressEvents = true;
                colorPicker.setColor(ColorSelectionWidget.this.selectedItemProperty.getValue());
                suppressEvents = false;
            }

            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (suppressEvents) return;
                suppressEvents = true;
                ColorSelectionWidget.this.selectedItemProperty.setValue(colorPicker.getColor());
                suppressEvents = false;
            }
        };
        // Seeds the property from the picker before either listener is attached, so this write
        // reaches neither direction of the binding.
        selectedItemProperty.setValue(colorPicker.getColor());
        selectedItemProperty.addChangeListener(binding);
        colorPicker.addActionListener(binding);
    }

    @Override
    public JComponent getComponent()
    {
        return panel;
    }

}
