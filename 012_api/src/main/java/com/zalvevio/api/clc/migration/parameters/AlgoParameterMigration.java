/*
 * Base class for migrations of an element's algorithm parameters. Subclasses compare the stored
 * parameters with newParameters, record the parameter each key should end up with in
 * migratedParameterMap, and collect user messages per parameter key through postMigration. The
 * three-argument hook is routed to a two-argument one that has no message target.
 */
package com.zalvevio.api.clc.migration.parameters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.MapOfSets;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.migration.AbstractMigration;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public abstract class AlgoParameterMigration extends AbstractMigration<AlgoParameters> {

    /**
     * Set through setElement; null until then.
     */
    protected WorkflowElement element;

    /**
     * Messages grouped by parameter key, read back through getMessagePerKey.
     */
    private final MapOfSets<String, String> messagePerKey;

    /**
     * Parameter set the element migrates to; subclasses compare the stored parameters against it.
     */
    protected final AlgoParameters newParameters;

    /**
     * Supplied by the caller, so several migrations can work on one map. Add, hidden and
     * label-change migrations put entries into it, and remove migrations take entries out.
     */
    protected final Map<String, Parameter<?>> migratedParameterMap;

    public enum ChangeType {

        ADDED("New parameter"),
        REMOVED("Deleted parameter"),
        CHANGED("Changed parameter");

        private String value;

        ChangeType(final String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

    }

    /**
     * Implemented by migrations that need additional parameter keys for migration.
     */
    public interface MigrationWithAdditionalParameterKeys {
        Collection<Key<?>> getAdditionalParameterKeys();
    }

    /**
     * Uses an empty new parameter set and a fresh map of its own, so nothing is shared with other
     * migrations.
     */
    public AlgoParameterMigration(final double from, final double to) {
        this(from, to, new AlgoParameters(), CreateMap.<String, Parameter<?>>of());
    }

    protected AlgoParameterMigration(final double from, final double to, final AlgoParameters newParameters,
            final Map<String, Parameter<?>> migratedParameterMap) {
        super(from, to);
        this.newParameters = newParameters;
        this.migratedParameterMap = migratedParameterMap;
        messagePerKey = MapOfSets.createEmpty();
    }

    /**
     * Routes to the two-argument hook; the messages target is not used, and subclasses report text
     * through postMigration instead.
     */
    @Override
    @Deprecated
    protected boolean doMigrate(final AlgoParameters object, final Target<String> messages,
                                final Target<String> errors) {
        return doMigrate(object, errors);
    }

    /**
     * By default it changes nothing and reports no change.
     */
    protected boolean doMigrate(final AlgoParameters object, final Target<String> errors) {
        return false;
    }

    protected final void postMigration(final String key, final String message) {
        messagePerKey.add(key, message);
    }

    public Map<String, Set<String>> getMessagePerKey() {
        return messagePerKey.asMap();
    }

    /**
     * Example: CHANGED with 'Size' gives the label "Changed parameter 'Size'"; with a null name
     * the label is only "Changed parameter".
     */
    protected final void addHistory(final ChangeType type, final String shortDisplayName, final Object value) {
        if (shortDisplayName == null) {
            addHistory(type.toString(), value);
        } else {
            addHistory(type.toString() + " '" + shortDisplayName + "'", value);
        }
    }

    /**
     * Stores the element for subclasses.
     */
    public final void setElement(final WorkflowElement element) {
        this.element = element;
    }

}
