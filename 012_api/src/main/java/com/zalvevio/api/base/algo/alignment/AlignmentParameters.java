/*
 * Defines the user-facing settings of an alignment run as typed keys over a generic AlgoParameters
 * store: gap open and extension costs, end gap treatment, speed/accuracy mode, realignment,
 * fixpoints and thread count. Each key is built fluently with an option name, label, description,
 * default and display group. All keys are then gathered in one KeyContainer, to which resetting,
 * key listing and history recording delegate. The two nested enums supply the choices for the enum
 * keys and print as their display labels.
 */
package com.zalvevio.api.base.algo.alignment;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

public class AlignmentParameters extends AlgoParametersInterpreter {

    /**
     * Both child groups attach to topGroup, so it must be declared first; instance fields are
     * assigned in declaration order, after the super constructor returns.
     */
    private final ParameterGroup topGroup = ParameterGroup.topLevel("alignment-parameters", "Parameters");
    private final ParameterGroup gapCostGroup = ParameterGroup.childOf(topGroup, "Gap cost settings");
    private final ParameterGroup alignmentGroup = ParameterGroup.childOf(topGroup, "Alignment");

    /**
     * Same 0 to 10000 range as the extension cost; the defaults, 10 against 1, make opening a gap
     * ten times as costly as extending one.
     */
    public final DoubleKey gapOpenCost = Keys.newDoubleKey(this, "gapOpenCost")
            .withOptionKey("gap-open-cost")
            .labelled("Gap open cost")
            .describedAs("Increasing this value will favor fewer gaps in the alignment")
            .minMax(0.0, true, 10000.0, true)
            .defaultsTo(10.0)
            .inGroup(gapCostGroup)
            .done();

    public final DoubleKey gapExtensionCost = Keys.newDoubleKey(this, "gapExtensionCost")
            .withOptionKey("gap-extension-cost")
            .labelled("Gap extension cost")
            .describedAs("Increasing this value will favor shorter gaps in the alignment")
            .minMax(0.0, true, 10000.0, true)
            .defaultsTo(1.0)
            .inGroup(gapCostGroup)
            .done();

    /**
     * Defaults to DEFAULT, which users see as "As any other".
     */
    public final EnumKey<EndGapCost> endGapCost = Keys.newEnumKey(this, "endGapCost", EndGapCost.class)
            .withOptionKey("end-gap-cost")
            .labelled("End gap cost")
            .describedAs("Controls the cost of gaps at the beginning and end of the alignment")
            .defaultsTo(EndGapCost.DEFAULT)
            .inGroup(gapCostGroup)
            .done();

    /**
     * Defaults to ACCURATE, so the slower mode is used unless FAST is chosen.
     */
    public final EnumKey<AlignmentMode> alignmentMode = Keys.newEnumKey(this, "alignmentMode", AlignmentMode.class)
            .labelled("Alignment mode")
            .describedAs("Trades off execution time against accuracy")
            .withOptionKey("align-mode")
            .defaultsTo(AlignmentMode.ACCURATE)
            .inGroup(alignmentGroup)
            .done();

    public final BooleanKey redoAlignments = Keys.newBooleanKey(this, "redoAlignments")
            .withOptionKey("redo-alignments")
            .labelled("Redo alignments")
            .describedAs("Ignore existing alignments and realign")
            .defaultsTo(false)
            .inGroup(alignmentGroup)
            .done();

    public final BooleanKey useFixPoints = Keys.newBooleanKey(this, "useFixpoints")
            .withOptionKey("use-fixpoints")
            .labelled("Use fixpoints")
            .describedAs("Force alignment of predefined fixpoint regions")
            .defaultsTo(false)
            .inGroup(alignmentGroup)
            .done();

    /**
     * Built by a shared factory rather than the builder chain, so its option name, range and
     * default are defined there.
     */
    public final IntegerKey keyThreads = AvailableThreadsParameters
            .newAvailableThreadsKey(this);
    /**
     * Must stay below all seven keys: it captures the field values when constructed, and a key
     * declared after it would still be null here. A new key has to be added to this list, or
     * setToDefault, getKeys, getKeyObjects and enrichHistoryEntry will ignore it.
     */
    private final KeyContainer keys = new KeyContainer(
            gapOpenCost,
            gapExtensionCost,
            endGapCost,
            alignmentMode,
            redoAlignments,
            useFixPoints,
            keyThreads
    );

    public AlignmentParameters(AlgoParameters params) {
        super(params);
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    /**
     * Delegates to the container, so every listed key is written to the given history entry.
     */
    public void enrichHistoryEntry(HistoryEntry historyEntry) {
        keys.enrichHistoryEntry(historyEntry);
    }

    /**
     * Returns a fixed literal rather than the runtime class name, so the key does not change if
     * this class is moved or renamed; note that its package differs from this class's own.
     */
    @Override
    public String getClassKey() {
        return "com.zalvevio.api.base.algorithm.parameter.interpreters.AlignmentParameters";
    }

    /**
     * Enum for the end gap cost parameter.
     *
     */
    public enum EndGapCost implements Named, Described {

        /**
         * Because toString returns the label, lists and string concatenation show these labels;
         * Enum.valueOf still expects FREE, CHEAP or DEFAULT.
         */
        FREE("Free", "For sequences with markedly different lengths"),
        CHEAP("Cheap", "For sequences where insertions/deletions are mainly found at the ends"),
        DEFAULT("As any other", "For sequences of similar lengths");

        private final String name;
        private final String description;

        private EndGapCost(String name, String description) {
            this.name = name;
            this.description = description;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * The mode of alignment parameters.
     *
     */
    public enum AlignmentMode implements Named, Described {

        /**
         * As with EndGapCost, toString yields the label, so code needing the constant's identifier
         * must call name().
         */
        FAST("Less accurate (fast)", "Very fast, but slightly less accurate alignment algorithm"),
        ACCURATE("Very accurate (slow)", "Slow, but very accurate alignment algorithm");

        private final String name;
        private final String description;

        private AlignmentMode(String name, String description) {
            this.name = name;
            this.description = description;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

}
