/*
 * Holds the parameters for annotating variants from tracks of known variants. There are three
 * keys: a mandatory multi-track key limited to variant tracks of the variation subtype, a
 * mandatory auto-join switch that defaults to false, and a thread count. The keys are built in
 * field initializers, and the constructor adds them to a container. setToDefault, getKeys and
 * getKeyObjects go through that container.
 */
package com.zalvevio.api.genomics.base.gis.parameter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class DbVariantAnnotationParameters
    extends AlgoParametersInterpreter
{
    /**
     * The groups and the container are declared before the keys, so they exist when the key
     * initializers below run.
     */
    private final ParameterGroup topGroup = ParameterGroup.topLevel("db-variant-annotateGroup", "Parameters");

    private final ParameterGroup trackGroup = ParameterGroup.childOf(topGroup, "Track of Known Variants");

    private final ParameterGroup autoJoinGroup = ParameterGroup.childOf(topGroup, "Auto join option");

    private final KeyContainer keys = new KeyContainer();

    /**
     * Accepts one or more variant tracks with no upper bound. A track can be added only if it
     * meets the variation-subtype constraint.
     */
    public final ClcObjectKey key_parameter_tracks =

            Keys.newTrackKey(new TypeTrackSpec("variant track", FeatureTrackType.VARIATION), this, "track")

                    .allowedTypes(VariantTrack.class)

                    .allowAddWhen(SelectionAddConstraint.FEATURE_VARIATION_SUBTYPE)

                    .withOptionKey("track-of-known-variants")

                    .labelled("Known variants track")

                    .describedAs("Select track of known variants")

                    .mandatory()

                    .inGroup(trackGroup)

                    .withMultiplicity(1, Integer.MAX_VALUE)

                    .done();

    /**
     * The key name "Auto join" contains a space, while the option key is "auto-join". The key is
     * mandatory but still defaults to false.
     */
    public final BooleanKey autoJoin =

            Keys.newBooleanKey(this, "Auto join")

                    .defaultsTo(false)

                    .describedAs("Automatically join adjacent MNVs and SNVs")

                    .labelled("Automatically join adjacent MNVs and SNVs")

                    .withOptionKey("auto-join")

                    .mandatory()

                    .inGroup(autoJoinGroup)

                    .done();

    /**
     * Thread count key from the shared helper, placed after the other keys.
     */
    public final IntegerKey threadCount =

            AvailableThreadsParameters.newAvailableThreadsKey(this);

    public DbVariantAnnotationParameters(AlgoParameters algoParameters)
    {
        super(algoParameters);

        // By this point every field initializer has run, so all three keys are non-null when
        // registered.
        keys.addKeys(key_parameter_tracks, autoJoin, threadCount);
    }

    public String getClassKey()
    {
        return "DbVariantAnnotationParameter";
    }

    public void setToDefault()
    {
        keys.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects()
    {
        return keys.getKeys();
    }

    @Override
    public Set<String> getKeys()
    {
        // Returns a new HashSet, so edits by the caller leave the container's set unchanged.
        return new HashSet<>(keys.getKeySet());
    }
}
