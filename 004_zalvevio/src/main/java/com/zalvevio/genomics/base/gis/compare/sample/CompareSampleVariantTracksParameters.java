/*
 * Declares the parameters for comparing an input variant track against one comparison track: a
 * mandatory single comparison track, a filter mode that picks set intersection or set difference,
 * and a thread count. Java runs the field initializers before the constructor body, so each key is
 * already built and registered with this interpreter when the constructor bundles all three into
 * one KeyContainer. That container backs key listing, key objects and reset to defaults. The
 * comparison track and filter keys sit in two subgroups nested under one top-level group.
 */
package com.zalvevio.genomics.base.gis.compare.sample;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;

import java.util.Collection;
import java.util.Set;

public class CompareSampleVariantTracksParameters extends AlgoParametersInterpreter {
                
    /**
     * Each mode's toString returns its label, so the label is shown wherever the enum is rendered
     * as text, not the constant name.
     */
    public enum VariantFilterMode {
        KEEP_SAME("Keep variants that are the same"),
        KEEP_DIFFERENT("Keep variants that are different");
        
        private final String label;
        
        VariantFilterMode(String label) {
            this.label = label;
        }
        
        public String toString() {
            return label;
        }
        
    }
    
    private final ParameterGroup topCompareGroup = ParameterGroup.topLevel("topCompareSampleVariantTracksGroup", "Select comparison parameters");
    
    private final ParameterGroup refSubGroup = ParameterGroup.childOf(topCompareGroup, "Comparison track for filtering");
    
    private final ParameterGroup filterSubGroup = ParameterGroup.childOf(topCompareGroup, "Filter options");
    
    /**
     * Exactly one track is accepted (multiplicity 1 to 1). It must be a VariantTrack of the
     * variation subtype on the same genome as the input.
     */
    public final ClcObjectKey comparisonTrack = Keys.newTrackKey(
        new TypeTrackSpec("Select comparison track", (TrackType) FeatureTrackType.VARIATION), this, "track").
            allowedTypes(VariantTrack.class).
            allowAddWhen(SelectionAddConstraint.FEATURE_VARIATION_SUBTYPE).
            allowAddWhen(SelectionAddConstraint.SAME_GENOME).
        withMultiplicity(1, 1).
        withOptionKey("comparison-track").
        labelled("Comparison track").
        describedAs("The comparison track is used for filtering data from the input").
        mandatory().
        inGroup(refSubGroup).
        done();
    
    /**
     * Holds the filter mode and defaults to KEEP_DIFFERENT, that is, input minus reference.
     */
    public final EnumKey<VariantFilterMode> exclude = Keys.newEnumKey(this, "filter", VariantFilterMode.class).
        defaultsTo(VariantFilterMode.KEEP_DIFFERENT).
        describedAs("If keep variants that are the same is selected then it will correspond to a mathematical set intersection (input \u22c2 reference). If keep variants that are different is selected then it will correspond to a mathematical set difference (input \u2216 reference)").
        withOptionKey("filter").
        labelled("Filter").
        mandatory().
        inGroup(filterSubGroup).
    done();
    
    public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);
    
    private final KeyContainer keys;
    
    public CompareSampleVariantTracksParameters(final AlgoParameters internal) {
        super(internal);
        // A key left out of this container is skipped by getKeys, getKeyObjects and setToDefault,
        // even though it is declared as a field.
        keys = new KeyContainer(comparisonTrack, exclude, threadCount);
    }
    
    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    /**
     * The class name is a fixed literal, so it does not change if the class is renamed or moved.
     */
    public String getClassKey() {
        return "com.zalvevio.genomics.base.gis.compare.sample.CompareSampleVariantTracksParameters";
    }
}
