/*
 * Declares the settings for filtering variants against one or more tracks of known variants, read
 * and written through the AlgoParameters given to the constructor. Each setting is a key built
 * during field initialization with the Keys builders and placed in a ParameterGroup. The
 * constructor then registers the four keys in a KeyContainer, and the defaulting and key-listing
 * methods work through that container. The groups must be declared above the keys, because Java
 * runs field initializers in text order and a group declared later would still be null when
 * inGroup is called.
 */
package com.zalvevio.api.genomics.base.gis.parameter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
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

public class DbVariantFilterParameters extends AlgoParametersInterpreter {

    /**
     * Root group; the three child groups below split the settings into track choice, join option
     * and filter action.
     */
    private ParameterGroup topGroup
            = ParameterGroup.topLevel("db-variant-filterGroup", "Parameters");
    private ParameterGroup trackGroup
            = ParameterGroup.childOf(topGroup, "Track of Known Variants");
    private ParameterGroup autoJoinGroup
            = ParameterGroup.childOf(topGroup, "Auto join option");
    private ParameterGroup filterOptionsGroup
            = ParameterGroup.childOf(topGroup, "Filter options");

    /**
     * Decides which variants pass the filter; each constant keeps a title that toString returns,
     * so display text comes from the title rather than the constant name.
     */
    public static enum FilterAction {
        KEEP_IDENTIFIED_MATCH("Keep variants with exact match"
                + " found in the track of known variants"),
        KEEP_IDENTIFIED_OVERLAP("Keep variants with overlap found"
                + " in the track of known variants"),
        KEEP_UNIDENTIFIED("Keep variants with no exact match found"
                + " in the track of known variants");

        private final String title;

        private FilterAction(String title) {
            this.title = title;
        }

        @Override
        public String toString() {
            return title;
        }
    };

    private final KeyContainer keys
            = new KeyContainer();

    /**
     * Takes one or more variant tracks: the multiplicity runs from 1 up to Integer.MAX_VALUE, so
     * there is no practical upper limit.
     */
    public final ClcObjectKey key_parameter_tracks
            = Keys.newTrackKey(new TypeTrackSpec("variant track",
                            FeatureTrackType.VARIATION),
                    this, "track")
            .allowedTypes(VariantTrack.class)
            .allowAddWhen(SelectionAddConstraint.FEATURE_VARIATION_SUBTYPE)
            .withOptionKey("track-of-known-variants")
            .labelled("Known variants track")
            .describedAs("Track of known variants")
            .mandatory()
            .inGroup(trackGroup)
            .withMultiplicity(1, Integer.MAX_VALUE)
            .done();

    /**
     * Off by default, so adjacent known SNVs and MNVs are matched one by one unless joining is
     * switched on.
     */
    public final BooleanKey autoJoin
            = Keys.newBooleanKey(this, "Auto join")
            .defaultsTo(false)
            .describedAs("Adjacent MNVs and SNVs in known track "
                    + "are matched as if they were one continuous MNV.")
            .labelled("Join adjacent MNVs and SNVs")
            .withOptionKey("auto-join")
            .mandatory()
            .inGroup(autoJoinGroup)
            .done();

    /**
     * Defaults to KEEP_IDENTIFIED_OVERLAP, not to exact matching.
     */
    public final EnumKey<FilterAction> filterAction
            = Keys.newEnumKey(this, "FilterAction", FilterAction.class)
            .defaultsTo(FilterAction.KEEP_IDENTIFIED_OVERLAP)
            .describedAs("Filter action")
            .labelled("Filter action")
            .withOptionKey("filter-action")
            .mandatory()
            .inGroup(filterOptionsGroup)
            .done();

    /**
     * Thread-count key from the shared builder, registered below with the other keys so it is
     * listed and reset together with them.
     */
    public final IntegerKey threadCount
            = AvailableThreadsParameters.newAvailableThreadsKey(this);

    public DbVariantFilterParameters(
            final AlgoParameters algoParameters) {
        super(algoParameters);
        // Only keys added here are reached by setToDefault, getKeys and getKeyObjects, so any new
        // key field must also be added to this call.
        keys.addKeys(key_parameter_tracks, autoJoin, filterAction,
                threadCount);
    }

    /**
     * Returns a fixed identifier equal to the simple class name, so renaming the class does not
     * change it.
     */
    public String getClassKey() {
        return "DbVariantFilterParameters";
    }

    public void setToDefault() {
        // Delegates to the container, so only the keys registered in the constructor are returned
        // to their defaults.
        keys.setToDefault();
    }

    @Override
    public Set<String> getKeys() {
        // Copies the container's key names into a new HashSet, so callers can change the result
        // without changing the container.
        return new HashSet<String>(keys.getKeySet());
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }
}
