/*
 * Defines the parameters for annotating genes with GO terms: a GO annotation table, a GO type, a
 * flag to exclude IEA terms, a flag for synonym matching, a gene track and a thread count. Each
 * key is built from a fluent builder and placed in one of two child groups under a single top
 * group. The constructor registers every key in one KeyContainer. Defaulting, key listing and
 * history recording all work through that container. When history is written, the annotation table
 * is stored as a referred object rather than as a parameter entry.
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
     * The two child groups below hang from this top group, and each key picks one with inGroup, so
     * the gene track is shown apart from the annotation table settings.
     */
    private final ParameterGroup topGroup = ParameterGroup.topLevel("go-annoate-group",  "Parameters");
    private final ParameterGroup geneTrackGroup = ParameterGroup.childOf(topGroup, "Select gene track");
    private final ParameterGroup goAnnotationGroup = ParameterGroup.childOf(topGroup, "Select GO annotation table");
    /**
     * Only keys added in the constructor are seen by setToDefault, getKeyObjects, getKeys and the
     * history method, so a new key must also be added there.
     */
    private final KeyContainer keys=new KeyContainer();
    //parameters
    public final ClcObjectKey goaTable =
            Keys.newClcObjectKey(this,"goaTable")
                    .withOptionKey("go-annotations-table")
                    .labelled("GOA")
                    .describedAs("Select the GO file")
                    .mandatory()
                    .allowedTypesDescription("Goa table").allowedType(AnnotationArray.class)
                    .inGroup(goAnnotationGroup)
                    .done();

    public final EnumKey<GoType> goType =
            Keys.newEnumKey(this, "goType", GoType.class)
                    .withOptionKey("go-type")
                    .defaultsTo(GoType.getDefault())
                    .labelled("GO type")
                    .describedAs("Select GO type")
                    .optional()
                    .inGroup(goAnnotationGroup)
                    .done();

    /**
     * Defaults to true, so terms with evidence code IEA are dropped unless the user turns this
     * off.
     */
    public final BooleanKey ieaFilter =
            Keys.newBooleanKey(this, "iefFilter")
                    .withOptionKey("exclude-computationally-inferred")
                    .defaultsTo(true)
                    .labelled("Exclude computationally inferred GO terms")
                    .describedAs("Exclude computationally inferred GO terms with evidence code IEA")
                    .optional()
                    .inGroup(goAnnotationGroup)
                    .done();

    public final BooleanKey allowSynonyms =
            Keys.newBooleanKey(this, "allowSynonyms")
                    .withOptionKey("allow-synonymous")
                    .defaultsTo(false)
                    .labelled("Allow gene name synonyms")
                    .describedAs("Allow matching of gene name with Database identifiers and synonyms")
                    .optional()
                    .inGroup(goAnnotationGroup)
                    .done();

    /**
     * The track spec limits the choice to gene feature tracks, and SAME_GENOME requires any
     * further selection to be on the same genome.
     */
    public final ClcObjectKey parameterTrack =
            Keys.newTrackKey(new TypeTrackSpec("a gene track from your genome", (TrackType) FeatureTrackType.GENE), this, "track")
                    .withOptionKey("gene-track")
                    .labelled("Parameter track")
                    .describedAs("Select a gene track")
                    .mandatory()
                    .inGroup(geneTrackGroup)
                    .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
                    .done();

    public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);

    /**
     * Creates a new instance wrapping the supplied <code>AlgoParameters</code>
     *
     * @param ps the <code>AlgoParameters</code> instance
     */
    public GoTermsAnnotatorParameters(AlgoParameters ps) {
        super(ps);
        // Every key declared above is registered here; a key left out would never be reset, listed
        // or written to history.
        keys.addKeys(parameterTrack, goaTable,goType,ieaFilter,allowSynonyms,threadCount);
    }


    /** {@inheritDoc} */
    @Override
    public final void setToDefault() {
        keys.setToDefault();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public final Set<String> getKeys() {
        // A new HashSet is returned, so callers can change it without touching the container; the
        // raw Set cast is what needs the unchecked suppression.
        return new HashSet<String>((Set) keys.getKeySet());
    }


    /**
     * {@inheritDoc}
     */
    public void enrichHistoryEntryAndAddOtherRefferedObj(HistoryEntry entry, ApplicationContext ctx) {
        for (Key<?> k : keys.getKeys()) {
            // The annotation table is skipped as a parameter entry because it is recorded below as
            // a referred object; the gene track is recorded both ways.
            if(k != goaTable) {
                entry.addParameterEntry(k.getShortDescription(), k.getUserString());
            }

        }
        // Both objects are resolved through the supplied context at the time the history entry is
        // written.
        entry.addReferredObjects(goaTable.getClcObject(ctx), parameterTrack.getClcObject(ctx));
    }




    public String getClassKey() {
        return "EnrichmentGoTermsParameters";
    }
}
