/*
 * Defines the parameters shared by the molecule import algorithms: a switch to import only a
 * subset, its start and end indices, and a switch to skip molecules that raise import or
 * preparation issues, all in one top-level group. Each key is built by a field initializer, so all
 * four exist before the constructor body runs and collects them into a KeyContainer. Key-name
 * lookup, reset to defaults, key listing and history recording are all passed on to that
 * container. Subclasses append their own keys to it after calling super, so these methods cover
 * those keys too unless a subclass overrides them.
 */
package com.zalvevio.api.structure.base.algorithms.io;

import static com.zalvevio.api.base.algorithm.parameter.keys.Keys.newBooleanKey;
import static com.zalvevio.api.base.algorithm.parameter.keys.Keys.newIntegerKey;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

/** Abstract super class for parameters use for import algorithms */
public abstract class AbstractImportParameters extends AlgoParametersInterpreter {
    /**
     * Filled in the constructor rather than inline so it can take the keys already built by the
     * field initializers; protected so subclasses can append keys with addKeys.
     */
    protected final KeyContainer keys;
    /**
     * Subclasses that declare their own field with this name hide this one, and their keys then
     * land in a different group from the four keys here.
     */
    protected final ParameterGroup topGroup = ParameterGroup.topLevel("ImportParameters", "Parameters");

    public final BooleanKey useSubsetSelection =
            newBooleanKey(this, "useSubsetSelection")
                    .withOptionKey("use-subset-selection")
                    .labelled("Only import selected small molecules:")
                    .describedAs("Only import subset of small molecules")
                    .defaultsTo(false).inGroup(topGroup)
                    .done();

    /**
     * Limited to 1 through 10000000; the default of 1 together with selectionTo's default of 1
     * gives a range of 1 to 1 when subset selection is switched on and nothing else is set.
     */
    public final IntegerKey selectionFrom =
            newIntegerKey(this, "selectionFrom")
                    .withOptionKey("selection-from")
                    .labelled("From index:")
                    .describedAs("Subset start index")
                    .minMax(1, 10000000)
                    .defaultsTo(1).inGroup(topGroup)
                    .done();

    public final IntegerKey selectionTo =
            newIntegerKey(this, "selectionTo")
                    .withOptionKey("selection-to")
                    .labelled("To index:")
                    .describedAs("Subset end index")
                    .minMax(1, 10000000)
                    .defaultsTo(1).inGroup(topGroup)
                    .done();

    public final BooleanKey skipMoleculesWithIssues =
            newBooleanKey(this, "skipMoleculesWithIssues")
                    .withOptionKey("skip-molecules-with-issues")
                    .labelled("Skip molecules with issues")
                    .describedAs("Molecules raising import or preparation issues are not imported")
                    .defaultsTo(false).inGroup(topGroup)
                    .done();

    public AbstractImportParameters(AlgoParameters parameters) {
        super(parameters);
        // Keys are registered in this order, and subclass keys follow, because they are added only
        // after super returns.
        keys = new KeyContainer(
                useSubsetSelection,
                selectionFrom,
                selectionTo,
                skipMoleculesWithIssues);
    }

    /**
     * Yields the key names held by the container, which include any keys a subclass has added.
     */
    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    /**
     * Writes every key in the container to the entry; a subclass that must leave a key out has to
     * override this method.
     */
    public void enrichHistoryEntry(HistoryEntry entry) {
        keys.enrichHistoryEntry(entry);
    }
}
