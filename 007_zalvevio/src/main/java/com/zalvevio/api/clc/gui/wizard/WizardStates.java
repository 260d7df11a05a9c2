/*
 * Turns the two kinds of enabledWhen condition into Mapper objects, so a condition can be handed
 * to code that takes a state mapper, such as ValueWizardWidgetFactory.widget. Each mapper applies
 * the condition to whatever state it receives at mapping time.
 */
package com.zalvevio.api.clc.gui.wizard;

import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;

public final class WizardStates {

    /**
     * Private, so the class only holds static factory methods and is never instantiated.
     */
    private WizardStates() {
    }

    public static Mapper<WizardState, WizardState> enabledWhen(final Source<Boolean> enabler) {
        return new Mapper<WizardState, WizardState>() {

            public WizardState getMappingOf(WizardState s) {
                return s.enabledWhen(enabler);
            }
        };
    }

    public static Mapper<WizardState, WizardState> enabledWhen(final Predicate<ClcObject[]> enabler) {
        return new Mapper<WizardState, WizardState>() {

            public WizardState getMappingOf(WizardState s) {
                return s.enabledWhen(enabler);
            }
        };
    }
}
