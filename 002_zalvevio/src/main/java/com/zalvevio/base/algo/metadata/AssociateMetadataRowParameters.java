/*
 * Declares the parameter keys for associating input data with metadata rows: a required list of
 * one or more metadata tables and a mandatory role string defaulting to "Sample data". Both keys
 * are gathered into one key container, which backs resetting to defaults and listing the keys.
 * Subclasses add their own keys to the same container. Each candidate table offered for the tables
 * key is first passed to a check in AssociateMetadataAlgo, which may report a problem through the
 * given target.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.Set;

public class AssociateMetadataRowParameters extends AlgoParametersInterpreter {
    private static final ParameterGroup METADATA_GROUP = ParameterGroup.topLevel("metadata", "Set data role");
    private static final ParameterGroup TABLES_GROUP = ParameterGroup.childOf(METADATA_GROUP, "Metadata tables");
    private static final ParameterGroup ROLE_GROUP = ParameterGroup.childOf(METADATA_GROUP, "Role assignment");
    /**
     * Accepts only metadata table objects, at least one and with no practical upper bound, shown
     * under the metadata tables child group.
     */
    public final ClcObjectKey tables = Keys.newClcObjectKey(this, "tables")
            .allowedType(MetadataTableObject.class).allowedTypesDescription("metadata tables")
            .allowAddWhen(new SelectionAddConstraint() {
                @Override
                public void check(ClcObject[] existing, ClcObject[] candidates, ClcObject candidate, Target<String> problem) {
                    AssociateMetadataAlgo.checkTable((MetadataTableObject) candidate, problem);
                }
            })
            .inGroup(TABLES_GROUP)
            .labelled("Metadata tables")
            .describedAs("Metadata tables whose rows should be associated to selected input data")
            .withMultiplicity(1, Integer.MAX_VALUE)
            .done();
    public final StringKey role = Keys.newStringKey(this, "role")
            .inGroup(ROLE_GROUP)
            .labelled("Role of input data")
            .defaultsTo("Sample data")
            .describedAs("Role of input data with respect to the metadata")
            .mandatory()
            .done();
    /**
     * Must stay below tables and role because instance fields initialize in textual order, so
     * placing it earlier would put two nulls in the array. It is protected so a subclass can add
     * keys once this constructor has run.
     */
    protected KeyContainer keys = new KeyContainer(new Key[]{tables, role});

    public AssociateMetadataRowParameters(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.metadata.AssociateMetadataRowParameters";
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

}
