/*
 * Describes the state that wizard widgets are built against: the step model, the parameters, keys
 * to ignore, the enabled and remote flags, and the widget configuration. Widget changes are
 * reported back through the inherited widgetChanged.
 */
package com.zalvevio.api.clc.gui.wizard;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Set;

/**
 * Mutable state part of a wizard being built.
 */
public interface WizardState extends WidgetChangedCallback {

    AlgoWizardStepModel getStepModel();

    AlgoParameters getParameters();

    Set<String> getIgnoredKeys();

    boolean isEnabled();

    WizardState enabledWhen(Source<Boolean> condition);

    WizardState enabledWhen(Predicate<ClcObject[]> inputObjectPredicate);

    Boolean isRemote();

    WizardWidgetConfiguration getWizardWidgetConfiguration();

}
