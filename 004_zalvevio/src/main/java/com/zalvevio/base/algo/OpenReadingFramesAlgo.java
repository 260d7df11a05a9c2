/*
 * Finds open reading frames in nucleotide sequences and sequence lists, optionally adds them as
 * features and optionally gathers them into one table. calculate copies the parameters into
 * fields, then for each input object searches every sequence through findReadingFrames and
 * collectOrfs, keeping one result per sequence in input order. An executor task then attaches the
 * features and history to each object inside an undo block, and the object is posted back on the
 * input channel. After all objects, createResultTable rebuilds the sequence order from the inputs
 * to pair each result with its sequence.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algo.orf.OpenReadingFramesParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.SingleBool;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.ReadingFrameTools;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.translation.TranslationTableEntry;
import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.translation.TranslatorTools;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.CircularSequenceHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Declares a minimum and maximum of one thread. The parameter fields below are shared by every
 * helper and hold values only after calculate has filled them.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class OpenReadingFramesAlgo extends Algo	implements PermissionController
{
	//Constants
	public static final String CLASS_KEY = "find_open_reading_frames";

	//In- and output channels
	public static final ChannelDescription<NucleotideSequenceSource> INPUT_SEQUENCES =
		new ChannelDescription<NucleotideSequenceSource>("Sequences", "Sequences or list of sequences", com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource.class, "input_sequence_source");

	public static final ChannelDescription<GeneralClcTabular> OUTPUT_TABLE =
		new ChannelDescription<GeneralClcTabular>("Table", "Annotated sequence or list of sequences", com.zalvevio.api.free.datatypes.GeneralClcTabular.class, "output_table");

	//Serialization
	public static long serialVersionUID = -7278372876387131019L;
	
	//Parameters
	private OpenReadingFramesParameters parameters;
	/**
	 * Mirrors of the parameter values, set at the start of calculate; the helpers read these
	 * fields, so none of them may run before that.
	 */
	private boolean addFeatures;
	private boolean bothStrands;
	private boolean createTable;
	private int geneticCodeNumber;
	/**
	 * Filled lazily by getStartCodons in CODE mode and then reused for every later sequence of the
	 * run.
	 */
	private TranslationTableEntry cachedGeneticCode;
	private int minLength;
	private boolean openEndedSequence;
	private OpenReadingFramesParameters.StartCodonMode startCodonMode;
	/**
	 * Filled lazily in LIST mode from the parameter's codon strings and reused for later
	 * sequences.
	 */
	private List<String> cachedStartCodons;
	private boolean stopCodonIncluded;

	//Constructor
	public OpenReadingFramesAlgo(ApplicationContext applicationContext)
	{
		super(applicationContext);
		// The input channel also serves as an output, so the searched objects themselves are
		// posted back after features are attached.
		addInputOutputChannel(INPUT_SEQUENCES.createDefaultInputOutputChannel());
		addOutputChannel(OUTPUT_TABLE.createDefaultOutputChannel());
	}

	
	@Override
	public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> alternativesToUse, Target<String> explanationTarget) {
		// Sets createTable to whether the table channel is in use and addFeatures to whether the
		// sequence channel is, writing through a parameter view.
		OpenReadingFramesParameters params = new OpenReadingFramesParameters(getParameters());
		if (alternativesToUse.contains(OUTPUT_TABLE)) {
			params.createTable.put(true);
		} else {
			params.createTable.put(false);
		}
		if (alternativesToUse.contains(INPUT_SEQUENCES)) {
			params.addFeatures.put(true);
		} else {
			params.addFeatures.put(false);
		}
	}

	
	@Override
	public AlgoParameters createNewDefaultParameterObject()
	{
		AlgoParameters parameters = super.createNewDefaultParameterObject();
		// Defaults are written through the interpreter wrapper, and the base parameter object is
		// what is returned.
		OpenReadingFramesParameters ormParameters = new OpenReadingFramesParameters(parameters);
		ormParameters.setToDefault();
		return parameters;
	}
	
	@Override
	public String getName()
	{
		return "Find Open Reading Frames";
	}
	
	@Override
	public String getClassKey()
	{
		return CLASS_KEY;
	}

	@Override
	public double getVersion() 
	{
		return 1.6;
	}
	
	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters)
	{
		return new OpenReadingFramesParameters(parameters);
	}

	@Override
	public void calculate(final OutputHandler postman, CallableExecutor theExecutor) throws AlgoException, InterruptedException
	{
		parameters = new OpenReadingFramesParameters(getParameters());
		addFeatures = (Boolean) parameters.addFeatures.get();
		bothStrands = (Boolean) parameters.bothStrands.get();
		createTable = (Boolean) parameters.createTable.get();
		geneticCodeNumber = parameters.geneticCode.getCodeNumber();
		minLength = (Integer) parameters.minLength.get();
		openEndedSequence = (Boolean) parameters.openEndedSequence.get();
		stopCodonIncluded = (Boolean) parameters.stopCodonIncluded.get();
		startCodonMode = (OpenReadingFramesParameters.StartCodonMode) parameters.startCodonMode.get();
		
		// Sum of all input sequence lengths, the denominator for each sequence's share of
		// progress.
		double totalLength = SequenceTools.getSequenceLength(SequenceType.ALL, getInputObjectsIterator());
		
		OutputChannel outChannel = getOutputChannel(INPUT_SEQUENCES);
		outChannel.startPosting();
		
		int totalFeatureCount = 0;
		// One entry per sequence across all objects, null where nothing was found, so it stays
		// aligned with the sequence iterator used when building the table.
		List<List<Feature>> results = new ArrayList<List<Feature>>();
		for (final ClcObject object: getInputObjectsIteratorProvider())
		{
			
			// One entry per sequence of this object, in search order; the list modifier later
			// reads it by position, so order and count must match the sequences.
			final List<OrfResult> modificationList = new ArrayList<OrfResult>();
			for (Sequence sequence: SequenceTools.getSequenceIterable(SequenceType.ALL,object))
			{
				checkStop();
				// A 1000-residue sequence among 4000 residues in total gets a child activity of
				// 0.25 of the progress.
				double fraction = (double) sequence.getLength()/(double) totalLength;
				Activity thisActivity = getChildMeasurer(fraction);
				OrfResult orfResult = findReadingFrames(sequence, thisActivity);
				if (thisActivity!=null) thisActivity.setProgress(1);
				modificationList.add(orfResult);
				if (orfResult!=null)
				{
					results.add(orfResult.features);
					totalFeatureCount+= orfResult.features.size();
				}
				else
				{
					// A null placeholder keeps later entries paired with the right sequence.
					results.add(null);
				}
			}
			postman.postStatus(describeFrameCount(modificationList.size())+" in "+object.getName(), this);
			checkStop();
			// The changes to the object run as a task given to the executor; the object and its
			// result list are captured as final variables.
			theExecutor.execute(new Callable<Object>()
			{
				@Override
				public Object call() throws Exception
				{
					if (object instanceof Sequence)
					{
						Sequence sequence = (Sequence) object;
						// A single sequence has exactly one result, at index 0.
						OrfResult orfResult = modificationList.get(0);
						// Feature addition and history are wrapped so they form one undo step and
						// one event batch.
						sequence.startUndoAndEventBlock(getName());
						if (orfResult!=null)
						{
							if (addFeatures)
							{
								attachFeatures(sequence,orfResult);
							}
						}
						sequence.addHistory(historyForResult(orfResult, object));
						sequence.endUndoAndEventBlock();
					}
					else //Sequence list
					{
						// Set only when some sequence in the list actually gets features, so the
						// list-level history is added only then.
						final SingleBool objectModified = new SingleBool(false);
						SequenceList theSequenceList = (SequenceList) object;
						theSequenceList.startUndoAndEventBlock(getName());
						// Per-sequence histories are written while child histories are suppressed
						// for the list.
						theSequenceList.startNoChildHistoriesBlock();
						try 
						{
							theSequenceList.asIoListofBasicSequences().modifyAll( 
							new IoList.Modifier<BasicSequence, BasicSequence>()
							{
								@Override
								public BasicSequence modify(int pos, BasicSequence input)
								{
									// pos indexes both the list and modificationList, relying on
									// the same order used during the search.
									OrfResult orfResult = modificationList.get(pos);
									if (orfResult!=null && addFeatures)
									{
										attachFeatures(input, orfResult);
										objectModified.b = true;
									}
									if (input instanceof Sequence)
									{
										((Sequence) input).addHistory(historyForResult(orfResult, object));
									}
									return input;
								}
							}, 0, theSequenceList.size(), NullActivity.INSTANCE);
						} 
						catch (InterruptedException ex) {}
						object.endNoChildHistoriesBlock();
						if (objectModified.b)
						{
							object.addHistory(historyForResults(modificationList, object));
						}
						object.endUndoAndEventBlock();
					}
					return null;
				}
				});
			// Only when features are added is the object reported as changed output.
			if (addFeatures)
			{
				postman.postOutputObjects(CreateList.of(object), this);
			}
			outChannel.postOutputObject((NucleotideSequenceSource) object);
		}
		outChannel.endPosting();
		// No table is built if it was not requested or no frame was found anywhere.
		if (createTable && totalFeatureCount > 0)
		{
			GeneralClcTabular table = (GeneralClcTabular)createResultTable(results);
			postman.postOutputObjects(CreateList.of((ClcObject) table), this);
			postToChannel(OUTPUT_TABLE, table);
		}
	}

	/**
	 * Empty feature lists are not passed to addFeatures.
	 */
	private void attachFeatures(BasicSequence sequence, OrfResult orfResult)
	{
		List<Feature> features = orfResult.features;
		if (!features.isEmpty())
		{
			sequence.addFeatures(features);
		}
	}

	/**
	 * Returns null when the search yields nothing, which callers treat as no result for that
	 * sequence.
	 */
	private OrfResult findReadingFrames(Sequence sequence, Activity activity)
			throws InterruptedException
	{
		List<Feature> features = collectOrfs(sequence, activity);
		checkStop();
		OrfResult result = null;
		if (features!=null && !features.isEmpty())
		{
			result = new OrfResult(features);
		}
		return result;
	}

	private List<Feature> collectOrfs(Sequence sequence, Activity activity)
			throws InterruptedException
	{
		Sequence theSequenceToSearch = sequence;
		// Circular sequences are searched through a CircularSequenceHelper, and their features are
		// converted back with adjustToWrapped before returning.
		if (!sequence.isLinear())
		{
			theSequenceToSearch = new CircularSequenceHelper(sequence);
		}
		List<byte[]> startCodons = getStartCodons();
		List<Feature> features = null;
		Translator translator;
		// An alphabet type of exactly "DNA" selects the DNA translator; any other alphabet gets
		// the RNA translator for the same genetic code number.
		if (theSequenceToSearch.getAlphabetType().equals("DNA")) //$NON-NLS-1$
		{
			translator = TranslatorTools.getDnaToProteinTranslator(geneticCodeNumber);
		}
		else
		{
			translator = TranslatorTools.getRnaToProteinTranslator(geneticCodeNumber);
		}
		Activity newActivity = activity;
		// When both strands are searched, each strand gets half of this sequence's progress.
		if (bothStrands)
		{
			newActivity = activity.getChildActivity(0.5);
		}
		features = ReadingFrameTools.addOrfs(theSequenceToSearch, minLength, translator, startCodons, stopCodonIncluded, openEndedSequence, newActivity, false);
		checkStop();
		
		if (bothStrands)
		{
			// Negative-strand frames are appended to the same list as the positive-strand ones.
			features.addAll(ReadingFrameTools.addOrfsNegativeStrand(theSequenceToSearch, minLength, translator, startCodons, stopCodonIncluded, openEndedSequence, activity.getChildActivity(0.5)));
		}
		if (theSequenceToSearch instanceof CircularSequenceHelper)
		{
			features = ((CircularSequenceHelper)theSequenceToSearch).adjustToWrapped(features);
		}
		return features;
	}

	/**
	 * Returns start codons as residue index arrays according to the mode; an unmatched mode
	 * returns null.
	 */
	private List<byte[]> getStartCodons()
	{
		List<byte[]> startCodons = null;
		switch (startCodonMode)
		{
		case AUG:
			startCodons = new ArrayList<byte[]>();
			// A single fixed codon given as three residue indexes.
			startCodons.add(new byte[] {0, 3, 2});
			break;
		case CODE:
			if (cachedGeneticCode==null)
			{
				cachedGeneticCode = parameters.geneticCode.getCode();
			}
			startCodons = cachedGeneticCode.startCodons;
			break;
		case LIST:
			startCodons = new ArrayList<byte[]>();
			if (cachedStartCodons==null)
			{
				cachedStartCodons = parameters.startCodons.getAll();
			}
			for (int i=0; i<cachedStartCodons.size(); i++)
			{
				// Each codon string is mapped character by character through the RNA alphabet into
				// a three-entry array; a string shorter than three leaves the remaining entries at
				// zero.
				char[] chars = cachedStartCodons.get(i).toCharArray();
				byte[] bytes = new byte[3];
				for (int j=0; j<chars.length; j++)
				{
					bytes[j] = AlphabetTools.getRnaAlphabet().getResidueIndex(chars[j]);
				}
				startCodons.add(bytes);
			}
			break;
		default:
			break;
		}
		return startCodons;
	}
	
	/**
	 * Column layout is taken from the "note" annotations of one sample feature, so every feature
	 * is expected to carry its notes in the same order.
	 */
	private final ClcObject createResultTable(List<List<Feature>> resList)
	{
		if (resList.isEmpty()) return null;
		//Get a feature from a non-empty list
		Feature oneFeature = null;
		// The loop keeps overwriting, ending with the first feature of the last non-empty list.
		for (List<Feature> featureList : resList)
		{
			if (featureList!=null && !featureList.isEmpty())
				oneFeature = featureList.get(0);
		}
		if (oneFeature==null) return null;
		List<String> columnNames = new ArrayList<String>();
		List<Integer> numericColumns = new ArrayList<Integer>();
		//Run through all qualifiers of one of the features to get the column names
		Object[] qualifiers = oneFeature.getAnnotation("note");  //$NON-NLS-1$
		int cnt = 0;
		int notes = 1;
		// A note with a colon after its first character becomes a column named by the text before
		// the colon, and its index is recorded as value-bearing; others become "Note 1", "Note 2"
		// and so on. For notes "Length: 300" and "plain text" the columns are "Length" and "Note
		// 1", with index 0 recorded.
		for (Object s : qualifiers)
		{
			String st = (String)s;
			int qualPos = st.indexOf(':');
			if (qualPos>0)
			{
				columnNames.add(st.substring(0, qualPos).trim());
				numericColumns.add(cnt);
			}
			else
			{
				columnNames.add("Note "+notes);  //$NON-NLS-1$
				notes ++;
			}
			cnt++;
		}
		// Inserting at 0 gives the final order Sequence, Start, End, then the note columns, so
		// note values begin at column 3 once startCol is incremented below.
		columnNames.add(0, "End"); //$NON-NLS-1$
		columnNames.add(0, "Start");  //$NON-NLS-1$
		int startCol = 2;
		boolean[] isNumeric = ArrayTools.createFilled(6, true);
		// Index 0 is the Sequence column; it is marked non-numeric only when the inputs hold
		// exactly one sequence.
		if (SequenceTools.getSequenceCount(SequenceType.ALL, getInputObjectsIterator())==1)
		{
			isNumeric[0] = false;
		}
		columnNames.add(0, "Sequence");  //$NON-NLS-1$
		startCol++;
		GeneralClcTabular.Builder builder = GeneralClcTabular.createBuilder(getName()+" table", "Find reading frame output",  //$NON-NLS-1$ //$NON-NLS-2$
				columnNames.toArray(new String[0]), isNumeric);
		
		// Re-walks the input sequences in the same order as calculate, so each entry of resList
		// pairs with its sequence; null entries still consume one sequence.
		Iterator<Sequence> seqIterator = SequenceTools.getSequenceIterator(SequenceType.ALL, getInputObjectsIterator());
		for (List<Feature> featureList : resList)
		{
			Sequence thisSequence = seqIterator.next();
			if (featureList==null)	continue;
			for (Feature feature : featureList)
			{
				Region region = feature.getRegion();
				Serializable[] rowOfValues = new Serializable[columnNames.size()];
				if (startCol>2)
				{
					rowOfValues[0] = thisSequence.getName();
					// Start is the first interval's minimum plus one and End the last interval's
					// maximum unchanged, so an interval with minimum 0 and maximum 300 gives Start
					// 1 and End 300.
					rowOfValues[1] = getStartPosition(region)+1;
					rowOfValues[2] = getEndPosition(region);
				}
				else
				{
					rowOfValues[0] = getStartPosition(region)+1;
					rowOfValues[1] = getEndPosition(region);
				}
				
				
				//Assign the note values after the position columns
				int col = startCol;
				Object[] qualifiers2 = feature.getAnnotation("note");		 //$NON-NLS-1$
				for (Object s : qualifiers2)
				{
					String st = (String)s;
					// col minus startCol is the note's index, compared with the indexes recorded
					// from the sample feature.
					if (numericColumns.contains(col-startCol))
					{
						int qualPos = st.indexOf(':');
						int httpPos = st.indexOf("http:"); //$NON-NLS-1$
						// When the colon found is the one right after "http", the whole note is
						// kept as text instead of being split.
						if (httpPos>=0 && httpPos+"http".length()==qualPos) //$NON-NLS-1$
						{
							rowOfValues[col] = st;
						}
						else
						{
							// The remainder after the colon is parsed with US number format and
							// kept as a number only if the whole string was consumed: "1,203"
							// becomes 1203, while "12 aa" stops at index 2 and stays text.
							st = st.substring(qualPos+1).trim();
							NumberFormat nf = NumberFormat.getInstance(Locale.US);
							ParsePosition pos = new ParsePosition(0);
							Number n = nf.parse(st, pos);
							if (pos.getIndex()==st.length())
							{
								rowOfValues[col] = n;
							}
							else
							{
								rowOfValues[col] = st;
							}
						}
					}
					else
					{
						rowOfValues[col] = st.trim();
					}
					col++;
				}
				builder.addRow(thisSequence, region, rowOfValues);
			}
		}
		GeneralClcTabular tabular = (GeneralClcTabular) builder.finish();
		// The table history is added outside undo, and the table is then marked as changed.
		tabular.startNoUndoBlock();
		tabular.addHistory(historyForCount(tabular.getRowCount()));
		tabular.endNoUndoBlock();
		tabular.setDirty(true);
		return tabular;
	}

	private int getStartPosition(Region region)
	{
		// A region's start comes from its first interval and its end from its last, so
		// multi-interval regions span from the first to the last.
		return region.getIntervalAt(0).getFirstPos().getMin();
	}
	
	private int getEndPosition(Region region)
	{
		return region.getIntervalAt(region.numIntervals()-1).getLastPos().getMax();
	}
	
	private HistoryEntry historyForResult(OrfResult orfResult, ClcObject object)
	{
		// Wraps one result in a list so single sequences and lists share the same history code.
		List<OrfResult> results = CreateList.of(orfResult);
		return historyForResults(results, object);
	}

	private HistoryEntry historyForResults(List<OrfResult> results, ClcObject object)
	{
		HistoryEntry entry = new HistoryEntry(getName(),getApplicationContext());
		// Each entry records the relevant parameters, a frame-count comment and the object it
		// refers to.
		parameters.enrichHistoryWithRelevantParameters(entry);
		setCommentFromResults(entry, results);
		entry.addReferredObject(object);
		return entry;
	}
	
	private HistoryEntry historyForCount(int objectCount)
	{
		HistoryEntry entry = new HistoryEntry(getName(),getApplicationContext());
		parameters.enrichHistoryWithRelevantParameters(entry);
		setCommentFromCount(entry, objectCount);
		// The table history refers to every input object, since rows come from all of them.
		Iterable<ClcObject> inputObjects = getInputObjectsIteratorProvider();
		for (ClcObject input : inputObjects)
		{
			entry.addReferredObject(input);
		}
		return entry;
	}

	private void setCommentFromResults(HistoryEntry history, List<OrfResult> results)
	{
		int orfCount = 0;
		for (OrfResult result : results)
		{
			// Null results, the sequences with no frames, add nothing to the count.
			if (result!=null && result.features!=null) orfCount+=result.features.size();
		}
		setCommentFromCount(history, orfCount);
	}

	private void setCommentFromCount(HistoryEntry history, int orfCount)
	{
		history.setComment(describeFrameCount(orfCount));
	}

	/**
	 * Gives "Found 1 reading frame" for 1, "Found no reading frames" for 0, and for 5 "Found 5
	 * reading frames".
	 */
	private String describeFrameCount(int orfCount)
	{
		if (orfCount==1)
		{
			return "Found 1 reading frame";  //$NON-NLS-1$
		}
		else if (orfCount==0)
		{
			return "Found no reading frames";  //$NON-NLS-1$
		}
		else
		{
			return "Found "+orfCount+" reading frames";  //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * While the search runs, changing residues and inserting or deleting residues are denied on
	 * the objects.
	 */
	public Permissions getDeniedPermissions(ClcObject persistable,
			Object clcObjectParent)
	{
		return Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES);
	}

	
	@Override
	public Permissions getNotifyPermissions(ClcObject persistable,
			Object clcObjectParent)
	{
		return Permissions.NO_PERMISSIONS;
	}

	
	public Permissions getWarnPermissions(ClcObject persistable,
			Object clcObjectParent)
	{
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public Permissions getReservedPermissions(ClcObject persistable,
			Object clcObjectParent)
	{
		// Adding features is reserved, matching the features this run attaches.
		return Permissions.SEQUENCE_ADD_FEATURES;
	}

	
	public String getReason()
	{
		return "Searching for open reading frames";  //$NON-NLS-1$
	}
	
	/**
	 * Holder for one sequence's frames; it is only created with a non-empty list.
	 */
	private class OrfResult
	{
		public List<Feature> features;

		public OrfResult(List<Feature> features)
		{
			this.features = features;
		}
	}
}
