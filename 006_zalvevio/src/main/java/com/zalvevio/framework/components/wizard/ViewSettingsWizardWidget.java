/*
 * Offers a combo box of named view settings for a ViewSettingsKey, mapping each shown name to its
 * encoded settings string. The constructor fills the box from the sorted map and, when the key's
 * current value matches none of them but decodes to a state with exactly one entry, adds an extra
 * item for it to both the box and the map. updateWidget selects the name whose encoding equals the
 * key's value, and updateParameters writes back the encoding of the selected name.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.ViewSettingsKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ViewSettingsKeyUtils;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;

import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;

import javax.swing.JComboBox;

/**
 * Wizard Widget for choosing one of a set of named view settings. If the key holds encoded settings that are not
 * among the named ones, they are offered as an extra "embedded non-local settings" entry.
 */
public class ViewSettingsWizardWidget
        extends AbstractKeyWizardWidget<String, ViewSettingsKey>
        implements WizardWidget
{
    private final JComboBox<String> viewSettingComboBox;
    /**
     * Holds the caller's map itself, and the constructor may add an entry to it, so the map must
     * accept a put in that case.
     */
    private final Map<String, String> namedViewSettings;

    public ViewSettingsWizardWidget(final WizardState wizardState, final ViewSettingsKey key, final SortedMap<String, String> namedViewSettings) {
        super(wizardState, key);

        this.viewSettingComboBox = new JComboBox<>();
        this.namedViewSettings = Objects.requireNonNull(namedViewSettings);

        // Prepare combobox for known values
        boolean keyIdentifiedAsNamedSettings = false;
        for(Map.Entry<String, String> entry: namedViewSettings.entrySet()){
            viewSettingComboBox.addItem(entry.getKey());
            if(entry.getValue().equals(key.get())){
                keyIdentifiedAsNamedSettings = true;
            }
        }

        if(!keyIdentifiedAsNamedSettings){
            final State parameterViewSettings = ViewSettingsKeyUtils.stringToState(key.get());
            // A decoded state with zero or several entries gets no extra item, leaving the box
            // without an entry for the key's current value.
            if(parameterViewSettings!=null && parameterViewSettings.keySet().size()==1){
                String parameterViewSettingsName = "embedded non-local settings (" + parameterViewSettings.keySet().iterator().next() + ")";

                this.namedViewSettings.put(parameterViewSettingsName, key.get());
                viewSettingComboBox.addItem(parameterViewSettingsName);
            }
        }
    }

    @Override
    public void addTo(final WizardWidgetContainer wizardWidgetContainer) {
        wizardWidgetContainer.addLabeled(key.getShortDescription(), viewSettingComboBox, WizardWidgetContainer.Modifier.NORMAL);
    }

    @Override
    public void updateWidget() {
        viewSettingComboBox.setEnabled(state.isEnabled());

        String viewSettingsEncoded = key.get();
        // If several names share the same encoding, the last one in iteration order ends up
        // selected.
        for(Map.Entry<String, String> entry: namedViewSettings.entrySet()) {
            if (entry.getValue().equals(viewSettingsEncoded)) {
                viewSettingComboBox.setSelectedItem(entry.getKey());
            }
        }
    }

    @Override
    public void updateParameters(final WizardErrorHandler errorHandler) {
        // The selected display name is translated back to its encoded settings string before it is
        // stored.
        key.put(namedViewSettings.get(viewSettingComboBox.getSelectedItem()));
    }
}
