/*
 * Base for wizard widgets that each edit one parameter key; it holds the wizard state and the key
 * for subclasses. It reports the key's unique name as the only parameter key and builds tooltip
 * text. getValidationError checks a single value. postValueCountErrors compares the number of
 * stored values with the key's multiplicity and reports either a missing input error or an illegal
 * input error.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetConfiguration;
import com.zalvevio.api.clc.gui.wizard.key.KeyWizardWidgetToolTipStrategy;
import com.zalvevio.api.free.algorithm.wizard.InputError;

import java.awt.Component;
import java.util.Set;

public abstract class AbstractKeyWizardWidget<T, K extends Key<T>> implements WizardWidget {

    protected final WizardState state;

    protected final K key;

    public AbstractKeyWizardWidget( WizardState state, K key ) {
        this.state = state;
        this.key = key;
    }

    /**
     * Runs the key's validation on one value and returns the message of the last invalid or
     * missing report, or null when none was posted; warnings and inconsistencies are ignored.
     */
    protected final String getValidationError( T t ) {
        final InvalidCollector invalidCollector = new InvalidCollector();
        key.validate( t, invalidCollector, null );
        return invalidCollector.error;
    }

    public final Set<String> getParameterKeys() {
        return CreateSet.of( key.getUniqueKey() );
    }

    /**
     * Falls back to the key's long description when the state has no widget configuration.
     */
    protected String getTextForTooltip( Key<?> key ) {
        final WizardWidgetConfiguration wizardWidgetConfiguration = state.getWizardWidgetConfiguration();
        if ( wizardWidgetConfiguration == null ) {
            return key.getLongDescription();
        }
        final KeyWizardWidgetToolTipStrategy toolTipStrategy = wizardWidgetConfiguration.getToolTipStrategy();
        return toolTipStrategy.getTextForTooltip( key );
    }

    /** validates that the count of values are within compliance of the multiplicity */
    protected final void postValueCountErrors( WizardErrorHandler handler, Component... components ) {

        // A disabled widget posts no count errors.
        if (!state.isEnabled()) {
            return;
        }


        int valueCount = key.getAll().size();
        DoubleInt multiplicity = key.getMultiplicity();

        // Example: a multiplicity of 1 to 3 with 2 values passes here and posts nothing.
        if ( multiplicity.n1 <= valueCount && valueCount <= multiplicity.n2 )
            return;

        String message;

        // The branches are tried in order: 1..1 with 0 values gives "must be specified"; 0..1 with
        // 2 values gives "allows only a single value"; 3..3 with 2 values gives "requires exactly
        // 3 values"; 2..5 with 1 value gives "requires 2 values"; 2..5 with 6 values gives "allows
        // only 5 values".
        if ( valueCount < 1 && multiplicity.n1 == 1 )
            message = "must be specified";
        else if ( multiplicity.n2 == 1 && 1 < valueCount )
            message = "allows only a single value";
        else if ( multiplicity.n1 == multiplicity.n2 )
            message = "requires exactly " + StringTools.getNumberAsString( multiplicity.n1 ) + " values";
        else if ( valueCount < multiplicity.n1 )
            message = "requires " + StringTools.getNumberAsString( multiplicity.n1 ) + " values";
        else
            message = "allows only " + StringTools.getNumberAsString( multiplicity.n2 ) + " values";

        // Too few values are reported as missing input and too many as illegal input, each
        // prefixed with the key's short description.
        if ( valueCount < multiplicity.n1 )
            handler.put( InputError.createMissingInputError( key.getShortDescription() + " " + message, components ) );
        else
            handler.put( InputError.createIllegalInputError( key.getShortDescription() + " " + message, components ) );
    }

    /**
     * Keeps only the latest message, so when validate posts several, the last one wins.
     */
    private static final class InvalidCollector implements ParameterValidationHandler {
        private String error;

        @Override
        public void postInconsistentParameters( String message, Key<?>... relevant ) {}

        @Override
        public void postInvalidParameter( String message, Key<?> relevant ) {
            error = message;
        }

        @Override
        public void postMissingParameter( Key<?> relevant ) {
            error = "is missing required value";
        }

        @Override
        public void postWarning( String message, Key<?>... relevant ) {}
    }
}
