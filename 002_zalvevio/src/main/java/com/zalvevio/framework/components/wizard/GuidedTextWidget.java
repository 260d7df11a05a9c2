/*
 * Edits a GuidedStringKey through a guided text input whose suggestion guides come from the key.
 * Each document change tells the wizard state that the widget changed. updateWidget shows the
 * key's first value and the wizard's enabled state. updateParameters validates the text while
 * enabled, then stores it (empty as null) and checks multiplicity.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKey;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.free.algorithm.wizard.InputError;
import com.zalvevio.api.free.framework.searching.SearchGuide;
import com.zalvevio.api.free.gui.GuidedTextInputComponent;

import java.awt.Component;
import java.util.List;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Wizard widget for {@link com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKey GuidedStringKey} parameters.
 */
final class GuidedTextWidget extends KeyWidget<String, GuidedStringKey>
{
    // === Fields ==================================================================================
    private GuidedTextInputComponent textInput;

    // === Constructors ============================================================================

    /**
     * Creates a widget for the specified key in the specified state.
     * @param state The wizard state to create the widget for.
     * @param key The key to create a widget for.
     */
    @SuppressWarnings("serial")
    GuidedTextWidget(WizardState state, GuidedStringKey key)
    {
        super(state, key);
        // An anonymous subclass lets the component fetch the guides from the key whenever it asks
        // for them.
        this.textInput = new GuidedTextInputComponent("", false)
        {
            private static final long serialVersionUID = 1L;

            @Override
            protected List<SearchGuide> getGuides()
            {
                return key.getGuides();
            }
        };

        this.textInput.setToolTipText(StringTools.getTooltipText(key.getLongDescription()));

        // Inserts, removals and attribute changes all notify the wizard state, so it can react to
        // each keystroke.
        this.textInput.addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                notifyChanged();
            }

            public void removeUpdate(DocumentEvent e)
            {
                notifyChanged();
            }

            public void changedUpdate(DocumentEvent e)
            {
                notifyChanged();
            }

            private void notifyChanged()
            {
                state.widgetChanged(GuidedTextWidget.this);
            }
        });
        this.textInput.setName(key.getUniqueKey());
    }

    // === super methods ===========================================================================

    public void addTo(WizardWidgetContainer container)
    {
        container.addLabeled(key.getShortDescription(), this.textInput, WizardWidgetContainer.Modifier.HORZ_EXPAND);
    }

    public void updateWidget()
    {
        // Only the first stored value is shown; an empty list gives null.
        this.textInput.setText(firstValue(this.key.getAll()));
        this.textInput.setEnabled(this.state.isEnabled());
    }

    public void updateParameters(WizardErrorHandler handler)
    {
        String text = this.textInput.getText();
        // Validation runs only while enabled; a disabled widget stores its text unchecked.
        if (this.state.isEnabled())
        {
            String s = validationMessage(text);
            // A non-null message means invalid: the error is reported against the text input and
            // the method returns before the key is touched or multiplicity is checked.
            if (s != null)
            {
                handler.put(InputError.createIllegalInputError(this.key.getShortDescription() + " " + s, new Component[]{this.textInput}));
                return;
            }
        }

        // Empty text clears the key by storing null rather than an empty string.
        if (text.length() == 0)
        {
            this.key.put(null);
        }
        else
        {
            this.key.put(text);
        }

        checkMultiplicity(handler, this.textInput);
    }

    // === private methods =========================================================================
    private String firstValue(List<String> list)
    {
        if (list.isEmpty())
        {
            return null;
        }
        else
        {
            return list.get(0);
        }
    }
}
