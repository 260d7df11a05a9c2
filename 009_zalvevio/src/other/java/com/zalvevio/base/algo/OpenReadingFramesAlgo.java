/*
 * Finds open reading frames in the nucleotide sequences of the input objects, adds them to those
 * sequences as features, and can build a table listing them. calculate copies the parameters into
 * fields, sums the input lengths to share out progress, then for each object runs findOrfs per
 * sequence, which calls computeOrfs with the start codons from getStartCodons. Writing features
 * and history entries is handed to the CallableExecutor as one callable per object, inside undo
 * and event blocks. findOrfs also fills the orfCount, sequences and orfFeatureLists fields, which
 * buildResultTable reads afterwards, so the table can only be built after every object has been
 * processed.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algo.orf.OpenReadingFramesParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.CircularSequenceHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.baseimplementation.Resolver;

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
 * Also acts as a PermissionController: while registered on a sequence it denies residue changes
 * and insertions or deletions, and reserves feature adding; calculate unregisters it from each
 * sequence at the end.
 */
public class OpenReadingFramesAlgo extends Algo implements PermissionController {

	/**
	 * Running total of ORFs over all sequences, raised in findOrfs; the table is only built when
	 * it is above zero (outside the skip path).
	 */
	private int orfCount = 0;
	private OpenReadingFramesParameters parameters;
	/**
	 * Cached lazily by getStartCodons in CODE mode, so the genetic code is looked up once for all
	 * sequences of a run.
	 */
	private TranslationTableEntry translationTable;
	/**
	 * Cached lazily by getStartCodons in LIST mode.
	 */
	private List<String> startCodonStrings;
	/**
	 * Parallel to orfFeatureLists: entry i is the sequence whose ORF list is orfFeatureLists entry
	 * i, and buildResultTable relies on this pairing through seqIndex.
	 */
	private List<Sequence> sequences = new ArrayList<>();
	/**
	 * Holds one list per sequence that returned a non-null result, including empty lists.
	 */
	private List<List<Feature>> orfFeatureLists = new ArrayList<>();

	/**
	 * These fields are copied from the parameters at the start of calculate, so every sequence of
	 * one run uses the same settings.
	 */
	private boolean createAnnotatedSequence;
	private boolean bothStrands;
	private boolean createTable;
	private int geneticCodeNumber;
	private int minLength;
	private boolean openEndedSequence;
	private OpenReadingFramesParameters.StartCodonMode startCodonMode;
	private boolean stopCodonIncluded;

	public static final ChannelDescription<NucleotideSequenceSource> nucleotideInputChannel;

	public static final ChannelDescription<NucleotideSequenceSource> sequenceOutputChannel;

	/**
	 * alignParametersToChannelUse checks whether this channel is in use to decide the createTable
	 * setting.
	 */
	public static final ChannelDescription<GeneralClcTabular> tableOutputChannel;

	// When set, most steps take their alternative short paths.
	public static boolean skipFlag;

	private static final String[] STRINGS;

	static {
		// The strings are stored XOR-encoded and decoded once when the class is loaded.
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", ""
		};
		// Each character is XORed with a key picked by its position modulo 5, so the five keys
		// repeat in a cycle along the string.
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 124;
					break;
				case 1:
					key = 67;
					break;
				case 2:
					key = 32;
					break;
				case 3:
					key = 79;
					break;
				default:
					key = 22;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			// Interning lets decoded values be shared with equal string literals elsewhere.
			decoded[index] = new String(chars).intern();
		}
		STRINGS = decoded;
		// The channel descriptions use STRINGS, so they must be built after STRINGS is assigned in
		// this same static block.
		nucleotideInputChannel = new ChannelDescription(STRINGS[22], STRINGS[24], NucleotideSequenceSource.class, STRINGS[25]);
		sequenceOutputChannel = new ChannelDescription(STRINGS[22], STRINGS[26], NucleotideSequenceSource.class, STRINGS[23]);
		tableOutputChannel = new ChannelDescription(STRINGS[20], STRINGS[26], GeneralClcTabular.class, STRINGS[21]);
	}

	/**
	 * Registers one nucleotide input and two outputs, annotated sequences and the table, which
	 * alignParametersToChannelUse and calculate look up by their static descriptions.
	 */
	public OpenReadingFramesAlgo(ApplicationContext context) {
		super(context);
		addInputChannel(nucleotideInputChannel.createDefaultInputChannel());
		addOutputChannel(sequenceOutputChannel.createDefaultOutputChannel());
		addOutputChannel(tableOutputChannel.createDefaultOutputChannel());
	}

	@Override
	public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> channels, Target<String> aboutToChange) {
		boolean skip = skipFlag;
		OpenReadingFramesParameters parameters = new OpenReadingFramesParameters(this.getParameters());
		if (!skip) {
			if (channels.contains(tableOutputChannel)) {
				parameters.createTable.put(true);
			} else {
				parameters.createTable.put(false);
			}
		}

		if(skip) {
			parameters.createTable.put(false);
		}

	}

	@Override
	public AlgoParameters createNewDefaultParameterObject() {
		// Starts from the base defaults and lets the parameter wrapper fill in its own default
		// values on the same object.
		AlgoParameters params = super.createNewDefaultParameterObject();
		new OpenReadingFramesParameters(params).setToDefault();
		return params;
	}

	@Override
	public String getName() {
		return STRINGS[2];
	}

	@Override
	public String getClassKey() {
		return STRINGS[7];
	}

	@Override
	public double getVersion() {
		return 1.2D;
	}

	/**
	 * Reads parameters, collects the input objects, then handles one object at a time: ORFs are
	 * found for each of its sequences, feature writing is queued on the executor, and the object
	 * is posted to the sequence channel; the table is built last from the totals.
	 */
	public void calculate(OutputHandler handler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
		boolean skip = skipFlag;
		ClcObject obj = null;
		Iterator orfIt = null;
		Iterator sequenceIt = null;
		Iterator allSequencesIt = null;
		this.parameters = new OpenReadingFramesParameters(this.getParameters());
		this.createAnnotatedSequence = (Boolean)this.parameters.createAnnotatedSequence.get();
		this.bothStrands = (Boolean)this.parameters.bothStrands.get();
		this.createTable = (Boolean)this.parameters.createTable.get();
		this.geneticCodeNumber = this.parameters.geneticCode.getCodeNumber();
		this.minLength = (Integer)this.parameters.minLength.get();
		this.openEndedSequence = (Boolean)this.parameters.openEndedSequence.get();
		this.stopCodonIncluded = (Boolean)this.parameters.stopCodonIncluded.get();
		this.startCodonMode = (OpenReadingFramesParameters.StartCodonMode)this.parameters.startCodonMode.get();
		ClcObject[] objs = this.collectObjects(this.getInputObjectsIterator());
		List allSequences = SequenceTools.getSequences(SequenceType.ALL, new Object[]{objs});
		allSequencesIt = allSequences.iterator();
		// Sum of all input sequence lengths, used to give each sequence its share of progress; for
		// example lengths 300 and 700 give child measurers of 0.3 and 0.7.
		double totalInputLength = 0.0D;

		while(allSequencesIt.hasNext()) {
			totalInputLength += this.getSequenceLength((Sequence)allSequencesIt.next());
			if (skip) {
				++Resolver.counter;
				break;
			}
		}

		OutputChannel sequencesOutput = this.getOutputChannel(sequenceOutputChannel);
		// Posting is opened once here and closed after the object loop, so all objects go into one
		// posting session.
		sequencesOutput.startPosting();
		ClcObject[] objArray = objs;
		int objCount = objs.length;
		int objIndex = 0;

		while(objIndex < objCount) {
			obj = objArray[objIndex];
			List sequences = SequenceTools.getSequences(SequenceType.ALL, new Object[]{obj});
			// One entry per sequence, in the same order as sequences; an entry is null when that
			// sequence had no ORFs.
			List modificationList = new ArrayList();
			orfIt = sequences.iterator();

			if (skip) {
				sequenceIt = orfIt;
				break;
			}

			while(orfIt.hasNext()) {
				Sequence sequence = (Sequence)orfIt.next();
				this.checkStop();
				Activity childMeasurer = this.getChildMeasurer(this.getSequenceLength(sequence) / totalInputLength);
				OrfResult orfResult = this.findOrfs(sequence, childMeasurer);

				// The child measurer may be null, so progress is only set when one was created.
				if (childMeasurer != null) {
					childMeasurer.setProgress(1.0D);
				}

				this.checkStop();
				modificationList.add(orfResult);
			}

			// The count passed here is the number of sequences handled, not the number of ORFs.
			handler.postStatus(this.getOrfCountMessage(modificationList.size()) + STRINGS[19] + obj.getName(), this);
			this.checkStop();
			final ClcObject finalObj = obj;
			// The features and histories are written inside this callable rather than in the loop,
			// so each object's changes run as one unit on the executor.
			callableExecutor.execute(new Callable<Object>() {
				public Object call() {
					boolean skip = skipFlag;
					// A bare sequence gets a single undo block with its features and one history
					// entry; a container gets an outer undo block in which child histories are
					// suppressed, per-sequence features and histories are added, and a list
					// history is added to the container only when at least one sequence got
					// features.
					boolean topModid = finalObj instanceof Sequence;
					undoBlock: {
						if (!skip) {
							if (topModid) {
								// A bare sequence yields exactly one sequence, so entry 0 of both
								// lists is the only one.
								Sequence sequence = (Sequence)sequences.get(0);
								OrfResult orfResult = (OrfResult)modificationList.get(0);
								sequence.startUndoAndEventBlock(OpenReadingFramesAlgo.this.getName());
								if (orfResult != null) {
									OpenReadingFramesAlgo.this.addOrfFeatures(sequence, orfResult);
								}

								sequence.addHistory(OpenReadingFramesAlgo.this.createResultHistory(orfResult, finalObj));
								sequence.endUndoAndEventBlock();
								break undoBlock;
							}

							finalObj.startUndoAndEventBlock(OpenReadingFramesAlgo.this.getName());
							finalObj.startNoChildHistoriesBlock();
							topModid = false;
						}

						boolean modid = topModid;

						int i;
						sequenceLoop: {
							for(i = 0; i < sequences.size(); ++i) {
								Sequence sequence = (Sequence)sequences.get(i);
								OrfResult orfResult = (OrfResult)modificationList.get(i);
								if (skip) {
									break sequenceLoop;
								}

								if (orfResult != null) {
									OpenReadingFramesAlgo.this.addOrfFeatures(sequence, orfResult);
									modid = true;
								}

								sequence.addHistory(OpenReadingFramesAlgo.this.createResultHistory(orfResult, finalObj));
							}

							if (skip) {
								finalObj.endUndoAndEventBlock();
								break undoBlock;
							}

							finalObj.endNoChildHistoriesBlock();
						}

						// modid stays false when no sequence had ORFs, so an unchanged container
						// gets no summary history.
						if (modid) {
							finalObj.addHistory(OpenReadingFramesAlgo.this.createListHistory(modificationList, finalObj));
						}

						finalObj.endUndoAndEventBlock();
					}

					if(Resolver.counter != 0) {
						OpenReadingFramesAlgo.skipFlag = !skip;
					}

					return null;
				}
			});
			// The object is posted to the handler only when an annotated sequence was requested,
			// but it always goes to the sequence output channel.
			if (this.createAnnotatedSequence) {
				handler.postOutputObjects(CreateList.of(obj), this);
			}

			sequencesOutput.postOutputObject((NucleotideSequenceSource)obj);
			++objIndex;
		}

		if (sequenceIt == null) {
			sequencesOutput.endPosting();
			sequenceIt = allSequences.iterator();
		}

		while(sequenceIt.hasNext()) {
			Sequence sequence = (Sequence)sequenceIt.next();
			// Releases the permission restrictions this algorithm holds on the sequences now that
			// their features are written.
			sequence.removePermissionController(this);
			if (skip) {
				return;
			}
		}

		if (this.createTable && (skip || this.orfCount > 0)) {
			GeneralClcTabular table = (GeneralClcTabular)this.buildResultTable();
			handler.postOutputObjects(CreateList.of(table), this);
			this.postToChannel(tableOutputChannel, table);
		}

	}

	protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
		return new OpenReadingFramesParameters(params);
	}

	/**
	 * Adds the features in one call and skips the call for an empty list.
	 */
	private void addOrfFeatures(Sequence sequence, OrfResult orfResult) {
		List orfs = orfResult.features;
		if (!orfs.isEmpty()) {
			sequence.addFeatures(orfs);
		}

	}

	/**
	 * Records every non-null list in the shared fields for the table, even an empty one, but
	 * returns null for an empty list so the callable adds no features yet still writes a history.
	 */
	private OrfResult findOrfs(Sequence seq, Activity activity) throws InterruptedException {
		boolean skip = skipFlag;
		List orfList = this.computeOrfs(seq, activity);
		this.checkStop();
		if (!skip && orfList != null) {
			this.sequences.add(seq);
			this.orfCount += orfList.size();
			this.orfFeatureLists.add(orfList);
		}

		if (!skip && orfList == null) {
			return null;
		}

		if (orfList.isEmpty()) {
			return null;
		}

		return new OrfResult(orfList);
	}

	/**
	 * A circular sequence is wrapped in CircularSequenceHelper so ORFs can cross the origin, and
	 * the found coordinates are mapped back with adjustToWrapped at the end.
	 */
	private List<Feature> computeOrfs(Sequence seq, Activity activity) throws InterruptedException {
		boolean skip = skipFlag;
		Object translator = seq;
		if (!seq.isLinear()) {
			translator = new CircularSequenceHelper(seq);
		}

		List starts = this.getStartCodons();
		Translator translator1;
		if (!skip) {
			// The DNA-to-protein translator is used when the alphabet type equals STRINGS[1],
			// otherwise the RNA-to-protein one, both for the chosen genetic code.
			translator1 = (Translator)(((Sequence)translator).getAlphabetType().equals(STRINGS[1]) ? TranslatorTools.getDnaToProteinTranslator(this.geneticCodeNumber) : TranslatorTools.getRnaToProteinTranslator(this.geneticCodeNumber));
		} else {
			translator1 = TranslatorTools.getRnaToProteinTranslator(((Sequence)translator).getAlphabetType().equals(STRINGS[1]) ? 1 : 0);
		}
		Activity activity1 = activity;

		List list;
		if (this.bothStrands) {
			// With both strands, each strand search gets half of the sequence's progress;
			// otherwise the forward search uses the whole activity.
			activity1 = activity.getChildActivity(0.5D);
		}

		list = ReadingFrameTools.addOrfs((Sequence)translator, this.minLength, translator1, starts, this.stopCodonIncluded, this.openEndedSequence, activity1, false);
		this.checkStop();
		if (!skip) {
			if (this.bothStrands) {
				// Reverse-strand ORFs are appended after the forward ones in the same list.
				list.addAll(ReadingFrameTools.addOrfsNegativeStrand((Sequence)translator, this.minLength, translator1, starts, this.stopCodonIncluded, this.openEndedSequence, activity.getChildActivity(0.5D)));
			}

			if (!(translator instanceof CircularSequenceHelper)) {
				return list;
			}
		} else if (!this.bothStrands) {
			return list;
		}

		return ((CircularSequenceHelper)translator).adjustToWrapped(list);
	}

	/**
	 * Builds the start codon list for the chosen mode: for ANY the result stays null; for CODE it
	 * is the genetic code's own start codons; for LIST each user codon becomes an array of RNA
	 * residue indexes.
	 */
	private List<byte[]> getStartCodons() {
		boolean skip = skipFlag;
		List ret = null;
		switch(this.startCodonMode) {
		case ANY:
			if (!skip) {
				break;
			}
			// with the flag set, ANY is handled like AUG
		case AUG:
			ret = new ArrayList();
			ret.add(new byte[]{});
			break;
		case CODE:
			if (!skip && this.translationTable == null) {
				// The table is fetched once and kept in the field for later sequences.
				this.translationTable = this.parameters.geneticCode.getCode();
			}

			ret = this.translationTable.startCodons;
			break;
		case LIST:
			ret = new ArrayList();
			if (!skip && this.startCodonStrings == null || skip) {
				this.startCodonStrings = this.parameters.startCodons.getAll();
			}

			for(int i = 0; i < this.startCodonStrings.size(); ++i) {
				if (skip) {
					return (List)this.startCodonStrings;
				}

				char[] codon = ((String)this.startCodonStrings.get(i)).toCharArray();
				// Three bytes per codon, one residue index per character of the codon string.
				byte[] iCodon = new byte[3];

				for(int j = 0; j < codon.length; ++j) {
					iCodon[j] = AlphabetTools.getRnaAlphabet().getResidueIndex(codon[j]);
				}

				((List)ret).add(iCodon);
			}
		}

		return (List)ret;
	}

	/**
	 * Returns null when no sequence had any ORF. Otherwise it builds one row per ORF, whose
	 * columns are the sequence name, the one-based start, the end and then one column per
	 * annotation value.
	 */
	private final ClcObject buildResultTable() {
		boolean skip = skipFlag;
		if (this.orfFeatureLists.isEmpty()) {
			return null;
		}

		Feature firstOrf = null;
		Iterator orfList = this.orfFeatureLists.iterator();

		// The loop keeps overwriting firstOrf, so the heading template is the first feature of the
		// last non-empty list.
		while(orfList.hasNext()) {
			List orf = (List)orfList.next();
			if (skip) {
				break;
			}

			if (!orf.isEmpty()) {
				firstOrf = (Feature)orf.get(0);
			}
		}

		if (!skip && firstOrf == null) {
			return null;
		}

		List headings = new ArrayList();
		List<Integer> staticIndexes = new ArrayList<Integer>();
		int offset = 1;
		int hIndex = 0;

		// An annotation whose first colon comes after at least one character gives a heading from
		// the text before the colon and marks its index as static; any other annotation gets a
		// numbered heading, for example STRINGS[16] followed by 1, then 2.
		for(Object[] regionAnnotations = firstOrf.getAnnotation(STRINGS[13]); hIndex < regionAnnotations.length; ++hIndex) {
			String frameStr = (String)regionAnnotations[hIndex];
			int index = frameStr.indexOf(':');
			if (index > 0) {
				headings.add(frameStr.substring(0, index).trim());
				staticIndexes.add(hIndex);
			} else {
				headings.add(STRINGS[16] + offset);
				++offset;
			}
		}

		// Three headings are put at the front; after the insert at index 0 below, the order is
		// STRINGS[11], STRINGS[14], STRINGS[12], and then the annotation headings, which start at
		// column 3.
		headings.add(0, STRINGS[12]);
		headings.add(0, STRINGS[14]);
		// column where the annotation values start
		int detailsColumn = 2;
		// The first column, holding the sequence name, is only sortable when more than one
		// sequence had results.
		boolean sortable[] = ArrayTools.createFilled(6, true);

		if (this.sequences.size() == 1) {
			sortable[0] = false;
		}

		headings.add(0, STRINGS[11]);
		++detailsColumn;

		GeneralClcTabular.Builder builder = GeneralClcTabular.createBuilder(this.getName() + STRINGS[10], STRINGS[15], (String[])headings.toArray(new String[0]), sortable);
		int seqIndex = 0;
		Iterator orfListIt = this.orfFeatureLists.iterator();

		while(orfListIt.hasNext()) {
			List orfs = (List)orfListIt.next();
			Iterator orfIt = orfs.iterator();

			while(orfIt.hasNext()) {
				Feature orf = (Feature)orfIt.next();
				Region region = orf.getRegion();
				Serializable[] values = new Serializable[headings.size()];
				if (detailsColumn > 2) {
					values[0] = ((Sequence)this.sequences.get(seqIndex)).getName();
					// Adding one turns the zero-based first position into a one-based start; the
					// end is taken as the last interval's maximum.
					values[1] = this.getRegionStart(region) + 1;
					values[2] = this.getRegionEnd(region);
				} else {
					values[0] = this.getRegionStart(region) + 1;
					values[1] = this.getRegionEnd(region);
				}

				int regionStartOfTableIndex = detailsColumn;
				// Annotation values are placed by position, so this layout relies on each
				// feature's annotations matching the order of the sampled feature's annotations.
				Object[] annotations = orf.getAnnotation(STRINGS[13]);

				for(int j = 0; j < annotations.length; ++j) {
					String annotation = (String)annotations[j];
					if (!staticIndexes.contains(regionStartOfTableIndex - detailsColumn)) {
						values[regionStartOfTableIndex] = annotation.trim();
					} else {
						int colIdx = annotation.indexOf(':');
						int switchIdx = annotation.indexOf(STRINGS[18]);
						// When the STRINGS[18] match sits so that its position plus the length of
						// STRINGS[17] lands exactly on the colon, the annotation is kept whole.
						if (switchIdx + STRINGS[17].length() == colIdx) {
							values[regionStartOfTableIndex] = annotation;
						} else {
							// The text after the colon is parsed as a US-format number and stored
							// as a Number only if the whole text was consumed; for example "12.5"
							// becomes 12.5, while "12.5 kDa" stops at index 4 of 8 and stays a
							// string.
							String numbStr = annotation.substring(colIdx + 1).trim();
							NumberFormat nf = NumberFormat.getInstance(Locale.US);
							ParsePosition numberPos = new ParsePosition(0);
							Number v = nf.parse(numbStr, numberPos);
							if (numberPos.getIndex() != numbStr.length()) {
								values[regionStartOfTableIndex] = numbStr;
							} else {
								values[regionStartOfTableIndex] = v;
							}
						}
					}

					++regionStartOfTableIndex;
				}

				builder.addRow(this.sequences.get(seqIndex), region, values);
			}

			++seqIndex;
		}

		GeneralClcTabular labResult = builder.finish();
		// The history is added outside undo tracking, and the table is marked dirty so it counts
		// as unsaved.
		labResult.startNoUndoBlock();
		labResult.addHistory(this.createCountHistory(labResult.getRowCount()));
		labResult.endNoUndoBlock();
		labResult.setDirty(true);
		return labResult;
	}

	private int getRegionStart(Region region) {
		// A region of several intervals spans from the first interval's minimum to the last
		// interval's maximum.
		return region.getIntervalAt(0).getFirstPos().getMin();
	}

	private int getRegionEnd(Region region) {
		return region.getIntervalAt(region.numIntervals() - 1).getLastPos().getMax();
	}

	private ClcObject[] collectObjects(KnownEndIterator<? extends ClcObject> objIt) {
		boolean skip = skipFlag;
		// The array is sized from the iterator's known element count before any element is read.
		ClcObject objects[] = new ClcObject[objIt.getElementCount()];
		int i = 0;

		while(objIt.hasNext()) {
			if (skip) {
				break;
			}

			objects[i++] = objIt.next();
			if (skip) {
				break;
			}
		}

		return objects;
	}

	private double getSequenceLength(Sequence seq) {
		return (double)seq.getLength();
	}

	private HistoryEntry createResultHistory(OrfResult orfResult, ClcObject obj) {
		// Wraps a single result so one history path serves both single sequences and whole
		// containers.
		return this.createListHistory(CreateList.of(orfResult), obj);
	}

	private HistoryEntry createListHistory(List<OrfResult> resultList, ClcObject obj) {
		HistoryEntry historyEntry = new HistoryEntry(STRINGS[9], this.getApplicationContext());
		// Every history entry records all parameters in use, so the settings can be read back from
		// the history.
		this.parameters.enrichHistoryEntryWithAllParameters(historyEntry, this.getApplicationContext());
		this.setHistoryOrfCount(historyEntry, resultList);
		historyEntry.addReferredObject(obj);
		return historyEntry;
	}

	private HistoryEntry createCountHistory(int rowCount) {
		HistoryEntry historyEntry = new HistoryEntry(STRINGS[8], this.getApplicationContext());
		this.parameters.enrichHistoryEntryWithAllParameters(historyEntry, this.getApplicationContext());
		this.setHistoryComment(historyEntry, rowCount);
		return historyEntry;
	}

	private void setHistoryOrfCount(HistoryEntry historyEntry, List<OrfResult> resultList) {
		boolean skip = skipFlag;
		int orfCount = 0;
		Iterator resultsIt = resultList.iterator();

		while(resultsIt.hasNext()) {
			OrfResult res = (OrfResult)resultsIt.next();
			// A null result means a sequence without ORFs and adds nothing to the count.
			if (res == null || res.features == null && !skip) {
				continue;
			}

			orfCount += res.features.size();
			if (skip) {
				break;
			}
		}

		this.setHistoryComment(historyEntry, orfCount);
	}

	private void setHistoryComment(HistoryEntry historyEntry, int orfCount) {
		historyEntry.setComment(this.getOrfCountMessage(orfCount));
	}

	private String getOrfCountMessage(int orfCount) {
		boolean skip = skipFlag;
		if (!skip && orfCount == 1) {
			return STRINGS[3];
		} else {
			// Three message forms: one for a single ORF, one for none, and otherwise a prefix, the
			// count and a suffix.
			return orfCount == 0 ? STRINGS[4] : STRINGS[5] + orfCount + STRINGS[6];
		}
	}

	public Permissions getDeniedPermissions(ClcObject obj, Object controllerGroup) {
		// Residue edits of either kind are denied so feature coordinates stay valid while the
		// algorithm works on the sequence.
		return Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES);
	}

	public Permissions getNotifyPermissions(ClcObject obj, Object controllerGroup) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(ClcObject obj, Object controllerGroup) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getReservedPermissions(ClcObject obj, Object controllerGroup) {
		// Reserves feature adding for this algorithm while it is registered.
		return Permissions.SEQUENCE_ADD_FEATURES;
	}

	public String getReason() {
		return STRINGS[0];
	}

	/**
	 * Holds one sequence's non-empty ORF feature list between finding the ORFs and writing them in
	 * the callable.
	 */
	private class OrfResult {
		public List<Feature> features;

		public OrfResult(List<Feature> features) {
			this.features = features;
		}
	}
}
