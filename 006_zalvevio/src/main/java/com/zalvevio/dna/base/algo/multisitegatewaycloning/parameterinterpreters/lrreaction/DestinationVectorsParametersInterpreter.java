/*
 * Holds the mandatory destination-vector parameter of the LR step as a single object key.
 * setDestinationVectors turns each given object into a URL bean through pf and stores them
 * together. getDestinationVectors lets the key resolve its stored URLs against a context and
 * returns the objects as an array. The container reports defaults and keys for that one key.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.lrreaction;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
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

  /**
   * Allowed type is NucleotideSequence and the key is mandatory; the field name is spelled as it
   * stands and is used under that name below.
   */
  private final ClcObjectKey keyDestionationVectors = Keys //
      .newClcObjectKey(this, "destination vectors")     //
      .withOptionKey("destvecs") //
      .allowedTypes(NucleotideSequence.class) //
      .mandatory() //
      .labelled("Destination vectors")    //
      .describedAs("One or more destination vectors") //
      .done();

  private final KeyContainer keyContainer = new KeyContainer(new Key[] {
      keyDestionationVectors });

  public DestinationVectorsParametersInterpreter(final AlgoParameters algoParameters) {
    super(algoParameters);

  }

  /**
   * Accepts any ClcObject array; a null array throws a NullPointerException in the for-each loop,
   * and an empty array stores an empty list.
   */
  public void setDestinationVectors(final com.zalvevio.api.free.datatypes.ClcObject[] objects) {
    final List<ClcUrlBean> urls = new ArrayList<ClcUrlBean>();
    for (final ClcObject vector : objects) {
      urls.add(pf.createClcUrl(vector));
    }
    keyDestionationVectors.putAll(urls);
  }

  public ClcObject[] getDestinationVectors(final ApplicationContext context) {
    // Resolution is left to the key, unlike the donor interpreter, which resolves and type-checks
    // each URL itself.
    final List<ClcObject> clcObjects = keyDestionationVectors.getClcObjects(context);
    // Sizing the array to the list length lets toArray fill it directly instead of allocating
    // another.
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
    // Fixed identifier returned for this interpreter's parameter group.
    return "LrReactionDestinationVector";
  }

}
