/*
 * Holds the symbols, features, optional quality bytes and name of one piece of sequence, and turns
 * them into a BasicSequence. createSequence makes a fresh SequenceBuilder and a quality array
 * sized to this length, then calls appendToSequenceBuilderAndAddQualityScores. That call copies
 * symbols in bounded chunks, shifts features past what the builder already held, and copies
 * qualities. Quality scores are attached to the result only when this object has qualities.
 */
package com.zalvevio.base.algo.consensussequenceextraction.tools;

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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;

import java.util.List;

class SequenceData
{
  /**
   * Zero-length source shared by the constructors that take no symbols, so getLength returns 0 and
   * the copy loops do nothing.
   */
  private static final SymbolSource EMPTY_SYMBOL_SOURCE = new SingleSymbolSource(0, (byte)0, null);
  private final SymbolSource symbols;
  private final List<Feature> features;
  private final ByteSource qualities;
  private String name = "No name";
  private static final int MAX_BUFFER_SIZE = 1000000;

  private SequenceData()
  {
    symbols = EMPTY_SYMBOL_SOURCE;
    features = CreateList.of();
    qualities = null;
  }

  SequenceData(SymbolSource symbols, List<Feature> features)
  {
    this.symbols = symbols;
    this.features = features;
    this.qualities = null;
  }

  SequenceData(SymbolSource symbols, List<Feature> features, ByteSource qualities)
  {
    this.symbols = symbols;
    this.features = features;
    this.qualities = qualities;
  }

  SequenceData(List<Feature> features)
  {
    this.symbols = EMPTY_SYMBOL_SOURCE;
    this.features = features;
    this.qualities = null;
  }

  public ByteSource getQualities()
  {
    return qualities;
  }
  
  public String getName()
  {
    return name;
  }

  void appendToSequenceBuilderAndAddQualityScores(SequenceBuilder sb, Activity activity, IoArray.Session.Byte qualityScores)
  {
    // Chunks are capped at one million bytes; for a length of 2,500,000 the loop copies 1,000,000,
    // 1,000,000, then 500,000.
    byte[] defaultBuffer = new byte[Math.min(MAX_BUFFER_SIZE, getLength())];
    BulkByteIterator symbols = getSymbolIterator();
    byte[] buffer = defaultBuffer;
    // Features are stored relative to this piece, so each is shifted by the builder's length
    // before the append: with 300 symbols already present, a feature at 10 lands at 310.
    int lengthBeforeAppend = sb.getSequenceLength();
    for (int toCopy = getLength(), copied = 0; copied < toCopy;)
    {
      int copyNow = Math.min(buffer.length, toCopy - copied);
      // fill writes the whole buffer, so the final shorter chunk needs a buffer of exactly the
      // remaining size; otherwise extra symbols would be appended.
      if (copyNow < buffer.length)
      {
        buffer = new byte[copyNow];
      }
      symbols.fill(buffer);
      sb.addSequenceData(buffer, 0, buffer.length);
      copied += copyNow;
      // Cancellation is checked after every chunk, so a stop request leaves the builder partly
      // filled and skips the remaining steps.
      if (activity.shouldStop())
      {
        return;
      }
    }
    int featureCount = 0;
    for (Feature feature : features)
    {
      Region region = feature.getRegion();
      sb.addFeature(feature.getFeatureWithRegion(region.getShifted(lengthBeforeAppend)));
      featureCount++;
      // only check for cancellation every 256 features
      if ((featureCount & 255) == 0)
      {
        if (activity.shouldStop())
        {
          return;
        }
      }
    }
    // Qualities are copied only when both a source and a target session exist, at offsets relative
    // to this piece rather than shifted like the features.
    if (qualities != null && qualityScores != null)
    {
      for (int toCopy = getLength(), copied = 0; copied < toCopy;)
      {
        int copyNow = Math.min(buffer.length, toCopy - copied);
        if (copyNow < buffer.length)
        {
          buffer = new byte[copyNow];
        }
        qualities.arrayCopy(copied, buffer, 0, buffer.length);
        qualityScores.arrayCopy(buffer, 0, copied, buffer.length);
        copied += copyNow;
        if (activity.shouldStop())
        {
          return;
        }
      }
    }
    if (qualityScores != null)
    {
      qualityScores.close();
    }
  }

  BasicSequence createSequence(Activity activity, Alphabet alphabet)
  {
    SequenceBuilder sb = FactoryManager.getInstance().getSequenceFactory().createBuilder();
    sb.setAlphabet(alphabet);
    // The quality array has this sequence's length, matching the offsets used by the quality copy
    // loop.
    IoArray.Session.Byte qss = IoArrayFactory.createByteArray(getLength()).createSession();
    appendToSequenceBuilderAndAddQualityScores(sb, activity, qss);
    BasicSequence bs = sb.finishBasic();
    sb.cleanup();
    
    if (qualities != null)
    {
      // Scores are attached only when this object carries qualities; the array is then cleaned up
      // either way.
      TraceDataTools.addQualityScores(bs, new QualityScores((byte[])qss.toArray()));
    }
    qss.getIoArray().cleanup();
    bs.setName(name);
    return bs;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  void addFeatures(List<Feature> newFeatures)
  {
    // Adds into the list object given at construction, so anyone else holding that list sees the
    // new features too.
    features.addAll(newFeatures);
  }

  public List<Feature> getFeatures()
  {
    return features;
  }

  public int getLength()
  {
    // A null symbol source counts as length 0.
    if (symbols == null)
    {
      return 0;
    }
    else
    {
      return symbols.getLength();
    }
  }
  
  public BulkByteIterator getSymbolIterator()
  {
    return symbols.getSymbolIterator();
  }
}
