/*
 * Wizard state handed to widgets. The root holds the step model, the ignored keys and the change
 * handler, and enabledWhen derives child states that share these and add one enablement condition
 * each. isEnabled walks this chain of conditions up to the root. Widget change notices go straight
 * to the change handler, while the remote flag and execution environment come from the step
 * model's global wizard model when one is present.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.misc.Sources;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetConfiguration;
import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironment;
import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironmentProvider;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;

import java.util.Set;

final class WizardStateImpl implements WizardState, AlgoExecutionEnvironmentProvider {

    /**
     * Null for the root state; otherwise the state this one was derived from.
     */
    private final WizardStateImpl base;

    private final AlgoWizardStepModel stepModel;

    private final WizardWidgetChangeHandler changeHandler;

    private final Source<Boolean> enablementCondition;

    private final Set<String> ignoredKeys;

    WizardStateImpl(final AlgoWizardStepModel stepModel, final Set<String> ignoredKeys,
            final WizardWidgetChangeHandler changeHandler) {
        this.base = null;
        this.stepModel = stepModel;
        this.ignoredKeys = ignoredKeys;
        this.changeHandler = changeHandler;
        // The root's own condition is always true, so a root is enabled and a chain ends at it.
        this.enablementCondition = Sources.constant(true);
    }

    private WizardStateImpl(
            final WizardStateImpl base, final Source<Boolean> enablementCondition) {
        this.base = base;
        this.stepModel = base.stepModel;
        this.ignoredKeys = base.ignoredKeys;
        this.changeHandler = base.changeHandler;
        this.enablementCondition = enablementCondition;
    }


    @Override
    public boolean isEnabled() {
        // Conditions are combined with AND up the chain: with conditions true, false and true from
        // the leaf to the root, the walk stops at the second one and returns false.
        if (!this.enablementCondition.get()) {
            return false;
        } else if (base == null) {
            return true;
        } else {
            return base.isEnabled();
        }
    }

    @Override
    public AlgoWizardStepModel getStepModel() {
        return stepModel;
    }

    @Override
    public AlgoParameters getParameters() {
        return stepModel.getParameters();
    }

    public Set<String> getIgnoredKeys() {
        return ignoredKeys;
    }

    @Override
    public WizardState enabledWhen(final Source<Boolean> condition) {
        return new WizardStateImpl(this, condition);
    }

    @Override
    public WizardState enabledWhen(final Predicate<ClcObject[]> predicate) {
        return enabledWhen(new Source<Boolean>() {

            @Override
            public Boolean get() {
                // While the selection is unknown, the predicate is not consulted and the state
                // counts as enabled.
                if (!stepModel.knowsSelectedObjects()) {
                    return true;
                }
                return predicate.isSatisfiedBy(stepModel.getSelectedObjects());
            }
        });
    }

    @Override
    public void widgetChanged(final WizardWidget widget) {
        // A null widget fails here, before it can reach the change handler.
        if (widget == null) {
            throw new NullPointerException("widget cannot be null");
        }
        this.changeHandler.widgetChanged(widget);
    }

    @Override
    public Boolean isRemote() {
        final ClcWizardModel globalModel = this.stepModel.getModel();
        if (globalModel != null) {
            return globalModel.isRemote();
        }
        // Null means remoteness is unknown, because there is no global model to ask.
        return null;
    }

    @Override
    public AlgoExecutionEnvironment getAlgoExecutionEnvironment() {
        final ClcWizardModel globalModel = this.stepModel.getModel();
        if (globalModel != null &&
                globalModel instanceof AlgoExecutionEnvironmentProvider) {
            return ((AlgoExecutionEnvironmentProvider) globalModel).getAlgoExecutionEnvironment();
        }
        // Null when there is no global model or it does not supply an execution environment.
        return null;
    }

    @Override
    public WizardWidgetConfiguration getWizardWidgetConfiguration() {
        return DefaultWizardWidgetConfiguration.INSTANCE;
    }
}
