/*
 * Declares the parameter keys for annotating genes with GO terms: a gene track, a GO annotation
 * table, GO type, an IEA exclusion flag, a synonym flag and a thread count. The track is placed in
 * one child group and the table options in another, both under a top-level group. Each key is
 * built with a fluent builder bound to this interpreter. The constructor registers the keys in a
 * KeyContainer, which then backs resetting to defaults, key listing and history recording. The
 * history method writes every registered key except the table as a parameter entry and adds both
 * the table and the track as referred objects.
 */
package com.zalvevio.genomics.base.gis.enrichment.go;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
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
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.gis.go.GoType;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoTermsAnnotatorParameters extends AlgoParametersInterpreter {
    /**
     * The two child groups below reference topGroup, so it must be declared before them; field
     * initializers run in textual order.
     */
    private final ParameterGroup topGroup = ParameterGroup.topLevel("go-annoate-group", "Parameters");
    private final ParameterGroup geneTrackGroup = ParameterGroup.childOf(this.topGroup, "Select gene track");
    private final ParameterGroup goAnnotationGroup = ParameterGroup.childOf(this.topGroup, "Select GO annotation table");

    /**
     * Starts empty and is filled in the constructor, by which time all key fields below are
     * already initialized.
     */
    private final KeyContainer keys = new KeyContainer(new Key[0]);

    /**
     * Mandatory and restricted to AnnotationArray objects, selected on the command line with the
     * "go-annotations-table" option.
     */
    public final ClcObjectKey goaTable =

            (ClcObjectKey) ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) Keys.newClcObjectKey(this, "goaTable").withOptionKey("go-annotations-table")).labelled("GOA")).describedAs("Select the GO file")).mandatory()).allowedTypesDescription("Goa table").allowedType(AnnotationArray.class, new String[0]).inGroup(this.goAnnotationGroup)).done();

    /**
     * Optional and defaults to the biological process GO type when not set.
     */
    public final EnumKey<GoType> goType =

            (EnumKey<GoType>) ((EnumKeyBuilder) ((EnumKeyBuilder) ((EnumKeyBuilder) ((EnumKeyBuilder) ((EnumKeyBuilder) ((EnumKeyBuilder) Keys.newEnumKey(this, "goType", GoType.class).withOptionKey("go-type")).defaultsTo(GoType.GO_BIO_PROC)).labelled("GO type")).describedAs("Select GO type")).optional()).inGroup(this.goAnnotationGroup)).done();

    /**
     * Defaults to true, so GO terms with evidence code IEA are excluded unless the user turns this
     * off.
     */
    public final BooleanKey ieaFilter =

            (BooleanKey) ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) Keys.newBooleanKey(this, "iefFilter").withOptionKey("exclude-computationally-inferred")).defaultsTo(Boolean.valueOf(true))).labelled("Exclude computationally inferred GO terms")).describedAs("Exclude computationally inferred GO terms with evidence code IEA")).optional()).inGroup(this.goAnnotationGroup)).done();

    /**
     * Defaults to false, so gene names are matched only directly unless identifiers and synonyms
     * are allowed.
     */
    public final BooleanKey allowSynonyms =

            (BooleanKey) ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) Keys.newBooleanKey(this, "allowSynonyms").withOptionKey("allow-synonymous")).defaultsTo(Boolean.valueOf(false))).labelled("Allow gene name synonyms")).describedAs("Allow matching of gene name with Database identifiers and synonyms")).optional()).inGroup(this.goAnnotationGroup)).done();

    /**
     * Mandatory, and accepts only gene feature tracks; the SAME_GENOME constraint governs which
     * further selections may be added.
     */
    public final ClcObjectKey parameterTrack =

            (ClcObjectKey) ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) Keys.newTrackKey(new TypeTrackSpec("a gene track from your genome", (TrackType) FeatureTrackType.GENE), this, "track").withOptionKey("gene-track")).labelled("Parameter track")).describedAs("Select a gene track")).mandatory()).inGroup(this.geneTrackGroup)).allowAddWhen(SelectionAddConstraint.SAME_GENOME).done();

    /**
     * The thread count key comes from AvailableThreadsParameters rather than a local builder.
     */
    public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);

    public GoTermsAnnotatorParameters(AlgoParameters otherParams) {
        super(otherParams);
        // Only keys added here take part in setToDefault, getKeyObjects, getKeys and the history
        // parameter entries.
        this.keys.addKeys(new Key[]{(Key) this.parameterTrack, (Key) this.goaTable, (Key) this.goType, (Key) this.ieaFilter, (Key) this.allowSynonyms, (Key) this.threadCount});
    }


    @Override
    public final void setToDefault() {
        this.keys.setToDefault();
    }


    @Override
    public final List<Key<?>> getKeyObjects() {
        return this.keys.getKeys();
    }

    /**
     * Returns a new HashSet, so callers can change the result without affecting the container.
     */
    public final Set<String> getKeys() {
        return new HashSet(this.keys.getKeySet());
    }

    /**
     * The table key is skipped as a parameter entry because the table is recorded as a referred
     * object instead. The track key is written both ways, as a parameter entry and as a referred
     * object.
     */
    public void enrichHistoryEntryAndAddOtherRefferedObj(HistoryEntry entry, ApplicationContext context) {
        for (Key key : this.keys.getKeys()) {
            if (key != this.goaTable)
                entry.addParameterEntry(key.getShortDescription(), key.getUserString());
        }
        entry.addReferredObjects(

                new ClcObject[]{

                        this.goaTable.getClcObject(context),


                        this.parameterTrack.getClcObject(context)});
    }


    /**
     * Fixed identifier for this parameter set, independent of the algorithm class key.
     */
    public String getClassKey() {
        return "EnrichmentGoTermsParameters";
    }
}
