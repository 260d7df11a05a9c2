package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Superclass of Key implementations from this package.
 * @param <T> the type of value this Key handles.
 */
public abstract class AbstractKey<T> implements Key<T> {

    /**
     * String representation of values not set.
     */
    public static final String FORMAT_WHEN_NOT_SET = "Not set";

    /**
     * Shared factory that the subclasses' write methods use to build the parameter objects stored
     * in the AlgoParameters.
     */
    protected static final ParameterFactory pf = ParameterFactoryManager.getParameterFactory();
    protected final Class<T> type;
    protected final AlgoParameters parameters;
    protected final String key, uniqueKey, option, shortDescription, longDescription;
    protected final ParameterGroup group;
    protected final boolean isMandatory;
    protected final WorkflowSettingsForKey workflowSettings;
    protected final int lowerMultiplicityBound, upperMultiplicityBound;
    private final T defaultValue;
    private final List<T> defaultValues;
    private final List<KeyChangeListener<T>> notifyList;
    protected final char valueSeparator;
    protected final Mapper<T, String> userFormatter;

    /**
     * Constructs an AbstractKey.
     * @param type the type of value this Key handles.
     * @param builder the builder holding construction settings
     */
    protected AbstractKey(Class<T> type, AbstractKeyBuilder<T, ?> builder) {
        // The single default is taken from the same list as getDefaults(), so getDefault() and
        // getDefaults() cannot disagree.
        this(type,
                builder.parameters,
                builder.uniqueKey,
                builder.key,
                builder.option,
                Null.firstFromList(builder.defaultValues),
                builder.defaultValues,
                builder.shortDescription,
                builder.longDescription,
                builder.lowerMultiplicityBound,
                builder.upperMultiplicityBound,
                builder.workflowSettings,
                builder.group,
                builder.valueSeparator,
                builder.userFormatter);
    }

    /**
     * Constructs an AbstractKey.
     * @param type the type of value this Key handles.
     * @param parameters the AlgoParameters this Key reads and writes.
     * @param uniqueKey the String that identifies the parameter in the parent
     * object.
     * @param key the String that identifies the parameter in the AlgoParameter
     * object.
     * @param option the option string used by the parameter.
     * @param defaultValue the default value of the parameter.
     * @param defaultValues the default values of the parameter.
     * @param shortDescription the short description of the parameter
     * @param longDescription the long description of the parameter
     * @param lowerMultiplicityBound the minimally required multiplicity of the parameter
     * @param upperMultiplicityBound the maximally allowed multiplicity of the parameter
     * @param workflowSettings the workflow settings of the parameter
     * @param group the group of the parameter
     */
    private AbstractKey(Class<T> type,
            AlgoParameters parameters,
            String uniqueKey,
            String key,
            String option,
            T defaultValue,
            List<T> defaultValues,
            String shortDescription,
            String longDescription,
            int lowerMultiplicityBound,
            int upperMultiplicityBound,
            WorkflowSettingsForKey workflowSettings,
            ParameterGroup group,
            char valueSeparator,
            Mapper<T, String> userFormatter) {
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        if (parameters == null) {
            throw new IllegalArgumentException("parameters cannot be null");
        }
        if (uniqueKey == null) {
            throw new IllegalArgumentException("uniqueKey cannot be null");
        }
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }
        if (option == null) {
            throw new IllegalArgumentException("option cannot be null");
        }
        if (defaultValues == null) {
            throw new IllegalArgumentException("defaultValues cannot be null");
        }
        // Only the long description may be omitted; it then falls back to the short description.
        if (longDescription == null) {
            longDescription = shortDescription;
        }
        if (group == null) {
            throw new IllegalArgumentException("group cannot be null");
        }
        if (userFormatter == null) {
            throw new IllegalArgumentException("userFormatter cannot be null");
        }
        // Only non-null defaults count towards the bounds. For example, defaults [null, 3] count
        // as 1 and need an upper bound of at least 1.
        int defaultValueCount = CollectionTools.countNonNullOccurrences(defaultValues);
        if (upperMultiplicityBound < defaultValueCount) {
            throw new IllegalArgumentException("Too many default values (" + defaultValueCount
                    + "). Upper multiplicity bound is " + upperMultiplicityBound);
        }
        if (workflowSettings == null) {
            throw new IllegalArgumentException("The workflow settings cannot be null");
        }
        this.type = type;
        this.parameters = parameters;
        this.uniqueKey = uniqueKey;
        this.key = key;
        this.option = option;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.lowerMultiplicityBound = lowerMultiplicityBound;
        this.upperMultiplicityBound = upperMultiplicityBound;
        // A key is mandatory when its defaults alone cannot meet the lower bound. For example,
        // lower bound 2 with one non-null default gives true, and lower bound 1 with one default
        // gives false.
        this.isMandatory = (defaultValueCount < this.lowerMultiplicityBound);
        this.workflowSettings = workflowSettings;
        this.defaultValue = defaultValue;
        this.defaultValues = defaultValues;
        this.valueSeparator = valueSeparator;
        this.userFormatter = userFormatter;
        this.group = group;
        // Copy-on-write lets a listener add or remove listeners from inside keyChanged().
        // notifyChange then iterates over a snapshot and never fails with a
        // ConcurrentModificationException.
        this.notifyList = new CopyOnWriteArrayList<KeyChangeListener<T>>();
    }

    protected abstract void write(T value);

    protected abstract void writeAll(List<T> values);

    @Override
    public final Class<T> getType() {
        return type;
    }

    @Override
    public final DoubleInt getMultiplicity() {
        return new DoubleInt(lowerMultiplicityBound, upperMultiplicityBound);
    }

    @Override
    public final String getKey() {
        return key;
    }

    @Override
    public final String getUniqueKey() {
        return uniqueKey;
    }

    @Override
    public final String getOption() {
        return option;
    }

    @Override
    public final String getShortDescription() {
        return shortDescription;
    }

    @Override
    public final String getLongDescription() {
        return longDescription;
    }

    @Override
    public final ParameterGroup getGroup() {
        return group;
    }

    @Override
    public final T getDefault() {
        return defaultValue;
    }

    @Override
    public final List<T> getDefaults() {
        return defaultValues;
    }

    @Override
    public final boolean isMandatory() {
        return isMandatory;
    }

    @Override
    public WorkflowSettingsForKey getWorkflowSettings() {
        return workflowSettings;
    }

    /**
     * The check runs before the write, so an invalid value throws and leaves the parameters
     * unchanged. Listeners are told only after the write has finished.
     */
    @Override
    public final void put(T t) {
        check(t);
        write(t);
        notifyChange();
    }

    @Override
    public final void putAll(List<T> ts) {
        checkAll(ts);
        writeAll(ts);
        notifyChange();
    }

    /**
     * Null values are not checked here; null and count rules are applied only by validate and
     * validateAll. The thrower handler turns a posted problem into an exception instead of a
     * message.
     */
    private final void check(T t) {
        if (t != null) {
            validateNotNull(t, ParameterValidationHandler.ILLEGAL_ARGUMENT_EXCEPTION_THROWER, null);
        }
    }

    /**
     * A null list skips checking and goes straight to writeAll.
     */
    private final void checkAll(List<T> ts) {
        if (ts != null) {
            for (T t : ts) {
                check(t);
            }
        }
    }

    private final void notifyChange() {
        for (KeyChangeListener<T> listener : notifyList) {
            listener.keyChanged();
        }
    }

    /**
     * Writing the defaults goes through putAll, so they are checked and listeners are notified
     * like any other write.
     */
    @Override
    public final void putDefault() {
        putAll(getDefaults());
    }

    @SuppressWarnings("null")
    @Override
    public final void validate(T t, ParameterValidationHandler handler, ApplicationContext context) {
        // A null value is reported missing only when at least one value is required; for an
        // optional key it passes silently.
        if (t == null) {
            if (0 < this.lowerMultiplicityBound) {
                handler.postMissingParameter(this);
            }
        } else {
            validateNotNull(t, handler, context);
        }
    }

    @Override
    public final void validateAll(List<T> ts, ParameterValidationHandler handler, ApplicationContext context) {
        // Null entries are neither validated nor counted. [null, null] with lower bound 1 posts a
        // missing parameter, while [null, 5] with lower bound 2 posts an invalid count.
        int notNullCount = 0;
        for (T t : ts) {
            if (t == null) {
                continue;
            }
            notNullCount++;
            validateNotNull(t, handler, context);
        }
        if (notNullCount < this.lowerMultiplicityBound) {
            if (notNullCount == 0) {
                handler.postMissingParameter(this);
            } else {
                handler.postInvalidParameter("must have " + StringTools.getCountStringUsingWord(this.lowerMultiplicityBound, "value"), this);
            }
        }
        if (this.upperMultiplicityBound < notNullCount) {
            handler.postInvalidParameter("can have at most " + StringTools.getCountStringUsingWord(this.upperMultiplicityBound, "value"), this);
        }
        // The subclass hook runs even after problems have been posted, so it must not assume the
        // list already passed the count checks.
        this.validateAllInner(ts, handler, context);
    }

    /**
     * Performs further checks of all list values.
     *
     * This method is called by
     * {@link #validateAll(List, ParameterValidationHandler, ApplicationContext)}
     * after all other checks of the list have been made.
     * @param ts the values to check
     * @param handler the handler
     * @param context the context
     */
    protected void validateAllInner(List<T> ts, ParameterValidationHandler handler, ApplicationContext context) {
    }

    /**
     * Values that cannot be read are reported through the handler as invalid instead of being
     * thrown.
     */
    @Override
    public final void validateCurrent(ParameterValidationHandler handler, ApplicationContext context) {
        try {
            validateAll(getAll(), handler, context);
        } catch (UnreadableParameterException e) {
            handler.postInvalidParameter("has uninterpretable values: " + e.getMessage(), this);
        }
    }

    /**
     * Checks that a parameter is valid.
     * @param t the non-<tt>null</tt> parameter value to validate.
     * @param handler used for posting messages when the value is invalid.
     * @param context the context.
     */
    protected void validateNotNull(T t, ParameterValidationHandler handler, ApplicationContext context) {
        // method is not abstract so that descendant classes
        // not requiring validation do not have to implement
        // this no-op method
    }

    public final char getValueSeparator() {
        return valueSeparator;
    }

    @Override
    public final String getUserString() {
        return formatValues(getAll(), userFormatter, this.valueSeparator);
    }

    /**
     * Concatenates string representations of values into a single string.
     *
     * Each object is converted into a string and the objects are separated by the one- or two-symbol separator string
     * <tt>separator + " "</tt>. Note that if you want a space as part of the separator, e.g. for values separated by
     * <tt>", "</tt>, the argument should not have an additional space appended.
     * @param <V> the type of either values
     * @param values the values to concatenate
     * @param mapper converts from a V to its string representation
     * @param separator the separator for the concatenated values
     * @return a string representation of either value.
     */
    private static final <V> String formatValues(List<V> values, Mapper<V, String> mapper, char separator) {
        // An empty list shows as "Not set". Otherwise values are joined by the separator plus a
        // space, e.g. "1, 2" with the default ','.
        if (values.isEmpty()) {
            return FORMAT_WHEN_NOT_SET;
        } else {
            return StringTools.concatenateWithSeparator(separator + " ", IteratorTools.getMappedIterator(values.iterator(), mapper));
        }
    }

    @Override
    public void enrichHistoryEntry(HistoryEntry entry) {
        enrichHistoryEntry(entry, null);
    }

    @Override
    public void enrichHistoryEntry(HistoryEntry entry, ApplicationContext context) {
        // Keys in the HIDDEN group are never written into history entries.
        if (this.group == ParameterGroup.HIDDEN) {
            return;
        }
        entry.addParameterEntry(this.getShortDescription(), this.getUserString());
    }

    @Override
    public final boolean addKeyChangeListener(KeyChangeListener<T> listener) {
        return this.notifyList.add(listener);
    }

    @Override
    public final boolean removeKeyChangeListener(KeyChangeListener<T> listener) {
        return this.notifyList.remove(listener);
    }

    @Override
    @SuppressWarnings("element-type-mismatch")
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AbstractKey<?>)) {
            return false;
        }
        AbstractKey<?> other = (AbstractKey<?>) obj;
        // Two keys are equal when they have the same unique key and the very same AlgoParameters
        // instance; the value type is ignored. This matches hashCode, which hashes the instance by
        // identity.
        return this.getUniqueKey().equals(other.getUniqueKey()) && this.parameters == other.parameters;
    }

    @Override
    public final int hashCode() {
        int result = 19;
        result = 31 * result + this.getUniqueKey().hashCode();
        result = 31 * result + System.identityHashCode(this.parameters);
        return result;
    }
    
    @Override
    public String toString() {
        // Shows the local key and the current values read through getAll(), with null entries
        // printed as "null".
        StringBuilder builder = new StringBuilder();
        builder.append(this.getKey() + " [");
        String sep = "";
        for(T val : getAll()) {
            builder.append(sep);
            if(val != null) {
                builder.append(val.toString());
            } else {
                builder.append("null");
            }
            sep = ", ";
        }
        builder.append("]");
        return builder.toString();
    }
}
