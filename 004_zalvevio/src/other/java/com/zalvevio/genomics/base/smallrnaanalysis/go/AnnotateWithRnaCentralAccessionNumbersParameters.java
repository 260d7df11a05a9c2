/*
 * Describes the two inputs for annotating with RNAcentral accession numbers: a miRBase reference
 * sequence list and a table mapping RNAcentral accessions to miRBase accessions. Each key is
 * declared against this interpreter, which reads and writes its values through the AlgoParameters
 * passed to the constructor, and both keys sit in one group under a top-level group. The
 * KeyContainer holding both keys backs the name listing, key lookup and reset-to-default methods,
 * so a new key must be added to it as well as declared.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.go;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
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
    public final ParameterGroup group = ParameterGroup.childOf(top, "Parameters");

    /**
     * Exactly one object is required for each key; the mapping key accepts GeneralClcTabular, the
     * type the RNAcentral import plugin in this package produces.
     */
    public final ClcObjectKey mirBaseKey = Keys.newClcObjectKey(this, "mirbase")
            .allowedTypes(SequenceList.class)
            .labelled("miRBase")
            .describedAs("Reference sequence list (miRBase)")
            .withMultiplicity(1, 1)
            .mandatory()
            .inGroup(group)
            .done();

    public final ClcObjectKey mirBaseMappingKey = Keys.newClcObjectKey(this, "id-mappings")
            .allowedType(GeneralClcTabular.class)
            .labelled("RNAcentral to miRBase identifier mappings")
            .describedAs(
                    "A table containing the mappings from the RNAcentral accession numbers to the " +
                            "miRBase accession numbers. This table is available as reference data. " +
                            "Alternatively, the 'mirbase.tsv' file must be downloaded from the RNAcentral FTP " +
                            "site and imported into the workbench.")
            .withMultiplicity(1, 1)
            .mandatory()
            .inGroup(group)
            .done();


    private final KeyContainer keys = new KeyContainer(mirBaseKey, mirBaseMappingKey);

    public AnnotateWithRnaCentralAccessionNumbersParameters(AlgoParameters original) {
        super(original);
    }

    /**
     * Lists the keys in this parameter interpreter
     */
    public Set<String> getKeys() {
        // Returns the keys' names, "mirbase" and "id-mappings", while getKeyObjects returns the
        // Key objects themselves.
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
