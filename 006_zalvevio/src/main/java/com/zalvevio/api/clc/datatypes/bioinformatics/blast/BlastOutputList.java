/*
 * Keeps a lazily stored list of BlastOutput results together with parallel summary columns, one
 * entry per output: query name, hit count, and the value, description and accession of the top hit
 * for e-value, identity, positives, hit length and bit score. addBlastOutputs is how outputs
 * normally enter; it appends one entry to every column per output, then adds the outputs to the
 * lazy list and checks the list back in. Every read checks the lazy list out again. writeReplace
 * and restoreState move the columns and the lazy reference ids to and from a value object. The
 * outputs are also exposed as a sequence accessor, a sequence mapping and one concatenated text
 * stream.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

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

public class BlastOutputList extends AbstractClcObject implements BasicSequenceAccessible, Replaceable, LazyReferenceClcObjectContainer, LazyReferenceUser, SizeEstimateable,
		BlastOutputListIF, Tabular, SequenceMappingObject, StreamableObject {

	private static final long serialVersionUID = 5683500726601367933L;

	private static final String TEXT_PLAIN = "text/plain";
	private static final String UTF_8 = "UTF-8";


	/**
	 * Used only by getEstimatedSizeInBytes, where it is treated as a count of references.
	 */
	public static final int BLOCK_SIZE = 3;

	/**
	 * Holds the BlastOutput objects and gets a new unique id here; restoreState replaces it with a
	 * reference rebuilt from the stored ids.
	 */
	private BoListLazyReference boLazyList =
			new BoListLazyReference(this, LazyReference.getNewUniqueId());

	/**
	 * Summary columns: index i describes the i-th output added through addBlastOutputs. For a
	 * missing top hit, the numeric columns hold null and the text columns hold "not available".
	 */
	private List<String> querySequenceName = new ArrayList<>();
	private List<Integer> numHits = new ArrayList<>();
	private List<Double> lowestEValue = new ArrayList<>();
	private List<String> lowestEValueAcc;
	private List<String> lowestEValueDesc = new ArrayList<>();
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
	
	public BlastOutputList() {
		super();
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
		// On any change, if the reference has a nonzero id, the list is checked out and checked
		// back in unchanged; with id zero nothing happens.
		addClcObjectListener(new ClcObjectListenerAdapter(){

			@Override
			public void objectChanged(ClcObject o) {
				if (boLazyList.getId() != 0)	{
					boLazyList.checkIn(boLazyList.checkOut());
				}
			}
		});
	}

	public List<String> getQuerySequenceNames()	{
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

	@Override
	public BasicSequenceAccessor getBasicSequenceAccessor()	{
		return new AbstractBasicSequenceAccessor()	{

			private final IoList<BlastOutput> blasts = boLazyList.checkOut();
			// Computed once, when the accessor is created, from the numHits entries at that
			// moment. The instanceof test skips null entries, so [3, null, 5] gives 8.
			private final long matchCount = countMatches();

			private long countMatches() {
				long result = 0;
				for (Integer nh : numHits) {
					if (nh instanceof Integer)
						result += nh;
				}
				return result;
			}

			public BasicSequenceAccessible getBasicSequenceAccessible() {
				return BlastOutputList.this;
			}

			@Override
			public long getBasicSequenceCount(SequenceType type) {
				// For two outputs with numHits [3, 5]: REGULAR gives 8, SPECIAL gives 2 (one per
				// output) and ALL gives 10.
				switch (type) {
				case ALL:
					return blasts.size() + matchCount;
				case REGULAR:
					return matchCount;
				case SPECIAL:
					return blasts.size();
				default:
					throw new IllegalArgumentException("Unknown SequenceType: " + type);
				}
			}

			@Override
			public Iterator<Sequence> getSequenceIterator(SequenceType type) {
				// Asks each output's own accessor for an iterator of the same type and chains the
				// results in list order; the next two methods do the same for other element types.
				return Comprehension.flattenIteratorOfIterators(
						IteratorTools.getMappedIterator(
								blasts.iterator(),
								new Mapper<BlastOutput,Iterator<Sequence>>() {
							@Override
							public Iterator<Sequence> getMappingOf(BlastOutput source) {
								return source.getBasicSequenceAccessor().getSequenceIterator(type);
							}
						}));
			}

			@Override
			public Iterator<BasicSequence> getBasicSequenceIterator(SequenceType type) {
				return Comprehension.flattenIteratorOfIterators(
						IteratorTools.getMappedIterator(
								blasts.iterator(),
								new Mapper<BlastOutput,Iterator<BasicSequence>>() {
							@Override
							public Iterator<BasicSequence> getMappingOf(BlastOutput source) {
								return source.getBasicSequenceAccessor().getBasicSequenceIterator(type);
							}
						}));
			}

			@Override
			public Iterator<BasicSequenceGroup> getGroupedBasicSequenceIterator(SequenceType type) {
				return Comprehension.flattenIteratorOfIterators(
						IteratorTools.getMappedIterator(
								blasts.iterator(),
								new Mapper<BlastOutput,Iterator<BasicSequenceGroup>>() {
							@Override
							public Iterator<BasicSequenceGroup> getMappingOf(BlastOutput source) {
								return source.getBasicSequenceAccessor().getGroupedBasicSequenceIterator(type);
							}
						}));
			}
		};
	}

	/**
	 * Copies each contained output with createObject and adds it on its own through
	 * addBlastOutputs, so the copy's summary columns are rebuilt from the copies. The setName
	 * after the loop replaces the count-based name that addBlastOutputs sets. If the lazy list
	 * does not exist, getContainedObjects is empty and the copy has no outputs.
	 */
	protected ClcObject createObjectInner() {
		BlastOutputList clone = new BlastOutputList();
		clone.startNoUndoBlock();
		super.copyFields(clone);
		List<ClcObject> clusters = getContainedObjects();
		Iterator<ClcObject> it = clusters.iterator();
		while (it.hasNext()) {
			ClcObject o = it.next();
			List<BlastOutput> bos = new ArrayList<BlastOutput>();
			BlastOutput copy = (BlastOutput) o.createObject();
			bos.add(copy);
			clone.addBlastOutputs(bos);
		}
		clone.setName(getName());
		HistoryEntry entry = new HistoryEntry("Created a copy", null);
		entry.addReferredObject(this);
		clone.addHistory(entry);
		clone.setDirty(true);
		clone.endNoUndoBlock();
		return clone;
	}
	
	//creates the history entry for this list
	public void createHistory()	{
		// With an empty list, the entry gets no comment. If the first query is null, the comment
		// is "No hits with query sequences found.". With at most 1000 outputs, all names are
		// joined, e.g. A, B, C gives "Multi BLAST successful with 3 sequence(s): A, B, C". Above
		// 1000, only the count is written.
		HistoryEntry constitutionalEntry = new HistoryEntry("Created Multi BLAST Overview", null);
		if (boLazyList.getSizeList() > 0) {
			String querySeqName = "<none>";
			if (asList().get(0).getQuerySequence() != null)	{
				querySeqName = asList().get(0).getQuerySequence().getName();
				if (boLazyList.getSizeList() <= 1000) {
					constitutionalEntry.setComment("Multi BLAST successful with " + boLazyList.getSizeList() + " sequence(s): " + querySeqName);
					int n = boLazyList.getSizeList();
					for (int i=1;i<n;i++) {
						constitutionalEntry.setComment(constitutionalEntry.getComment() + ", " + asList().get(i).getQuerySequence().getName());
					}
				}
				else	{
					constitutionalEntry.setComment("Multi BLAST successful with " + boLazyList.getSizeList() + " sequence(s).");
				}
			}
			else	{	
				constitutionalEntry.setComment("No hits with query sequences found.");
			}
		}
		addHistory(constitutionalEntry);
	}

	/**
	 * For each output, appends one entry to every summary column and sets this list as the
	 * output's container. The outputs are added to the lazy list in one call and checked in
	 * afterwards.
	 */
	public void addBlastOutputs(List<BlastOutput> bos) {
		ClcObjectIoList<BlastOutput> list = boLazyList.checkOut();
		Iterator<BlastOutput> iter = bos.iterator();
		while (iter.hasNext()) {
			BlastOutput bo = iter.next();
			// A null query sequence is recorded as "not available".
			querySequenceName.add((bo.getQuerySequence() != null) ? bo.getQuerySequence().getName() : "not available");
			numHits.add(Integer.valueOf(bo.getMatchCount()));
			// Top hits are looked up by the keys "evalue", "identity", "positive", "hitlength" and
			// "bitscore"; an absent key gives a null hit.
			Map<String,BlastHit> topHits = bo.getTopHits();
			BlastHit topHitevalue = topHits.get("evalue");
			BlastHit topHitident = topHits.get("identity");
			BlastHit topHitpositive = topHits.get("positive");
			BlastHit topHithitlen = topHits.get("hitlength");
			BlastHit topHitbitscore = topHits.get("bitscore");
			lowestEValue.add((topHitevalue != null) ? Double.valueOf(bo.getLowestEvalue(topHitevalue)) : null);
			lowestEValueDesc.add((topHitevalue != null) ? topHitevalue.getDef().toString() : "not available" );
			lowestEValueAcc.add((topHitevalue != null) ? topHitevalue.getAccession().toString() : "not available");
			greatestIdentityPercentage.add((topHitident != null) ? Double.valueOf(bo.getGreatestIdentityPercentage(topHitident)) : null);
			greatestIdentityPercentageDesc.add((topHitident != null) ? topHitident.getDef().toString() : "not available" );
			greatestIdentityPercentageAcc.add((topHitident != null) ? topHitident.getAccession().toString() : "not available");
			greatestPositivePercentage.add((topHitpositive != null) ? Double.valueOf(bo.getGreatestPositivePercentage(topHitpositive)) : null);
			greatestPositivePercentageDesc.add((topHitpositive != null) ? topHitpositive.getDef().toString() : "not available" );
			greatestPositivePercentageAcc.add((topHitpositive != null) ? topHitpositive.getAccession().toString() : "not available");
			greatestHitLength.add((topHithitlen != null) ? Integer.valueOf(bo.getGreatestHitLength(topHithitlen)) : null);
			greatestHitLengthDesc.add((topHithitlen != null) ? topHithitlen.getDef().toString() : "not available" );
			greatestHitLengthAcc.add((topHithitlen != null) ? topHithitlen.getAccession().toString() : "not available");
			greatestBitScore.add((topHitbitscore != null) ? Double.valueOf(bo.getGreatestBitScore(topHitbitscore)) : null);
			greatestBitScoreDesc.add((topHitbitscore != null) ? topHitbitscore.getDef().toString() : "not available" );
			greatestBitScoreAcc.add((topHitbitscore != null) ? topHitbitscore.getAccession().toString() : "not available");
			
			bo.setContainerObject(this);
		}
		list.addAll(bos);
		boLazyList.checkIn(list);
		
		startNoUndoBlock();
		// The name counts the whole list after the add, so adding 2 to a list of 3 gives "Multi
		// BLAST (5 sequences)". The no-undo block keeps this rename out of the undo history.
		setName("Multi BLAST (" + list.size() + " sequences)");
		endNoUndoBlock();
	}

	/**
	 * Checks out the lazy list on each call.
	 */
	public final int size() {
		return boLazyList.checkOut().size();
	}

	public final boolean isEmpty() {
		return boLazyList.checkOut().isEmpty();
	}
	
	public void addMultiListHistoryEntry(HistoryEntry entry)	{
		addHistory(entry);
	}


	@Override
	public final List<ClcObject> getContainedObjects() {
		// When the lazy reference does not exist, the list is not checked out and an empty list is
		// returned. Otherwise callers get a read-only view.
		if (!boLazyList.exists())
			return Collections.emptyList();
		return Collections.unmodifiableList(boLazyList.checkOut());
	}

	public IoList<BlastOutput> asList() {
		return boLazyList.checkOut();
	}

	public void updateQuerySequenceNames(List<String> updateNames) {
		// Stores the given list itself as the names column, without copying it.
		querySequenceName = updateNames;
	}

	/**
	 * Replaces the outputs in place with clear and addAll, then checks the list in. The summary
	 * columns are not changed.
	 */
	public void updateList(List<BlastOutput> boAsList) {
		ClcObjectIoList<BlastOutput> list = boLazyList.checkOut();
		list.clear();
		list.addAll(boAsList);
		boLazyList.checkIn(list);
	}

	public BlastOutput getBlastOutput(int index)	{
		ClcObjectIoList<BlastOutput> list = boLazyList.checkOut();
		return list.get(index);
	}

	/**
	 * Rebuilds the lazy reference from the stored unique id and parses the numeric id back from
	 * the decimal string that writeReplace wrote. The summary columns are taken from the value
	 * object as they are.
	 */
	@Override
	public void restoreState(Object o) throws ObjectStreamException {
		// ClcObject restore state.
		BlastOutputListValue value = (BlastOutputListValue)o;
		super.restoreStateClcObject(value);
		boLazyList = new BoListLazyReference(this, value.uniqueId);
		boLazyList.setId(Integer.parseInt(value.id));
		querySequenceName = value.querySequenceName;
		numHits = value.numHits;
		lowestEValue = value.lowestEValue;
		lowestEValueDesc = value.lowestEValueDesc;
		lowestEValueAcc = value.lowestEValueAcc;
		greatestIdentityPercentage = value.greatestIdentityPercentage;
		greatestIdentityPercentageDesc = value.greatestIdentityPercentageDesc;
		greatestIdentityPercentageAcc = value.greatestIdentityPercentageAcc;
		greatestPositivePercentage = value.greatestPositivePercentage;
		greatestPositivePercentageDesc = value.greatestPositivePercentageDesc;
		greatestPositivePercentageAcc =	value.greatestPositivePercentageAcc;
		greatestHitLength = value.greatestHitLength;
		greatestHitLengthDesc =	value.greatestHitLengthDesc;
		greatestHitLengthAcc = value.greatestHitLengthAcc;
		greatestBitScore = value.greatestBitScore;
		greatestBitScoreAcc =	value.greatestBitScoreAcc;
		greatestBitScoreDesc = value.greatestBitScoreDesc;
	}

	/**
	 * Writes the lazy reference's id as a decimal string next to its unique id, and stores the
	 * column lists themselves in the value object.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		BlastOutputListValue value = new BlastOutputListValue();
		// ClcObject write state.
		super.writeReplaceClcObject(value);
		value.id = Integer.toString(boLazyList.getId());
		value.uniqueId = boLazyList.getUniqueId();
		value.querySequenceName = querySequenceName;
		value.numHits = numHits;
		value.lowestEValue = lowestEValue;
		value.lowestEValueDesc = lowestEValueDesc;
		value.lowestEValueAcc = lowestEValueAcc;
		value.greatestIdentityPercentage = greatestIdentityPercentage;
		value.greatestIdentityPercentageDesc = greatestIdentityPercentageDesc;
		value.greatestIdentityPercentageAcc = greatestIdentityPercentageAcc;
		value.greatestPositivePercentage = greatestPositivePercentage;
		value.greatestPositivePercentageDesc = greatestPositivePercentageDesc;
		value.greatestPositivePercentageAcc = greatestPositivePercentageAcc;
		value.greatestHitLength = greatestHitLength;
		value.greatestHitLengthDesc = greatestHitLengthDesc;
		value.greatestHitLengthAcc = greatestHitLengthAcc;
		value.greatestBitScore = greatestBitScore;
		value.greatestBitScoreAcc = greatestBitScoreAcc;
		value.greatestBitScoreDesc = greatestBitScoreDesc;
		return value;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.api.free.datatypes.bioinformatics.blast.BlastOutputList";
	}

	@Override
	public List<LazyReference<?>> getLazyChildren() {
		// The outputs' lazy reference is the only lazy child.
		return Collections.singletonList(boLazyList);
	}

	@Override
	public int getEstimatedSizeInBytes()	{
		// Always three references' worth of bytes, whatever the number of outputs.
		return SizeUnit.REFERENCES.toBytes(BLOCK_SIZE);
	}

	@Override
	public void effectEagerToLazyTransition()	{
		//does nothing
	}

	public List<ClcObject> getEagerContainedObjects()	{
		return Collections.emptyList();
	}

	@Override
	public ClcTableModel getTableModel() {
		return new BlastOutputListBaseTableModel(this);
	}

	@Override
	public String getTypeName() {
		return "Blast Output List";
	}

	public Iterator<ClcStringable> clcStringableIterator() {
		// Each BlastOutput is returned as it is, because it already is a ClcStringable.
		return IteratorTools.getMappedIterator(asList().iterator(), new Mapper<BlastOutput,ClcStringable>() {
			@Override
			public ClcStringable getMappingOf(BlastOutput source) {
				return source;
			}
		});
	}

	@Override
	public SequenceMapping asSequenceMapping() {
		// Index i maps to the i-th output, and each call fetches it through getBlastOutput.
		return new SequenceMapping() {

			@Override
			public int size() {
				return BlastOutputList.this.size();
			}

			@Override
			public ClcObject getObject(int index) {
				return getBlastOutput(index);
			}

			@Override
			public MatchList getMatchList(int index) {
				return getBlastOutput(index);
			}

			@Override
			public SymbolSource getMainSequence(int index) {
				return getBlastOutput(index).getMainSequence();
			}

			public SequenceMappingObject getObject() {
				return BlastOutputList.this;
			}
		};
	}

	@Override
	public InputStream openInputStream() throws IOException {
		// SequenceInputStream reads each output's stream in list order and opens the next one only
		// when the previous one is exhausted. Enumeration cannot throw IOException, so a failed
		// open is rethrown as IllegalStateException.
		Enumeration<InputStream> inputStreamEnumeration = new Enumeration<InputStream>() {

			private Iterator<BlastOutput> blastOutputIterator = asList().iterator();

			@Override
			public boolean hasMoreElements() {
				return blastOutputIterator.hasNext();
			}

			@Override
			public InputStream nextElement() {
				try {
					return blastOutputIterator.next().openInputStream();
				} catch (IOException e) {
					throw new IllegalStateException("Could not read all blast outputs", e);
				}
			}
		};
		return new SequenceInputStream(inputStreamEnumeration);
	}

	@Override
	public Reader openReader() throws IOException {
		String charset = getCharsetName();
		// Decodes the concatenated stream with the charset given by getCharsetName, which is
		// UTF-8.
		return new InputStreamReader(openInputStream(), Charset.forName(charset));
	}

	public String getMimeType() {
		return TEXT_PLAIN;
	}

	public String getCharsetName() {
		return UTF_8;
	}

	@Override
	public long length() {
		// Sums the lengths of all outputs; an empty list gives 0.
		return asList().stream()
				.mapToLong(blastOutput -> blastOutput.length())
				.sum();
	}
}
