/*
 * Defines the settings for a methylation calling step as typed keys, each built fluently with an
 * option name, label, description, default, optional range and a display group. The groups form a
 * small tree under a top-level "Settings" group, while the two output switches go into the shared
 * output options group. The constructor gathers all eleven keys into one container, and key
 * listing and resetting to defaults are delegated to it.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SameGenomeAddConstraint;
import com.zalvevio.api.base.algorithm.selection.SingleElementAddConstraint;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.MethylationPreset;

import java.util.List;
import java.util.Set;

/**
 * Each key is created by a Keys factory that receives this instance, and the AlgoParameters passed
 * in reach the superclass.
 */
public class MethylationCallerParameters extends AlgoParametersInterpreter {

    /**
     * Holds the same eleven keys declared below, in the order given to the constructor; getKeys,
     * getKeyObjects and setToDefault all read from it.
     */
    public final KeyContainer keys;

    public MethylationCallerParameters(AlgoParameters algoParameters) {
        // The super call runs first; Java then runs every field initializer (groups, then keys,
        // top to bottom) before the next statement, so the key fields used below are already set
        // although they are declared further down.
        super(algoParameters);
        // Each key field appears here exactly once; a new key field left out of this list would
        // not be reached through keys.
        this.keys = new KeyContainer(ignoreNonSpecificMatches,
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

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public void setToDefault() {
        // Resets every key in the container to its declared default, for example read1SoftClip to
        // 0 and windowTrack to no track.
        keys.setToDefault();
    }

    /**
     * The string is fixed and names a different package than this class's own, so moving or
     * renaming this class does not change it.
     */
    public String getClassKey() {
        return "com.zalvevio.plugins.bisulfitesequencing.algo.MethylationCallerParameters";
    }

    @Override
    public List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    // Groups
    public final ParameterGroup settings = ParameterGroup.topLevel("Settings", "Settings");
    /**
     * Textual order matters here: settings must be initialized before these children refer to it,
     * and each group before any key that names it in inGroup.
     */
    public final ParameterGroup readSettings = ParameterGroup.childOf(settings, "Read filter");
    public final ParameterGroup detectionMode = ParameterGroup.childOf(settings, "Detection mode");
    public final ParameterGroup detectionSettings = ParameterGroup.childOf(settings, "Detection settings");

     // Read filter

    public final BooleanKey ignoreNonSpecificMatches = Keys.newBooleanKey(this, "ignoreNonSpecificMatches")
            .withOptionKey("ignore-non-specific-matches")
            .labelled("Ignore non-specific matches")
            .describedAs("Reads/matches mapped ambiguously will be ignored.")
            .defaultsTo(true)
            .inGroup(readSettings)
            .done();

    /**
     * Defaults to true, like the other two read filters in this group.
     */
    public final BooleanKey ignoreDuplicateMatches = Keys.newBooleanKey(this, "ignoreDuplicateMatches")
            .withOptionKey("ignore-duplicate-matches")
            .labelled("Ignore duplicate matches")
            .describedAs("Multiple reads with identical mapping coordinates will be counted once only.")
            .defaultsTo(true)
            .inGroup(readSettings)
            .done();

    public final BooleanKey ignoreBrokenPairs = Keys.newBooleanKey(this, "ignoreBrokenPairs")
            .withOptionKey("ignore-broken-pairs")
            .labelled("Ignore broken pairs")
            .describedAs("Paired reads mapped as as broken pairs will be ignored.")
            .defaultsTo(true)
            .inGroup(readSettings)
            .done();

    /**
     * minMax limits the value to 0 through 10; the default of 0 disregards no nucleotides.
     */
    public final IntegerKey read1SoftClip = Keys.newIntegerKey(this, "read1SoftClip")
            .withOptionKey("read1-soft-clip")
            .labelled("Read 1 soft clip")
            .describedAs("Number of 5'-nucleotides of each Read 1 (and single-end reads) to disregard during methylation calling.")
            .defaultsTo(0).minMax(0, 10)
            .inGroup(readSettings)
            .done();

    /**
     * Same 0 to 10 range and default as the read 1 setting, but it applies only to the second read
     * of a pair.
     */
    public final IntegerKey read2SoftClip = Keys.newIntegerKey(this, "read2SoftClip")
            .withOptionKey("read2-soft-clip")
            .labelled("Read 2 soft clip")
            .describedAs("Number of 5'-nucleotides of each Read 2 to disregard during methylation calling.")
            .defaultsTo(0).minMax(0, 10)
            .inGroup(readSettings)
            .done();

     // Detection mode
    public final EnumKey<MethylationPreset> methylationContextGroup = Keys.newEnumKey(this, "Methylation context group", MethylationPreset.class)
            .withOptionKey("methylation-context-group")
            .labelled("Methylation context group")
            .defaultsTo(MethylationPreset.STANDARD_LITE)
            .inGroup(detectionMode)
            .done();

    /**
     * Defaults to false, so by default contexts are not checked in the reads.
     */
    public final BooleanKey confirmMethylationContextsInReads = Keys.newBooleanKey(this, "confirmMethylationContextsInReads")
            .withOptionKey("confirm-methylation-contexts-in-reads")
            .labelled("Confirm methylation-contexts in reads")
            .describedAs("Confirms methylation-contexts in reads to avoid false positive detection in presence of variants.")
            .defaultsTo(false)
            .inGroup(detectionMode)
            .done();


    // Detection Settings
    public final ClcObjectKey windowTrack = Keys.newClcObjectKey(this, "windowTrack")
            .withOptionKey("window-track")
            .labelled("Restrict calling to target regions")
            .describedAs("Suppresses methylation calls outside regions specified in this annotation track.")
            .defaultsTo((ClcUrlBean) null)
            .inGroup(detectionSettings)
            .allowedType(FeatureTrack.class, new String[0]).allowedTypesDescription("Window track")
            .allowAddWhen(new SingleElementAddConstraint())
            .allowAddWhen(new SameGenomeAddConstraint())
            .done();

    /**
     * The lower bound of 1 keeps the threshold from being set to 0, and the upper bound of
     * Integer.MAX_VALUE puts no practical cap on it.
     */
    public final IntegerKey minStrandCoverage = Keys.newIntegerKey(this, "minStrandCoverage")
            .withOptionKey("minimum-strand-coverage")
            .labelled("Minimum strand-specific coverage")
            .describedAs("Supress methylation call, when strand specific coverage too low. ")
            .defaultsTo(1)
            .minMax(1, Integer.MAX_VALUE)
            .inGroup(detectionSettings)
            .done();

    /**
     * Sits in the shared output options group rather than the settings tree and defaults to true.
     */
    public final BooleanKey outputTrackList = Keys.newBooleanKey(this, "outputTrackList")
            .withOptionKey("output-track-list")
            .labelled("Create track list")
            .describedAs("Creates a track list of the input read mapping and all output methylation tracks.")
            .defaultsTo(true)
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();

    /**
     * Defaults to true like the track list switch; it is passed to the container before
     * outputTrackList, so keys lists it first.
     */
    public final BooleanKey outputMethylationReport = Keys.newBooleanKey(this, "outputMethylationReport")
            .withOptionKey("output-methylation-report")
            .labelled("Create methylation report")
            .describedAs("Creates a report with various count statistics regarding methylation levels.")
            .defaultsTo(true)
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();
}
