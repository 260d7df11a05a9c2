/*
 * Lets the user pick a colour gradient and keeps a selection property in step with the
 * GradientChooser's live ColorGradientModel in both directions. The factories build or accept a
 * model, and the constructor hands it to the chooser. A model listener pushes every model change
 * into selectedItemProperty as a new ColorGradientModel built from the live one. A property
 * listener pushes the state of a new property value back into the live model. Both listeners share
 * one AtomicBoolean, so a change travelling one way is not echoed back the other way.
 */
package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.components.GradientChooser;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelListener;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;

import java.awt.Dimension;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorGradientSelectionWidget extends AbstractSelectionWidget<ColorGradientModel> {

    private final GradientChooser gradientChooser;

    /**
     * Offers every gradient known to ColorGradientManager and leaves the selection, start and end
     * at the model's own initial values.
     */
    public static ColorGradientSelectionWidget create(WidgetId id, String allStrings, String bounds) {
        ColorGradient[] gradients = ColorGradientManager.getGradients();
        ColorGradientModel colorGradientModel =
                new ColorGradientModel(gradients, allStrings, bounds);
        return new ColorGradientSelectionWidget(id, colorGradientModel);
    }

    /**
     * Builds the model from the given gradients and then applies the selected index, start and end
     * before the widget exists, so the first property value already reflects them.
     */
    public static ColorGradientSelectionWidget create(WidgetId id,
                                                      String allStrings,
                                                      String bounds,
                                                      ColorGradient[] gradients,
                                                      int selectedGradient,
                                                      float start,
                                                      float end) {
        ColorGradientModel colorGradientModel =
                new ColorGradientModel(gradients, allStrings, bounds);
        colorGradientModel.setSelected(selectedGradient);
        colorGradientModel.setStart(start);
        colorGradientModel.setEnd(end);
        return new ColorGradientSelectionWidget(id, colorGradientModel);
    }

    public static ColorGradientSelectionWidget create(WidgetId id, ColorGradientModel colorGradientModel) {
        return new ColorGradientSelectionWidget(id, colorGradientModel);
    }

    private ColorGradientSelectionWidget(WidgetId id,
                                         final ColorGradientModel colorGradientModel) {
        super(id, ColorGradientModel.class);
        // Guards both listeners below: the first to claim it with compareAndSet does its update,
        // and the listener the update triggers finds it set and returns.
        final AtomicBoolean suppres = new AtomicBoolean(false);
        gradientChooser = new GradientChooser(colorGradientModel);
        Dimension pref = gradientChooser.getPreferredSize();
        // Shrinks only the preferred width to two-thirds for the minimum size, for example 300
        // becomes 200, while the height is kept.
        pref.width = (int) (1.0 * pref.width / 1.5);
        gradientChooser.setMinimumSize(pref);
        registerComponent(gradientChooser);
        //add a listener
        colorGradientModel.addListener(new GradientModelListener() {
            // Every model notification, including changeStarting and changeEnding, republishes the
            // whole model state rather than the one part that changed.
            private void reval(){
                //update internal
                if(suppres.compareAndSet(false,true)) {
                    // The property gets a fresh model object built from the live one, not the live
                    // model itself, so a property value does not hold the object the chooser
                    // edits.
                    selectedItemProperty.setValue(new ColorGradientModel(colorGradientModel));
                    suppres.set(false);
                }

            }
            @Override
            public void stringsChanged() {
                reval();
            }

            @Override
            public void limitChanged() {
                reval();
            }

            @Override
            public void gradientChanged() {
                reval();
            }

            @Override
            public void changeStarting() {
                reval();
            }

            @Override
            public void changeEnding() {
                reval();
            }
        });
        // Seeds the property after the model listener is attached but before the property listener
        // exists, so this first value is not pushed back into the model.
        selectedItemProperty.setValue(new ColorGradientModel(colorGradientModel));
        // Applies values set on the property from outside to the chooser's model; a null value is
        // ignored and the chooser keeps its current state.
        selectedItemProperty.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                //update visible
                if(suppres.compareAndSet(false,true)) {
                    ColorGradientModel value = selectedItemProperty.getValue();
                    if (value != null) {
                        colorGradientModel.setState(value.getState());
                    }
                    suppres.set(false);
                }
            }
        });
    }


    @Override
    public JComponent getComponent() {
        return gradientChooser;
    }

}
