/*
 * Wraps another wizard state and forwards each call to it, giving subclasses a base from which to
 * change some behaviour and keep the rest. Both enabledWhen overloads return whatever the delegate
 * returns, not this wrapper, so a state derived through them does not carry any overrides a
 * subclass adds.
 */
package com.zalvevio.api.clc.gui.wizard;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Set;

public class DelegatingWizardState implements WizardState {

    /**
     * Final and assigned only in the constructor, so the wrapped state cannot be swapped after
     * construction and all calls reach the same object.
     */
    protected final WizardState delegate;

    public DelegatingWizardState(WizardState delegate) {
        this.delegate = delegate;
    }

    public void widgetChanged(WizardWidget widget) {
        delegate.widgetChanged(widget);
    }

    public AlgoWizardStepModel getStepModel() {
        return delegate.getStepModel();
    }

    public AlgoParameters getParameters() {
        return delegate.getParameters();
    }

    public Set<String> getIgnoredKeys() {
        return delegate.getIgnoredKeys();
    }

    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    public WizardState enabledWhen(Source<Boolean> condition) {
        return delegate.enabledWhen(condition);
    }

    public WizardState enabledWhen(Predicate<ClcObject[]> inputObjectPredicate) {
        return delegate.enabledWhen(inputObjectPredicate);
    }

    public Boolean isRemote() {
        return delegate.isRemote();
    }

    public WizardWidgetConfiguration getWizardWidgetConfiguration() {
        return delegate.getWizardWidgetConfiguration();
    }
}
