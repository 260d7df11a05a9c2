/*
 * Turns the sequence cutter database into restriction enzymes and serves them as one sorted,
 * read-only list that is built on the first call and kept. Each cutter is converted by
 * createEnzyme, which needs exactly one cut position on each strand; getDefaultList drops cutters
 * that break that rule first, so the conversion never throws while the list is built.
 */
package com.zalvevio.api.clc.util.bioinformatics.restriction;

import com.zalvevio.api.base.bioinformatics.cloning.SimpleCutter;
import com.zalvevio.api.base.bioinformatics.cloning.enzymes.RestrictionEnzyme;
import com.zalvevio.api.base.bioinformatics.cloning.enzymes.SimpleRestrictionEnzyme;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterDB;
import com.zalvevio.api.free.bioinformatics.cloning.enzymes.RestrictionEnzymeDb;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetPattern;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RestrictionEnzymeDbImpl extends RestrictionEnzymeDb {

  public static final int UNOBFUSCATED = 0;

  private List<RestrictionEnzyme> defaultList;


  /**
   * Synchronized so that concurrent first calls build the list only once; every later call returns
   * that same unmodifiable instance.
   */
  @Override
  public synchronized List<RestrictionEnzyme> getDefaultList() {
    // the list is built on first use and cached afterwards
    if (defaultList == null) {
      SequenceCutter[] cutterList = SequenceCutterDB.getAllSequenceCutters();
      List<RestrictionEnzyme> enzymeList = new ArrayList<RestrictionEnzyme>();
      for (SequenceCutter sc : cutterList) {
        // skip the cutters that do not have exactly one cut on each of the PLUS and MINUS strands
        if (sc.getCutsOnPlusStrand().length != 1 || sc.getCutsOnMinusStrand().length != 1) {
          continue;
        }
        enzymeList.add(createEnzyme(sc));
      }
      // Sorting uses the natural ordering of RestrictionEnzyme, so the list order is fixed by that
      // type's compareTo.
      Collections.sort(enzymeList);
      defaultList = Collections.unmodifiableList(enzymeList);
    }
    return defaultList;
  }

  public static RestrictionEnzyme createEnzyme(SequenceCutter sc) {
    // Public callers bypass the filter, so a cutter with, say, two plus-strand cuts fails here
    // with IllegalArgumentException.
    if (sc.getCutsOnPlusStrand().length != 1 || sc.getCutsOnMinusStrand().length != 1) {
      throw new IllegalArgumentException("Exactly one cut position on the both the PLUS(was: " +
          sc.getCutsOnPlusStrand().length + ") and the MINUS(was: " +
          sc.getCutsOnMinusStrand().length + ") strands is required.");
    }
    SimpleCutter cutter = new SimpleCutter(
        AlphabetPattern.compile(sc.getPattern(),
            AlphabetTools.getDnaAlphabet(),
            AlphabetPattern.MatchMode.GTE,
            Region.STRAND_UNDEFINED),
        sc.getCutsOnPlusStrand()[0],
        sc.getCutsOnMinusStrand()[0]);

    // Only the exact string "Yes" counts as star activity; null, "yes" or any other value gives
    // false.
    boolean hasStarActivity = "Yes".equals(sc.getStarActivity());
    // Type 3 is kept as downstream and type 5 as upstream, and the constructor takes upstream
    // before downstream.
    String downstreamOverlappMethylation = sc.getMethylationType(3);
    String upstreamOverlappMethylation = sc.getMethylationType(5);
    return new SimpleRestrictionEnzyme(sc.getName(),
        cutter,
        hasStarActivity,
        upstreamOverlappMethylation,
        downstreamOverlappMethylation);
  }
}
