/*
 * Translates the nucleotide sequences in the input into protein sequences using up to three
 * strategies: translating selected reading frames on both strands, translating CDS or ORF
 * annotated regions with the chosen genetic code, and copying existing translation qualifiers out
 * of those annotations. calculate filters the input, estimates how many proteins will result to
 * decide whether full sequences with history ("fat" sequences) may be built, then assembles one
 * composite translator and feeds it each usable sequence. Every translator writes through a shared
 * TranslationHandler into an appender on one protein list. After the loop, that list is discarded,
 * posted as a single sequence, or posted whole with history, depending on its size. The handler
 * field is set at the start of calculate, so the status and message helpers work only after that
 * point.
 */
package com.zalvevio.base.algo.translation;

import com.zalvevio.api.base.algo.translation.TranslateToProteinParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.bioinformatics.coding.CodingRegion;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.translation.TranslatorTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.FilterTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListAppender;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.OpenPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class TranslateToProteinAlgo extends Algo implements PermissionController {
  public static long algoVersionUID = 7687831551931376498L;
  
  private static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();
  /**
   * Upper bound on the expected number of translations for which full Sequence objects with
   * history are built; above it, lightweight BasicSequences are produced instead. For example,
   * 200,000 input sequences with all six reading frames selected give 1,200,000 expected
   * translations, which exceeds the limit.
   */
  protected static final long FAT_SEQUENCES_LIMIT = 1000000;

  /**
   * Assigned in calculate and read by status and message; it is null until calculate runs.
   */
  private OutputHandler handler;

  /**
   * Accepts any SequenceSource; checkParametersAndInput rejects anything that is not a nucleotide
   * sequence or list, and calculate filters the input again by type.
   */
  public static final ChannelDescription<SequenceSource> INPUT_CHANNEL =
      new ChannelDescription<SequenceSource>("Input sequences", "Sequence or list of sequences",
          SequenceSource.class, "input_sequence_source");

  public static final ChannelDescription<ProteinSequenceSource> OUTPUT_SEQUENCE_SOURCE_CHANNEL =
      new ChannelDescription<ProteinSequenceSource>("Output sequences", "Translated proteins",
          ProteinSequenceSource.class, "output_sequence_source");


  public TranslateToProteinAlgo(ApplicationContext context) {
    super(context);
    addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
    addOutputChannel(OUTPUT_SEQUENCE_SOURCE_CHANNEL.createDefaultOutputChannel());
  }

  @Override
  public String getClassKey() {
    return "translate_to_protein";
  }

  @Override
  public String getName() {
    return "Translate to Protein";
  }

  @Override
  public double getVersion() {
    return 1.3;
  }

  @Override
  public boolean isSuspendable() {
    return true;
  }

  @Override
  protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
    return new TranslateToProteinParameters(parameters);
  }

  /**
   * setToDefault is applied through the interpreter to the same parameter object that is returned,
   * so the caller receives one that holds the defaults.
   */
  @Override
  public AlgoParameters createNewDefaultParameterObject() {
    AlgoParameters parameters = super.createNewDefaultParameterObject();
    new TranslateToProteinParameters(parameters).setToDefault();
    return parameters;
  }

  /**
   * Stops at the first input object that is neither a NucleotideSequence nor a
   * NucleotideSequenceList, so the problem is reported once however many inputs are invalid.
   */
  @Override
  public void checkParametersAndInput(Target<String> problems) {
    super.checkParametersAndInput(problems);
    Iterator<ClcObject> iterator = getInputObjectsIteratorProvider().iterator();
    while (iterator.hasNext()) {
      ClcObject o = iterator.next();
      if (!(o instanceof NucleotideSequence) && !(o instanceof NucleotideSequenceList)) {
        problems.put("Only nucleotide sequences allowed as input");
        return;
      }
    }
  }

  /**
   * Runs in fixed phases: log the parameters, count the sequences, decide between fat and basic
   * output, build the translators, translate each sequence into the shared list, flush it, and
   * post the result according to how many proteins were produced.
   */
  @Override
  public void calculate(OutputHandler handler, CallableExecutor callableExecutor)
      throws AlgoException, InterruptedException {
    this.handler = handler;
    final TranslateToProteinParameters parameters =
        new TranslateToProteinParameters(getParameters());

    SequenceListFactory seqListFactory = FactoryManager.getInstance().getSequenceListFactory();
    final ProteinSequenceList translations = seqListFactory.createEmptyProteinSequenceList();
    final SequenceListAppender builder = seqListFactory.createAppender(translations);

    // Objects that are not NucleotideSequenceSource are dropped here without a message.
    List<NucleotideSequenceSource> input =
        filter(getInputObjectsIterator(), NucleotideSequenceSource.class);

    // Report the parameters to the Log
    writeParametersDescriptionToLog(parameters);

    // Notify user about input
    setCurrentActivity("Scanning input...");
    // Used only as the denominator for progress and in the status text; if it is zero, the loop
    // body never runs and no division takes place.
    final long sequenceCount =
        SequenceTools.getSequenceCount(SequenceType.ALL, new Object[] {input});
    status("Processing " + StringTools.getCountString(sequenceCount, "sequence") + ".");
    // Computed once for the whole run and handed to every translator, so all outputs of one run
    // are either fat or basic, never a mix.
    final boolean createFatSequences = canMakeFatSequences(input, parameters);

    long sequencesProcessed = 0;
    long skipped = 0;
    setCurrentActivity(sequencesProcessed + "/" + sequenceCount);

    final NucleotideToProteinTranslator translator =
        createTranslator(parameters, createFatSequences);
    final TranslationHandler translationHandler = createTranslationHandler(builder, handler);

    // Start the actual computation
    final Iterator<Sequence> iter =
        SequenceTools.getSequenceIterator(SequenceType.ALL, new Object[] {input});
    // A stop request ends the loop between sequences. Skipped sequences still count as processed,
    // so progress reaches 1.0 when the input is exhausted.
    while (iter.hasNext() && !shouldStop()) {
      Sequence seq = iter.next();
      // Fewer than three nucleotides cannot hold a single codon.
      if (seq.getLength() < 3) {
        status(seq.getName() + " is too short to be translated.");
        skipped++;
      } else if (!hasNucleotideAlphabet(seq)) {
        status(seq.getName() + " cannot be translated because its alphabet is "
            + seq.getAlphabetType() + ".");
        skipped++;
      } else {
        translator.translate((NucleotideSequence) seq, translationHandler);
      }

      sequencesProcessed++;
      setProgress((double) sequencesProcessed / sequenceCount);
      setCurrentActivity(sequencesProcessed + "/" + sequenceCount);
    }

    // Flushed before the stop check and before size is read, so the list holds every translation
    // the appender received.
    builder.flush();
    // On a stop request the partial list is released through cleanup and nothing is posted.
    if (shouldStop()) {
      cleanup(translations);
      return;
    }

    status("Produced " + StringTools.getCountString(translations.size(), "protein sequence") + ".");
    if (translations.size() == 0) {
      cleanup(translations);
      message("Nothing was translated nor were any translations extracted from annotations.");
    } else if (translations.size() == 1) {
      Sequence seq = (Sequence) translations.getSequence(0).createObject();
      cleanup(translations);
      post(OUTPUT_SEQUENCE_SOURCE_CHANNEL, handler, (ProteinSequence) seq);
    } else {
      // Create history
      HistoryEntry entry = new HistoryEntry("Translate to Protein", getApplicationContext());
      // History is recorded only when a list of several proteins is posted; single sequences carry
      // whatever history their translator attached.
      entry.addParameterEntry("Translate CDS regions", parameters.useCDSTranslation.get() ? "Yes"
          : "No");
      entry.addParameterEntry("Translate ORF regions", parameters.useORFTranslation.get() ? "Yes"
          : "No");
      entry.addParameterEntry("Extract translation from CDS annotations",
          parameters.extractCDSTranslations.get() ? "Yes" : "No");
      entry.addParameterEntry("Extract translation from ORF annotations",
          parameters.extractORFTranslations.get() ? "Yes" : "No");
      entry.addParameterEntry("Reading frame translations",
          formatReadingFrames(getSelectedReadingFrames(parameters)));
      entry.addParameterEntry(
          "Translation table",
          TranslatorTools.getRnaToProteinTranslationTableString(parameters.geneticCode
              .getCodeNumber()));
      // Reference objects
      for (Iterator<ClcObject> iterator = getInputObjectsIteratorProvider().iterator(); iterator
          .hasNext();) {
        ClcObject referred = iterator.next();
        entry.addReferredObject(referred);
      }

      // Renaming and history are done inside a no-undo block. The name comes from the first object
      // of a fresh input iterator, which relies on the input being non-empty, and it is because a
      // non-empty list was produced.
      translations.startNoUndoBlock();
      translations.setName(getInputObjectsIterator().next().getName() + " translations");
      translations.addHistory(entry);
      translations.endNoUndoBlock();
      post(OUTPUT_SEQUENCE_SOURCE_CHANNEL, handler, translations);
    }
    // Reported after the output is posted, so skipped sequences never prevent a result.
    if (skipped > 0) {
      message(StringTools.getCountString(skipped, "sequence") + " were skipped. "
          + "See the log for details.");
    }
  }

  /**
   * Translators run in a fixed order per sequence: reading frames, then annotations to translate,
   * then annotations to extract. All of them share one SequenceTranslator for the genetic code. If
   * nothing is selected, the composite does nothing and calculate reports that nothing was
   * translated.
   */
  private NucleotideToProteinTranslator createTranslator(TranslateToProteinParameters parameters,
      boolean createFatSequences) {
    final List<NucleotideToProteinTranslator> translators = CreateList.<NucleotideToProteinTranslator>of();
    
    // Create a translator for the genetic code
    final SequenceTranslator sequenceTranslator = new SequenceTranslator(
        parameters.geneticCode.getCodeNumber());

    // If we are to translate in a reading frame, set it up
    Set<ReadingFrame> selectedReadingFrames = CreateSet.from(getSelectedReadingFrames(parameters));
    if (!selectedReadingFrames.isEmpty())
      translators.add(new ReadingFrameTranslator(sequenceTranslator, selectedReadingFrames, createFatSequences,
          getApplicationContext()));

    // If we are to extract or translate annotations
    Set<String> extract = CreateSet.of();
    Set<String> translate = CreateSet.of();
    // For each of CDS and ORF, the extract flag sends the type to exactly one set. For example,
    // CDS enabled with extraction on means CDS qualifiers are copied and the CDS regions are not
    // translated.
    if (parameters.useCDSTranslation.get())
      (parameters.extractCDSTranslations.get() ? extract : translate).add(FeatureTypes.CDS);
    if (parameters.useORFTranslation.get())
      (parameters.extractORFTranslations.get() ? extract : translate).add(FeatureTypes.ORF);
    if (!translate.isEmpty())
      translators.add(new CodingRegionTranslator(sequenceTranslator, translate, createFatSequences,
          getApplicationContext()));
    if (!extract.isEmpty())
      translators.add(new TranslationExtractor(extract, createFatSequences, getApplicationContext()));

    return new NucleotideToProteinTranslator() {
      @Override
      public void translate(NucleotideSequence nucleotide, TranslationHandler handler) {
        for (NucleotideToProteinTranslator translator : translators)
          translator.translate(nucleotide, handler);
      }
    };
  }

  /**
   * Translations go into the protein list through the appender; translator messages are posted as
   * status entries, not as user messages.
   */
  private TranslationHandler createTranslationHandler(final SequenceListAppender appender,
      final OutputHandler handler) {
    return new TranslationHandler() {
      @Override
      public void output(BasicSequence translation) {
        appender.addSequence(translation);
      }

      @Override
      public void message(String message) {
        handler.postStatus(message, TranslateToProteinAlgo.this);
      }
    };
  }

  /**
   * Determines whether full sequences with history can be created, i.e. whether the expected
   * number of translations does not exceed FAT_SEQUENCES_LIMIT.
   * 
   * @param input The list of sequences to translate
   * @param parameters The parameter object
   * @return True if the expected number of translations is within the limit and false otherwise
   */
  protected boolean canMakeFatSequences(Iterable<? extends ClcObject> input,
      TranslateToProteinParameters parameters) {
    // For example, 2 selected frames times 600,000 sequences gives 1,200,000, which already
    // exceeds the limit, so the features are not scanned at all.
    long readingFrameTranslations =
        getSelectedReadingFrames(parameters).size()
            * SequenceTools.getSequenceCount(SequenceType.ALL, new Object[] {input});
    if (readingFrameTranslations > FAT_SEQUENCES_LIMIT)
      return false;

    // Each enabled feature type walks the input again with a fresh iterator. All features of that
    // type are counted, whether they will be translated or extracted, so the total is an estimate.
    int annotationTranslationCount = 0;
    if (parameters.useCDSTranslation.get()) {
      Iterator<BasicSequence> iter =
          SequenceTools.getBasicSequenceIterator(SequenceType.ALL, new Object[] {input});
      annotationTranslationCount += getFeatureCount(iter, FeatureTypes.CDS);
    }
    if (parameters.useORFTranslation.get()) {
      Iterator<BasicSequence> iter =
          SequenceTools.getBasicSequenceIterator(SequenceType.ALL, new Object[] {input});
      annotationTranslationCount += getFeatureCount(iter, FeatureTypes.ORF);
    }

    return readingFrameTranslations + annotationTranslationCount <= FAT_SEQUENCES_LIMIT;
  }

  /**
   * Sums the features of one type over all remaining sequences of the iterator and consumes it.
   */
  private long getFeatureCount(Iterator<BasicSequence> sequences, String type) {
    long count = 0;
    while (sequences.hasNext()) {
      count += sequences.next().getFeatureCount(type);
    }
    return count;
  }

  /**
   * Collects the objects that are instances of type into a list in their original order.
   */
  private <T extends ClcObject> List<T> filter(Iterator<? extends ClcObject> objects, Class<T> type) {
    Filter<Object> typeFilter = FilterTools.typeFilter(type);
    Iterator<? extends ClcObject> filtered = IteratorTools.getFilteredIterator(objects, typeFilter);
    return IteratorTools.getList(IteratorTools.cast(filtered));
  }

  /**
   * Returns "None" for an empty selection; otherwise returns the short names of the frames joined
   * by ", ", in list order.
   */
  private String formatReadingFrames(List<ReadingFrame> readingFrames) {
    return readingFrames.isEmpty() ? "None" : StringTools.concatenateWithSeparator(", ", IteratorTools
        .getMappedIterator(readingFrames.iterator(), new Mapper<ReadingFrame, String>() {
          @Override
          public String getMappingOf(ReadingFrame readingFrame) {
            return readingFrame.shortName();
          }
        }));
  }

  /**
   * Compares the sequence's alphabet by equality with the DNA and RNA alphabets; any other
   * alphabet yields false.
   */
  private boolean hasNucleotideAlphabet(BasicSequence sequence) {
    return sequence.getAlphabet().equals(AlphabetTools.getDnaAlphabet())
        || sequence.getAlphabet().equals(AlphabetTools.getRnaAlphabet());
  }

  /**
   * Walks the enum in declaration order, PLUS1 to MINUS3, and keeps each frame whose parameter
   * flag for its strand and number is set, so the result is always in that order.
   */
  private List<ReadingFrame> getSelectedReadingFrames(TranslateToProteinParameters parameters) {
    List<ReadingFrame> selected = CreateList.<ReadingFrame>of();
    for (ReadingFrame readingFrame : ReadingFrame.values()) {
      if (parameters.getReadingFrameKey(readingFrame.getStrand(), readingFrame.getNumber()).get())
        selected.add(readingFrame);
    }
    return selected;
  }

  /**
   * The translation table is logged only when some real translation happens, through reading
   * frames or through an annotation type that is not extracted; extraction alone never uses the
   * table.
   */
  private void writeParametersDescriptionToLog(TranslateToProteinParameters parameters) {
    List<ReadingFrame> readingFrames = getSelectedReadingFrames(parameters);
    boolean translateReadingFrames = !readingFrames.isEmpty();
    boolean translateCDS = parameters.useCDSTranslation.get();
    boolean extractCDS = parameters.extractCDSTranslations.get();
    boolean translateORF = parameters.useORFTranslation.get();
    boolean extractORF = parameters.extractORFTranslations.get();

    status("Selected reading frames: "
        + (translateReadingFrames ? formatReadingFrames(readingFrames) : "none"));
    status("Translate CDS: "
        + (translateCDS ? (extractCDS ? "extract translation from annotation" : "yes") : "no"));
    status("Translate ORF: "
        + (translateORF ? (extractORF ? "extract translation from annotation" : "yes") : "no"));

    if (translateReadingFrames || (translateCDS && !extractCDS) || (translateORF && !extractORF))
      status("Translation table: "
          + TranslatorTools.getRnaToProteinTranslationTableString(parameters.geneticCode
              .getCodeNumber()));
  }

  private void status(String status) {
    handler.postStatus(status, this);
  }

  private void message(String message) {
    handler.postMessage(message, this);
  }

  /**
   * Applies an increaseUsage/decreaseUsage pair to each ClcObject argument and ignores other
   * objects. It is called on objects that are not posted: discarded lists, reverse complements and
   * sub-sequences.
   */
  private static void cleanup(Object... objects) {
    for (Object o : objects) {
      if (o instanceof ClcObject) {
        ClcObject obj = (ClcObject) o;
        obj.increaseUsage();
        obj.decreaseUsage();
      }
    }
  }

  /**
   * While the algorithm runs, nucleotide inputs may not be changed as sequences or lists; other
   * objects are denied nothing.
   */
  public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
    if (clcObject instanceof NucleotideSequenceSource)
      return Permissions.union(Permissions.SEQUENCE_ANY_CHANGE, Permissions.SEQUENCE_LIST_ANY_CHANGE);
    else
      return Permissions.NO_PERMISSIONS;
  }

  @Override
  public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.NO_PERMISSIONS;
  }

  /**
   * Warning and reserved permissions cover sequence and list changes for every object, with no
   * type check.
   */
  public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.union(Permissions.SEQUENCE_ANY_CHANGE, Permissions.SEQUENCE_LIST_ANY_CHANGE);
  }

  @Override
  public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.union(Permissions.SEQUENCE_ANY_CHANGE, Permissions.SEQUENCE_LIST_ANY_CHANGE);
  }

  /**
   * Returns, for example, "Translate to Protein is using the element."
   */
  public String getReason() {
    return getName() + " is using the element.";
  }

  /**
   * The six frames: a strand plus a number from 1 to 3. getPhase is the zero-based start offset,
   * so PLUS3 and MINUS3 both start at offset 2. Minus frames are applied to the reverse
   * complement.
   */
  private static enum ReadingFrame {
    PLUS1(Region.Strand.PLUS, 1), PLUS2(Region.Strand.PLUS, 2), PLUS3(Region.Strand.PLUS, 3), MINUS1(Region.Strand.MINUS, 1), MINUS2(
        Region.Strand.MINUS, 2), MINUS3(Region.Strand.MINUS, 3);

    final Region.Strand strand;
    final int number;

    private ReadingFrame(Region.Strand strand, int number) {
      this.strand = strand;
      this.number = number;
    }

    public int getNumber() {
      return number;
    }

    public int getPhase() {
      return number - 1;
    }

    public Region.Strand getStrand() {
      return strand;
    }

    public String shortName() {
      return strand.toShortString() + number;
    }

    public boolean isOnStrand(Region.Strand otherStrand) {
      return strand.equals(otherStrand);
    }

    /**
     * Maps a strand and number back to a frame, for example a CDS codon_start. Any number outside
     * 1 to 3, or a strand other than PLUS or MINUS, throws IllegalArgumentException.
     */
    public static ReadingFrame from(Region.Strand strand, int number) {
      for (ReadingFrame frame : values()) {
        if (frame.strand.equals(strand) && frame.number == number)
          return frame;
      }
      throw new IllegalArgumentException("No reading frame '" + strand.toShortString() + number
          + "'.");
    }

    @Override
    public String toString() {
      return shortName();
    }
  }

  /**
   * Builds the DNA and RNA translators for one genetic code once, then picks one per sequence by
   * comparing alphabets.
   */
  private static final class SequenceTranslator {
    private final Translator dnaTranslator;
    private final Translator rnaTranslator;
    private final String translationTableName;

    public SequenceTranslator(int geneticCodeNumber) {
      this.dnaTranslator = TranslatorTools.getDnaToProteinTranslator(geneticCodeNumber);
      this.rnaTranslator = TranslatorTools.getRnaToProteinTranslator(geneticCodeNumber);
      this.translationTableName = TranslatorTools.getRnaToProteinTranslatorName(geneticCodeNumber);
    }

    /**
     * Wraps the translator's result in a full Sequence when it is only a BasicSequence, so that
     * callers can attach a name, history and fields.
     */
    public Sequence translateToSequence(BasicSequence nucleotideSequence, int startPosition)
        throws IllegalArgumentException {
      Translator translator = getTranslatorForSequence(nucleotideSequence);
      BasicSequence translation = translator.translateBasicSequence(nucleotideSequence, startPosition);
      if (translation instanceof Sequence)
        return (Sequence) translation;
      else
        return FACTORY.createSequence(translation);
    }

    public BasicSequence translateToBasicSequence(BasicSequence nucleotideSequence, int startPosition)
        throws IllegalArgumentException {
      return getTranslatorForSequence(nucleotideSequence).translateBasicSequence(nucleotideSequence,
          startPosition);
    }

    /**
     * Any alphabet other than DNA or RNA throws instead of returning a translator.
     */
    private Translator getTranslatorForSequence(BasicSequence nucleotideSequence) {
      if (AlphabetTools.getDnaAlphabet().equals(nucleotideSequence.getAlphabet()))
        return dnaTranslator;
      else if (AlphabetTools.getRnaAlphabet().equals(nucleotideSequence.getAlphabet()))
        return rnaTranslator;
      else
        throw new IllegalArgumentException("Cannot translate " + nucleotideSequence.getName()
            + " because the alphabet type is " + nucleotideSequence.getAlphabetType());
    }

    public String getTranslationTableName() {
      return translationTableName;
    }
  }

  /**
   * Receives each translated protein and each per-sequence message from the translators.
   */
  private static interface TranslationHandler {
    public void output(BasicSequence translation);

    public void message(String message);
  }

  private static interface NucleotideToProteinTranslator {
    public void translate(NucleotideSequence nucleotide, TranslationHandler handler);
  }

  /**
   * Splits the selected frames by strand once at construction, so each input needs at most one
   * reverse complement, and none if no minus frame is selected.
   */
  private static final class ReadingFrameTranslator implements NucleotideToProteinTranslator {
    private final Set<TranslateToProteinAlgo.ReadingFrame> forward;
    private final Set<TranslateToProteinAlgo.ReadingFrame> reverse;
    private final SequenceTranslator translator;
    private final boolean createFatSequences;
    private final ApplicationContext context;

    public ReadingFrameTranslator(SequenceTranslator translator,
        Set<TranslateToProteinAlgo.ReadingFrame> readingFrames, boolean createFatSequences,
        ApplicationContext context) {
      this.translator = translator;
      this.createFatSequences = createFatSequences;
      this.context = context;
      this.forward = CreateSet.<TranslateToProteinAlgo.ReadingFrame>of();
      this.reverse = CreateSet.<TranslateToProteinAlgo.ReadingFrame>of();
      for (ReadingFrame readingFrame : readingFrames) {
        (readingFrame.isOnStrand(Region.Strand.PLUS) ? forward : reverse).add(readingFrame);
      }
    }

    @Override
    public void translate(NucleotideSequence input, TranslationHandler handler) {
      // The outermost container, for example the list holding this sequence, is looked up once and
      // recorded as the referred object in every frame's history.
      ClcObject referred = getTopLevelObject(input);
      for (ReadingFrame readingFrame : forward) {
        translate(input, referred, readingFrame, handler);
      }
      if (!reverse.isEmpty()) {
        NucleotideSequence reverseComplement =
            (NucleotideSequence) FACTORY.createReverseComplement(input);
        for (ReadingFrame readingFrame : reverse) {
          translate(reverseComplement, referred, readingFrame, handler);
        }
        // The reverse complement is released only after all minus frames have used it.
        cleanup(reverseComplement);
      }
    }

    private void translate(NucleotideSequence input, ClcObject referred,
        TranslateToProteinAlgo.ReadingFrame readingFrame, TranslationHandler handler) {
      // Frames 2 and 3 skip leading nucleotides. For example, a sequence of length 4 in frame 3
      // (phase 2) leaves 2 nucleotides, so it is reported and skipped, even though calculate
      // accepted it.
      if (input.getLength() - readingFrame.getPhase() < 3) {
        handler.message(input.getName() + " is too short to translate in reading frame "
            + readingFrame.shortName());
        return;
      }
      // Names the result after the input and the frame's short name in parentheses.
      String name = String.format("%s (%s)", input.getName(), readingFrame.shortName());
      // Fat results get a name, history and copied organism fields inside a no-undo block; basic
      // results get only the name.
      if (createFatSequences) {
        Sequence translation = translator.translateToSequence(input, readingFrame.getPhase());
        translation.startNoUndoBlock();
        translation.setName(name);
        HistoryEntry he = new HistoryEntry("Reading frame translation", context);
        he.addParameterEntry("Sequence name", input.getName());
        he.addParameterEntry("Reading frame", readingFrame.toString());
        he.addParameterEntry("Translation table", translator.getTranslationTableName());
        he.addReferredObject(referred);
        translation.addHistory(he);
        copyFields(input, translation);
        translation.endNoUndoBlock();
        handler.output(translation);
      } else {
        BasicSequence translation =
            translator.translateToBasicSequence(input, readingFrame.getPhase());
        translation.setName(name);
        handler.output(translation);
      }
    }
  }

  /**
   * Takes its own copy of the feature type set, so later changes to the caller's set do not affect
   * it.
   */
  private static final class CodingRegionTranslator implements NucleotideToProteinTranslator {
    private final SequenceTranslator translator;
    private final Set<String> featureTypes;
    private final boolean createFatSequences;
    private final ApplicationContext context;

    public CodingRegionTranslator(SequenceTranslator translator, Set<String> featureTypes,
        boolean createFatSequences, ApplicationContext context) {
      this.translator = translator;
      this.featureTypes = CreateSet.from(featureTypes);
      this.createFatSequences = createFatSequences;
      this.context = context;
    }

    @Override
    public void translate(NucleotideSequence sequence, TranslationHandler handler) {
      for (String type : featureTypes) {
        // The features are gathered into a list before any translation starts.
        for (Feature codingRegion : IteratorTools.getList(sequence.getFeatureIterator(type)))
          translateCodingRegion(sequence, codingRegion, handler);
      }
    }

    private void translateCodingRegion(NucleotideSequence input, Feature codingRegion,
        TranslationHandler handler) {
      // A missing 3' end only produces a warning; translation continues.
      boolean threePrimePartial = isThreePrimePartial(codingRegion.getRegion());
      if (threePrimePartial) {
        Interval bounds = codingRegion.getRegion().getBoundingInterval();
        handler.message("Attention: the 3' end of " + codingRegion.getType() + " annotation ("
            + codingRegion.getName() + ") at " + bounds.toString() + " on " + input.getName()
            + " is partial, i.e. the annotation indicates that part of the 3' end is missing.");
      }

      boolean fivePrimePartial = isFivePrimePartial(codingRegion.getRegion());
      // A 5'-partial region with no reading frame offset is refused, because its first codon
      // cannot be located; nothing is created, so there is nothing to release.
      if (fivePrimePartial && !CodingRegion.hasReadingFrameOffset(codingRegion)) {
        Interval bounds = codingRegion.getRegion().getBoundingInterval();
        handler.message("Error: cannot translate 5'-partial " + codingRegion.getType()
            + " annotation (" + codingRegion.getName() + ") at " + bounds.toString() + " on "
            + input.getName()
            + " because it does not have a 'codon_start' qualifier to specify the correct reading frame.");
        return;
      }

      // The offset is zero-based and codon_start is one-based. For example, offset 2 gives
      // codon_start 3, which picks frame PLUS3 or MINUS3 by the region's strand, and phase 2 is
      // then applied to the sub-sequence.
      int codonStart = CodingRegion.extractReadingFrameOffset(codingRegion) + 1;
      ReadingFrame readingFrame = ReadingFrame.from(codingRegion.getRegion().getStrand(), codonStart);
      BasicSequence subSequence = FACTORY.createSubSequence(input, codingRegion.getRegion());
      String name =
          String.format("%s %s %s", input.getName(), codingRegion.getType(), codingRegion.getName());
      if (createFatSequences) {
        Sequence translation = translator.translateToSequence(subSequence, readingFrame.getPhase());
        HistoryEntry he = new HistoryEntry("Coding region translation", context);
        he.addParameterEntry("Sequence name", input.getName());
        he.addParameterEntry(codingRegion.getType() + " name", codingRegion.getName());
        he.addParameterEntry(codingRegion.getType() + " region", codingRegion.getRegion()
            .toUserString());
        he.addParameterEntry("Translation table", translator.getTranslationTableName());
        he.addParameterEntry("5' end integrity", fivePrimePartial ? "partial" : "complete");
        he.addParameterEntry("3' end integrity", threePrimePartial ? "partial" : "complete");
        he.addParameterEntry("codon_start", String.valueOf(codonStart));
        he.addReferredObject(getTopLevelObject(input));

        translation.startNoUndoBlock();
        translation.setName(name);
        translation.addHistory(he);
        copyFields(input, translation);
        translation.endNoUndoBlock();

        handler.output(translation);
      } else {
        BasicSequence translation =
            translator.translateToBasicSequence(subSequence, readingFrame.getPhase());
        translation.setName(name);
        handler.output(translation);
      }
      // The sub-sequence is released after both the fat and basic branches, once the translation
      // has been handed on.
      cleanup(subSequence);
    }

    /**
     * A region is 5'-partial when its 5' end is an OpenPosition. That end is the first position on
     * PLUS and the last position on any other strand; isThreePrimePartial uses the opposite ends.
     */
    private boolean isFivePrimePartial(Region region) {
      return (region.getStrand().equals(Region.Strand.PLUS) ? region.getFirstPos()
          : region.getLastPos()) instanceof OpenPosition;
    }

    private boolean isThreePrimePartial(Region region) {
      return (region.getStrand().equals(Region.Strand.PLUS) ? region.getLastPos()
          : region.getFirstPos()) instanceof OpenPosition;
    }
  }

  /**
   * Uses no genetic code: each protein is built directly from the string value of a translation
   * qualifier on a CDS or ORF feature.
   */
  private static final class TranslationExtractor implements NucleotideToProteinTranslator {
    private final Set<String> featureTypes;
    private final boolean createFatSequences;
    private final ApplicationContext context;

    public TranslationExtractor(Set<String> featureTypes, boolean createFatSequences,
        ApplicationContext context) {
      this.featureTypes = CreateSet.from(featureTypes);
      this.createFatSequences = createFatSequences;
      this.context = context;
    }

    @Override
    public void translate(NucleotideSequence input, TranslationHandler handler) {
      for (String type : featureTypes) {
        for (Feature codingRegion : IteratorTools.getList(input.getFeatureIterator(type))) {
          String name =
              String.format("%s %s %s", input.getName(), codingRegion.getType(),
                  codingRegion.getName());
          // Each translation qualifier yields one protein. A feature without one contributes
          // nothing, and a feature with several gives several proteins with the same name.
          for (String symbols : extractTranslations(codingRegion)) {
            if (createFatSequences)
              createTranslation(name, symbols, codingRegion, input, handler);
            else
              createTranslation(name, symbols, handler);
          }
        }
      }
    }

    /**
     * Basic variant: only a named protein BasicSequence, with no history or copied fields.
     */
    private void createTranslation(String name, String symbols, TranslationHandler handler) {
      handler.output(FACTORY.createBasicSequence(name, symbols, AlphabetTools.PROTEINTYPE));
    }

    /**
     * Fat variant: the protein is built from the qualifier string and given history that names the
     * source feature and region, plus the organism fields of the nucleotide sequence.
     */
    private void createTranslation(String name, String symbols, Feature codingRegion,
        Sequence nucleotideSequence, TranslationHandler handler) {
      Sequence translation = FACTORY.createSequence(name, symbols, AlphabetTools.PROTEINTYPE);
      HistoryEntry he = new HistoryEntry("Coding region translation extracted from annotation",
          context);
      he.addParameterEntry("Sequence name", nucleotideSequence.getName());
      he.addParameterEntry(codingRegion.getType() + " name", codingRegion.getName());
      he.addParameterEntry(codingRegion.getType() + " region", codingRegion.getRegion()
          .toUserString());
      he.addParameterEntry("Extracted from annotation", "Yes");
      he.addReferredObject(getTopLevelObject(nucleotideSequence));

      translation.addHistory(he);
      copyFields(nucleotideSequence, translation);

      handler.output(translation);
    }

    /**
     * Collects, in annotation order, the values of all qualifiers that isTranslationQualifier
     * accepts.
     */
    private List<String> extractTranslations(Feature feature) {
      List<String> translations = CreateList.<String>of();
      NoRemovalIterator<ClcKeyValue> iter = feature.getAnnotationIterator();
      while (iter.hasNext()) {
        ClcKeyValue qualifier = iter.next();
        if (isTranslationQualifier(qualifier))
          translations.add((String) qualifier.getValue());
      }
      return translations;
    }

    /**
     * Matches the key "translation" ignoring case, and only when both the key and the value are
     * Strings, which keeps the cast in extractTranslations from failing.
     */
    private boolean isTranslationQualifier(ClcKeyValue qualifier) {
      Object key = qualifier.getKey();
      Object val = qualifier.getValue();
      return key instanceof String && ((String) key).equalsIgnoreCase("translation")
          && val instanceof String;
    }
  }

  /**
   * Copies the common name, Latin name and taxonomy from the nucleotide source to its protein.
   */
  private static void copyFields(Sequence from, Sequence to) {
    to.setCommonName(from.getCommonName());
    to.setLatinName(from.getLatinName());
    to.setTaxonomy(from.getTaxonomy());
  }

  /**
   * Follows the container chain recursively to the outermost object. For example, a sequence
   * inside a list returns the list, and an object with no container returns itself.
   */
  private static ClcObject getTopLevelObject(ClcObject clcObject) {
    ClcObject containerObject = clcObject.getContainerObject();
    if (containerObject == null)
      return clcObject;
    else
      return getTopLevelObject(containerObject);
  }
}
