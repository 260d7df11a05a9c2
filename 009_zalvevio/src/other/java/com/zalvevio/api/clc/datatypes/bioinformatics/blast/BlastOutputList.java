/*
 * Keeps a list of BLAST result objects behind a lazily loaded reference, alongside parallel
 * summary lists that hold one entry per added result: the query name, the hit count, and a value,
 * description and accession for each of five top-hit categories. addBlastOutputs is the main way
 * in: it appends to every summary list, adds the results to the lazy list, checks the list back in
 * and renames the object. Readers such as size, asList and getBlastOutput check the list out on
 * every call, and the sequence accessor joins the per-result sequence iterators into one.
 * writeReplace and restoreState move the lazy reference ids and all summary lists into and out of
 * a BlastOutputListValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

import com.zalvevio.api.base.algo.consensussequenceextraction.ConsensusSequenceExtractable;
import com.zalvevio.api.base.algorithm.blast.BlastOutputListIF;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.algorithms.blast3.BlastOutputListBaseTableModel;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.ClcStringable;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.AbstractBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.blast.BlastOutputListValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Index i of every summary list describes the i-th result added through addBlastOutputs;
 * updateList and updateQuerySequenceNames change the results or the names without touching the
 * other lists, so callers of those must keep the lists aligned themselves.
 */
public class BlastOutputList extends AbstractClcObject implements BasicSequenceAccessible, Replaceable, LazyReferenceClcObjectContainer, LazyReferenceUser, SizeEstimateable, BlastOutputListIF, Tabular, ConsensusSequenceExtractable
{
    private static final long serialVersionUID = 5683500726601367933L;
    public static final int BLOCK_SIZE = 3;
    /**
     * Holds the contained BlastOutput objects and is created with a fresh unique id; restoreState
     * replaces this field with a reference rebuilt from the stored ids.
     */
    private BoListLazyReference boLazyList = new BoListLazyReference(this, LazyReference.getNewUniqueId());
    /**
     * Gets one name per added result, or strings[14] when the result has no query sequence.
     */
    private List<String> querySequenceName = new ArrayList<String>();
    /**
     * One match count per added result; countMatches sums these to get the REGULAR sequence count.
     */
    private List<Integer> numHits = new ArrayList<Integer>();

    /**
     * For each category the value list gets null when the result has no top hit for that category,
     * while the description and accession lists get strings[14], so all three lists stay the same
     * length.
     */
    private List<Double> lowestEValue = new ArrayList<Double>();
    private List<String> lowestEValueDesc = new ArrayList<String>();
    private List<String> lowestEValueAcc = new ArrayList<String>();

    private List<Double> greatestIdentityPercentage = new ArrayList<Double>();
    private List<String> greatestIdentityPercentageDesc = new ArrayList<String>();
    private List<String> greatestIdentityPercentageAcc = new ArrayList<String>();

    private List<Double> greatestPositivePercentage = new ArrayList<Double>();
    private List<String> greatestPositivePercentageDesc = new ArrayList<String>();
    private List<String> greatestPositivePercentageAcc = new ArrayList<String>();

    private List<Integer> greatestHitLength = new ArrayList<Integer>();
    private List<String> greatestHitLengthDesc = new ArrayList<String>();
    private List<String> greatestHitLengthAcc = new ArrayList<String>();

    private List<Double> greatestBitScore = new ArrayList<Double>();
    private List<String> greatestBitScoreDesc = new ArrayList<String>();
    private List<String> greatestBitScoreAcc = new ArrayList<String>();
    /**
     * Filled by the static block at the end of the class and used for history text, the object
     * name, the top-hit lookup keys, the class key and the type name.
     */
    private static final String[] strings;

    public BlastOutputList()
    {
        super();
        // On each change the listener checks the list out and straight back into the same
        // reference; the early return applies only when the reference id is 0.
        addClcObjectListener(new ClcObjectListenerAdapter()
            {
                public void objectChanged(ClcObject source)
                {
                    BoListLazyReference bif = boLazyList;
                    if (!com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput.flowFlag && bif.getId() == 0)
                    {
                        return;
                    }
                    bif.checkIn(boLazyList.checkOut());
                }

            });
    }

    /**
     * These getters return the live lists, not copies, so a caller that changes a returned list
     * changes this object's state and what writeReplace later stores.
     */
    public List<String> getQuerySequenceNames()
    {
        return querySequenceName;
    }

    public List<Integer> getNumHits()
    {
        return numHits;
    }

    public List<Double> getLowestEValues()
    {
        return lowestEValue;
    }

    public List<String> getLowestEValueDescs()
    {
        return lowestEValueDesc;
    }

    public List<String> getLowestEValueAccs()
    {
        return lowestEValueAcc;
    }

    public List<Double> getGreatestBitScores()
    {
        return greatestBitScore;
    }

    public List<String> getGreatestBitScoresDescs()
    {
        return greatestBitScoreDesc;
    }

    public List<String> getGreatestBitScoresAccs()
    {
        return greatestBitScoreAcc;
    }

    public List<Double> getGreatestIdentityPercentages()
    {
        return greatestIdentityPercentage;
    }

    public List<String> getGreatestIdentityPercentageDescs()
    {
        return greatestIdentityPercentageDesc;
    }

    public List<String> getGreatestIdentityPercentageAccs()
    {
        return greatestIdentityPercentageAcc;
    }

    public List<Double> getGreatestPositivePercentages()
    {
        return greatestPositivePercentage;
    }

    public List<String> getGreatestPositivePercentageDescs()
    {
        return greatestPositivePercentageDesc;
    }

    public List<String> getGreatestPositivePercentageAccs()
    {
        return greatestPositivePercentageAcc;
    }

    public List<Integer> getGreatestHitLengths()
    {
        return greatestHitLength;
    }

    public List<String> getGreatestHitLengthDescs()
    {
        return greatestHitLengthDesc;
    }

    public List<String> getGreatestHitLengthAccs()
    {
        return greatestHitLengthAcc;
    }

    /**
     * Each accessor checks the list out once and computes matchCount from numHits when it is
     * created, so results added later do not show in an accessor that already exists.
     */
    public BasicSequenceAccessor getBasicSequenceAccessor()
    {
        return new AbstractBasicSequenceAccessor()
        {
            // Checked out once per accessor, so all iterator methods and SPECIAL counts of this
            // accessor read the same list.
            private final IoList<BlastOutput> blasts = boLazyList.checkOut();
            private final long matchCount = countMatches();
            // Prefix for the exception message in getBasicSequenceCount, set by the static block
            // of this anonymous class.
            private static final String errorPrefix;

            // Adds up the numHits entries and skips null ones; for hit counts 3, null and 5 the
            // total is 8. The sum is a long, so many large counts cannot overflow an int.
            private long countMatches()
            {
                long totalMatches = 0;
                Iterator<Integer> hits = numHits.iterator();
                do
                {
                    if (!hits.hasNext())
                    {
                        break;
                    }
                    Integer currentHit = hits.next();
                    if (currentHit != null)
                    {
                        totalMatches += currentHit.intValue();
                    }
                }
                while (!com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput.flowFlag);
                return totalMatches;
            }

            public BasicSequenceAccessible getBasicSequenceAccessible()
            {
                return BlastOutputList.this;
            }

            // For two results with 3 and 5 hits, REGULAR gives 8, SPECIAL gives 2 (one per result)
            // and ALL gives 10.
            public long getBasicSequenceCount(SequenceType sequenceType)
            {
                try
                {
                    switch (sequenceType)
                    {
                        case REGULAR:
                            return matchCount;

                        case SPECIAL:
                            return (long)blasts.size();

                        case ALL:
                            return (long)blasts.size() + matchCount;
                    }
                    // Reached for any other enum constant; a null type makes the switch itself
                    // throw NullPointerException, which the catch below does not intercept.
                    throw new IllegalArgumentException((new StringBuilder(errorPrefix)).append(sequenceType).toString());
                }
                catch (IllegalArgumentException ex)
                {
                    throw ex;
                }
            }

            public Iterator<Sequence> getSequenceIterator(final SequenceType type)
            {
                // Maps each result to the iterator of its own accessor for the same type and hands
                // that iterator of iterators to Comprehension.flattenIteratorOfIterators; the two
                // methods below work the same way for basic sequences and grouped basic sequences.
                return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(blasts.iterator(), new Mapper<BlastOutput, Iterator<Sequence>>()
                        {
                            public Iterator<Sequence> getMappingOf(BlastOutput source)
                            {
                                return source.getBasicSequenceAccessor().getSequenceIterator(type);
                            }

                        }));
            }

            public Iterator<BasicSequence> getBasicSequenceIterator(final SequenceType type)
            {
                return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(blasts.iterator(), new Mapper<BlastOutput, Iterator<BasicSequence>>()
                        {
                            public Iterator<BasicSequence> getMappingOf(BlastOutput source)
                            {
                                return source.getBasicSequenceAccessor().getBasicSequenceIterator(type);
                            }

                        }));
            }

            public Iterator<BasicSequenceGroup> getGroupedBasicSequenceIterator(final SequenceType type)
            {
                return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(blasts.iterator(), new Mapper<BlastOutput, Iterator<BasicSequenceGroup>>()
                        {
                            public Iterator<BasicSequenceGroup> getMappingOf(BlastOutput source)
                            {
                                return source.getBasicSequenceAccessor().getGroupedBasicSequenceIterator(type);
                            }

                        }));
            }

            // The message prefix is stored XOR-encoded and decoded once at class load.
            static
            {
                char[] chars = "".toCharArray();
                for (int i = 0; i < chars.length; i++)
                {
                    int key;
                    // The key cycles with period 5 over character positions, so position 7 uses
                    // the same key as position 2; XOR with the same key undoes itself.
                    switch (i % 5)
                    {
                    case 0:
                        key = 99;
                        break;

                    case 1:
                        key = 28;
                        break;

                    case 2:
                        key = 57;
                        break;

                    case 3:
                        key = 33;
                        break;

                    default:
                        key = 91;
                        break;
                    }
                    chars[i] = (char)(chars[i] ^ key);
                }
                errorPrefix = (new String(chars)).intern();
            }
        };
    }

    /**
     * Copies deeply: each contained result is copied with createObject and added through
     * addBlastOutputs, so the summary lists of the copy are rebuilt from the copies and not shared
     * with this object. All steps run inside a no-undo block, so building the copy does not add
     * undo steps.
     */
    protected ClcObject createObjectInner()
    {
        BlastOutputList blastOutputList = new BlastOutputList();
        blastOutputList.startNoUndoBlock();
        super.copyFields(blastOutputList);
        List<ClcObject> colObjects = getContainedObjects();
        for (ClcObject bo : colObjects)
        {
            List<BlastOutput> copies = new ArrayList<BlastOutput>();
            copies.add((BlastOutput)bo.createObject());
            // Adding one result per call renames the copy each time and appends one entry to each
            // summary list.
            blastOutputList.addBlastOutputs(copies);
        }

        // Set after the loop because every addBlastOutputs call overwrites the name with a
        // count-based one.
        blastOutputList.setName(getName());
        HistoryEntry h = new HistoryEntry(strings[0], null);
        // The history entry of the copy refers back to this object as its source.
        h.addReferredObject(this);
        blastOutputList.addHistory(h);
        blastOutputList.setDirty(true);
        blastOutputList.endNoUndoBlock();
        return blastOutputList;
    }

    /**
     * Builds a history comment from the query names: an empty list gives an entry without comment,
     * a first result without query sequence gives strings[7], more than 1000 results give only the
     * count, and otherwise the count comes first, then the names. With three results whose queries
     * are A, B and C the comment is strings[2], then 3, strings[3], A, strings[1], B, strings[1],
     * C.
     */
    public void createHistory()
    {
        HistoryEntry h = new HistoryEntry(strings[6], null);
        if (boLazyList.getSizeList() > 0)
        {
            String qName = strings[5];
            if (((BlastOutput)asList().get(0)).getQuerySequence() != null)
            {
                qName = ((BlastOutput)asList().get(0)).getQuerySequence().getName();
                // Above 1000 results only the count is written, which keeps the comment short for
                // large lists.
                if (boLazyList.getSizeList() > 1000)
                {
                    h.setComment((new StringBuilder(strings[2])).append(boLazyList.getSizeList()).append(strings[4]).toString());
                }
                else
                {
                    h.setComment((new StringBuilder(strings[2])).append(boLazyList.getSizeList()).append(strings[3]).append(qName).toString());
                    // Starts at 1 because the first name is already part of the comment built
                    // above.
                    for (int i = 1; i < boLazyList.getSizeList(); i++)
                    {
                        h.setComment((new StringBuilder(h.getComment())).append(strings[1]).append(((BlastOutput)asList().get(i)).getQuerySequence().getName()).toString());
                        if (com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput.flowFlag)
                        {
                            return;
                        }
                    }

                }
            }
            else
            {
                h.setComment(strings[7]);
            }
        }
        addHistory(h);
    }

    /**
     * Per result, appends exactly one entry to each of the 17 summary lists, then adds all results
     * to the lazy list in one call. With 2 results already held and 3 added, the new name is
     * strings[15], then 5, then strings[11].
     */
    public void addBlastOutputs(List<BlastOutput> bos)
    {
        ClcObjectIoList c = boLazyList.checkOut();
        for (BlastOutput bout : bos)
        {
            String qName = bout.getQuerySequence() != null ? bout.getQuerySequence().getName() : strings[14];
            querySequenceName.add(qName);
            numHits.add(Integer.valueOf(bout.getMatchCount()));
            // The five top hits are looked up by the keys strings[13], strings[10], strings[17],
            // strings[12] and strings[16], one for each category in the order filled below.
            Map<String, BlastHit> tops = bout.getTopHits();
            BlastHit bh = (BlastHit)tops.get(strings[13]);
            BlastHit bh2 = (BlastHit)tops.get(strings[10]);
            BlastHit bh3 = (BlastHit)tops.get(strings[17]);
            BlastHit bh4 = (BlastHit)tops.get(strings[12]);
            BlastHit bh5 = (BlastHit)tops.get(strings[16]);
            // The number itself is computed by the result from its own top hit; only the
            // description and accession are read from the hit.
            lowestEValue.add(bh == null ? null : Double.valueOf(bout.getLowestEvalue(bh)));
            lowestEValueDesc.add(bh == null ? strings[14] : bh.getDef().toString());
            lowestEValueAcc.add(bh == null ? strings[14] : bh.getAccession().toString());
            greatestIdentityPercentage.add(bh2 == null ? null : Double.valueOf(bout.getGreatestIdentityPercentage(bh2)));
            greatestIdentityPercentageDesc.add(bh2 == null ? strings[14] : bh2.getDef().toString());
            greatestIdentityPercentageAcc.add(bh2 == null ? strings[14] : bh2.getAccession().toString());
            greatestPositivePercentage.add(bh3 == null ? null : Double.valueOf(bout.getGreatestPositivePercentage(bh3)));
            greatestPositivePercentageDesc.add(bh3 == null ? strings[14] : bh3.getDef().toString());
            greatestPositivePercentageAcc.add(bh3 == null ? strings[14] : bh3.getAccession().toString());
            greatestHitLength.add(bh4 == null ? null : Integer.valueOf(bout.getGreatestHitLength(bh4)));
            greatestHitLengthDesc.add(bh4 == null ? strings[14] : bh4.getDef().toString());
            greatestHitLengthAcc.add(bh4 == null ? strings[14] : bh4.getAccession().toString());
            greatestBitScore.add(bh5 == null ? null : Double.valueOf(bout.getGreatestBitScore(bh5)));
            greatestBitScoreDesc.add(bh5 == null ? strings[14] : bh5.getDef().toString());
            greatestBitScoreAcc.add(bh5 == null ? strings[14] : bh5.getAccession().toString());
            // Links each result back to this list as its container.
            bout.setContainerObject(this);
        }

        // The list is checked back in after the add, so the reference keeps the new contents.
        c.addAll(bos);
        boLazyList.checkIn(c);
        // The rename runs inside a no-undo block, so it does not become its own undo step.
        startNoUndoBlock();
        setName((new StringBuilder(strings[15])).append(c.size()).append(strings[11]).toString());
        endNoUndoBlock();
    }

    /**
     * size and isEmpty check the list out on every call rather than caching a count.
     */
    public final int size()
    {
        return boLazyList.checkOut().size();
    }

    public final boolean isEmpty()
    {
        return boLazyList.checkOut().isEmpty();
    }

    public void addMultiListHistoryEntry(HistoryEntry he)
    {
        addHistory(he);
    }

    /**
     * The wrapper stops callers from changing the list, but it still shows later changes made
     * through addBlastOutputs or updateList.
     */
    public final List<ClcObject> getContainedObjects()
    {
        return Collections.unmodifiableList(boLazyList.checkOut());
    }

    public IoList<BlastOutput> asList()
    {
        return boLazyList.checkOut();
    }

    /**
     * Adopts the caller's list itself; its length is not checked against the number of results.
     */
    public void updateQuerySequenceNames(List<String> names)
    {
        querySequenceName = names;
    }

    /**
     * Replaces the results in place and checks the list back in; the summary lists and the name
     * stay as they were.
     */
    public void updateList(List<BlastOutput> bos)
    {
        ClcObjectIoList c = boLazyList.checkOut();
        c.clear();
        c.addAll(bos);
        boLazyList.checkIn(c);
    }

    /**
     * The index counts positions in the result list, the same positions the summary lists use when
     * they are aligned.
     */
    public BlastOutput getBlastOutput(int index)
    {
        IoList<BlastOutput> list = boLazyList.checkOut();
        return (BlastOutput)list.get(index);
    }

    /**
     * @deprecated Method restoreState is deprecated
     */
    @Deprecated
    public void restoreState(Object state)
        throws ObjectStreamException
    {
        // The cast throws ClassCastException for a state of any other type.
        BlastOutputListValue val = (BlastOutputListValue)state;
        super.restoreStateClcObject(val);
        // A new reference is built from the stored unique id, so the listener from the constructor
        // works on this new reference from now on.
        boLazyList = new BoListLazyReference(this, val.uniqueId);
        // The id was stored as text by writeReplace through Integer.toString, so parsing gives
        // back the same number; any other text throws NumberFormatException.
        boLazyList.setId(Integer.valueOf(Integer.parseInt(val.id)));
        // The stored lists are adopted by reference, not copied.
        querySequenceName = val.querySequenceName;
        numHits = val.numHits;
        lowestEValue = val.lowestEValue;
        lowestEValueDesc = val.lowestEValueDesc;
        lowestEValueAcc = val.lowestEValueAcc;
        greatestIdentityPercentage = val.greatestIdentityPercentage;
        greatestIdentityPercentageDesc = val.greatestIdentityPercentageDesc;
        greatestIdentityPercentageAcc = val.greatestIdentityPercentageAcc;
        greatestPositivePercentage = val.greatestPositivePercentage;
        greatestPositivePercentageDesc = val.greatestPositivePercentageDesc;
        greatestPositivePercentageAcc = val.greatestPositivePercentageAcc;
        greatestHitLength = val.greatestHitLength;
        greatestHitLengthDesc = val.greatestHitLengthDesc;
        greatestHitLengthAcc = val.greatestHitLengthAcc;
        greatestBitScore = val.greatestBitScore;
        greatestBitScoreAcc = val.greatestBitScoreAcc;
        greatestBitScoreDesc = val.greatestBitScoreDesc;
    }

    /**
     * @deprecated Method writeReplace is deprecated
     */
    @Deprecated
    public Object writeReplace()
        throws ObjectStreamException
    {
        // Mirrors restoreState: the lazy reference's id and unique id plus all 17 summary lists go
        // into the value object, which is serialized in place of this object.
        BlastOutputListValue val = new BlastOutputListValue();
        super.writeReplaceClcObject(val);
        val.id = Integer.toString(boLazyList.getId());
        val.uniqueId = boLazyList.getUniqueId();
        val.querySequenceName = querySequenceName;
        val.numHits = numHits;
        val.lowestEValue = lowestEValue;
        val.lowestEValueDesc = lowestEValueDesc;
        val.lowestEValueAcc = lowestEValueAcc;
        val.greatestIdentityPercentage = greatestIdentityPercentage;
        val.greatestIdentityPercentageDesc = greatestIdentityPercentageDesc;
        val.greatestIdentityPercentageAcc = greatestIdentityPercentageAcc;
        val.greatestPositivePercentage = greatestPositivePercentage;
        val.greatestPositivePercentageDesc = greatestPositivePercentageDesc;
        val.greatestPositivePercentageAcc = greatestPositivePercentageAcc;
        val.greatestHitLength = greatestHitLength;
        val.greatestHitLengthDesc = greatestHitLengthDesc;
        val.greatestHitLengthAcc = greatestHitLengthAcc;
        val.greatestBitScore = greatestBitScore;
        val.greatestBitScoreAcc = greatestBitScoreAcc;
        val.greatestBitScoreDesc = greatestBitScoreDesc;
        return val;
    }

    public String getClassKey()
    {
        return strings[8];
    }

    /**
     * The result list is the only lazily loaded child of this object.
     */
    public List<LazyReference<?>> getLazyChildren()
    {
        return Collections.singletonList(boLazyList);
    }

    public int getEstimatedSizeInBytes()
    {
        // A fixed estimate of three references, the same however many results or summary entries
        // are held.
        return SizeEstimateable.SizeUnit.REFERENCES.toBytes(3);
    }

    /**
     * Does nothing, as every result is already held through the lazy reference.
     */
    public void effectEagerToLazyTransition()
    {
    }

    public List<ClcObject> getEagerContainedObjects()
    {
        // Empty for the same reason: no result is held eagerly.
        return Collections.emptyList();
    }

    public ClcTableModel getTableModel()
    {
        return new BlastOutputListBaseTableModel(this);
    }

    public String getTypeName()
    {
        return strings[9];
    }

    /**
     * Each result is passed through as its own ClcStringable, in list order.
     */
    public Iterator<ClcStringable> clcStringableIterator()
    {
        return IteratorTools.getMappedIterator(asList().iterator(), new Mapper<BlastOutput, ClcStringable>()
        {
            public ClcStringable getMappingOf(BlastOutput source)
            {
                return source;
            }

        });
    }

    @Deprecated
    public MatchListSession getMatchListSession(int queryIndex)
        throws IndexOutOfBoundsException
    {
        // Wraps the result at queryIndex of the result list in a match list session.
        return MatchListSession.forCluster(getBlastOutput(queryIndex));
    }

    // The string constants are stored XOR-encoded and decoded once at class load.
    static
    {
        // Each of the 18 entries is decoded the same way and interned, so equal constants share
        // one String instance.
        String[] decoded = new String[18];
        for (int index = 0; index < decoded.length; index++)
        {
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int key;
                // Like the block in the accessor, the key cycles with period 5 over character
                // positions, but with its own five keys.
                switch (i % 5)
                {
                case 0:
                    key = 99;
                    break;

                case 1:
                    key = 114;
                    break;

                case 2:
                    key = 46;
                    break;

                case 3:
                    key = 91;
                    break;

                default:
                    key = 24;
                    break;
                }
                chars[i] = (char)(chars[i] ^ key);
            }
            decoded[index] = (new String(chars)).intern();
        }
        strings = decoded;
    }
}
