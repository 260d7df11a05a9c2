/*
 * Wizard state that can be narrowed by enable conditions. Each call to enabledWhen returns a child
 * that shares the root's step model, ignored keys and change handler. A child is enabled only when
 * its own condition and every ancestor's condition hold. Widget changes are passed on to the
 * shared handler.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.misc.Sources;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetConfiguration;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;

import java.util.Set;

final class ConditionalWizardState implements WizardState {

    /**
     * Null only for the root made by the package constructor; children link back so that isEnabled
     * can walk up the chain.
     */
    private final ConditionalWizardState parent;
    private final AlgoWizardStepModel stepModel;
    private final WidgetChangeHandler group;
    private final Source<Boolean> enabledSource;
    private final Set<String> ignoredKeys;

    ConditionalWizardState(AlgoWizardStepModel stepModel, Set<String> ignoredKeys, WidgetChangeHandler group) {
        this.parent = null;
        this.stepModel = stepModel;
        this.ignoredKeys = ignoredKeys;
        this.group = group;
        // The root is always enabled, so only children added through enabledWhen can switch a
        // state off.
        this.enabledSource  = Sources.constant(true);
    }

    private ConditionalWizardState(ConditionalWizardState parent, Source<Boolean> enabledSource) {
        this.parent = parent;
        this.stepModel = parent.stepModel;
        this.ignoredKeys = parent.ignoredKeys;
        this.group = parent.group;
        this.enabledSource = enabledSource;
    }

    /**
     * Example: a root, a child whose condition is false, and a grandchild whose condition is true.
     * The grandchild reports false because the walk reaches the disabled child. Conditions are
     * evaluated on every call, not cached.
     */
    public boolean isEnabled() {
        return enabledSource.get()
                && (parent == null || parent.isEnabled());
    }

    public AlgoWizardStepModel getStepModel() {
        return stepModel;
    }

    @Override
    public Boolean isRemote() {
        ClcWizardModel m = stepModel.getModel();
        // Returns null rather than false while the step has no wizard model.
        return m != null ? m.isRemote() : null;
    }

    public AlgoParameters getParameters() {
        return stepModel.getParameters();
    }

    public Set<String> getIgnoredKeys() {
        return ignoredKeys;
    }

    public WizardState enabledWhen(Source<Boolean> condition) {
        return new ConditionalWizardState(this, condition);
    }

    public WizardState enabledWhen(final Predicate<ClcObject[]> condition) {
        return enabledWhen(new Source<Boolean>() {
            public Boolean get() {
                // Until the step knows its selected objects, the predicate counts as satisfied and
                // the state stays enabled.
                if (!stepModel.knowsSelectedObjects()) {
                    return true;
                }
                return condition.isSatisfiedBy(stepModel.getSelectedObjects());
            }
        });
    }

    public void widgetChanged(WizardWidget widget) {
        if (widget == null) {
            throw new NullPointerException("widget cannot be null");
        }
        group.onWidgetChanged(widget);
    }

    @Override
    public WizardWidgetConfiguration getWizardWidgetConfiguration() {
        return DefaultWizardWidgetConfiguration.INSTANCE;
    }
}
