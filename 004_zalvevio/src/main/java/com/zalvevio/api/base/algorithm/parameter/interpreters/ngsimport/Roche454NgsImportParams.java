/*
 * Defines Roche 454 import parameters: a combined filter over the SFF and FASTA 454 filters, the
 * inherited orientation and distance keys, and three 454 keys in their own child group for
 * clipping, adapter removal and the linker sequence. setToDefault replaces the inherited paired
 * defaults with 454-specific ones.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;

/**
 * Defines ngs import parameters for 454
 *
 */
public class Roche454NgsImportParams extends NgsImportParamsReadOrientation {

  public static final String CLASS_KEY = "Roche454NgsImportParams";

  public Roche454NgsImportParams(AlgoParameters ap) {
    super(ap, ClcFileFilter.combine("Roche 454", new ClcFileFilter[]{
      FileFilters.create454SffFilter(),
      FileFilters.create454FastaFileFilter(),}
    ));
    keys.addKeys(useClippingInformation, removeAdapterSequence, linkerSequence);
  }

  /**
   * Declared before the three keys so it is initialized when their builders call inGroup.
   */
  protected final ParameterGroup roche454Group = ParameterGroup.childOf(topGroup, "Roche 454 options");

  public final BooleanKey useClippingInformation = Keys.newBooleanKey(this, "useClippingInformation")
          .withOptionKey("use-clipping-information")
          .inGroup(roche454Group)
          .labelled("Use clipping information")
          .describedAs("Use clipping information")
          .defaultsTo(true)
          .done();


  /**
   * DEFAULT_SEQ_TITANIUM is a static compile-time constant, so its value is available here even
   * though it is declared further down.
   */
  public final StringKey linkerSequence = Keys.newStringKey(this, "linkerSequence")
          .withOptionKey("linker-sequence")
          .inGroup(roche454Group)
          .labelled("Linker sequence")
          .describedAs("Linker sequence")
          .defaultsTo(DEFAULT_SEQ_TITANIUM)
          .done();

  public final BooleanKey removeAdapterSequence = Keys.newBooleanKey(this, "removeAdapterSeqeunce")
          .withOptionKey("remove-adapter-sequence")
          .inGroup(roche454Group)
          .labelled("Remove adapter sequence")
          .describedAs("Remove adapter sequence")
          .defaultsTo(true)
          .done();

  public static final String DEFAULT_SEQ = "GTTGGAACCGAAAGGGTTTGAATTCAAACCCTTTCGGTTCCAAC";
  public static final String DEFAULT_SEQ_TITANIUM = "TCGTATAACTTCGTATAATGTATGCTATACGAAGTTATTACG";


  @Override
  public void setToDefault() {
    // The parent reset runs first, so the three puts below win over any values it assigns to these
    // keys; the result is forward-forward reads with distances from 100 to 500 instead of
    // forward-reverse and 1 to 1000.
    super.setToDefault();
    readOrientation.put(PairedSequenceListTools.ReadOrientation.FORWARD_FORWARD);
    maxDistance.put(500);
    minDistance.put(100);
  }

  @Override
  public String getClassKey() {
    return CLASS_KEY;
  }
}
