/*
 * Turns experimental samples into expression tracks laid over a gene track. calculate first
 * gathers the samples, taking each input sample directly and every sample of each input
 * experiment. It then reads the gene track from the parameters, rejecting one that fails the
 * gene-track spec. For each sample, probe ids are mapped to row numbers. Each chromosome's genes
 * are then walked in cursor order, and every gene whose name matches a probe id becomes an
 * expression feature carrying that row's value from every sample and custom column. Each finished
 * track is posted to the handler before the next sample is started.
 */
package com.zalvevio.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.ExpressionArray;
import com.zalvevio.api.main.base.data.experiment.RnaSeqSample;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.TagBasedRnaSeqSample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class CreateTrackFromExperimentalSampleAlgo extends Algo
{

	public static final List<Class<?>> SAMPLE_TYPES = Arrays.<Class<?>>asList(RnaSeqSample.class, TagBasedRnaSeqSample.class, ExpressionArray.class);
	/**
	 * getTrack checks the chosen track against this spec and refuses to run unless it is a gene
	 * feature track.
	 */
	public static final TrackSpec GENE_TRACK_SPEC = new TypeTrackSpec("Select gene track", FeatureTrackType.GENE);

    private static final String ID = "CreateTrackFromExperimentalSampleAlgo";
    private static final double VERSION = 1.0;

	public CreateTrackFromExperimentalSampleAlgo(ApplicationContext applicationContext)
	{
		super(applicationContext);
	}

	@Override
	public String getName()
	{
		return "Create Expression Track From Sample";
	}

	@Override
	public boolean isSuspendable()
	{
		return true;
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters)
	{
		return new CreateTrackFromExperimentalSampleParameters(parameters);
	}

	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException
	{
		// All samples are gathered first, because their count sets each sample's progress share:
		// with 4 samples, each child activity gets 0.25. With no samples, the loop body never
		// runs.
		List<ExperimentalSample> samples = getSamples();
		// The gene track is resolved once and reused for every sample. If it fails the spec, the
		// run stops before any output is posted.
		FeatureTrack geneTrack = getTrack();
		for (ExperimentalSample sample : samples)
		{
			// Tracks are posted one at a time, so the tracks of earlier samples are already output
			// if a later sample throws or is stopped.
			handler.postOutputObjects(CreateList.<ClcObject>of(createTrack(sample,
			                geneTrack,
			                getActivity().getChildActivity(1.0 / samples.size()))),
			                this);
		}

	}

	private ExpressionTrack createTrack(ExperimentalSample sample,
	                FeatureTrack geneTrack,
	                Activity activity)
	                throws AlgoException,
	                InterruptedException
	{
		// Map each probe id to its row in the sample
		Map<String, Integer> gene2Row = new HashMap<>();
		// Rows are numbered in iteration order starting at 0. If a probe id repeats, put
		// overwrites the earlier entry, so the last row wins: for ids A, B, A the map holds A→2
		// and B→1.
		Column<String> geneColumn = sample.getSampleColumn(SampleColumnEnum.PROBE_ID);
		int row = 0;
		Iterator<String> it = geneColumn.getMovableObjectIterator();
		while (it.hasNext())
		{
			String geneName = it.next();
			gene2Row.put(geneName, row++);
		}
		Genome genome = geneTrack.getGenome();
		TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
		// The track is named by tagging the sample name with "Expression". It covers the gene
		// track's genome, so its chromosomes match the tracklets added below.
		ExpressionTrackBuilder builder = trackFactory.createExpressionTrackBuilder(AlgoOutputNamingTools.createTaggedName(sample.getName(), "Expression"),
		                genome,
		                ExpressionView.View.DEFAULT);
		try
		{
			for (Chromosome c : genome)
			{
				// Each chromosome gets an equal share of the sample's activity. With 20
				// chromosomes, each gets 0.05 of that sample's progress.
				ExpressionTracklet tracklet = createTracklet(sample, gene2Row, geneTrack.getTracklet(c), activity.getChildActivity(1.0 / genome.size()));
				builder.add(tracklet);

			}

			return builder.finish();
		}
		finally
		{
			// Cleanup runs in finally, so the builder is released whether finish succeeds or an
			// AlgoException or InterruptedException escapes the loop.
			builder.cleanup();
		}
	}

	/**
	 * Progress is split 0.8 for collecting features and 0.2 for building the tracklet. The
	 * features are passed to the factory as an iterator together with their count, on the
	 * chromosome taken from the gene tracklet.
	 */
	private ExpressionTracklet createTracklet(ExperimentalSample sample,
	                Map<String, Integer> gene2Row,
	                FeatureTracklet genes,
	                Activity activity) throws AlgoException,
	                InterruptedException
	{
		TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
		List<Feature> expresssionFeatures = getExpressionFeatures(sample, gene2Row, genes, activity.getChildActivity(0.8));
		return trackFactory.createExpressionTracklet(genes.getChromosome(),
		                expresssionFeatures.iterator(),
		                expresssionFeatures.size(),
		                activity.getChildActivity(0.2));
	}

	/**
	 * Returns one expression feature for each gene whose name is a key of gene2Row, in cursor
	 * order. Genes without a matching probe id are skipped, and the result is empty when none
	 * match.
	 */
	private List<Feature> getExpressionFeatures(ExperimentalSample sample,
	                Map<String, Integer> gene2Row,
	                FeatureTracklet genes,
	                Activity activity) throws InterruptedException
	                {
		List<Feature> result = new ArrayList<>();
		// The count can be null when the tracklet does not know it, and progress is then left
		// unchanged for the whole walk.
		Integer geneCount = genes.getFeatureCountIfKnown();
		int genesDone = 0;
		TrackCursor<Feature> cursor = genes.getCursor();
		while (cursor.hasNext())
		{
			// checkStop is called before each gene, so a stop request is noticed between genes
			// rather than only at the end.
			activity.checkStop();
			if (geneCount != null)
				activity.setProgress((double) genesDone / geneCount);
			Feature gene = cursor.next().get();
			Integer row = gene2Row.get(gene.getName());
			if (row != null)
			{
				Feature expressionFeature = ExpressionFeature.createFeature(gene);
				for (Map.Entry<SampleColumnEnum<?>, Column<?>> entry : sample.getSampleColumns().entrySet())
				{
					SampleColumnEnum<?> colEnum = entry.getKey();
					Column<?> column = entry.getValue();
					// A new iterator is opened for each column and moved to the gene's row, so
					// every annotation on the feature comes from that same row. Each annotation is
					// keyed by the column's id.
					MovableObjectIterator<?> it = column.getMovableObjectIterator();
					it.moveTo(row);
					expressionFeature.addAnnotation(colEnum.getId(), it.next());
				}
				// Custom columns are added after the standard sample columns, using the same row
				// lookup.
				for (Map.Entry<CustomColumnEnum<?>, Column<?>> entry : sample.getCustomColumns().entrySet())
				{
					CustomColumnEnum<?> colEnum = entry.getKey();
					Column<?> column = entry.getValue();
					MovableObjectIterator<?> it = column.getMovableObjectIterator();
					it.moveTo(row);
					expressionFeature.addAnnotation(colEnum.getId(), it.next());
				}
				result.add(expressionFeature);
			}
			// The counter advances for every gene, whether or not it matched, so progress tracks
			// the cursor position rather than the number of features made.
			++genesDone;
		}

		return result;
	                }

	/**
	 * The object selected under geneKey is cast to a feature track and then tested against the
	 * gene-track spec. If the test fails, an AlgoException ends the run.
	 */
	private FeatureTrack getTrack() throws AlgoException
	{
		CreateTrackFromExperimentalSampleParameters p = new CreateTrackFromExperimentalSampleParameters(getParameters());
		FeatureTrack track = (FeatureTrack) p.geneKey.getClcObject(getApplicationContext());
		if (GENE_TRACK_SPEC.isSatisfied(track))
			return track;
		throw new AlgoException("Cannot run without a gene track");
	}

	/**
	 * Any input that is not an ExperimentalSample is treated as an Experiment, and all of its
	 * samples are appended. The input order is kept.
	 */
	private List<ExperimentalSample> getSamples()
	{
		List<ExperimentalSample> samples = new ArrayList<>();
		Iterator<?> iterator = getInputObjectsIteratorProvider().iterator();
		while (iterator.hasNext())
		{
			ClcObject o = (ClcObject) iterator.next();
			if (o instanceof ExperimentalSample)
				samples.add((ExperimentalSample) o);
			else
				samples.addAll(((Experiment) o).getSamples());
		}
		return samples;
	}

	/**
	 * The history entry is built from the run log together with the objects this run refers to.
	 */
	public HistoryEntry getHistoryEntry(AlgoLog algoLog)
	{
		return AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(algoLog, this);
	}

	@Override
	public String getClassKey()
	{
		return ID;
	}

	@Override
	public double getVersion()
	{
		return VERSION;
	}

}
