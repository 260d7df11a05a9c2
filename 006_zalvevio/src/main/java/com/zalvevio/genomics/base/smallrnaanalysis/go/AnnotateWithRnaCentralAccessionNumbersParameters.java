/*
 * Declares the inputs of an annotation step. There are two: a miRBase sequence list, and a table
 * mapping RNAcentral accessions to miRBase accessions. Each is mandatory, and withMultiplicity(1,
 * 1) limits each to exactly one object. Both keys are bound to the wrapped AlgoParameters through
 * this and sit in a child group under a top-level group. The key container built from them backs
 * getKeys, getKeyObjects and setToDefault, so a key added as a field but left out of that array
 * would not be listed or reset.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.go;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.Collection;
import java.util.Set;

public class AnnotateWithRnaCentralAccessionNumbersParameters extends AlgoParametersInterpreter {

    public static final String CLASS_KEY = "com.zalvevio.plugins.qiaseqsmallrnaanalysis.go.AnnotateWithRnaCentralAccessionNumbersParameters";

    public final ParameterGroup top = ParameterGroup.topLevel("top", "Parameters");
    /**
     * The child group is created from top, so top must be initialised first; field initialisers
     * run in declaration order, which guarantees this.
     */
    public final ParameterGroup group = ParameterGroup.childOf(top, "Parameters");

    public final ClcObjectKey mirBaseKey = ((ClcObjectKeyBuilder) Keys.newClcObjectKey(this, "mirbase")
            .allowedTypes(SequenceList.class)
            .labelled("miRBase"))
            .describedAs("Reference sequence list (miRBase)")
            .withMultiplicity(1, 1)
            .mandatory()
            .inGroup(group)
            .done();

    /**
     * Accepts only GeneralClcTabular objects, the type that the import plugin in this package
     * returns.
     */
    public final ClcObjectKey mirBaseMappingKey = ((ClcObjectKeyBuilder) Keys.newClcObjectKey(this, "id-mappings")
            .allowedType(GeneralClcTabular.class)
            .labelled("RNAcentral to miRBase identifier mappings"))
            .describedAs("A table containing the mappings from the RNAcentral accession numbers to the miRBase accession numbers. " +
                    "This table is available as reference data. " +
                    "Alternatively, the 'mirbase.tsv' file must be downloaded from the RNAcentral FTP site " +
                    "and imported into the workbench."
            )
            .withMultiplicity(1, 1)
            .mandatory()
            .inGroup(group)
            .done();


    /**
     * Initialised after both key fields, so the array holds the built keys rather than null.
     */
    private final KeyContainer keys = new KeyContainer(new Key[]{ mirBaseKey , mirBaseMappingKey});

    public AnnotateWithRnaCentralAccessionNumbersParameters(AlgoParameters parameters) {
        super(parameters);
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

    public String getClassKey() {
        return CLASS_KEY;
    }
}
