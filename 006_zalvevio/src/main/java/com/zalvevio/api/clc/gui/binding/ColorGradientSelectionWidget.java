/*
 * Binds a GradientChooser's live ColorGradientModel to the widget's selected-item property in both
 * directions. Any change to the live model stores a newly constructed ColorGradientModel built
 * from it in the property. Any property change copies the new value's state back into the live
 * model with setState. Both listeners share one AtomicBoolean, and compareAndSet lets only the
 * outermost update run, so the write each one causes in the other is dropped.
 */
package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.components.GradientChooser;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelAnyChangeListener;
import com.zalvevio.api.clc.editors.graphics.gradient.ColorGradientModelProperty;

import java.awt.Dimension;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorGradientSelectionWidget extends AbstractSelectionWidget<ColorGradientModel>
{
    public static ColorGradientSelectionWidget create(WidgetId wid, ColorGradientModel colorGradientModel)
    {
        return new ColorGradientSelectionWidget(wid, colorGradientModel);
    }

    private final GradientChooser gradientChooser;

    private ColorGradientSelectionWidget(WidgetId wid, final ColorGradientModel colorGradientModel)
    {
        super(wid, new ColorGradientModelProperty("selectedItem", colorGradientModel));
        final AtomicBoolean suppress = new AtomicBoolean(false);
        
        gradientChooser = new GradientChooser(colorGradientModel);
        Dimension minSize = gradientChooser.getPreferredSize();
        // The chooser may shrink to two thirds of its preferred width; for example, 301 pixels
        // becomes (int) 200.67, that is 200.
        minSize.width = (int)(minSize.width / 1.5);
        gradientChooser.setMinimumSize(minSize);
        registerComponent(gradientChooser);


        colorGradientModel.addListener(new GradientModelAnyChangeListener()
        {
            private void reval()
            {
                if (suppress.compareAndSet(false, true))
                {
                    // Building a new instance each time means the property never holds the
                    // chooser's own model object.
                    selectedItemProperty.setValue(new ColorGradientModel(colorGradientModel));
                    suppress.set(false);
                }
            }

            @Override
            protected void onAnyChange()
            {
                reval();
            }
        });
        selectedItemProperty.setValue(new ColorGradientModel(colorGradientModel));
        selectedItemProperty.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                if (suppress.compareAndSet(false, true))
                {
                    ColorGradientModel value = selectedItemProperty.getValue();
                    // A null property value is ignored, and the chooser keeps its current
                    // gradient.
                    if (value != null)
                    {
                        colorGradientModel.setState(value.getState());
                    }
                    suppress.set(false);
                }
            } 
        });
    }

    @Override
    public ColorGradientModelProperty getSelectedItemProperty()
    {
        // The constructor passes a ColorGradientModelProperty to super, and this cast relies on
        // that.
        return (ColorGradientModelProperty)super.getSelectedItemProperty();
    }

    @Override
    public JComponent getComponent()
    {
        return gradientChooser;
    }
}
