/*
 * Holds the destination vectors of an LR reaction as one mandatory parameter key. The key is
 * limited to NucleotideSequence and stores its values as ClcUrlBean references.
 * setDestinationVectors converts an array of objects into references under the key.
 * getDestinationVectors asks the key to resolve them through an ApplicationContext and returns
 * them as an array. The KeyContainer built from the same key handles defaults and key listing.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.lrreaction;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class DestinationVectorsParametersInterpreter extends AlgoParametersInterpreter {

    private final ClcObjectKey keyDestionationVectors = ((ClcObjectKeyBuilder) (Keys.newClcObjectKey(this, "destination vectors")
            .withOptionKey("destvecs").allowedTypes(NucleotideSequence.class).mandatory()
            .labelled("Destination vectors").describedAs("One or more destination vectors"))).done();
    /**
     * Declared after keyDestionationVectors, so the key is non-null when the container is created
     * from it.
     */
    private final KeyContainer keyContainer = new KeyContainer(keyDestionationVectors);

    public DestinationVectorsParametersInterpreter(AlgoParameters parameters) {
        super(parameters);
    }

    public void setDestinationVectors(ClcObject[] destionationVectors) {
        List<ClcUrlBean> urlBeans = new ArrayList<ClcUrlBean>();
        // A null array throws NullPointerException at this loop; an empty one stores an empty
        // list.
        for (ClcObject co : destionationVectors) {
            ClcUrlBean bean = pf.createClcUrl(co);
            urlBeans.add(bean);
        }
        keyDestionationVectors.putAll(urlBeans);
    }

    public ClcObject[] getDestinationVectors(ApplicationContext context) {
        // Unlike the donor getter, this one does no type check and no per-item error handling.
        // Resolution is left entirely to the key, and the list is copied into an array of exactly
        // its size.
        List<ClcObject> clcObjects = keyDestionationVectors.getClcObjects(context);
        return clcObjects.toArray(new ClcObject[clcObjects.size()]);
    }

    @Override
    public void setToDefault() {
        keyContainer.setToDefault();
    }

    public Set<String> getKeys() {
        return keyContainer.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keyContainer.getKeys();
    }

    public String getClassKey() {
        return "LrReactionDestinationVector";
    }

}
