/*
 * A widget pairing a checkbox with another property-providing widget, exposing both as one
 * `OptionalValue`: the checkbox state as the enabled flag plus the other widget's value. The
 * checkbox shows or hides the other widget. Three listeners keep the checkbox, the other property
 * and the combined selected-item property in step. A shared flag lets only one of them act per
 * chain of changes.
 */
package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.util.OptionalValue;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.gradient.OptionalColorGradientModelProperty;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Couples a checkbox instance with another widget.
 */
public class CheckBoxAndAnotherWidget<T> extends
        AbstractSelectionWidget<OptionalValue<T>> {

    private final JPanel panel;
    private final Property<T> otherProperty;

    public static <I extends Object> CheckBoxAndAnotherWidget<I> create(
    		WidgetId wid,
    		boolean startsVisible,
    		PropertyProviderWidget<I> otherSelectionWidget) {

        // The `Class` token is taken from a sample `OptionalValue` built from the other widget's
        // current value, since a generic class literal cannot be written.
        @SuppressWarnings("unchecked")
		Class<OptionalValue<I>> clazz = (Class<OptionalValue<I>>) OptionalValue.of(
        		false,
    			otherSelectionWidget.getProperty().getValue()).getClass();
        Property<OptionalValue<I>> selectedItemProperty =
        	new DefaultProperty<OptionalValue<I>>(PROPERTY_NAME, clazz);
        return new CheckBoxAndAnotherWidget<I>(
        		wid,
        		selectedItemProperty,
        		startsVisible,
        		otherSelectionWidget);
    }

    public static CheckBoxAndAnotherWidget<ColorGradientModel> createWithColorGradient(
    		WidgetId wid,
    		boolean startsVisible,
    		PropertyProviderWidget<ColorGradientModel> otherSelectionWidget) {

    	// The colour-gradient variant uses a dedicated property class for the selected item
    	// instead of a `DefaultProperty`.
    	OptionalColorGradientModelProperty selectedItemProperty =
        	new OptionalColorGradientModelProperty(PROPERTY_NAME);
        return new CheckBoxAndAnotherWidget<ColorGradientModel>(
        		wid,
        		selectedItemProperty,
        		startsVisible,
        		otherSelectionWidget);
    }

    /**
     * @param selectedItemProperty The primary property having an optional value of T
     */
    public CheckBoxAndAnotherWidget(
    		WidgetId wid,
    		Property<OptionalValue<T>> selectedItemProperty,
    		boolean startsVisible,
    		final PropertyProviderWidget<T> otherSelectionWidget) {
        super(wid, selectedItemProperty);

        final AtomicBoolean suppress = new AtomicBoolean(false);
        // Held true for the whole constructor, so the setup writes below do not trigger the sync
        // listeners; it is released only at the end.
        suppress.set(true);
        otherProperty = otherSelectionWidget.getProperty();
        final JCheckBox checkBox = new JCheckBox();
        final JComponent otherComponent = otherSelectionWidget.getComponent();

        // Enablement is forwarded directly and not gated by the flag, so the checkbox and the
        // other widget follow the widget's enabled property.
        enabledProperty.addChangeListener(e -> {
            checkBox.setEnabled(enabledProperty.getValue());
            otherSelectionWidget.getEnabledProperty().setValue(enabledProperty.getValue());
        });

        checkBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // `compareAndSet` lets the handler run only when no other sync is in progress. The
                // writes it makes then reach the other listeners while the flag is set, so they do
                // nothing.
                if (suppress.compareAndSet(false, true)) {
                    otherSelectionWidget.getVisibleProperty().setValue(checkBox.isSelected());
                    getSelectedItemProperty().setValue(OptionalValue.of(checkBox.isSelected(), otherProperty.getValue()));
                    suppress.set(false);
                }
            }
        });

        otherProperty.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                if (suppress.compareAndSet(false, true)) {
                    T otherValue = otherProperty.getValue();
                    // A null value from the other widget is ignored; otherwise the current enabled
                    // flag is kept and only the value is replaced.
                    if (otherValue != null) {
                        OptionalValue<T> thisValue = getSelectedItemProperty().getValue();
                        getSelectedItemProperty().setValue(OptionalValue.of(thisValue.isEnabled(), otherValue));
                    }
                    suppress.set(false);
                }
            }
        });

        getSelectedItemProperty().addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                if (suppress.compareAndSet(false, true)) {

                    OptionalValue<T> value = getSelectedItemProperty().getValue();
                    // Only a non-null `OptionalValue` with a non-null inner value is pushed out to
                    // the checkbox, the other widget's visibility and the other property.
                    if(value != null && value.getValue() != null){
                    	//FIXME: This is may not always be correct: We should only update the state gui representation state
                    	//based on the OptionalValue.isEnabled iff we want that kind of behavior:
                   		//Re-consider!
                        checkBox.setSelected(value.isEnabled());
                        otherSelectionWidget.getVisibleProperty().setValue(value.isEnabled());
                        otherProperty.setValue(value.getValue());
                    }
                    suppress.set(false);
                }
            }
        });

        // Initial checkbox state and the other widget's visibility both come from `startsVisible`.
        checkBox.setSelected(startsVisible);
        otherSelectionWidget.getVisibleProperty().setValue(startsVisible);

        this.panel = new JPanel(new GridBagLayout());
        panel.add(checkBox);
        panel.add(otherComponent);

        registerComponent(panel);

        // Seeds the combined value from `startsVisible` and the other widget's current value while
        // the flag still suppresses echoing.
        getSelectedItemProperty().setValue(new OptionalValue<T>(startsVisible, otherProperty.getValue()));
        suppress.set(false);
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }
}
