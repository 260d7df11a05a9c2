/*
 * Runs whole-track variant operations chromosome by chromosome on a thread pool. Each public
 * method creates a ParallelExecutor with one work item per chromosome, built lazily from an
 * iterator over the genome's chromosomes. Each item gets the child activity that
 * ChromosomeProgress weights for its chromosome. Results come back through a shared builder, flag
 * or count map that the work items fill.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.SingleBool;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.util.parallel.ParallelExecutor;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class VariantTrackOps
{
	/**
	 * Fetched once, when the class is loaded, from the FactoryManager singleton.
	 */
	static final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();

	public static VariantTrack removeReferenceVariants(VariantTrack track, TemporaryObjectManager temporaryObjectManager, ChromosomeProgress activity, String threadPrefix, int numThreads) throws InterruptedException, AlgoException
	{
		// A null or variant-free input is returned as is, without starting any threads.
		if(track == null || countVariants(track) == 0)
		{
			activity.complete();
			return track;
		}

		activity.setStatus("Removing reference variants from " + track.getName());
		Set<Chromosome> chroms = track.getGenome().getChromosomes();
		VariantTrackBuilder codedVariantsBuilder = trackFactory.createVariantTrackBuilder(track.getName(), track.getGenome());
		// The builder is registered with the cleanup manager only while workers fill it; once it
		// is finished, the built track is registered in its place.
		temporaryObjectManager.registerCleanupable(codedVariantsBuilder);
		new ParallelExecutor(chroms.size(), activity.getActivity())
		{
			Iterator<Chromosome> chromIterator = chroms.iterator();

			@Override
			protected WorkItem createNextWorkItem()
			{
				Chromosome chrom = chromIterator.next();
				return new VariantTrackCopyWork(track.getTracklet(chrom), codedVariantsBuilder, temporaryObjectManager, activity.forChromosome(chrom));
			}
		}.executeInParallel(threadPrefix + '-', numThreads);

		VariantTrack codedVariants = codedVariantsBuilder.finish();
		temporaryObjectManager.deregisterCleanupable(codedVariantsBuilder);
		temporaryObjectManager.registerClcObject(codedVariants);

		activity.complete();
		return codedVariants;
	}

	public static ValidationResult validateFilteredTrack(VariantTrack track, VariantTrack filteredTrack, ChromosomeProgress activity, String threadPrefix, int numThreads) throws InterruptedException, AlgoException
	{
		if(filteredTrack == null)
		{
			activity.complete();
			return ValidationResult.YES;
		}

		activity.setStatus("Validating filtered variants track");
		if(countVariants(filteredTrack) == 0)
		{
			activity.complete();
			return ValidationResult.EMPTY;
		}

		// A quick reject before any comparison: if a chromosome has 10 input variants but 12
		// filtered ones, the filtered track cannot be a subset of the input and NO is returned.
		long hasMoreVariants = track.getGenome().getChromosomes().stream().filter(x -> track.getTracklet(x).getVariantCount() < filteredTrack.getTracklet(x).getVariantCount()).count();
		if(hasMoreVariants > 0)
		{
			activity.complete();
			return ValidationResult.NO;
		}
		// Shared by every work item; the answer is YES only if it is still true after all
		// chromosomes have been compared.
		SingleBool isValid = new SingleBool(true);
		Set<Chromosome> chroms = track.getGenome().getChromosomes();
		ParallelExecutor exec = new ParallelExecutor(chroms.size(), activity.getActivity())
		{
			Iterator<Chromosome> chromIterator = chroms.iterator();

			@Override
			protected WorkItem createNextWorkItem()
			{
				Chromosome chrom = chromIterator.next();
				return new AlterationComparisonWork(
						track.getTracklet(chrom), filteredTrack.getTracklet(chrom), isValid, activity.forChromosome(chrom));
			}
		};

		exec.executeInParallel(threadPrefix + '-', numThreads);
		activity.complete();
		return isValid.b ? ValidationResult.YES : ValidationResult.NO;
	}

	public static Map<String, Long> countByCategory(VariantTrack track, List<VariantCategory> categories, ChromosomeProgress activity, String threadPrefix, int numThreads) throws InterruptedException, AlgoException
	{
		if(track == null)
			return new HashMap<>();

		activity.setStatus("Processing " + track.getName());
		// Every bucket name of every given category starts at 0, so buckets with no variants still
		// appear in the result. Collectors.toMap throws if two categories share a bucket name.
		Map<String, Long> counts = categories.stream().flatMap(x -> x.getAnnotationNames().stream())
						.collect(Collectors.toMap(x -> x, x -> 0L));
		Set<Chromosome> chroms = track.getGenome().getChromosomes();

		new ParallelExecutor(chroms.size(), activity.getActivity())
		{
			Iterator<Chromosome> chromIterator = chroms.iterator();

			@Override
			protected WorkItem createNextWorkItem()
			{
				Chromosome chrom = chromIterator.next();
				return new VariantCategoryCountWork(track.getTracklet(chrom), categories, counts, activity.forChromosome(chrom));
			}
		}.executeInParallel(threadPrefix + '-', numThreads);

		activity.complete();
		return counts;
	}

	/**
	 * Sums the per-chromosome counts as an int; a null track counts as 0.
	 */
	public static int countVariants(VariantTrack track)
	{
		if(track == null)
			return 0;
		return track.getGenome().getChromosomes().stream().mapToInt(x -> track.getTracklet(x).getVariantCount()).sum();
	}

}
