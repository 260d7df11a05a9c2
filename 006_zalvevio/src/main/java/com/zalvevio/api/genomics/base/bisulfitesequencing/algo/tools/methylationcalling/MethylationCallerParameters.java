/*
 * Defines the user-settable options of the methylation caller as typed keys. Each key is built
 * fluently with an internal name, a hyphenated option key, a label, a default, an optional range
 * and a parameter group. The keys are placed in a group tree rooted at Settings with three child
 * groups, and the two output switches go into the shared output options group. The constructor
 * hands the backing AlgoParameters to the superclass and then collects every key in one
 * KeyContainer. Key listing, reset to defaults and access to key objects are all served from that
 * container.
 */
package com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SameGenomeAddConstraint;
import com.zalvevio.api.base.algorithm.selection.SingleElementAddConstraint;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcontext.MethylationContextGroup;

import java.util.List;
import java.util.Set;

/**
 * Parameters for the methylation caller algorithm.
 */
public class MethylationCallerParameters extends AlgoParametersInterpreter {

    //INTERNALS
    public final KeyContainer keys;

    //CLASS PARAMETER GROUPS
    public final ParameterGroup settings = ParameterGroup.topLevel("Settings", "Settings");
    /**
     * Child sections of settings. Each key below picks one through inGroup, so moving a key to
     * another section only means changing that argument.
     */
    public final ParameterGroup readSettings = ParameterGroup.childOf(settings, "Read filter");
    public final ParameterGroup detectionMode = ParameterGroup.childOf(settings, "Detection mode");
    public final ParameterGroup detectionSettings = ParameterGroup.childOf(settings, "Detection settings");

    /**
     * The three boolean read filters all default to true. By default, ambiguous matches, duplicate
     * matches and broken pairs are left out unless the user turns a filter off.
     */
    public final BooleanKey ignoreNonSpecificMatches = Keys
            .newBooleanKey(this, "ignoreNonSpecificMatches")
            .withOptionKey("ignore-non-specific-matches")
            .labelled("Ignore non-specific matches")
            .describedAs("Reads/matches mapped ambiguously will be ignored.")
            .defaultsTo(true)
            .inGroup(readSettings)
            .done();

    /**
     * Going by its description, reads with identical mapping coordinates count once, so five such
     * reads add one to the count.
     */
    public final BooleanKey ignoreDuplicateMatches = Keys
            .newBooleanKey(this, "ignoreDuplicateMatches")
            .withOptionKey("ignore-duplicate-matches")
            .labelled("Ignore duplicate matches")
            .describedAs("Multiple reads with identical mapping coordinates will be counted once only.")
            .defaultsTo(true)
            .inGroup(readSettings)
            .done();

    public final BooleanKey ignoreBrokenPairs = Keys
            .newBooleanKey(this, "ignoreBrokenPairs")
            .withOptionKey("ignore-broken-pairs")
            .labelled("Ignore broken pairs")
            .describedAs("Paired reads mapped as as broken pairs will be ignored.")
            .defaultsTo(true)
            .inGroup(readSettings)
            .done();


    /**
     * The range is 0 to 10 and the default is 0, so by default no 5'-nucleotides are disregarded.
     * A value of 3 would skip the first three bases of each Read 1 and each single-end read.
     */
    public final IntegerKey read1SoftClip = Keys
            .newIntegerKey(this, "read1SoftClip")
            .withOptionKey("read1-soft-clip")
            .labelled("Read 1 soft clip")
            .describedAs("Number of 5'-nucleotides of each Read 1 (and single-end reads) to disregard during methylation calling.")
            .defaultsTo(0)
            .minMax(0, 10)
            .inGroup(readSettings)
            .done();

    /**
     * This uses the same 0 to 10 range as read1SoftClip but is set on its own, so the two mates of
     * a pair can be trimmed by different amounts.
     */
    public final IntegerKey read2SoftClip = Keys
            .newIntegerKey(this, "read2SoftClip")
            .withOptionKey("read2-soft-clip")
            .labelled("Read 2 soft clip")
            .describedAs("Number of 5'-nucleotides of each Read 2 to disregard during methylation calling.")
            .defaultsTo(0)
            .minMax(0, 10)
            .inGroup(readSettings)
            .done();


    /**
     * Enum key over MethylationContextGroup with STANDARD_LITE as the default. Its internal name
     * is a spaced phrase, not the camel case used by the other keys.
     */
    public final EnumKey<MethylationContextGroup> methylationContextGroup = Keys
            .newEnumKey(this, "Methylation context group", MethylationContextGroup.class)
            .withOptionKey("methylation-context-group")
            .labelled("Methylation context group")
            .defaultsTo(MethylationContextGroup.STANDARD_LITE)
            .inGroup(detectionMode)
            .done();

    /**
     * Off by default. Going by its description, when it is on a context must also be seen in the
     * reads, which guards against calls where a variant changes the reference context.
     */
    public final BooleanKey confirmMethylationContextsInReads = Keys
            .newBooleanKey(this, "confirmMethylationContextsInReads")
            .withOptionKey("confirm-methylation-contexts-in-reads")
            .labelled("Confirm methylation-contexts in reads")
            .describedAs("Confirms methylation-contexts in reads to avoid false positive detection in presence of variants.")
            .defaultsTo(false)
            .inGroup(detectionMode)
            .done();

    /**
     * Optional, since the default is a null ClcUrlBean; the cast fixes which defaultsTo overload
     * receives the null. Only FeatureTrack objects are allowed, and two add constraints are
     * attached: SingleElementAddConstraint and SameGenomeAddConstraint.
     */
    public final ClcObjectKey windowTrack = Keys
            .newClcObjectKey(this, "windowTrack")
            .withOptionKey("window-track")
            .labelled("Restrict calling to target regions")
            .describedAs("Suppresses methylation calls outside regions specified in this annotation track.")
            .defaultsTo((ClcUrlBean) null)
            .inGroup(detectionSettings)
            .allowedType(FeatureTrack.class)
            .allowedTypesDescription("Window track")
            .allowAddWhen(new SingleElementAddConstraint())
            .allowAddWhen(new SameGenomeAddConstraint())
            .done();

    /**
     * The lower bound of 1 equals the default, so zero is outside the range and a strand coverage
     * of one is the weakest setting allowed.
     */
    public final IntegerKey minStrandCoverage = Keys
            .newIntegerKey(this, "minStrandCoverage")
            .withOptionKey("minimum-strand-coverage")
            .labelled("Minimum strand-specific coverage")
            .describedAs("Supress methylation call, when strand specific coverage too low. ")
            .defaultsTo(1)
            .minMax(1, Integer.MAX_VALUE)
            .inGroup(detectionSettings)
            .done();

    /**
     * Both output switches default to true and sit in the shared ParameterGroup.OUTPUT_OPTIONS,
     * not in this class's settings tree.
     */
    public final BooleanKey outputTrackList = Keys
            .newBooleanKey(this, "outputTrackList")
            .withOptionKey("output-track-list")
            .labelled("Create track list")
            .describedAs("Creates a track list of the input read mapping and all output methylation tracks.")
            .defaultsTo(true)
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();

    public final BooleanKey outputMethylationReport = Keys
            .newBooleanKey(this, "outputMethylationReport")
            .withOptionKey("output-methylation-report")
            .labelled("Create methylation report")
            .describedAs("Creates a report with various count statistics regarding methylation levels.")
            .defaultsTo(true)
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();


    /**
     * Each key above is tied to this instance through the this argument passed to its builder.
     */
    public MethylationCallerParameters(AlgoParameters algoParameters) {
        super(algoParameters);

        // Java runs field initializers after super returns, so every key field is already set
        // here. This list must include every declared key, because getKeys, setToDefault and
        // getKeyObjects all read only this container, and a key left out here is missed by all
        // three.
        this.keys = new KeyContainer(
                ignoreNonSpecificMatches,
                ignoreDuplicateMatches,
                ignoreBrokenPairs,
                read1SoftClip,
                read2SoftClip,
                methylationContextGroup,
                confirmMethylationContextsInReads,
                minStrandCoverage,
                windowTrack,
                outputMethylationReport,
                outputTrackList);

    }

    /**
     * Delegates to the container, so the set covers only the keys registered in the constructor.
     */
    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    /**
     * Delegates to the container. The defaults are the ones given in each builder, for example 0
     * for read1SoftClip and 1 for minStrandCoverage.
     */
    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    /**
     * Returns a fixed literal, not getClass().getName(), so the value stays the same if this class
     * is moved. Its package path differs from the package this class is declared in.
     */
    public String getClassKey() {
        return "com.zalvevio.plugins.bisulfitesequencing.algo.MethylationCallerParameters";
    }

    /**
     * Reads the same container as getKeys, so both views cover the same keys.
     */
    @Override
    public List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

}
