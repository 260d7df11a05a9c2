/*
 * Holds the donor-vector input of a BP reaction as one mandatory parameter key. The key stores the
 * sequences as ClcUrlBean references, not as the objects themselves. setDonorVectors turns each
 * sequence into a reference and puts the list under the key. getDonorVectors resolves each
 * reference through the given ApplicationContext and keeps only NucleotideSequence results. The
 * key and its KeyContainer are built once per instance, and setToDefault, getKeys and
 * getKeyObjects act through that container.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.bpreaction;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class DonorVectorsParametersInterpreter extends AlgoParametersInterpreter {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "DonorVectorsParametersInterpreter");

    private final ClcObjectKey keyDonorVectors = keyDonorVectors().done();
    /**
     * Field initializers run top to bottom, so keyDonorVectors is already set when this container
     * is created; swapping the two lines would hand the container null.
     */
    private final KeyContainer container = new KeyContainer(keyDonorVectors);

    public DonorVectorsParametersInterpreter(AlgoParameters parameters) {
        super(parameters);
    }

    public void setDonorVectors(Collection<NucleotideSequence> donors) {
        // Each donor becomes one ClcUrlBean, so n sequences give n references in the order the
        // collection iterates; an empty collection stores an empty list.
        List<ClcUrlBean> clcUrls = new ArrayList<ClcUrlBean>();
        for (ClcObject d : donors) {
            clcUrls.add(pf.createClcUrl(d));
        }
        keyDonorVectors.putAll(clcUrls);
    }

    public List<NucleotideSequence> getDonorVectors(ApplicationContext context) {
        List<NucleotideSequence> donors = new ArrayList<NucleotideSequence>();
        List<ClcUrlBean> donorUrls = keyDonorVectors.getAll();
        for (ClcUrlBean urlBean : donorUrls) {
            // A reference that fails to resolve is logged and skipped rather than failing the
            // call, so with three references and one failing the result holds two sequences.
            try {
                ClcObject ds = pf.getClcObjectFromUrl(urlBean, context);
                try {
                    // Resolved objects of any other type are dropped without a log entry.
                    if (ds instanceof NucleotideSequence) {
                        donors.add((NucleotideSequence) ds);
                    }
                } catch (Exception e) {
                    // Rethrown into the outer catch, where it is logged the same way as a failed
                    // lookup.
                    throw asException(e);
                }
            } catch (Exception e) {
                LOGGER.error("", e);
            }

        }
        return new ArrayList<NucleotideSequence>(donors);
    }

    /**
     * Declares the key as mandatory and limited to NucleotideSequence, with option key donrvecs
     * and the label and description shown for it.
     */
    private ClcObjectKeyBuilder keyDonorVectors() {
        return Keys.newClcObjectKey(this, "donor vectors").withOptionKey("donrvecs").labelled("Donor vectors")
                .describedAs("One or more donor vectors.").allowedTypes(NucleotideSequence.class).mandatory();
    }

    @Override
    public void setToDefault() {
        container.setToDefault();
    }

    public Set<String> getKeys() {
        return container.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }

    public String getClassKey() {
        // Constant identifier returned for this interpreter.
        return "BpReactionDonorVectors";
    }

    // Returns the given exception unchanged so it can be rethrown.
    private static Exception asException(Exception e) {
        return e;
    }

}
