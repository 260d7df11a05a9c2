/*
 * Collects the reference sequences for an RNA-seq read mapping run and feeds them to the caching
 * base class. The constructor merges an optional spike-in control into the genome and groups the
 * chromosomes by circularity into FilteredReferences. It also builds a map from each chromosome to
 * a lazy symbol source and, depending on the reference type, creates a transcript mapper and a
 * feature exporter. buildIndexes, prepareIndexes, getReferenceFiles and appendTo send the
 * transcript work to the transcript mapper while transcriptAnnotated is true. Spike-in sequences
 * and copied tracks have their usage raised here, and cleanup releases them.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.misc.Sources;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.FilteredReferences;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.genomics.base.algo.readmapping.CachingReferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ReadMappingReferences extends CachingReferences {

	private static final TrackFactory trackFactory = FactoryManager
			.getInstance().getTrackFactory();

	/**
	 * Holds the parameter references; when spike-in is on and the list is not empty, the spike-in
	 * sequence list is appended after the chromosome sources are built.
	 */
	private final List<ClcObject> references;
	private final boolean genomeDefined;
	/**
	 * Keyed by the chromosomes of the genome before regrouping, plus the spike-in chromosomes.
	 */
	private final Map<Chromosome, Source<SymbolSource>> mappingByChromosome;
	/**
	 * May be replaced by a copy that also carries spike-in gene features; see
	 * addGeneAndMrnaFeatures.
	 */
	private FeatureTrack geneTrack;
	private FeatureTrack mRnaTrack;
	/**
	 * Not final because buildIndexes clears it when no transcripts are built. That turns off the
	 * transcript path in prepareIndexes, getReferenceFiles and appendTo.
	 */
	private boolean transcriptAnnotated;
	private final boolean genomeAnnotated;
	private final TranscriptReferenceMapper transcriptIndex;
	private final TrackFeatureExporter annotationIndex;

	private SequenceList spikeInSequences;
	/**
	 * Filled lazily by getSequenceChromosomes. Each key has had its usage raised, and cleanup
	 * lowers it.
	 */
	private Map<Sequence, Chromosome> sequenceChromosomes = new LinkedHashMap<>();
	private final boolean spikeInEnabled;
	private Genome referenceGenome;
	private Genome spikeInGenome;
	/**
	 * Objects whose usage cleanup drains to zero.
	 */
	private List<ClcObject> createdObjects = new ArrayList<>();

	ReadMappingReferences(RnaSeqInterpreter parameters,
			ApplicationContext applicationContext,
			ReadMappingAlgoExecutableVariant variant) {
		geneTrack = (FeatureTrack) parameters.geneTrack
				.getClcObject(applicationContext);
		mRnaTrack = (FeatureTrack) parameters.mRnaTrack
				.getClcObject(applicationContext);
		spikeInEnabled = isSpikeInEnabled(parameters);
		if (spikeInEnabled) {
			SpikeInControl spikeInControl = (SpikeInControl) parameters.spikeIn
					.getClcObject(applicationContext);
			spikeInSequences = spikeInControl.asSequenceList();
			spikeInGenome = spikeInControl.getGenome();
			// The usage is raised because this list is kept for the object's lifetime and released
			// through createdObjects.
			spikeInSequences.increaseUsage();
			createdObjects.add(spikeInSequences);
		}
		RnaSeqInterpreter.ReferenceType referenceType = (RnaSeqInterpreter.ReferenceType) parameters.referenceType
				.get();
		transcriptAnnotated = referenceType.hasTranscriptAnnotations();
		genomeAnnotated = referenceType.annotatedGenome();
		references = parameters.references
				.getClcObjects(applicationContext);
		referenceGenome = Genome.getReferenceGenome(references);
		genomeDefined = Genome.definesGenome(SequenceTools.getSequenceIterable(
				SequenceType.REGULAR, references).iterator());
		// Holds at most three entries: linear and circular groups for a mixed genome, plus the
		// spike-in group.
		List<FilteredReferences> collectedReferences = new ArrayList<>(3);
		// The chromosome sources are built from the genome as it was before any regrouping below.
		Genome originalGenome = referenceGenome;
		// With uniform circularity, a single FilteredReferences is made with the matching circular
		// flag. For MIXED, one group is built with false and one with true, and the genome is
		// rebuilt from the chromosomes they yield in that order. UNKNOWN adds no reference group.
		// Each branch sets the base genome to the union with the spike-in chromosomes.
		switch (referenceGenome.getCircularity()) {
		case ALL_LINEAR:
			setGenome(unionGenomes(referenceGenome, spikeInGenome));
			collectedReferences.add(new FilteredReferences(referenceGenome,
					this, false, variant));
			break;
		case ALL_CIRCULAR:
			setGenome(unionGenomes(referenceGenome, spikeInGenome));
			collectedReferences.add(new FilteredReferences(referenceGenome,
					this, true, variant));
			break;
		case MIXED:
			collectedReferences.add(new FilteredReferences(referenceGenome,
					this, false, variant));
			collectedReferences.add(new FilteredReferences(referenceGenome,
					this, true, variant));
			Set<Chromosome> chromosomes = new LinkedHashSet<Chromosome>();
			for (FilteredReferences filteredReferences : collectedReferences) {
				for (Chromosome chromosome : filteredReferences) {
					chromosomes.add(chromosome);
				}
			}
			referenceGenome = new Genome(referenceGenome.getName(), chromosomes);
			setGenome(unionGenomes(referenceGenome, spikeInGenome));
			break;
		case UNKNOWN:
			setGenome(unionGenomes(referenceGenome, spikeInGenome));
			break;
		default:
			throw new AssertionError();
		}
		if (spikeInEnabled) {
			// The spike-in group is added last, after the reference groups.
			collectedReferences.add(filteredSpikeIn(variant));
		}
		createCachingManager(collectedReferences, parameters);
		// References are walked in step with this genome's iterator. The regrouped MIXED genome
		// can order chromosomes differently, so it cannot be used here. This call must also run
		// before the spike-in list is appended to references.
		mappingByChromosome = createChromosomeSources(originalGenome);
		if (spikeInEnabled) {
			if (!references.isEmpty()
					&& references.get(0) instanceof SymbolTrack) {
				// Only a SymbolTrack reference causes gene and mRNA features to be added for the
				// spike-in sequences.
				addGeneAndMrnaFeatures((SymbolTrack) references.get(0));
				references.add(spikeInSequences);
			} else {
				if (!references.isEmpty()) {
					references.add(spikeInSequences);
				}
			}
		}
		// Built after references and tracks are updated, because both indexes receive this object.
		transcriptIndex = transcriptAnnotated ? new TranscriptReferenceMapper(
				this, parameters, variant) : null;
		annotationIndex = genomeAnnotated ? new TrackFeatureExporter(this)
				: null;
	}

	/**
	 * A null argument returns the other genome unchanged. Otherwise the union takes the name of
	 * genome1.
	 */
	private Genome unionGenomes(Genome genome1, Genome genome2) {
		if (genome1 == null)
			return genome2;
		if (genome2 == null)
			return genome1;
		Set<Chromosome> chromosomes = CreateSet.asUnionOf(
				genome1.getChromosomes(), genome2.getChromosomes());
		return new Genome(genome1.getName(), chromosomes);
	}

	private FilteredReferences filteredSpikeIn(
			ReadMappingAlgoExecutableVariant variant) {
		return new FilteredReferences(getSpikeInGenome(), this, false, variant);
	}

	Genome getReferenceGenome() {
		return referenceGenome;
	}

	/**
	 * Returns an empty genome named "Spike-in" when spike-in is off, so the size arithmetic in
	 * getSizeDescription subtracts zero.
	 */
	public Genome getSpikeInGenome() {
		if (!spikeInEnabled) {
			return new Genome("Spike-in", new LinkedHashSet<Chromosome>());
		}
		return spikeInGenome;
	}

	/**
	 * Fills the map only once. It iterates a copy of the spike-in list, whose usage is raised for
	 * the loop and lowered afterwards, and maps each sequence copy to the first spike-in
	 * chromosome that matches its length and name. An empty spike-in list leaves the map empty, so
	 * the scan repeats on later calls.
	 */
	private Map<Sequence, Chromosome> getSequenceChromosomes() {
		if (sequenceChromosomes.isEmpty() && spikeInSequences != null) {
			SequenceList copy = (SequenceList) spikeInSequences.createObject();
			copy.increaseUsage();
			MovableSequenceIterator sequenceIterator = copy.getSequenceIterator();
			while (((Iterator<?>) sequenceIterator).hasNext()) {
				Sequence sequenceWithName = (Sequence) ((Sequence) ((Iterator<?>) sequenceIterator)
						.next()).createObject();
				sequenceWithName.increaseUsage();
				Chromosome chromosome = getSpikeInGenome()
						.firstMatchingChromosome(sequenceWithName.getLength(),
								sequenceWithName.getName());
				sequenceChromosomes.put(sequenceWithName, chromosome);
			}
			copy.decreaseUsage();
		}
		return sequenceChromosomes;
	}

	/**
	 * A Sequence uses one chromosome, a SequenceList uses one per element, and a SymbolTrack uses
	 * all chromosomes that remain. For example, references [seq A, list of 2] with chromosomes
	 * [c1, c2, c3] give c1→A, c2→list[0] and c3→list[1]. List elements and tracklets are fetched
	 * only when get() is called.
	 */
	private LinkedHashMap<Chromosome, Source<SymbolSource>> createChromosomeSources(
			Genome genome) {
		LinkedHashMap<Chromosome, Source<SymbolSource>> chromosomeSources = new LinkedHashMap<>(
				genome.size());
		final Iterator<Chromosome> genomeIterator = genome.iterator();
		for (ClcObject clcObject : references) {
			if (clcObject instanceof Sequence) {
				final SymbolSource symbolSource = (SymbolSource) clcObject;
				chromosomeSources.put(genomeIterator.next(),
						Sources.constant(symbolSource));
			} else if (clcObject instanceof SequenceList) {
				final IoList sequences = ((SequenceList) clcObject)
						.asIoListofBasicSequences();
				for (int index = 0, size = sequences.size(); index < size; index++) {
					final int finalIndex = index;
					chromosomeSources.put(genomeIterator.next(),
							new Source<SymbolSource>() {

								@Override
								public SymbolSource get() {
									return (SymbolSource) sequences
											.get(finalIndex);
								}
							});
				}
			} else if (clcObject instanceof SymbolTrack) {
				final SymbolTrack track = (SymbolTrack) clcObject;
				while (genomeIterator.hasNext()) {
					final Chromosome chromosome = genomeIterator.next();
					chromosomeSources.put(chromosome, new Source<SymbolSource>() {

						@Override
						public SymbolSource get() {
							return track.getTracklet(chromosome)
									.asSymbolSource();
						}
					});
				}
			}
		}
		// Spike-in chromosomes map to the retained sequence copies, not to entries of the
		// references list.
		for (final Map.Entry<Sequence, Chromosome> sequenceAndChromosomes : getSequenceChromosomes()
				.entrySet()) {
			chromosomeSources.put(sequenceAndChromosomes.getValue(),
					new Source<SymbolSource>() {

						@Override
						public SymbolSource get() {
							return sequenceAndChromosomes.getKey();
						}
					});
		}
		return chromosomeSources;
	}

	/**
	 * Copies every feature with createObject into a builder on the new genome. The builder is
	 * returned unfinished so the caller can add spike-in tracklets.
	 */
	private final FeatureTrackBuilder copyFeatureTrack(FeatureTrack track,
			Genome trackGenome) {
		FeatureTrackBuilder copiedFeatureTrack = ReadMappingReferences.trackFactory
				.createFeatureTrackBuilder(track.getName(), trackGenome);
		for (Chromosome chromosome : track.getGenome().getChromosomes()) {
			FeatureTracklet tracklet = track.getTracklet(chromosome);
			FeatureTrackletBuilder trackletCopy = ReadMappingReferences.trackFactory
					.createFeatureTrackletBuilder(chromosome);
			TrackCursor trackCursor = tracklet.getCursor();
			while (trackCursor.hasNext()) {
				Feature featureCopy = ((Feature) trackCursor.next().get()).createObject();
				trackletCopy.add(featureCopy);
			}
			copiedFeatureTrack.add(trackletCopy.finish());
		}
		return copiedFeatureTrack;
	}

	private final void addGeneAndMrnaFeatures(SymbolTrack symbolTrack) {
		// Covers the track chromosomes plus the spike-in chromosomes, so spike-in tracklets have a
		// place in the copy.
		Genome trackGenome = new Genome(symbolTrack.getName(), CreateSet
				.asUnionOf(symbolTrack.getGenome().getChromosomes(),
						getSequenceChromosomes().values()));
		FeatureTrackBuilder geneFeatureTrackBuilder = null;
		FeatureTrackBuilder mRnaFeatureTrackBuilder = null;
		if (geneTrack != null && genomeAnnotated) {
			geneFeatureTrackBuilder = copyFeatureTrack(geneTrack, trackGenome);
		}
		if (mRnaTrack != null && transcriptAnnotated) {
			mRnaFeatureTrackBuilder = copyFeatureTrack(mRnaTrack, trackGenome);
		}
		for (Map.Entry<Sequence, Chromosome> entry : getSequenceChromosomes()
				.entrySet()) {
			Chromosome destination = entry.getValue();
			Sequence sequence = entry.getKey();
			if (geneFeatureTrackBuilder != null) {
				// Each spike-in chromosome gets one feature named after its sequence, spanning 0
				// to the chromosome length on the plus strand.
				geneFeatureTrackBuilder.add(trackFactory
						.createFeatureTracklet(
								destination,
								new Feature(sequence.getName(), new Region(0,
										destination.getLength(), Region.Strand.PLUS),
										FeatureTypes.GENE)));
			}
			if (mRnaFeatureTrackBuilder != null) {
				mRnaFeatureTrackBuilder.add(trackFactory
						.createFeatureTracklet(
								destination,
								new Feature(sequence.getName(), new Region(0,
										destination.getLength(), Region.Strand.PLUS),
										FeatureTypes.MRNA)));
			}
		}
		if (geneFeatureTrackBuilder != null) {
			// The finished track type merges the original type with GENE; mRNA below does the same
			// with MRNA.
			geneTrack = geneFeatureTrackBuilder.finish(FeatureTrackType.merge(
					CreateList.of((FeatureTrackType) geneTrack.getTrackType(), FeatureTrackType.GENE)));
			createdObjects.add(geneTrack);
		}
		if (mRnaFeatureTrackBuilder != null) {
			mRnaTrack = mRnaFeatureTrackBuilder.finish(FeatureTrackType
					.merge(CreateList.of((FeatureTrackType) mRnaTrack.getTrackType(), FeatureTrackType.MRNA)));
			createdObjects.add(mRnaTrack);
		}
	}

	/**
	 * Runs the base cleanup first, then the transcript mapper, then releases the spike-in sequence
	 * copies.
	 */
	@Override
	public void cleanup() {
		super.cleanup();
		if (transcriptIndex != null) {
			transcriptIndex.cleanup();
		}
		if (sequenceChromosomes != null) {
			for (Sequence sequence : sequenceChromosomes.keySet()) {
				sequence.decreaseUsage();
			}
		}
		for (ClcObject clcObject : createdObjects) {
			// Raises the usage once and then lowers it until it reaches zero, so every object ends
			// at zero whatever its count was; for example, a usage of 2 goes to 3 and then down to
			// 0.
			clcObject.increaseUsage();
			while (clcObject.getUsage() > 0) {
				clcObject.decreaseUsage();
			}
		}
	}

	@Override
	public SymbolSource getMappingOf(Chromosome chromosome) {
		// Resolves the source on every call, so sequence list elements and tracklets are loaded
		// when needed.
		return mappingByChromosome.get(chromosome).get();
	}

	@Override
	public boolean definesGenome() {
		return genomeDefined;
	}

	@Override
	public String getSizeDescription() {
		// Spike-in chromosomes are subtracted so the text describes only the reference. For
		// example, 5 chromosomes of 1,000,000 bp with a spike-in of 2 chromosomes and 5,000 bp
		// gives a count of 3 and "(995,000bp)".
		int count = getGenome().size();
		long size = getGenome().getLength();
		if (spikeInEnabled) {
			count -= getSpikeInGenome().size();
			size -= getSpikeInGenome().getLength();
		}
		return describeSize(count, size);
	}

	private String describeSize(int count, long size) {
		return String.format("%s (%,dbp)",
				StringTools.getCountString(count, "reference", "%,d"), size);
	}

	public void buildIndexes(Activity activity, RnaReference rnaReference)
			throws InterruptedException, AlgoException {
		// The activity is split evenly over the enabled indexes: 0.5 each when both are on, and
		// 1.0 when only one is on.
		int numberOfIndexesToCreate = (transcriptAnnotated ? 1 : 0)
				+ (genomeAnnotated ? 1 : 0);
		// Every chromosome of the combined genome, spike-in included, is registered before
		// features are exported.
		for (Chromosome chromosome : getGenome()) {
			rnaReference.addChromosome(chromosome);
		}
		if (genomeAnnotated) {
			annotationIndex
					.exportFeatures(
							activity.getChildActivity(1.0 / numberOfIndexesToCreate),
							rnaReference);
		}
		if (transcriptAnnotated) {
			long numberOfTranscripts = transcriptIndex.buildReferences(
					activity.getChildActivity(1.0 / numberOfIndexesToCreate),
					(TranscriptRnaReference) rnaReference);
			if (numberOfTranscripts == 0)
				transcriptAnnotated = false;
		}
	}

	@Override
	public void prepareIndexes(ApplicationContext ctx, Activity activity,
			OutputHandler outputHandler, Algo algo)
			throws InterruptedException, AlgoException {
		// The base indexes get 67% of the progress and the transcript index gets 33%; without
		// transcripts, the base indexes get all of it.
		double transcriptIndexFraction = transcriptAnnotated ? 0.33 : 0.0;
		Activity st = activity.getChildActivity(1.0 - transcriptIndexFraction);
		st.checkStop();
		super.prepareIndexes(ctx, st, outputHandler, algo);
		if (transcriptAnnotated) {
			Activity stt = activity.getChildActivity(transcriptIndexFraction);
			stt.checkStop();
			transcriptIndex.createIndex(ctx, stt, outputHandler, algo);
		}
	}

	@Override
	public List<FileUtil.TemporaryFileManager> getReferenceFiles() {
		// The transcript mapper's files replace the base class files while transcripts are
		// annotated.
		if (transcriptAnnotated) {
			return transcriptIndex.getReferenceFiles();
		}
		return super.getReferenceFiles();
	}

	@Override
	public void appendTo(ReadMapperCommandLine commandLine) {
		super.appendTo(commandLine);
		if (transcriptAnnotated) {
			transcriptIndex.appendTo(commandLine);
		}
	}

	@Override
	public Iterator<ClcObject> iterator() {
		return references.iterator();
	}

	FeatureTrack getMRnaTrack() {
		return mRnaTrack;
	}

	FeatureTrack getGeneTrack() {
		return geneTrack;
	}

	public boolean isCircularChromosome(Integer chromsomeIndex) {
		// Indexes at or past the genome size return false.
		if (chromsomeIndex < getGenome().size()) {
			return getGenome().chromosome(chromsomeIndex).isCircular();
		}
		return false;
	}

	/**
	 * Spike-in is on only when the option equals SPIKE_IN.
	 */
	private boolean isSpikeInEnabled(RnaSeqInterpreter parameters) {
		return parameters.spikeInOptions.get().equals(
				RnaSeqInterpreter.SpikeInSettings.SPIKE_IN);
	}

}
