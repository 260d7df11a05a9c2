/*
 * Declares the settings for filtering features by whether they overlap an annotation track: a
 * mandatory track key, an optional keep-or-discard choice and a thread-count key. The keys are
 * built during field initialization into groups declared above them, and the constructor then
 * registers them in a KeyContainer. The defaulting and key-listing methods work through that
 * container. A boolean view over the enum key lets callers set and read the choice, with true
 * meaning that overlapping features are kept.
 */
package com.zalvevio.api.genomics.base.gis.parameter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterBasedOnOverlapParameters extends AlgoParametersInterpreter {

    /**
     * The two ways to apply the overlap result: keep what overlaps, or keep what does not;
     * toString returns the title stored in s.
     */
    public static enum KeepAnnotations {
        KEEP_ANNOTATION_THAT_OVERLAP("Keep annotations that overlap"),
        KEEP_ANNOTATION_THAT_DO_NOT_OVERLAP(
                "Keep annotations that do not overlap");

        public final String s;

        KeepAnnotations(String title) {
            this.s = title;
        }

        @Override
        public String toString() {
            return s;
        }
    }

    private final ParameterGroup topGroup
            = ParameterGroup.topLevel("overlap-filter-group", "Overlap track");
    private final ParameterGroup annotationTrackGroup
            = ParameterGroup.childOf(topGroup, "Select an annotation track for overlap comparison");
    private final ParameterGroup filterOptionGroup
            = ParameterGroup.childOf(topGroup, "Filter options");

    private final KeyContainer keys
            = new KeyContainer();

    /**
     * Optional, and defaults to KEEP_ANNOTATION_THAT_DO_NOT_OVERLAP, so by default overlapping
     * features are the ones dropped.
     */
    public final EnumKey<KeepAnnotations> key_keep_overlapping
            = Keys.newEnumKey(this, "keep overlapping", KeepAnnotations.class)
            .withOptionKey("keep")
            .defaultsTo(KeepAnnotations.KEEP_ANNOTATION_THAT_DO_NOT_OVERLAP)
            .labelled("Keep overlapping")
            .describedAs("Filter options")
            .inGroup(filterOptionGroup)
            .optional()
            .done();

    /**
     * A single track key; besides FeatureTrack from the spec, it allows variant, expression and
     * statistical comparison tracks.
     */
    public final ClcObjectKey key_parameter_track
            = Keys.newTrackKey(new TypeTrackSpec("Tracks for overlap comparison", FeatureTrack.class), this, "track")
            .allowedTypes(VariantTrack.class, ExpressionTrack.class, StatisticalComparisonTrack.class)
            .withOptionKey("track")
            .labelled("Overlap track")
            .describedAs("Keep or discard features that overlap with any of these annotation tracks")
            .allowAddWhen(SelectionAddConstraint.SAME_GENOME) /*Track must belong to the same genome as selected elementary*/
            .mandatory()
            .inGroup(annotationTrackGroup)
            .done();

    /**
     * Thread-count key from the shared builder, handled like the other keys once it is registered.
     */
    public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);

    public FilterBasedOnOverlapParameters(AlgoParameters algoParameters) {
        super(algoParameters);
        // Only these three keys are reset by setToDefault and listed by getKeys and getKeyObjects,
        // so any new key field must be added here as well.
        keys.addKeys(key_parameter_track, key_keep_overlapping, threadCount);

    }

    public String getClassKey() {
        // Returns a fully qualified name from another package rather than this class's own name,
        // so moving or renaming the class does not change the identifier.
        return "com.zalvevio.datatypes.bioinformatics.gis.refiners.OverlapFilterParameters";
    }

    public void setIsKeepOverlapping(boolean keepOverlapping) {
        // Maps true to KEEP_ANNOTATION_THAT_OVERLAP and false to
        // KEEP_ANNOTATION_THAT_DO_NOT_OVERLAP; for example, setIsKeepOverlapping(false) restores
        // the default choice.
        key_keep_overlapping.put(keepOverlapping ? KeepAnnotations.KEEP_ANNOTATION_THAT_OVERLAP : KeepAnnotations.KEEP_ANNOTATION_THAT_DO_NOT_OVERLAP);
    }

    public boolean getIsKeepOverlapping() {
        // True only for KEEP_ANNOTATION_THAT_OVERLAP; the stored value must not be null here,
        // because equals is called on it.
        return key_keep_overlapping.get().equals(KeepAnnotations.KEEP_ANNOTATION_THAT_OVERLAP);
    }

    /**
     * Declared final, like the two key-listing methods, so subclasses cannot change which keys are
     * reset or listed.
     */
    public final void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public final List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    @Override
    public final Set<String> getKeys() {
        // Copies the key names into a new HashSet, so changes to the returned set do not reach the
        // container.
        return new HashSet<>(keys.getKeySet());
    }
}
