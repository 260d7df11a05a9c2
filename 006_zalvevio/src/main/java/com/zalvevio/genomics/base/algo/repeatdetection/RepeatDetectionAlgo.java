/*
 * Annotates every variant of an input variant track with whether the reference sequence around it
 * is a homopolymer or another repeat. calculate reads the reference symbol track and the first
 * input track, counts all variants, then runs one parallel work item per chromosome. Each work
 * item scans a reference window around each variant, using a direct homopolymer check first and
 * HmmRepeat otherwise, and records hits in the shared RepeatDetectionThreadState. Once every work
 * item has finished, outputResults builds an optional report from that state and an optional
 * annotated copy of the track, which looks up hits by chromosome and variant index.
 */
package com.zalvevio.genomics.base.algo.repeatdetection;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.CircularBulkByteIterator;
import com.zalvevio.api.clc.util.parallel.ParallelExecutor;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;

import java.util.Set;

@NonExclusive(maxThreads=-1)
public class RepeatDetectionAlgo extends Algo implements PermissionController{

	// ******* Variables ******

	public static final String NAME = "Annotate with Repeat and Homopolymer Information";
	public static final String ID = "anno_with_repeat_and_homopoly_info";

	/** The HelpSet target id */
	public static final String HELP_ID = "Annotate_with_Repeat_Homopolymer_Information";
	/** The name of the Help Set*/
	public static final String HELPSET_NAME = "ZalveVioHelp";
	
    public static final double VERSION = 1.1;
    public static long algoVersionUID = -6877364447877045818L;
	/**
	 * Window length that each variant's search starts from; adjustReferenceLengthIfNeeded resets
	 * to it before each run, then it may grow to three times the indel length or four times an HMM
	 * offset, or shrink near the end of a linear chromosome.
	 */
	private static final int INITIAL_REFERENCE_SEQUENCE_LENGTH = 20;

	/**
	 * Shared by all work items: it hands out chromosome indices and collects chromosome names,
	 * variant counts and repeat hits, which the report and the output track read afterwards.
	 */
	private RepeatDetectionThreadState state;

	private VariantTrack inputVariantTrack;
	//The genome containing all chromosomes for the input sequences
	private Genome genome;
	//The input reference track
	private SymbolTrack reference;
	//The parameters set for this algo
	private RepeatDetectionAlgoParameters parameters;
    //The number of chromosomes in the genome containing the reference sequence
    private int numberOfChromosomes;
    //The total number of variants (i.e. progress items)
    private int totalNumberOfVariants;

	//******* Channel Descriptions ******/

	/** Input channels */
	public static final ChannelDescription<VariantTrack> INPUT_VARIANT_TRACK = ChannelDescription.create("Variant Track", VariantTrack.class, "input-variant-track");

	/** Output channels */
	public static final ChannelDescription<VariantTrack> OUTPUT_REPEATS_VARIANT_TRACK = ChannelDescription.create("Variant Track", VariantTrack.class, "variant-track");
    public static final ChannelDescription<Report> OUTPUT_REPORT = ChannelDescription.create("Report", Report.class, "report");


	/** Parameters constructor delegated everything to the parent Algo */
	public RepeatDetectionAlgo(ApplicationContext applicationContext) {
		super(applicationContext);

		// One input channel and two output channels; which outputs are built depends on the report
		// and variantTrack flags.
		addInputChannel(INPUT_VARIANT_TRACK.createDefaultInputChannel());

		addOutputChannel(OUTPUT_REPEATS_VARIANT_TRACK.createDefaultOutputChannel());
		addOutputChannel(OUTPUT_REPORT.createDefaultOutputChannel());
	}
	
	
	/**
	 * Sets the two output flags to whether the matching output channel is in use, so that
	 * outputResults skips any output nobody consumes.
	 */
	@Override
	public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> problems){
		RepeatDetectionAlgoParameters p = new RepeatDetectionAlgoParameters(getParameters());
        p.report.put(usedChannels.contains(OUTPUT_REPORT));
        p.variantTrack.put(usedChannels.contains(OUTPUT_REPEATS_VARIANT_TRACK));
	}


	/** Provides an AlgoParameters interpreter for this Algo */
	@Override
	protected RepeatDetectionAlgoParameters getInterpreter(AlgoParameters parameters) { return new RepeatDetectionAlgoParameters(parameters); }

	/** Consistently returns the human readable name of the Algo */
	@Override public String getName() { return NAME; }

	/** Consistently return the classKey */
    @Override public String getClassKey() { return ID; }

	@Override public double getVersion() { return VERSION; }

	/**
	 * Denies every permission to any seeker and reserves, notifies or warns about none; getReason
	 * supplies the message explaining why.
	 */
	public Permissions getDeniedPermissions( ClcObject seeker, Object ctx ) { return Permissions.ALL_PERMISSIONS; }
	public Permissions getNotifyPermissions( ClcObject seeker, Object ctx ) { return Permissions.NO_PERMISSIONS; }
	public Permissions getWarnPermissions( ClcObject seeker, Object ctx ) { return Permissions.NO_PERMISSIONS; }
	public Permissions getReservedPermissions( ClcObject seeker, Object ctx ) { return Permissions.NO_PERMISSIONS; }

	public String getReason(){
		return getName() +  " is in progress";
	}

	@Override
	public void calculate(OutputHandler handler, CallableExecutor postponedAbortableCallables) throws AlgoException, InterruptedException {
		// Parameters are read first because the reference track and the thread count come from
		// them; only the first input object is used as the variant track.
		parameters = getInterpreter(getParameters());

		reference = (SymbolTrack) parameters.reference.getClcObject(getApplicationContext());
		inputVariantTrack = (VariantTrack) getInputObjectsIterator().next();
		genome = inputVariantTrack.getGenome();

		TemporaryObjectManager tom = new TemporaryObjectManager();
		try {
            numberOfChromosomes = genome.getChromosomes().size();
            
            // The whole of the parent activity's progress goes to the analysis step.
            double fraction = (double) 1;
            Activity activity = startActivity("Analyzing variant regions", fraction, handler, getActivity());
            // Initialize thread state
            state = new RepeatDetectionThreadState(numberOfChromosomes, activity);
            
            // Computed after state is created and before detection, because every work item
            // divides its variant count by this total.
            totalNumberOfVariants = getTotalNumberOfVariants();
			// Execute the detection
			detectRepeats(activity);
			
			// Output required outputs
			outputResults(tom, handler);

		} finally {
			// Disposes any builders still registered if output fails; builders that were finished
			// have already been deregistered, so a successful output is left intact.
			tom.disposeAll();
		}
	}

	/**
	 * Sums the variant counts of all chromosomes, e.g. counts 10, 0 and 30 give 40.
	 */
	private int getTotalNumberOfVariants() {
		int totalNumberOfVariants = 0;
		for(int chromosomeIndex = 0; chromosomeIndex < numberOfChromosomes; chromosomeIndex++){
			final Chromosome chromosome = inputVariantTrack.getGenome().chromosome(chromosomeIndex);
	        final VariantTracklet varTracklet = inputVariantTrack.getTracklet(chromosome);
			totalNumberOfVariants += varTracklet.getVariantCount().intValue();
		}
		return totalNumberOfVariants;
	}

	/**
	 * Runs one work item per chromosome on up to threadCount threads; each new
	 * RepeatDetectionOneChromosome takes the next chromosome index from state, so the items
	 * together cover indices 0 to numberOfChromosomes-1.
	 */
	private void detectRepeats(final Activity activity) throws InterruptedException, AlgoException, AssertionError, Error {
		
		final int threadCount = parameters.keyThreads.get();

		// execute repeat detection, one work item per chromosome
		ParallelExecutor executor = new ParallelExecutor(numberOfChromosomes, activity) {
			protected WorkItem createNextWorkItem() {
				return new RepeatDetectionOneChromosome(state);
			}
		};

		executor.executeInParallel(getName() + "-", threadCount);

		// Honours a stop request raised after the last work item has finished, before progress is
		// reported as complete.
		activity.checkStop();
		activity.setProgress(1.0);
	}

	private void outputResults(TemporaryObjectManager tom, OutputHandler handler) throws InterruptedException, AlgoException {
		if (parameters.report.get()) outputReport(handler);
		if (parameters.variantTrack.get()) outputVariantTrack(tom, handler);
	}

    private synchronized void outputReport(OutputHandler handler) throws InterruptedException, AlgoException {
        // The report is built entirely from the counts and hits gathered in state, with no
        // progress reporting of its own.
        final RepeatDetectionReportGenerator reportGenerator = new RepeatDetectionReportGenerator(getApplicationContext(), state);
        final Report report = reportGenerator.createReport(NullActivity.INSTANCE);
        report.startNoUndoBlock();
        report.setName("Repeat detection report");
        report.addHistory(AlgoHistoryTools.createEnrichedEntry(report, this));
        report.endNoUndoBlock();
        post(OUTPUT_REPORT, handler, report);
	}

	/**
	 * Copies every input variant into a new track and adds "Homopolymer region" and "Repeat
	 * region" annotations. Repeats for a chromosome are walked with a cursor alongside the
	 * variants, which relies on detection having recorded at most one hit per variant in
	 * increasing variant order.
	 */
	private void outputVariantTrack(TemporaryObjectManager tom, OutputHandler handler) throws InterruptedException, AlgoException {
        VariantTrackBuilder variantTrackBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackBuilder("Variants in Repeats", genome);
        tom.registerCleanupable(variantTrackBuilder);
        for(int chromosomeIndex=0; chromosomeIndex < numberOfChromosomes; chromosomeIndex++){
            
    		VariantTrackletBuilder tracklet = FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(genome.chromosome(chromosomeIndex));
    	    tom.registerCleanupable(tracklet);
      
    		final Chromosome chromosome = (Chromosome) genome.chromosome(chromosomeIndex);
	        final VariantTracklet variantTracklet = inputVariantTrack.getTracklet(chromosome);
	        
	        final int numberOfRepeats = state.getNumberOfRepeats(chromosomeIndex);
	        
	        int variantIndex = 0;
	        int repeatIndex = 0;
	        
	        RepeatData repeatData = state.getRepeat(chromosomeIndex, repeatIndex);
	        // -1 marks a chromosome without recorded repeats, so no variant index can match it.
	        int repeatVariantIndex = (repeatData != null ? repeatData.getVariantIndex() : -1);
	        
	        for( Variant variant : variantTracklet ){
	        	Variant newVariant = variant.createObject();
	        	
		        // Find the repeat if any
	        	while(repeatVariantIndex != -1
	        			&& repeatVariantIndex < variantIndex
	        			&& repeatIndex < numberOfRepeats-1){
	        		repeatIndex++;
	        		repeatVariantIndex = state.getRepeat(chromosomeIndex, repeatIndex).getVariantIndex();
	        	}
	        	// repeatData may be null here, but it is only dereferenced when the indices match,
	        	// which requires a recorded repeat.
	        	repeatData = state.getRepeat(chromosomeIndex, repeatIndex);

	        	boolean isInRepeatRegion = variantIndex == repeatVariantIndex;
	        	String isHomopolymerString = "No";
	        	String isRepeatString = "No";
	        	
		        if(isInRepeatRegion){
			        // An offset of 1 is what both homopolymer paths in detection record, so
			        // exactly one of the two annotations becomes "Yes" for a hit.
			        if(repeatData.getOffsetNearestToVariant() == 1)
			        	isHomopolymerString = "Yes";
			        else
			        	isRepeatString = "Yes";
	            } 
		        
		        newVariant.addAnnotation("Homopolymer region", isHomopolymerString);
		        newVariant.addAnnotation("Repeat region", isRepeatString);

		        tracklet.add(newVariant);
			        
		        variantIndex++;
	        }
	        // Deregistering after finish keeps the TemporaryObjectManager from disposing a
	        // tracklet now owned by the track builder; the same is done for the track builder
	        // below.
	        variantTrackBuilder.add(tracklet.finish());
		    tom.deregisterCleanupable(tracklet);
        }
        final VariantTrack variantTrack = variantTrackBuilder.finish();
        tom.deregisterCleanupable(variantTrackBuilder);

        variantTrack.startNoUndoBlock();
        variantTrack.setName(AlgoOutputNamingTools.createTaggedName(inputVariantTrack.getName(), "Repeats"));
        variantTrack.addHistory(AlgoHistoryTools.createEnrichedEntry(variantTrack, this));
        variantTrack.endNoUndoBlock();

        post(OUTPUT_REPEATS_VARIANT_TRACK, handler, variantTrack);
	}

	/**
	 * Posts the message as status and returns a child of the given activity that covers the given
	 * fraction of its progress.
	 */
	private Activity startActivity(String msg, double fraction, OutputHandler handler, Activity activity) {
		handler.postStatus(msg, this);
		final Activity child = activity.getChildActivity(fraction);
		child.setCurrentActivity(msg);
		return child;
	}

	/** Inner class handling the repeat detection for one chromosome */
	private class RepeatDetectionOneChromosome extends WorkItem {

		private final RepeatDetectionThreadState state;
		BulkByteIterator chromosomeIterator;
        SymbolSource chromosomeSequence;
		private HmmRepeat hmm;
		private int referenceRegionLength;
		private byte[] referenceRegionSequence;
		private final int chromosomeIndex;

		RepeatDetectionOneChromosome(RepeatDetectionThreadState state) {
			this.state = state;
			// The chromosome is fixed when the item is created, not when it runs.
			chromosomeIndex = state.getNextIndex();
		}

		protected void doWork() throws AlgoException, InterruptedException {
			detectRepeats();
		}
		
		/**
		 * For each variant with an indel length up to 200, first checks whether a reference-type
		 * alteration sits inside a plain homopolymer; if not, runs the HMM from the variant start
		 * and, when nothing is found for a reference-type alteration, again from a window centred
		 * on it. Hits are stored with their offset.
		 */
		private synchronized void detectRepeats() throws InterruptedException{
			referenceRegionLength = INITIAL_REFERENCE_SEQUENCE_LENGTH;
			hmm = new HmmRepeat( referenceRegionLength );
			
			final Chromosome chromosome = inputVariantTrack.getGenome().chromosome(chromosomeIndex);
	        final VariantTracklet variantTracklet = inputVariantTrack.getTracklet(chromosome);
			state.setChromosomeName(chromosomeIndex, chromosome.getName());
			
	        //Add up the progress on each chromosome
	        Activity activity = state.getActivity();
	        final int variantCount = variantTracklet.getVariantCount();
	        // This chromosome's share of overall progress, e.g. 10 of 40 variants gives 0.25.
	        final double fraction = (double) variantCount / totalNumberOfVariants;
	        state.setNumberOfVariants(chromosomeIndex, variantCount);
	        Activity childActivity = activity.getChildActivity(fraction);

			referenceRegionSequence = new byte[referenceRegionLength];
			chromosomeSequence = reference.getTracklet(chromosome).asSymbolSource();
			final boolean isChromosomeLinear = chromosomeSequence.isLinear();
			// Circular chromosomes are read through a CircularBulkByteIterator built with the
			// sequence length, while linear ones use the plain iterator.
			chromosomeIterator = isChromosomeLinear ? chromosomeSequence.getSymbolIterator() :
				new CircularBulkByteIterator(chromosomeSequence.getSymbolIterator(), (int) chromosomeSequence.getLength());

	        int variantIndex = 0;
	        for( Variant variant : variantTracklet ){

				//Get variant position			
				SequenceAlteration seqAlteration = variant.getSequenceAlteration();

				// Variants with an indel length above 200 are skipped
				if(RepeatDetectionTools.getIndelLength(seqAlteration) <= 200){

				// Simple homopolymer detection
				boolean isReferenceSameAsAllele = (seqAlteration.getType().isReference());
				boolean isSimpleReferenceHomopolymer = false;
				if(isReferenceSameAsAllele 
						&& (
								(seqAlteration.getAlternativeSymbols().length <= 1)
								|| RepeatDetectionTools.isHomopolymer(seqAlteration.getAlternativeSymbols())
						)
				){
					// Centres the window on the variant: with a 20-byte buffer the variant is at
					// index 10, so a variant starting at 105 reads from 95; a start before index 0
					// is clamped to 0. The buffer length is whatever the previous runHmm left, not
					// necessarily the initial length.
					final int variantIndexInSequence = (int) (referenceRegionSequence.length * .5);
					int position = seqAlteration.getStart() - variantIndexInSequence;
					int startReferencePos = position > 0 ? position : 0;
					chromosomeIterator.moveTo(startReferencePos);
					chromosomeIterator.fill(referenceRegionSequence);
					
					if(RepeatDetectionTools.isVariantWithinHomopolymer(referenceRegionSequence, variantIndexInSequence)){
						isSimpleReferenceHomopolymer = true;
						// Offset 1 marks a homopolymer hit, and this variant then skips the HMM
						// search.
						state.addRepeat(chromosomeIndex, variantIndex, 1);
					}
				}
				
				if(isSimpleReferenceHomopolymer == false){
					int variantIndexInSequence = 0;
					// The window must span at least three indel lengths, e.g. an indel of length
					// 10 needs 30 reference symbols.
					final int minReferenceLength = 3 * RepeatDetectionTools.getIndelLength(seqAlteration);

					//Run hmm with the read starting at the variant pos
					OffsetData offsetData = runHmm(seqAlteration.getStart(),
							seqAlteration, variantIndexInSequence,
							minReferenceLength, isChromosomeLinear);

					// runHmm returns null when the window has shrunk to one symbol or fewer, and
					// the variant is then left without a hit.
					if(offsetData != null){
						// Problems with hmm to find homopolymer at the start of a read at otherwise equal scores, therefore check before adding to the list
						searchForHomopolymerNextToVariant(offsetData);
						
						// If no repeat found at variant pos read the reference from the position 0.5 upstream of the read
						if(!offsetData.getHasRepeat() && isReferenceSameAsAllele){
							// Y is read/referenceReadSequence position corresponding to X = 0, thus if Y^hmmOffset = position then var is in homopolymer at the X=0 position
							// If pos is positioned so the var/snp is positioned at var/snpIndex = 0.5*refSeq.length + offset there will always be a 'partial' overlap.
							variantIndexInSequence = (int) (referenceRegionSequence.length * 0.5);
							int	position = seqAlteration.getStart() - variantIndexInSequence;
							int startReferencePos = position > 0 ? position : 0;
							//Run hmm with the read starting upstream of the variant pos
							offsetData = runHmm(startReferencePos, seqAlteration, variantIndexInSequence, minReferenceLength, isChromosomeLinear);
						}

						// If repeat found check if the position of the var/snp is in homopolymer part of the read.
						if(offsetData.getHasRepeat() && isVariantInRepeat(seqAlteration, offsetData, variantIndexInSequence)){
								state.addRepeat(chromosomeIndex, variantIndex, offsetData.getOffsetNearestToVariant() );
						}
					}
				}
				}
                // Progress advances for every variant, skipped ones included, e.g. variant 5 of 20
                // reports 0.25 of this chromosome.
                childActivity.checkStop();
                childActivity.setProgress((double) (variantIndex)/variantCount);
                variantIndex++;
	        }
	        
            childActivity.checkStop();
            childActivity.setProgress((double) 1);
		}
		
		/**
		 * When the HMM found no repeat and its nearest offset exceeds 4, a homopolymer at the
		 * start of the current window is still counted as a hit with offset 1.
		 */
		private void searchForHomopolymerNextToVariant(OffsetData offsetData ) {
			if(!offsetData.getHasRepeat() && offsetData.getOffsetNearestToVariant() > 4 &&
					RepeatDetectionTools.isThereHomopolymerAtStartOfSequence(referenceRegionSequence)){
				offsetData.setHasRepeat(true);
				offsetData.setOffsetNearestToVariant(1);
			}
		}

		/**
		 * The HMM and the window buffer are resized together so that runHmm always gets a buffer
		 * of the length the HMM expects.
		 */
		private void adjustReferenceSequence() {
			hmm.setValuesAndArrays(referenceRegionLength);
			referenceRegionSequence = new byte[referenceRegionLength];
		}

		/**
		 * Resets the window to the initial length, raises it to minReferenceLength, clips it to
		 * the chromosome, and reports whether it now differs from the length before the call.
		 * Example: previous length 40 and indel 2 give a minimum of 6, so the length becomes 20
		 * and the method returns true.
		 */
		private boolean adjustReferenceLengthIfNeeded(int startReferencePos, int minReferenceLength, boolean isChromosomeLinear) {
			int currenRegionLength = referenceRegionLength;
			if(referenceRegionLength != INITIAL_REFERENCE_SEQUENCE_LENGTH){
				referenceRegionLength = INITIAL_REFERENCE_SEQUENCE_LENGTH;
			}
			if(referenceRegionLength < minReferenceLength)
				referenceRegionLength = minReferenceLength;

			adjustReferenceLengthIfOutOfBounds(startReferencePos,
					isChromosomeLinear);
			if(currenRegionLength != referenceRegionLength){
				return true;
			}
			return false;
		}

		private void adjustReferenceLengthIfOutOfBounds(int startReferencePos,
				boolean isChromosomeLinear) {
			// On a linear chromosome the window must end before the last symbol, e.g. length 1000
			// and start 990 shorten a 20-symbol window to 9; on a circular one it is only capped
			// at the chromosome length.
			if (isChromosomeLinear && (startReferencePos + referenceRegionLength >= chromosomeSequence.getLength())){
				// Shorten the referenceLength if the read are near the end so the we don't read past the end of the sequence
				referenceRegionLength = ((int) chromosomeSequence.getLength()) - startReferencePos - 1;
			}
			else if (!isChromosomeLinear && (referenceRegionLength >= chromosomeSequence.getLength()))
				// Shorten the readLength if the references when wrapping the start/end of the sequence length the actual length of the sequence
				referenceRegionLength = ((int) chromosomeSequence.getLength());
		}

		/**
		 * Deletions and other alterations are checked differently; only the non-deletion check
		 * uses the window contents and the variant's index in it.
		 */
		private boolean isVariantInRepeat(SequenceAlteration seqAlteration,
				OffsetData offsetData, int variantIndexInSequence) {
			if(seqAlteration instanceof Deletion)
				return RepeatDetectionTools.isDeletionInRepeat(seqAlteration, offsetData);
			else
				return RepeatDetectionTools.isNonDeletionInRepeat(seqAlteration, offsetData, variantIndexInSequence, referenceRegionSequence);
		}

		/**
		 * Reads the window from startReferencePos and runs the HMM, then reruns once with a larger
		 * window if the nearest offset suggests a repeat unit too long for the current window.
		 */
		private OffsetData runHmm(int startReferencePos,
				SequenceAlteration seqAlteration, int variantIndexInSequence,
				int minReferenceLength, boolean isChromosomeLinear) {
			if(adjustReferenceLengthIfNeeded(startReferencePos, minReferenceLength, isChromosomeLinear)){
				// An upstream search keeps the variant in the middle of the resized window; a
				// search starting at the variant keeps index 0.
				if(variantIndexInSequence > 0)
					// If looking for rep upstream of the start of a variant reduce the number of reference to hmm, use a bit more than upwards for the 'row'
					variantIndexInSequence = (int) (referenceRegionLength * .5);
				adjustReferenceSequence();
			}
			//Can't search for homopolymer in a reference of length 1.
			if(referenceRegionLength <= 1)
				return null;
			
			chromosomeIterator.moveTo(startReferencePos);
			chromosomeIterator.fill(referenceRegionSequence);
			
			OffsetData offsetData = hmm.runHmm(referenceRegionSequence, seqAlteration, variantIndexInSequence);
			
			// If the offset nearest to variant is smaller than the units of the repeat
			// rerun to search for a bigger repeat
			if(!offsetData.getHasRepeat()
					&& offsetData.getOffsetNearestToVariant() > 0
					&& (referenceRegionLength/offsetData.getOffsetNearestToVariant()) < 3){
				referenceRegionLength = offsetData.getOffsetNearestToVariant() * 4;
				adjustReferenceLengthIfOutOfBounds(startReferencePos, isChromosomeLinear);
                
				if(variantIndexInSequence > 0){
					// If looking for rep upstream of the start of a variant reduce the number of reference to hmm, use a bit more than upwards for the 'row'
					variantIndexInSequence = (int) (referenceRegionLength * .5);
				}
                
				adjustReferenceSequence();
				
				chromosomeIterator.moveTo(startReferencePos);
				chromosomeIterator.fill(referenceRegionSequence);
				
				offsetData = hmm.runHmm(referenceRegionSequence, seqAlteration, variantIndexInSequence);
			}
			return offsetData;
		}
		
		/**
		 * Nothing to flush: detectRepeats writes its hits straight into the shared state.
		 */
		@Override
		protected void flushResults() throws AlgoException,
				InterruptedException {
		}
	}
}
