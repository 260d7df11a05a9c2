package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.util.IllegalArgumentExceptions;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.MapperTools;

import java.util.Collections;
import java.util.List;

/**
 * Builder for keys.
 * <p>
 * The main purpose of the builder is to encapsulate the large number of parameters
 * available in creating keys and enforcing relationships among them.
 * @param <T> the value type for the key being built
 * @param <B> the builder type
 */
public abstract class AbstractKeyBuilder<T, B extends AbstractKeyBuilder<T, B>> {

    protected AlgoParameters parameters;
    protected String uniqueKey;
    protected String key;
    protected String option;
    protected List<T> defaultValues;
    protected String shortDescription;
    protected String longDescription;
    protected int lowerMultiplicityBound;
    protected int upperMultiplicityBound;
    protected WorkflowSettingsForKey workflowSettings;
    protected ParameterGroup group;
    protected Mapper<T, String> userFormatter;
    protected char valueSeparator;

    /**
     * Constructs an AbstractKeyBuilder.
     * @param parameters the AlgoParameters the key keeps from which it reads and writes values
     * @param uniqueKey the String that identifies the parameter in the parent
     * object.
     */
    protected AbstractKeyBuilder(AlgoParameters parameters, String uniqueKey) {
        // The local key also serves as the default option text and label. A null long description
        // later falls back to the label in AbstractKey.
        this.parameters = parameters;
        this.uniqueKey = uniqueKey;
        this.key = AlgoParametersInterpreter.getLocalKey(uniqueKey);
        this.option = key;
        this.shortDescription = key;
        this.longDescription = null;
        this.defaultValues = Collections.emptyList();
        this.userFormatter = MapperTools.toStringMapper();
        // The defaults are exactly one required value and no default values, so a key built
        // without changes is mandatory.
        this.lowerMultiplicityBound = 1;
        this.upperMultiplicityBound = 1;
        this.workflowSettings = WorkflowSettingsForKey.DEFAULT;
        this.group = ParameterGroup.NULL;
        this.valueSeparator = ',';
    }

    /**
     * Constructs an AbstractKeyBuilder that constructs keys like the argument key.
     * @param copyKey the key to use for default values
     * @param allowedClass triggers if the argument's class does not extend the specified class
     */
    protected AbstractKeyBuilder(Key<T> copyKey, Class<? extends AbstractKey<T>> allowedClass) {
        // The shared settings are read through the Key interface. Parameters, formatter and
        // separator exist only on AbstractKey, so the class is checked before the cast below.
        this.uniqueKey = copyKey.getUniqueKey();
        this.key = copyKey.getKey();
        this.option = copyKey.getOption();
        this.shortDescription = copyKey.getShortDescription();
        this.longDescription = copyKey.getLongDescription();
        this.defaultValues = copyKey.getDefaults();
        this.lowerMultiplicityBound = copyKey.getMultiplicity().n1;
        this.upperMultiplicityBound = copyKey.getMultiplicity().n2;
        this.workflowSettings = copyKey.getWorkflowSettings();
        this.group = copyKey.getGroup();
        if (!allowedClass.isAssignableFrom(copyKey.getClass())) {
            throw new IllegalArgumentException("Expected type " + allowedClass.getName() + ", got " + copyKey.getClass().getName());
        }
        AbstractKey<T> abstractCopyKey = (AbstractKey<T>) copyKey;
        this.parameters = abstractCopyKey.parameters;
        this.userFormatter = abstractCopyKey.userFormatter;
        this.valueSeparator = abstractCopyKey.valueSeparator;
    }

    /**
     * Returns a fully configured key.
     * <p>
     * Subclasses that have additional parameters must convert these from generic
     * input parameters to more string ones and raise an illegal argument
     * exception if any are invalid.
     * @return a fully configured key.
     * @throws IllegalArgumentException if subclass-specific parameters are invalid.
     */
    public abstract Key<T> done();

    /**
     * Use default values to get non-mandatory parameters.
     * @return this builder
     */
    public final B defaultsToNull() {
        // An empty list means no default; with a lower bound of 1 or more the built key becomes
        // mandatory.
        defaultValues = Collections.emptyList();
        return (B) this;
    }

    /**
     * Use default values to get non-mandatory parameters.
     * @return this builder
     */
    public final B defaultsTo(T defaultValue) {
        // A null argument gives a one-element list holding null, which counts as zero defaults in
        // AbstractKey.
        defaultValues = Collections.singletonList(defaultValue);
        return (B) this;
    }

    /**
     * Use default values to get non-mandatory parameters.
     * @return this builder
     */
    public abstract B defaultsTo(@SuppressWarnings("unchecked") T... defaults);

    /**
     * Define the option text.
     * @param option the new option text
     * @return this builder
     */
    public final B withOptionKey(String option) {
        this.option = option;
        return (B) this;
    }

    /**
     * Define the label for the key.
     * @param shortDescription the label for the key
     * @return this builder
     */
    public final B labelled(String shortDescription) {
        this.shortDescription = shortDescription;
        return (B) this;
    }

    /**
     * Set the long help description.
     * @param longDescription a long help description
     * @return this builder
     */
    public final B describedAs(String longDescription) {
        this.longDescription = longDescription;
        return (B) this;
    }

    /**
     * Define the key as a mandatory one (the default).
     * @return this builder
     */
    public final B mandatory() {
        // Only the lower bound changes; the upper bound keeps its current value.
        this.lowerMultiplicityBound = 1;
        return (B) this;
    }

    /**
     * Define the key as an optional one.
     * @return this builder
     */
    public final B optional() {
        this.lowerMultiplicityBound = 0;
        return (B) this;
    }

    /**
     * Specify the multiplicity bounds of the key.
     * @param lowerBound smallest allowed number of values
     * @param upperBound largest allowed number of values
     * @return this builder
     */
    public final B withMultiplicity(int lowerBound, int upperBound) {
        // The lower bound must be at least 0 and the upper bound at least 1, and the pair is also
        // checked as a range. Default counts are checked against the upper bound only when done()
        // builds the key.
        if (lowerBound < 0) {
            throw new IllegalArgumentException("lowerBound cannot be negative");
        }
        if (upperBound <= 0) {
            throw new IllegalArgumentException("upperBound must be positive");
        }
        IllegalArgumentExceptions.checkIsRange(lowerBound, upperBound);
        this.lowerMultiplicityBound = lowerBound;
        this.upperMultiplicityBound = upperBound;
        return (B) this;
    }

    /**
     * Defines the workflow interactions of the Key.
     * @param workflowSettings a WorkflowSettings object
     * @return this builder
     */
    public final B workflowSettings(WorkflowSettingsForKey workflowSettings) {
        // A null value is not replaced here; the AbstractKey constructor rejects it when done() is
        // called. The same holds for userFormatter.
        this.workflowSettings = workflowSettings;
        return (B) this;
    }

    /**
     * The parameter group of the parameter.
     * @param group a parameter group
     * @return this builder
     */
    public final B inGroup(ParameterGroup group) {
        // A null group becomes NULL so that the AbstractKey constructor's non-null check passes.
        this.group = group == null ? ParameterGroup.NULL : group;
        return (B) this;
    }

    /**
     * Defines how parameter values are converted to a user-readable string.
     * @param userFormatter how parameter values shall be formatted
     * @return this builder
     */
    public final B userFormatter(Mapper<T, String> userFormatter) {
        this.userFormatter = userFormatter;
        return (B) this;
    }

    /**
     * Sets the default values of the keys constructed by this builder.
     */
    protected final void setDefaultValues(List<T> defaultValues) {
        this.defaultValues = defaultValues;
    }
}
