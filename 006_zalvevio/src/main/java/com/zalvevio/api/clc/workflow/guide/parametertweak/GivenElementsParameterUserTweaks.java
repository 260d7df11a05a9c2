/*
 * Collects parameter keys for the user and a list of per-element tweaks, then changes a workflow
 * element's parameters with the first tweak that claims it. Keys are registered through addKey or
 * addKeyAndPutDefault, and tweaks through addGivenElementTweak. The order in which tweaks are
 * added decides which one wins. createKeyChecker returns an inner checker bound to the tweak
 * parameters. That checker hands enabling and validation back to this instance, so subclasses can
 * change both by overriding isEnabled and validate.
 */
package com.zalvevio.api.clc.workflow.guide.parametertweak;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A {@link ParameterUserTweaks} implementation that uses a group of {@link GivenElementTweak}s
 * to apply user parameter tweaks to the workflow elements.
 */
public class GivenElementsParameterUserTweaks implements ParameterUserTweaks {

    /**
     * Handed to every key checker's superclass when the checker is created.
     */
    private final AlgoParameters tweakAlgoParameters;

    /**
     * The inner checker reads the application context from here each time it validates.
     */
    protected final ParameterUserTweaksContext context;

    private final List<Key<?>> keys = new ArrayList<Key<?>>();

    private final List<GivenElementTweak> givenElementTweaks = new ArrayList<GivenElementTweak>();

    /**
     * @param tweakAlgoParameters The "tweak" algorithm parameters
     * @param context The context
     */
    public GivenElementsParameterUserTweaks(AlgoParameters tweakAlgoParameters, ParameterUserTweaksContext context) {
        this.tweakAlgoParameters = tweakAlgoParameters;
        this.context = context;
    }

    @Override
    public List<? extends Key<?>> getKeys() {
        // Returns the list itself, so keys added later also appear through this reference.
        return keys;
    }

    @Override
    public KeyChecker createKeyChecker() {
        return new GivenElementsParameterKeyChecker();
    }

    @Override
    public boolean apply(WorkflowElement element, AlgoParameters elementAlgoParameters) throws ParameterUserTweaksException {
        // Only the first tweak whose appliesTo matches is run. If two tweaks both match element A,
        // only the one added first changes A's parameters. The method returns false when no tweak
        // matches, including when none were added.
        for (GivenElementTweak givenElementTweak : givenElementTweaks) {
            if (givenElementTweak.appliesTo(element)) {
                givenElementTweak.apply(element, elementAlgoParameters);
                return true;
            }
        }
        return false;
    }

    /**
     * Performs validation of current parameters.
     */
    protected void validate(ParameterValidationHandler handler, ApplicationContext applicationContext, Activity activity) {
        // Validates every registered key against its current value and reports problems to the
        // handler.
        for (Key<?> key : keys) {
            key.validateCurrent(handler, applicationContext);
        }
    }

    /**
     * By default, this returns true. Override in sub types if necessary.
     * @return Whether or not to show the given key to the user
     */
    protected boolean isEnabled(Key<?> key) {
        return true;
    }

    public void addKeyAndPutDefault(Key<?> key) {
        // The key's default is put before the key is registered.
        key.putDefault();
        addKey(key);
    }

    public void addKey(Key<?> key) {
        keys.add(key);
    }

    public void addGivenElementTweak(GivenElementTweak givenElementTweak) {
        givenElementTweaks.add(givenElementTweak);
    }

    public List<? extends GivenElementTweak> getGivenElementTweaks() {
        return givenElementTweaks;
    }

    /**
     * Non-static, so each checker reaches this instance's tweak parameters, context and
     * overridable methods.
     */
    private class GivenElementsParameterKeyChecker extends CachingKeyChecker {

        public GivenElementsParameterKeyChecker() {
            super(tweakAlgoParameters);
        }

        @Override
        public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
            // Ignores input and activity, so the result rests only on the outer isEnabled, which
            // is true unless overridden.
            return GivenElementsParameterUserTweaks.this.isEnabled(key);
        }

        @Override
        public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
            ApplicationContext applicationContext = context.getApplicationContext();
            // Validates every key registered on the outer instance, not the keys collection passed
            // in.
            GivenElementsParameterUserTweaks.this.validate(handler, applicationContext, activity);
        }
    }

    /**
     * appliesTo selects the elements, and apply changes their parameters in place.
     */
    public interface GivenElementTweak {
        boolean appliesTo(WorkflowElement element);
        void apply(WorkflowElement element, AlgoParameters elementAlgoParameters) throws ParameterUserTweaksException;
    }
}
