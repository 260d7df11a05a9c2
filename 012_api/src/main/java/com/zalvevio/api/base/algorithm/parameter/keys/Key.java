package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.List;

/**
 * Main interface for the keys.
 *
 * @param <T>
 *         type of data in the key
 */
public interface Key<T> extends Source<T> {
    /**
     * Get the data type for this key.
     *
     * @return non-null class token
     */
    Class<T> getType();

    /**
     * Get the multiplicity of this key, i.e. the number of elements it can hold.
     *
     * @return non-null Multiplicity
     */
    DoubleInt getMultiplicity();

    /**
     * Get the key which identifies the parameter. Must be unique inside its parameter group.
     *
     * @return non-null key
     */
    String getKey();

    /**
     * Same as getKey() but with the group name prefixed.
     *
     * @return non-null unique key
     */
    String getUniqueKey();

    /**
     * Get the option key. Must be unique inside its parameter group.
     *
     * @return non-null option
     */
    String getOption();

    /**
     * Get the short description of the key
     *
     * @return non-null short description
     */
    String getShortDescription();



    /**
     * Get the long description of the key.
     *
     * @return non-null long description
     */
    String getLongDescription();

    /**
     * Get the parameter group which the key is a member.
     *
     * @return non-null parameter group
     */
    ParameterGroup getGroup();

    /**
     * Is the parameter mandatory?
     *
     * @return True if mandatory, false otherwise.
     */
    boolean isMandatory();

    /**
     * Get the workflow settings for the key.
     * <p/>
     * This method may return null.
     *
     * @return workflow settings.
     */
    WorkflowSettingsForKey getWorkflowSettings();

    /**
     * Validate the given value for the key.
     * <p/>
     * Does not modify the underlying parameters or AlgoParameters. Used to check whether the key accepts the given
     * value, without actually storing the value in the key.
     *
     * @param value
     *         the value to test
     * @param handler
     *         the non-null handler to which potential parameter errors are feeded
     * @param context
     *         the application context in which the key is evaluated
     */
    void validate(T value, ParameterValidationHandler handler, ApplicationContext context);

    /**
     * Validate the list of values for the key.
     * <p/>
     * Does not modify the underlying parameters or AlgoParameters. Used to check whether the key accepts the given
     * value, without actually storing the value in the key.
     *
     * @param values
     *         the values to test
     * @param handler
     *         the non-null handler to which potential parameter errors are feeded
     * @param context
     *         the application context in which the key is evaluated, may be null
     */
    void validateAll(List<T> values, ParameterValidationHandler handler, ApplicationContext context);

    /**
     * Validate the current value of this key (does not modify the underlying AlgoParameters!)
     *
     * @param handler
     *         the non-null handler to which potential parameter errors are feeded
     */
    void validateCurrent(ParameterValidationHandler handler, ApplicationContext context);

    /**
     * Get the default value. {@link AbstractKeyBuilder#defaultsTo}
     *
     * @return the default value for this key, or null if no such.
     */
    T getDefault();

    /**
     * Get the defaults.
     *
     * @return Unmodifiable List of the default values.
     */
    List<T> getDefaults();

    /**
     * Put the value into this key in the underlying AlgoParameters
     *
     * @param t
     *         the value to put or null to put the null. Element is allowed to be null!
     * @throws java.lang.IllegalArgumentException
     *         if the list's size is out of range of the keys multiplicity.
     */
    void put(T t);

    /**
     * Put a list of values into this key.
     *
     * @param t
     *         the list to put (may be empty!) or null to put a single null value.
     * @throws java.lang.IllegalArgumentException
     *         if the list's size is out of range of the keys multiplicity.
     */
    void putAll(List<T> t);

    /**
     * Get the only value from this key in the underlying AlgoParameters
     *
     * @return the only value.
     * @throws java.lang.UnsupportedOperationException
     *         if the key does not have multiplicity one, ie. is multi-valued.
     */
    T get();

    /**
     * Get the all values of this key in the underlying AlgoParameters
     *
     * @return unmodifiable, maybe empty, list (never null)
     */
    List<T> getAll();

    /**
     * Put the only default value {@link #getDefault()} into this key.
     */
    void putDefault();

    /**
     * Get user-string representation of this key.
     * <p/>
     * The output underlying key type is formatted by a {@link Mapper}, as supplied by {@link
     * AbstractKeyBuilder#userFormatter(com.zalvevio.api.base.util.Mapper)}
     * <p/>
     * The user string representation is influenced by e.g. the value of the key, the type of the elements,
     * the multiplicity as well as how the AlgoParameters iself handles the key (might provide definitions).
     * <b>Do not</b> use it to serialize elements.
     * <p/>
     * E.g. the user string representation of a key containing absolute integers might use a String comparator
     * "&gt;=100": 100,150,300
     *
     * @return non-null readable version of a key, including value
     */
    String getUserString();

    /**
     * Add a {@link KeyChangeListener} to this key.
     *
     * @param listener
     *         the non-null listener to add
     * @return true if the listener was not present, false otherwise.
     */
    boolean addKeyChangeListener(KeyChangeListener<T> listener);

    /**
     * Remove a {@link KeyChangeListener} from this key.
     *
     * @param listener
     *         the listener to remove (null ok!)
     * @return true if the listener was present, false otherwise.
     */
    boolean removeKeyChangeListener(KeyChangeListener<T> listener);

    /**
     * Store the value in this key to the given history entry.
     *
     * @param entry not null
     */
    void enrichHistoryEntry(HistoryEntry entry);

    /**
     * Same as {@link #enrichHistoryEntry(com.zalvevio.api.free.datatypes.framework.history.HistoryEntry)},
     * but can use the given context to properly handle Non-local data entries
     * @param entry not null
     * @param context not null
     */
    void enrichHistoryEntry(HistoryEntry entry, ApplicationContext context);

}
