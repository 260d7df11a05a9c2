package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.MapperTools;
import com.zalvevio.api.clc.gui.wizard.WidgetChangedCallback;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.free.actions.framework.ClcAction;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A <code>WizardWidget</code> for supplying values for a bound <code>ParameterKey</code>. The widget provides a
 * <code>TextFieldWizardWidget</code> and a <code>PickListWizardWidget</code> sharing the same
 * key. The options in the list is supplied by a <code>Source</code>, allowing the options list to be
 * updated later on. There is no mapper from the option to the string value, so only strings can be used as
 * option values.
 */
final class TextFieldAndPickListWizardWidget extends AbstractKeyWizardWidget<String, Key<String>> {

    private final WidgetChangedCallback callback;
    private final TextFieldWizardWidget textFieldWidget;
    private final PickListWizardWidget<String> pickListWidget;
    private final JPanel component;
    private boolean pickListOptionsAvailable = true;
    /**
     * The inner widget whose change is being reported. It is non-null only while the outer
     * callback runs, and updateParameters uses it to choose which inner widget writes the key.
     */
    private WizardWidget prevChangedWidget = null;


    public TextFieldAndPickListWizardWidget(final WizardState wizardState, final StringKey key, final Source<? extends Collection<String>> available) {
        // wizardState must also implement WidgetChangedCallback, or this cast throws
        // ClassCastException.
        this(wizardState, key, available, (WidgetChangedCallback) wizardState);
    }

    public TextFieldAndPickListWizardWidget(final WizardState wizardState, final StringKey key, final Source<? extends Collection<String>> available, final WidgetChangedCallback callback) {
        super(wizardState, key);
        this.callback = callback;
        // Both inner widgets share the key and report to widgetChanged here rather than to the
        // wizard directly.
        textFieldWidget = new TextFieldWizardWidget(wizardState, key, this::widgetChanged);
        pickListWidget = new PickListWizardWidget<>(wizardState, key, available, MapperTools.idMapper(), this::widgetChanged);
        component = new JPanel(new GridBagLayout()) {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getMinimumSize() {
                // The minimum size equals the preferred size, so the layout never squeezes the
                // panel below it.
                return getPreferredSize();
            }
        };

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        // The text field takes all extra space. The select label keeps its natural width because
        // its weightx is 0.
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        component.add(textFieldWidget.getDisplayWidget(),gbc);

        gbc.gridx++;
        gbc.weightx = 0;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.insets= new Insets(0, 2, 0, 0);
        component.add(pickListWidget.getField().getSelectLabel(),gbc);

        // The select action can be enabled again from elsewhere. While no options are available,
        // this listener switches it straight back off.
        pickListWidget.getField().getSelectAction().addEnableListner(new ClcAction.EnableListener() {
            @Override
            public void enabled(final boolean enabled) {
                if(enabled && !pickListOptionsAvailable){
                    // Do not allow enablement of pick list button if no values are available for the alternative input method
                    pickListWidget.getField().getSelectAction().setEnabled(false);
                }
            }
        });
    }

    public void setPickListOptionsAvailable(final boolean isAvailable) {
        pickListOptionsAvailable = isAvailable;
        pickListWidget.getField().getSelectAction().setEnabled(isAvailable);
    }

    private void widgetChanged(final WizardWidget source) {
        // Changes raised while the callback is running are dropped, for example the other widget
        // refreshing in updateParameters. Only the originating widget is recorded, and it is
        // reported once.
        if(prevChangedWidget == null){
            // If not known, update updateParameters() action will be determined from this widget
            prevChangedWidget = source;

            callback.widgetChanged(TextFieldAndPickListWizardWidget.this);

            // Reset once the callback has been handled
            prevChangedWidget = null;
        }
    }


    @Override
    public void addTo(final WizardWidgetContainer wizardWidgetContainer) {

        /* Captures the modifier the text field widget would be added with, so the combined component
         *  is laid out the same way (e.g. vertically expanded for text areas).
         */
        AtomicReference<WizardWidgetContainer.Modifier> textFieldModifier = new AtomicReference<>(null);
        // This container only records the modifier. The text field's component is not added to it,
        // because it already sits in the combined panel. If the text field adds nothing, the
        // modifier stays null.
        textFieldWidget.addTo(new WizardWidgetContainer() {
            public void increaseIndent() {
            }

            public void decreaseIndent() {

            }

            public void addUnrelated() {
            }

            @Override
            public void addLabeled(final String labelText, final JComponent componentToAdd, final Modifier modifier) {
                textFieldModifier.set(modifier);
            }

            @Override
            public void add(final JComponent comp, final Modifier modifier) {
                textFieldModifier.set(modifier);
            }
        });

        wizardWidgetContainer.addLabeled(key.getShortDescription(), component, textFieldModifier.get());
    }

    @Override
    public void updateWidget() {
        textFieldWidget.updateWidget();
        // The pick list must not write the key here, so its selection never replaces values taken
        // from the text field.
        pickListWidget.updateWidgetDontUpdateKey();
        component.setEnabled(state.isEnabled());
    }

    @Override
    public void updateParameters(final WizardErrorHandler errorHandler) {
        // The widget that changed writes the key, and the other is refreshed from it. Outside a
        // callback prevChangedWidget is null, so neither branch runs and the key is unchanged.
        if(prevChangedWidget==textFieldWidget){
            textFieldWidget.updateParameters(errorHandler);
            pickListWidget.updateWidgetDontUpdateKey();
        }
        if(prevChangedWidget==pickListWidget){
            pickListWidget.updateParameters(errorHandler);
            textFieldWidget.updateWidget();
        }

    }

    TextFieldWizardWidget getTextFieldWidget() {
        return textFieldWidget;
    }

    PickListWizardWidget<String> getPickListWidget() {
        return pickListWidget;
    }
}
