/*
 * Holds the results of several BLAST runs as one object. The BlastOutput children sit behind a
 * lazy reference. addBlastOutputs fills parallel per-query summary lists alongside them: query
 * name, hit count, and for each of five top-hit criteria a value, a description and an accession.
 * As addBlastOutputs fills them, index i in every summary list describes the i-th output added.
 * Reads of the children go through checkOut on the lazy reference, and writes go back through
 * checkIn. Serialization swaps the object for a value holder carrying the reference ids and all
 * summary lists, and restoreState rebuilds the reference from them.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

import com.zalvevio.api.base.algorithm.blast.BlastOutputListIF;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.algorithms.blast3.BlastOutputListBaseTableModel;
import com.zalvevio.api.clc.persistence.fulltextsearch.HasSearchIndexableChildren;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.ClcStringable;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.StreamableObject;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.AbstractBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMappingObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.blast.BlastOutputListValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectStreamException;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BlastOutputList extends AbstractClcObject
    implements BasicSequenceAccessible, Replaceable, LazyReferenceClcObjectContainer, LazyReferenceUser, SizeEstimateable, BlastOutputListIF, Tabular, SequenceMappingObject, StreamableObject, HasSearchIndexableChildren
{
  private static final long serialVersionUID = 5683500726601367933L;

  private static final String TEXT_PLAIN = "text/plain";
  private static final String UTF_8 = "UTF-8";

  /**
   * Lazy reference to the BlastOutput children. It is built here with a fresh unique id, and
   * restoreState replaces it with one built from the saved unique id and id.
   */
  private BoListLazyReference boLazyList = new BoListLazyReference(this, LazyReference.getNewUniqueId());

  /**
   * Per-query summary columns, one entry per BlastOutput passed to addBlastOutputs, in the order
   * they were added.
   */
  private List<String> querySequenceName = new ArrayList<String>();
  private List<Integer>  numHits = new ArrayList<Integer>();

  /**
   * For each criterion, the value list holds null and its Desc and Acc lists hold "not available"
   * when the output had no top hit for that criterion.
   */
  private List<Double> lowestEValue = new ArrayList<Double>();
  private List<String> lowestEValueAcc;
  private List<String> lowestEValueDesc = new ArrayList<String>();

  private List<Double> greatestIdentityPercentage;
  private List<String> greatestIdentityPercentageAcc;
  private List<String> greatestIdentityPercentageDesc;

  private List<Double> greatestPositivePercentage;
  private List<String> greatestPositivePercentageAcc;
  private List<String> greatestPositivePercentageDesc;


  private List<Integer> greatestHitLength;
  private List<String> greatestHitLengthAcc;
  private List<String> greatestHitLengthDesc;

  private List<Double> greatestBitScore;
  private List<String> greatestBitScoreAcc;
  private List<String> greatestBitScoreDesc;


  /**
   * Creates empty summary lists. It also registers a listener that, on every object change, checks
   * the current child list out and straight back in, but only once the lazy reference has a
   * nonzero id.
   */
  public BlastOutputList() {
      
    lowestEValueAcc = new ArrayList<String>();
    greatestIdentityPercentage = new ArrayList<Double>();
    greatestIdentityPercentageDesc = new ArrayList<String>();
    greatestIdentityPercentageAcc = new ArrayList<String>();

    greatestPositivePercentage = new ArrayList<Double>();
    greatestPositivePercentageDesc = new ArrayList<String>();
    greatestPositivePercentageAcc = new ArrayList<String>();

    greatestHitLength = new ArrayList<Integer>();
    greatestHitLengthDesc = new ArrayList<String>();
    greatestHitLengthAcc = new ArrayList<String>();

    greatestBitScore = new ArrayList<Double>();
    greatestBitScoreDesc = new ArrayList<String>();
    greatestBitScoreAcc = new ArrayList<String>();

    addClcObjectListener(new ClcObjectListenerAdapter() {
      public void objectChanged(ClcObject clcObject) {
        if (boLazyList.getId() != 0) {
          boLazyList.checkIn(boLazyList.checkOut());
        }
      }
    });
  }


  /**
   * These getters return the live field lists, not copies, so anything a caller adds to them
   * changes this object's state without going through addBlastOutputs.
   */
  public List<String> getQuerySequenceNames() {
    return querySequenceName;
  }
  
  public List<Integer> getNumHits() {
    return numHits;
  }

  public List<Double> getLowestEValues() {
    return lowestEValue;
  }

  public List<String> getLowestEValueDescs() {
    return lowestEValueDesc;
  }

  public List<String> getLowestEValueAccs() {
    return lowestEValueAcc;
  }

  public List<Double> getGreatestBitScores() {
    return greatestBitScore;
  }

  public List<String> getGreatestBitScoresDescs() {
    return greatestBitScoreDesc;
  }

  public List<String> getGreatestBitScoresAccs() {
    return greatestBitScoreAcc;
  }

  public List<Double> getGreatestIdentityPercentages() {
    return greatestIdentityPercentage;
  }

  public List<String> getGreatestIdentityPercentageDescs() {
    return greatestIdentityPercentageDesc;
  }

  public List<String> getGreatestIdentityPercentageAccs() {
    return greatestIdentityPercentageAcc;
  }

  public List<Double> getGreatestPositivePercentages() {
    return greatestPositivePercentage;
  }

  public List<String> getGreatestPositivePercentageDescs() {
    return greatestPositivePercentageDesc;
  }

  public List<String> getGreatestPositivePercentageAccs() {
    return greatestPositivePercentageAcc;
  }

  public List<Integer> getGreatestHitLengths() {
    return greatestHitLength;
  }

  public List<String> getGreatestHitLengthDescs() {
    return greatestHitLengthDesc;
  }

  public List<String> getGreatestHitLengthAccs() {
    return greatestHitLengthAcc;
  }

  /**
   * The accessor checks out the child list and sums the hit counts once, when it is built. Counts
   * it reports do not change if outputs are added afterwards.
   */
  public BasicSequenceAccessor getBasicSequenceAccessor() {
    return new AbstractBasicSequenceAccessor() {
      // Checked out once at construction; every iterator below walks this same list.
      private final IoList<BlastOutput> blasts = boLazyList.checkOut();
      private final long matchCount = countMatches();

      // Sums numHits as a long, so a large total cannot overflow int; for example, hit counts 3, 0
      // and 7 give 10. A null entry fails the instanceof test and is skipped.
      private long countMatches() {
        long matchCount = 0;
        for (Integer numHit : numHits) {
            
          if (numHit instanceof Integer)
          {
              matchCount = matchCount + (long)((Integer) numHit).intValue();
          } 
            
        }
        return matchCount;
      }

      public BasicSequenceAccessible getBasicSequenceAccessible() {
        return BlastOutputList.this;
      }

      // Each BlastOutput counts as one special sequence and each hit as one regular sequence. With
      // 2 outputs and 10 hits, ALL gives 12, REGULAR gives 10 and SPECIAL gives 2.
      @Override
      public long getBasicSequenceCount(final SequenceType forType) {
        try {
          switch (forType) {
            case ALL:
              return blasts.size() + matchCount;
            case REGULAR:
              return matchCount;
            case SPECIAL:
              return blasts.size();
            default:
              throw new IllegalArgumentException("Unknown SequenceType: " + forType);
          }
        } catch (final IllegalArgumentException e) {
          throw passThrough(e);
        }
      }

      private IllegalArgumentException passThrough(final IllegalArgumentException e) {
        return e;
      }

      // Chains each child's own iterator of the requested type one after another, in child order.
      // Each child is asked for its iterator only when the flattened iterator reaches it.
      @Override
      public Iterator<Sequence> getSequenceIterator(final SequenceType forType) {
        return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(blasts.iterator(), new Mapper<BlastOutput, Iterator<Sequence>>() {
          public Iterator<Sequence> getMappingOf(BlastOutput blastOutput) {
            return blastOutput.getBasicSequenceAccessor().getSequenceIterator(forType);
          }
        }));
      }

      @Override
      public Iterator<BasicSequence> getBasicSequenceIterator(final SequenceType forType) {
        return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(blasts.iterator(), new Mapper<BlastOutput, Iterator<BasicSequence>>() {
          public Iterator<BasicSequence> getMappingOf(BlastOutput blastOutput) {
            return blastOutput.getBasicSequenceAccessor().getBasicSequenceIterator(forType);
          }
        }));
      }

      // Groups are passed through exactly as each output yields them; no groups are merged across
      // outputs.
      @Override
      public Iterator<BasicSequenceAccessor.BasicSequenceGroup> getGroupedBasicSequenceIterator(final SequenceType forType) {
        return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(blasts.iterator(), new Mapper<BlastOutput, Iterator<BasicSequenceAccessor.BasicSequenceGroup>>() {
          public Iterator<BasicSequenceAccessor.BasicSequenceGroup> getMappingOf(BlastOutput blastOutput) {
            return blastOutput.getBasicSequenceAccessor().getGroupedBasicSequenceIterator(forType);
          }
        }));
      }
    };
  }


  /**
   * Builds a deep copy. Each child is copied with createObject and added one at a time through
   * addBlastOutputs, which recomputes the summary lists from the copies instead of copying them.
   * The whole copy runs inside a no-undo block and ends with a history entry referring to this
   * object and the copy marked dirty.
   */
  protected ClcObject createObjectInner() {
    BlastOutputList c = new BlastOutputList();
    c.startNoUndoBlock();
    super.copyFields(c);

    for (ClcObject clcObject : getContainedObjects()) {

      List<BlastOutput> singleBlastParent = new ArrayList<BlastOutput>();
      singleBlastParent.add((BlastOutput) clcObject.createObject());
      // Every call here renames the copy to "Multi BLAST (n sequences)"; the setName after the
      // loop then replaces that with this object's name.
      c.addBlastOutputs(singleBlastParent);
    }
    c.setName(getName());
    HistoryEntry copyHistoryEntry = new HistoryEntry("Created a copy", null);
    copyHistoryEntry.addReferredObject(this);
    c.addHistory(copyHistoryEntry);
    c.setDirty(true);
    c.endNoUndoBlock();
    return c;
  }
  

  /**
   * Adds one history entry whose comment depends on the children. With no children the entry gets
   * no comment; if the first output has no query sequence, the comment is the no-hits message. Up
   * to 1000 outputs lists every query name, and more gives only the count. For example, three
   * outputs with queries A, B and C give "Multi BLAST successful with 3 sequence(s): A, B, C".
   */
  public void createHistory(){
    HistoryEntry historyEntry = new HistoryEntry("Created Multi BLAST Overview", null);
    if(boLazyList.getSizeList() > 0)
    {
        String queryName = "<none>";
        if(asList().get(0).getQuerySequence() != null)
        {
            queryName = asList().get(0).getQuerySequence().getName();
            if(boLazyList.getSizeList() <= 1000){
                historyEntry.setComment("Multi BLAST successful with " + boLazyList.getSizeList() + " sequence(s): " + queryName);
                int numBlast = boLazyList.getSizeList();
                // Starts at 1 because the first name is already in the comment; each later name is
                // appended after a comma.
                for(int i=1; i<numBlast; i++)
                {
                    historyEntry.setComment(historyEntry.getComment() + ", "+asList().get(i).getQuerySequence().getName());
                }
            }else
                historyEntry.setComment("Multi BLAST successful with " + boLazyList.getSizeList() + " sequence(s).");
        }else
            historyEntry.setComment("No hits with query sequences found.");
    }
    addHistory(historyEntry);    
  }
  

  /**
   * For each output, appends one entry to every summary list and sets this list as the output's
   * container. Only after the loop are the outputs added to the child list and checked in. The
   * name is then reset from the new total.
   */
  public void addBlastOutputs(List<BlastOutput> outputs){

      ClcObjectIoList<BlastOutput> initList = boLazyList.checkOut();

      for(BlastOutput boutput : outputs){

          querySequenceName.add(boutput.getQuerySequence() != null ? boutput.getQuerySequence().getName() : "not available");
          numHits.add(boutput.getMatchCount());

          // Top hits are looked up under the keys evalue, identity, positive, hitlength and
          // bitscore. A missing key yields a null value and "not available" for both description
          // and accession.
          Map<String, BlastHit> tophits = boutput.getTopHits();
          BlastHit EvalTopHit = tophits.get("evalue");
          BlastHit IdentityTopHit = tophits.get("identity");            
          BlastHit PositiveTopHit = tophits.get("positive");            
          BlastHit HitLengthTopHit = tophits.get("hitlength");            
          BlastHit BitScoreTopHit = tophits.get("bitscore");            


          lowestEValue.add(EvalTopHit != null ? boutput.getLowestEvalue(EvalTopHit) : null);          
          lowestEValueDesc.add(EvalTopHit != null ? EvalTopHit.getDef().toString() : "not available");
          lowestEValueAcc.add(EvalTopHit != null ? EvalTopHit.getAccession().toString() : "not available");

          greatestIdentityPercentage.add(IdentityTopHit != null ? boutput.getGreatestIdentityPercentage(IdentityTopHit) : null);
          greatestIdentityPercentageDesc.add(IdentityTopHit != null ? IdentityTopHit.getDef().toString() : "not available");
          greatestIdentityPercentageAcc.add(IdentityTopHit != null ? IdentityTopHit.getAccession().toString() : "not available");

          greatestPositivePercentage.add(PositiveTopHit != null ? boutput.getGreatestPositivePercentage(PositiveTopHit) : null);
          greatestPositivePercentageDesc.add(PositiveTopHit != null ? PositiveTopHit.getDef().toString() : "not available");
          greatestPositivePercentageAcc.add(PositiveTopHit != null ? PositiveTopHit.getAccession().toString() : "not available");

          greatestHitLength.add(HitLengthTopHit != null ? boutput.getGreatestHitLength(HitLengthTopHit) : null);
          greatestHitLengthDesc.add(HitLengthTopHit != null ? HitLengthTopHit.getDef().toString() : "not available");
          greatestHitLengthAcc.add(HitLengthTopHit != null ? HitLengthTopHit.getAccession().toString() : "not available");

          greatestBitScore.add(BitScoreTopHit != null ? boutput.getGreatestBitScore(BitScoreTopHit) : null);
          greatestBitScoreDesc.add(BitScoreTopHit != null ? BitScoreTopHit.getDef().toString() : "not available");
          greatestBitScoreAcc.add(BitScoreTopHit != null ? BitScoreTopHit.getAccession().toString() : "not available");

          boutput.setContainerObject(this);
      }

      initList.addAll(outputs);

      boLazyList.checkIn(initList);

      // The name counts all children, not just this batch; for example, adding 3 outputs and then
      // 2 ends with "Multi BLAST (5 sequences)".
      startNoUndoBlock();
      setName("Multi BLAST (" + initList.size() + " sequences)");
      endNoUndoBlock();
  }


  /**
   * Each call checks out the lazy list just to read its size.
   */
  public final int size()
  {
    return boLazyList.checkOut().size();
  }
      
  
  public final boolean isEmpty()
  {
    return boLazyList.checkOut().isEmpty(); 
  }

  
  public void addMultiListHistoryEntry(HistoryEntry historyEntry)
  {
    addHistory(historyEntry);
  }
 
  
  /**
   * Returns an empty list while the lazy reference does not exist yet, and otherwise a read-only
   * view over the checked-out children.
   */
  public final List<ClcObject> getContainedObjects() {
    if (!boLazyList.exists()) {
      return Collections.emptyList();
    }

    return Collections.<ClcObject>unmodifiableList(boLazyList.checkOut());
  }

  public IoList<BlastOutput> asList() {
    return boLazyList.checkOut();
  }

  /**
   * Replaces the name list as a whole and leaves the other summary lists and the children
   * untouched. Its length must still match the child count for indexes to line up.
   */
  public void updateQuerySequenceNames(List<String> qNames){
    querySequenceName = qNames;
  }

  /**
   * Replaces all children with the given list and checks it in. The summary lists, the container
   * links and the name are left as they were.
   */
  public void updateList(List<BlastOutput> list){
    ClcObjectIoList<BlastOutput> initList = boLazyList.checkOut();
    initList.clear();
    initList.addAll(list);
    boLazyList.checkIn(initList);
  }  

  public BlastOutput getBlastOutput(int index) {
    return boLazyList.checkOut().get(index);
  }


  //Serialization
  public void restoreState(Object savedState) throws ObjectStreamException {
    // Casts the saved state to BlastOutputListValue; any other type throws ClassCastException.
    BlastOutputListValue state = (BlastOutputListValue) savedState;

    super.restoreStateClcObject(state);

    // The reference is rebuilt from the saved unique id, then given the numeric id parsed from the
    // saved string; a non-numeric string throws NumberFormatException.
    boLazyList = new BoListLazyReference(this, state.uniqueId);
    boLazyList.setId(Integer.parseInt(state.id));

    // Adopts the saved lists directly as this object's summary lists.
    querySequenceName = ((BlastOutputListValue) state).querySequenceName;
    numHits = ((BlastOutputListValue) state).numHits;
    lowestEValue = ((BlastOutputListValue) state).lowestEValue;
    lowestEValueDesc = ((BlastOutputListValue) state).lowestEValueDesc;
    lowestEValueAcc = ((BlastOutputListValue) state).lowestEValueAcc;
    greatestIdentityPercentage = ((BlastOutputListValue) state).greatestIdentityPercentage;
    greatestIdentityPercentageDesc = ((BlastOutputListValue) state).greatestIdentityPercentageDesc;
    greatestIdentityPercentageAcc = ((BlastOutputListValue) state).greatestIdentityPercentageAcc;
    greatestPositivePercentage = ((BlastOutputListValue) state).greatestPositivePercentage;
    greatestPositivePercentageDesc = ((BlastOutputListValue) state).greatestPositivePercentageDesc;
    greatestPositivePercentageAcc = ((BlastOutputListValue) state).greatestPositivePercentageAcc;
    greatestHitLength = ((BlastOutputListValue) state).greatestHitLength;
    greatestHitLengthDesc = ((BlastOutputListValue) state).greatestHitLengthDesc;
    greatestHitLengthAcc = ((BlastOutputListValue) state).greatestHitLengthAcc;
    greatestBitScore = ((BlastOutputListValue) state).greatestBitScore;
    greatestBitScoreAcc = ((BlastOutputListValue) state).greatestBitScoreAcc;
    greatestBitScoreDesc = ((BlastOutputListValue) state).greatestBitScoreDesc;
  }


  /**
   * Replaces this object with a BlastOutputListValue during serialization. The reference id is
   * stored as a decimal string that restoreState reads back with Integer.parseInt. Every summary
   * list is handed over by reference.
   */
  public Object writeReplace() throws ObjectStreamException {
    BlastOutputListValue state = new BlastOutputListValue();
    super.writeReplaceClcObject(state);

    state.id = Integer.toString(boLazyList.getId());
    state.uniqueId = boLazyList.getUniqueId();

    state.querySequenceName = querySequenceName;
    state.numHits = numHits;
    state.lowestEValue = lowestEValue;

    state.lowestEValueDesc = lowestEValueDesc;
    state.lowestEValueAcc = lowestEValueAcc;
    state.greatestIdentityPercentage = greatestIdentityPercentage;
    state.greatestIdentityPercentageDesc = greatestIdentityPercentageDesc;
    state.greatestIdentityPercentageAcc = greatestIdentityPercentageAcc;

    state.greatestPositivePercentage = greatestPositivePercentage;
    state.greatestPositivePercentageDesc = greatestPositivePercentageDesc;
    state.greatestPositivePercentageAcc = greatestPositivePercentageAcc;
    state.greatestHitLength = greatestHitLength;
    state.greatestHitLengthDesc = greatestHitLengthDesc;
    state.greatestHitLengthAcc = greatestHitLengthAcc;
    state.greatestBitScore = greatestBitScore;
    state.greatestBitScoreAcc = greatestBitScoreAcc;
    state.greatestBitScoreDesc = greatestBitScoreDesc;
    


    return state;
  }


  public String getClassKey() {
    return "com.zalvevio.api.free.datatypes.bioinformatics.blast.BlastOutputList";
  }

  /**
   * The only lazy child is the reference to the BlastOutput list.
   */
  public List<LazyReference<?>> getLazyChildren() {
    return Collections.<LazyReference<?>>singletonList(boLazyList);
  }

  /**
   * The estimate is three references' worth of bytes, converted by SizeUnit.REFERENCES.
   */
  static public final int BLOCK_SIZE = 3;
  public int getEstimatedSizeInBytes() {
    return SizeEstimateable.SizeUnit.REFERENCES.toBytes(BLOCK_SIZE);
  }


  /**
   * Nothing is held eagerly, so there is nothing to convert here and getEagerContainedObjects
   * reports no eager children.
   */
  public void effectEagerToLazyTransition() {
  }

  public List<ClcObject> getEagerContainedObjects() {
    return Collections.emptyList();
  }

  // table model
  public ClcTableModel getTableModel(){
      return new BlastOutputListBaseTableModel(this);
  }
  
  public String getTypeName() {
    return "Blast Output List";
  }
  
  
    /**
     * Each child is cast to ClcStringable as the iterator reaches it; a child that is not one
     * throws ClassCastException at that point.
     */
    public Iterator<ClcStringable> clcStringableIterator()
    {
        return IteratorTools.<BlastOutput,ClcStringable>getMappedIterator(asList().iterator(),new Mapper<BlastOutput, ClcStringable>()
        {
            public ClcStringable getMappingOf(BlastOutput blastOutput)
            {
                return (ClcStringable)blastOutput;
            }
        });
    }

  /**
   * Index-based view whose every call reads through getBlastOutput, so it reflects the current
   * child list. getObject and getMatchList cast the output to ClcObject and MatchList.
   */
  public SequenceMapping asSequenceMapping() {
        return new SequenceMapping()
        {
            public int size()
            {
                return BlastOutputList.this.size();
            }

            public ClcObject getObject(int index)
            {
                return (ClcObject) BlastOutputList.this.getBlastOutput(index);
            }


            public MatchList getMatchList(int index)
            {
                return (MatchList) BlastOutputList.this.getBlastOutput(index);
            }

            public SymbolSource getMainSequence(int index)
            {
                return BlastOutputList.this.getBlastOutput(index).getMainSequence();
            }

            public SequenceMappingObject getObject()
            {
                return BlastOutputList.this;
            }
        };
  }
  
  /**
   * Concatenates each output's own stream, in child order, into one stream. SequenceInputStream
   * asks for the next child's stream when the previous one ends. Since Enumeration cannot throw
   * checked exceptions, an IOException there is rethrown as IllegalStateException.
   */
  public InputStream openInputStream() throws IOException {
      
        Enumeration<InputStream> streams = new Enumeration<InputStream>() {
            private Iterator<BlastOutput> blastOutputIterator = asList().iterator();
            
            @Override
            public boolean hasMoreElements() {
                return blastOutputIterator.hasNext();
            }

            @Override
            public InputStream nextElement() {
                try {
                    return blastOutputIterator.next().openInputStream();
                } catch (IOException ex) {
                    throw new IllegalStateException("Could not read all blast outputs", ex);
                }
            }
        };
        
        return new SequenceInputStream(streams);
  }
  
  
  /**
   * Decodes the concatenated bytes with the charset from getCharsetName, which is UTF-8.
   */
  public Reader openReader() throws IOException {
    final String charsetName = getCharsetName();
    final InputStream inStr = openInputStream();
    return new InputStreamReader(inStr, Charset.forName(charsetName));
  }  

  
  public String getMimeType() {
    return TEXT_PLAIN;
  }

  public String getCharsetName() {
    return UTF_8;
  }

  /**
   * Sums every child's length; an empty list gives 0.
   */
  @Override
  public long length() {
      return this.asList().stream().mapToLong(blastOutput -> blastOutput.length()).sum();
  }
}
