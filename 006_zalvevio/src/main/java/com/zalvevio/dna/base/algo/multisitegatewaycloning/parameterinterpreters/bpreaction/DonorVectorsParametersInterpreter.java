/*
 * Stores a mandatory list of donor vectors (nucleotide sequences) as an algorithm parameter and
 * reads it back. Setting turns each sequence into a URL bean through pf and puts all of them under
 * one object key. Getting resolves each stored URL against an application context and keeps only
 * the results that are nucleotide sequences. The key container holds that single key, so defaults,
 * key names and key objects all come from one place.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.bpreaction;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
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

public class DonorVectorsParametersInterpreter extends
    AlgoParametersInterpreter {

  public DonorVectorsParametersInterpreter(final AlgoParameters algoParameters) {
    super(algoParameters);
  }

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,
      DonorVectorsParametersInterpreter.class.getSimpleName());

  /**
   * Restricted to NucleotideSequence objects and marked mandatory; this is the only key that the
   * container below holds.
   */
  private final ClcObjectKey keyDonorVectors = Keys.newClcObjectKey(this,
      "donor vectors")               //
      .withOptionKey("donrvecs")   //
      .labelled("Donor vectors")     //
      .describedAs("One or more donor vectors.") //
      .allowedTypes(NucleotideSequence.class)    //
      .mandatory() //
      .done();

  private final KeyContainer container = new KeyContainer(new Key[] { //
      keyDonorVectors });

  /**
   * Each element becomes a URL bean before storage, so the key keeps references rather than the
   * sequences themselves; a null collection fails in the loop with a NullPointerException.
   */
  public void setDonorVectors(final Collection<NucleotideSequence> donorVectors) {
    final List<ClcUrlBean> urls = new ArrayList<ClcUrlBean>();
    for (final ClcObject donor : donorVectors) {
      urls.add(pf.createClcUrl(donor));
    }
    keyDonorVectors.putAll(urls);
  }

  public List<NucleotideSequence> getDonorVectors(
      final ApplicationContext context) {
    final List<ClcUrlBean> urls = keyDonorVectors.getAll();

    final List<NucleotideSequence> donors = new ArrayList<NucleotideSequence>();
    for (final ClcUrlBean url : urls) {
      // Resolution is done one URL at a time, so one failure does not stop the others.
      try {
        final ClcObject clcObject = pf.getClcObjectFromUrl(url, context);

        // Resolved objects of any other type are dropped without a log entry, so the result can be
        // shorter than the stored URL list.
        if (clcObject instanceof NucleotideSequence) {
          final NucleotideSequence dna = (NucleotideSequence) clcObject;
          donors.add(dna);
        }
      } catch (final Exception e) {
        // The failure is logged with an empty message and the URL is skipped.
        LOGGER.error("", e);
      }
    }
    return new ArrayList<NucleotideSequence>(donors);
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
    // Fixed identifier returned for this interpreter's parameter group.
    return "BpReactionDonorVectors";
  }

}
