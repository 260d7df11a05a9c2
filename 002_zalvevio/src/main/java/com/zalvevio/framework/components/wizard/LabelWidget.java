/*
 * Read-only wizard widget showing a label whose text is pulled from a source on every widget
 * update and whose enabled flag follows the wizard state. It writes no parameters. It does expose
 * the unique key strings of the parameter keys given at construction.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;

final class LabelWidget implements WizardWidget {
    private final WizardState state;
    private final JLabel label;
    private final Source<String> textSource;
    private final Set<String> parameterKeys;

    LabelWidget(WizardState state, String name, Source<String> textSource, Set<Key<?>> origKeys) {
        // A null source is rejected here because updateWidget calls get on it without a check.
        if(textSource==null) throw new IllegalArgumentException("textSource cannot be null");
        this.state = state;
        this.label = new JLabel();
        this.label.setName(name);
        this.textSource = textSource;
        // Keys are kept only as their unique key strings; a null origKeys throws when its size is
        // read.
        this.parameterKeys = new HashSet<String>(origKeys.size());
        for(Key k : origKeys) {
            this.parameterKeys.add(k.getUniqueKey());
        }
    }

    public void addTo(WizardWidgetContainer container) {
        container.add(this.label, WizardWidgetContainer.Modifier.NORMAL);
    }

    public void updateWidget() {
        this.label.setText(this.textSource.get());
        this.label.setEnabled(state.isEnabled());
    }

    /**
     * Nothing to write back, because a label holds no user input.
     */
    public void updateParameters(WizardErrorHandler handler) {
    }

    public Set<String> getParameterKeys() {
        return this.parameterKeys;
    }
}
