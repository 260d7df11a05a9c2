/*
 * Defines the parameters for checking one variant track against input read mappings. They cover
 * track choice, minimum coverage and frequency for detection, which output tracks to create, and
 * which reads to leave out. The keys sit in three child groups under one top-level group, and the
 * output flags sit in the shared output options group. A custom constraint refuses a track whose
 * genome is incompatible with any input's genome. One container holds all eight keys and handles
 * reset, history recording and key listing.
 */
package com.zalvevio.api.genomics.base.algo.mutationtestertool;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.algorithm.selection.SingleElementAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

public class MutationTesterToolParameters extends AlgoParametersInterpreter
{
    /**
     * Field initializers run in textual order. This group must therefore be declared before its
     * child groups and before the keys that use them, or childOf would receive null.
     */
    private final ParameterGroup variantTrackAndParametersTopGroup = ParameterGroup.topLevel("trackAndParametersTopGroup", "Select variant track and set parameters");
    private final ParameterGroup variantTrackGroup = ParameterGroup.childOf(variantTrackAndParametersTopGroup, "Variant track");
    private final ParameterGroup detectionRequirementGroup = ParameterGroup.childOf(variantTrackAndParametersTopGroup, "Detection requirements");
    private final ParameterGroup filterGroup = ParameterGroup.childOf(variantTrackAndParametersTopGroup, "Filtering");


    /**
     * Mandatory selection that accepts only a VariantTrack. The candidate must pass both the
     * genome check below and the single-element constraint.
     */
    public final ClcObjectKey variantTrack = Keys.newClcObjectKey(this, "variant")
            .labelled("Variant track")
            .describedAs("Select variant track")
            .withOptionKey("variant-track")
            .mandatory()
            .inGroup(variantTrackGroup)
            .allowedType(VariantTrack.class)
            .allowAddWhen(new SelectionAddConstraint()
            {
                public void check(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects, ClcObject candidateObject, Target<String> errorMessages)
                {
                    // Candidates that are not tracks get no genome check and no message from this
                    // constraint.
                    if (!(candidateObject instanceof Track<?>))
                        return;
                    Track<?> candidateTrack = (Track<?>) candidateObject;
                    // With no inputs there is nothing to compare against, so the candidate passes
                    // this check.
                    if (inputObjects == null)
                        return;
                    for (ClcObject inputObject : inputObjects)
                    {
                        // Each input is wrapped in a one-element list so that ReadMappingTools can
                        // extract its genome. Every input is compared to the candidate track's
                        // genome.
                        Genome inputGenome = ReadMappingTools.asReadMappingAndGenome(Arrays.asList(inputObject)).genome;
                        if (!inputGenome.isCompatible(candidateTrack.getGenome()))
                        {
                            errorMessages.put(StringResources.TRACK_GENERIC_INCOMPATIBLE_GENOMES);
                            // Stops at the first incompatible input, so the message is added once
                            // even when several inputs conflict.
                            break;
                        }
                    }
                }
            })
            .allowAddWhen(new SingleElementAddConstraint())
            .done();

    /**
     * Default 10, range 0 up to Integer.MAX_VALUE. It is not marked mandatory, unlike
     * variantTrack.
     */
    public final IntegerKey minRequiredCoverage = Keys.newIntegerKey(this, "minReqCoverage")
            .labelled("Minimum coverage")
            .describedAs("The minimum coverage required for positive detection")
            .withOptionKey("min-required-coverage")
            .defaultsTo(10)
            .minMax(0, Integer.MAX_VALUE)
            .inGroup(detectionRequirementGroup)
            .done();

    /**
     * Value is a percentage, not a fraction: the default 20.0 means 20%, and the inclusive range
     * is 0 to 100. The same threshold also decides zygosity.
     */
    public final DoubleKey minRequiredFrequency = Keys.newDoubleKey(this, "minReqFrequency")
            .labelled("Detection frequency [%]")
            .describedAs("The minimum frequency (in percent) required for positive detection, also used to determine zygosity")
            .withOptionKey("detection-frequency")
            .defaultsTo(20.0)
            .minMax(0.0, true, 100.0, true)
            .inGroup(detectionRequirementGroup)
            .done();

    /**
     * Independent of createIndividualTracks. Both default to true, so by default both kinds of
     * output track are made.
     */
    public final BooleanKey createOverviewTrack = Keys.newBooleanKey(this, "createOverviewTrack")
            .defaultsTo(true)
            .labelled("Create summarized overview track")
            .describedAs("Create an overview variant track for all read mappings")
            .withOptionKey("create-overview-track")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();

    public final BooleanKey createIndividualTracks = Keys.newBooleanKey(this, "createIndividualTracks")
            .defaultsTo(true)
            .labelled("Create individual variant tracks")
            .describedAs("Create individual variant tracks for each read mapping")
            .withOptionKey("create-individual-tracks")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();

    /**
     * The three read filters all default to false, so with defaults no reads are left out and
     * partial reads are not counted.
     */
    public final BooleanKey ignoreBrokenPairs = Keys.newBooleanKey(this, "ignoreBrokenPairs")
            .defaultsTo(false)
            .withOptionKey("ignore-broken-pairs")
            .labelled("Ignore broken pairs")
            .describedAs("When ticked, broken pair reads will be ignored.")
            .inGroup(filterGroup)
            .done();

    public final BooleanKey ignoreNonSpecificMatches = Keys.newBooleanKey(this, "ignoreNonSpecificMatches")
            .defaultsTo(false)
            .withOptionKey("ignore-nonspecific-matches")
            .labelled("Ignore non-specific matches")
            .describedAs("When ticked, reads that match in several places will be ignored")
            .inGroup(filterGroup)
            .done();

    public final BooleanKey includePartiallyCoveringReads = Keys.newBooleanKey(this, "includePartiallyCoveringReads")
            .defaultsTo(false)
            .withOptionKey("include-partially-covering-reads")
            .labelled("Include partially covering reads")
            .describedAs("When ticked, reads that partially cover variants will be included when calculating the results. "
                    + "This will enable detection of variants longer than the reads. "
                    + "Partial reads will be counted in favor of any variant it is compatible with (see manual).")
            .inGroup(filterGroup)
            .done();

    /**
     * Lists all eight keys. A key left out of this list would not be reset, recorded in history or
     * returned by getKeys and getKeyObjects.
     */
    private final KeyContainer container = new KeyContainer(variantTrack, minRequiredCoverage, minRequiredFrequency, createOverviewTrack, createIndividualTracks,
            ignoreBrokenPairs, ignoreNonSpecificMatches, includePartiallyCoveringReads);

    public MutationTesterToolParameters(AlgoParameters parameters)
    {
        super(parameters);
    }

    public void setToDefault()
    {
        container.setToDefault();
    }

    public String getClassKey()
    {
        // Fixed identifier, not derived from this class's package or name. It must stay as written
        // for anything that looks the parameters up by this key.
        return "com.zalvevio.plugins.mutationtesttool.MutationTesterToolParamaters";
    }

    /**
     * Delegates to the container, so every key it holds is written to the history entry.
     */
    public void enrichHistoryEntry(HistoryEntry entry)
    {
        container.enrichHistoryEntry(entry);
    }

    @Override
    public Set<String> getKeys()
    {
        return container.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects()
    {
        return container.getKeys();
    }

}
