/*
 * Declares the parameters for extracting annotated subsequences: an optional reference sequence
 * track, search terms and annotation types that filter the output, how many flanking residues to
 * add upstream and downstream, and five flags that control how result sequences are named. Each
 * key is created in a field initializer against this interpreter and sits under one top-level
 * group with four child groups. The constructor registers the keys in a KeyContainer, which the
 * reset and listing methods use. createKeyChecker wraps the superclass checker so that the
 * reference track key is enabled only when the selected input might contain a track.
 */
package com.zalvevio.api.main.base.algo.extract_annotations;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExtractAnnotationsParameters extends AlgoParametersInterpreter {

    public final static String INCLUDE_ORIGIN_NAME_WITHOUT_TRACKS_SHORT = "Include sequence name";
    public final static String INCLUDE_ORIGIN_NAME_WITHOUT_TRACKS_LONG = "Include the name of the input sequence in the name of the extracted subsequences";

    public final ParameterGroup topGroup = ParameterGroup.topLevel("extract-annotations-parameters", "Extract annotations parameters");

    public final ParameterGroup referenceTrackGroup = ParameterGroup.childOf(topGroup, "Select a reference sequence track");
    public final ParameterGroup refineExtractedAnnotationsGroup = ParameterGroup.childOf(topGroup, "Refine extracted annotations");
    public final ParameterGroup flankingGroup = ParameterGroup.childOf(topGroup, "Flanking");
    public final ParameterGroup namingOfResultSequencesGroup = ParameterGroup.childOf(topGroup, "Naming of result sequences");
    /**
     * Created empty here and filled in the constructor; all key fields are initialized before the
     * constructor body runs, so addKeys never sees a null key.
     */
    private final KeyContainer keys = new KeyContainer();

    /**
     * Only SymbolTrack objects are accepted, and an addition must satisfy the same-genome
     * constraint; a multiplicity of 0 to 1 lets the key stay empty when only plain sequences are
     * processed.
     */
    public final ClcObjectKey referenceSequence =
            Keys.newClcObjectKey(this, "Reference sequence")
                    .allowedTypes(SymbolTrack.class)
                    .withOptionKey("sequence")
                    .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
                    .labelled("Reference sequence track")
                    .describedAs("Select reference sequence matching the tracks (Required when processing tracks)")
                    .inGroup(referenceTrackGroup)
                    .withMultiplicity(0, 1)
                    .done();

    /**
     * Accepts any number of terms, including none, and splits a single value on commas, so
     * "BRCA1,by-1000genomes" becomes two terms.
     */
    public final StringKey searchString =
            Keys.newStringKey(this, "Search string")
                    .withOptionKey("search")
                    .labelled("Search terms")
                    .describedAs("Only output sequences with annotations that contains ALL of these words (e.g. <i>BRCA1</i>, by-1000genomes)")
                    .withValueSeparator(',')
                    .withMultiplicity(0, Integer.MAX_VALUE)
                    .optional()
                    .inGroup(refineExtractedAnnotationsGroup)
                    .done();

    /**
     * Defaults to null instead of an empty value; the description treats an empty setting as
     * including every annotation type.
     */
    public final StringKey annotationTypes =
            Keys.newStringKey(this, "Types")
                    .defaultsToNull()
                    .withOptionKey("annotation-types")
                    .labelled("Annotation types")
                    .describedAs("Only output sequences with these annotation types, leave empty to include all annotation types")
                    .withMultiplicity(0, Integer.MAX_VALUE)
                    .inGroup(refineExtractedAnnotationsGroup)
                    .done();

    /**
     * The minimum is 0 and the null maximum leaves no upper bound, so the default of 0 adds no
     * residues before the subsequence.
     */
    public final IntegerKey flankingBefore =
            Keys.newIntegerKey(this, "Flanking before")
                    .withOptionKey("flanking-before")
                    .labelled("Flanking upstream residues")
                    .describedAs("How many extra symbols to include before the subsequence")
                    .defaultsTo(0)
                    .minMax(0, null)
                    .inGroup(flankingGroup)
                    .done();

    /**
     * Same range and default as flankingBefore, applied after the subsequence.
     */
    public final IntegerKey flankingAfter =
            Keys.newIntegerKey(this, "Flanking after")
                    .withOptionKey("flanking-after")
                    .labelled("Flanking downstream residues")
                    .describedAs("How many extra symbols to include after the subsequence")
                    .defaultsTo(0)
                    .minMax(0, null)
                    .inGroup(flankingGroup)
                    .done();

    /**
     * The only naming flag that defaults to true, so default result names carry the annotation
     * name and nothing else.
     */
    public final BooleanKey includeName =
            Keys.newBooleanKey(this, "include name")
                    .withOptionKey("include-name")
                    .labelled("Include annotation name")
                    .describedAs("Include the name of the origin annotation in the name of the extracted subsequences")
                    .defaultsTo(true)
                    .inGroup(namingOfResultSequencesGroup)
                    .done();

    public final BooleanKey includeType =
            Keys.newBooleanKey(this, "include type")
                    .withOptionKey("include-type")
                    .labelled("Include annotation type")
                    .describedAs("Include the type of the origin annotation in the name of the extracted subsequences")
                    .defaultsTo(false)
                    .inGroup(namingOfResultSequencesGroup)
                    .done();

    public final BooleanKey includeRegion =
            Keys.newBooleanKey(this, "include region")
                    .withOptionKey("include-region")
                    .labelled("Include annotation region")
                    .describedAs("Include the region of the origin annotation in the name of the extracted subsequences")
                    .defaultsTo(false)
                    .inGroup(namingOfResultSequencesGroup)
                    .done();

    public final BooleanKey includeChromosome =
            Keys.newBooleanKey(this, "include chromosome")
                    .withOptionKey("include-chromosome")
                    .labelled("Include annotation chromosome")
                    .describedAs("Include the chromosome of the origin annotation in the name of the extracted subsequences (Ignored when not processing tracks)")
                    .defaultsTo(false)
                    .inGroup(namingOfResultSequencesGroup)
                    .done();

    public final BooleanKey includeOriginName =
            Keys.newBooleanKey(this, "include origin name")
                    .withOptionKey("include-origin")
                    .labelled("Include sequence/track name")
                    .describedAs("Include the name of the input sequence/track in the name of the extracted subsequences")
                    .defaultsTo(false)
                    .inGroup(namingOfResultSequencesGroup)
                    .done();

    public ExtractAnnotationsParameters(AlgoParameters parameters) {
        super(parameters);
        // All ten keys must be registered here; a key left out would not be reset by setToDefault
        // or returned by getKeys and getKeyObjects.
        keys.addKeys(referenceSequence, searchString, annotationTypes,
                flankingBefore, flankingAfter,
                includeName, includeType, includeRegion, includeChromosome,
                includeOriginName);
    }

    public String getClassKey() {
        // This fixed literal names a package different from this class's own, and it stays the
        // same wherever the class is moved.
        return "com.zalvevio.plugins.extract_features.ExtractAnnotationsParameters";
    }

    public final void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public final List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public final Set<String> getKeys() {
        // Wraps the container's key set in a new HashSet, so a caller that changes the returned
        // set does not change the container.
        return new HashSet<String>(keys.getKeySet());
    }

    /**
     * Disables the reference sequence key if only plain sequences are selected.
     */
    @Override
    public KeyChecker createKeyChecker(ApplicationContext applicationContext) {
        // The superclass checker is created once and captured by the anonymous checker, which uses
        // it for both enabling and validation.
        final KeyChecker defaultChecker = super.createKeyChecker(applicationContext);

        KeyChecker newChecker = new CachingKeyChecker(getAlgoParameters()) {

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                // The default checker decides first; a key it disables stays disabled whatever the
                // input.
                if (!defaultChecker.isEnabled(key, input, activity)) {
                    return false;
                }

                if (key.getKey().equals(referenceSequence.getKey())) {
                    // When the input is not yet known, the reference key stays enabled so that it
                    // can still be set.
                    if (!input.isInputKnown()) {
                        return true;
                    }
                    // Enable this extra option only when track selected
                    ClcObject[] allInput = input.getAllInput();
                    // With no input objects there is nothing to judge, so the key is enabled.
                    if (Null.isEmpty(allInput)) {
                        return true;
                    }
                    // A single track anywhere in the selection is enough: [sequence, track]
                    // enables the key, while [sequence, sequence] reaches the return false below.
                    for (ClcObject o : allInput) {
                        if (o instanceof Track) {
                            return true;
                        }
                    }
                    return false; // Is sequence
                } else {
                    // Keys other than the reference sequence take the default checker's result,
                    // which was already true at this point.
                    return true;
                }
            }

            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // Validation is delegated unchanged; only enablement is customized.
                defaultChecker.validate(keys, input, handler, activity);
            }
        };
        return newChecker;
    }

    /**
     * toString returns the display name instead of the constant name, so TRACK prints as "Track".
     */
    public static enum SequenceOrTrackEnum {
        SEQUENCE("Sequence"),
        TRACK("Track");

        private String displayName;

        private SequenceOrTrackEnum(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }
}
