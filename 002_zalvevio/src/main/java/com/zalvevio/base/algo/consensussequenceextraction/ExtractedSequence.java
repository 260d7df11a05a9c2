/*
 * Holds one extracted sequence: a SymbolSource of residues, a list of features, optional
 * per-residue qualities and a name. fillSequence appends the residues to a SequenceBuilder in
 * chunks, then the features shifted to the builder's current end, then copies the qualities into a
 * byte session and closes it. toBasicSequence wraps this in a new builder, attaches the qualities
 * as quality scores when present, and names the result. Each loop polls the Activity and returns
 * early when asked to stop.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.sources.ByteSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;

import java.util.List;

/**
 * Typical SymbolSource only allows one to read residues, this extends symbol
 * source to also include Quality scores and allows fast conversion to Basic Sequence
 */

class ExtractedSequence {
  
  /**
   * Zero-length source used when no symbols are given; its alphabet is null.
   */
  private static final SymbolSource EMPTY = new ConstantSymbolSource(0, (byte) 0, null);


  private final SymbolSource symbols;

  private final List<Feature> features;

  /**
   * Optional per-residue quality bytes; null unless given to the three-argument constructor.
   */
  private final ByteSource qualities;

  private String name = "No name";


  private ExtractedSequence(){
    this.symbols = EMPTY;
    this.features = CreateList.of();
    qualities = null;
  }


  ExtractedSequence(SymbolSource symbols, List<Feature> features){
    this.symbols = symbols;
    this.features = features;
    qualities = null;
  }

  ExtractedSequence(SymbolSource symbols, List<Feature> features, ByteSource qualities){
    this.symbols = symbols;
    this.features = features;
    this.qualities = qualities;
  }
  
  ExtractedSequence(List<Feature> features){
    this.symbols = EMPTY;
    this.features = features;
    qualities = null;

  }

    public ByteSource getQualities() {
	return qualities;
    }
  
  

  public String getName(){
    return name;
  }

  void fillSequence(SequenceBuilder builder, Activity activity, IoArray.Session.Byte qualitySession){

    // Chunks are at most 1,000,000 bytes; a zero-length sequence gets an empty cache and skips the
    // loop.
    byte[] cache = new byte[Math.min(1_000_000, getLength())];
    BulkByteIterator iterator = getSymbolIterator();
    int count = cache.length;
    // Builder length before this sequence is appended, used to shift features. Example: with 500
    // residues already present, a feature at 10..20 lands at 510..520.
    int residuePosition = builder.getSequenceLength();
    int totalPos = 0;
    int length = getLength();
    while(totalPos < length){
      count = Math.min(cache.length, length-totalPos);
      // The last chunk shrinks the cache so that fill(cache) and addSequenceData take only the
      // remaining symbols. The quality copy below then reuses this smaller cache size as its chunk
      // size.
      if(count < cache.length)
        cache = new byte[count];
      iterator.fill(cache);
      builder.addSequenceData(cache, 0, cache.length);
      totalPos += count;
      if(activity.shouldStop()) return;
    }

    int j = 0;
    for(Feature f : features){
      builder.addFeature(f.getFeatureWithRegion(f.getRegion().getShifted(residuePosition)));
      j++;
      // Stop is polled only once every 256 features.
      if((j & 0xFF) == 0)
        if(activity.shouldStop())
          return;
    }

    // Qualities are copied only when both a source and a session exist, at the same offsets as the
    // residues.
    if(qualities!=null&&qualitySession!=null){

	    int qp = 0;
	    while(qp < length){
		int cnt = Math.min(cache.length, length-qp);
		if(cnt < cache.length)
		    cache = new byte[cnt];
		qualities.arrayCopy(qp, cache, 0,cache.length);
		qualitySession.arrayCopy(cache, 0, qp,cache.length);
		qp += cnt;
		if(activity.shouldStop()) return;
	    }
	}
    // The session is closed here even when no qualities were copied.
    if(qualitySession != null)
	    qualitySession.close();
  }

  BasicSequence toBasicSequence(Activity activity, Alphabet alphabet){
    SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
    builder.setAlphabet(alphabet);

    // The session is sized to the full sequence length even when there are no qualities; its
    // backing array is cleaned up below.
    IoArray.Session.Byte qualitySession = IoArrayFactory.createByteArray(getLength()).createSession();

    fillSequence(builder, activity, qualitySession);

    BasicSequence seq= builder.finishBasic();
    builder.cleanup();

    // Quality scores are attached only when this sequence has qualities; otherwise the session is
    // discarded unused.
    if(qualities != null)
	TraceDataTools.addQualityScores(seq, new QualityScores((byte[]) qualitySession.toArray()));

    qualitySession.getIoArray().cleanup();

    seq.setName(name);

    return seq;
  }

  public void setName(String name){
    this.name = name;
  }

  /**
   * Appends to the list this object holds, which is the list given to the constructor.
   */
  void addFeatures(List<Feature> features){
    this.features.addAll(features);
  }

  public List<Feature> getFeatures(){
    return features;
  }

  /**
   * A null symbol source counts as length 0.
   */
  public int getLength(){
    if(symbols == null)
      return 0;
    else
      return symbols.getLength();
  }

  public BulkByteIterator getSymbolIterator(){
    return symbols.getSymbolIterator();
  }
}
