/*
 * Base for small RNA annotators: holds the shared collaborators and posts finished output after
 * naming it and adding history. A single sample gets its name from the pattern and a history
 * entry, and is then posted as a one-element list. An experiment first gives each resampled sample
 * its original sample's name and history, then gets its own name and history, and is posted the
 * same way.
 */
package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.genomics.base.io.rnaseq.smallrna.SmallRnaMatch;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;

import java.text.MessageFormat;
import java.util.List;

abstract class AbstractSmallRnaSampleAnnotator implements SmallRnaSampleAnnotator
{
	/**
	 * Collaborators passed in once at construction; this class reads only status and passes the
	 * rest on to subclasses.
	 */
	final ReadCountDistributor rcd;
	final IoList<SmallRnaMatch> matches;
	final ReferenceManager referenceManager;
	final SmallRnaAnnotationStatus status;
	final SmallRnaAnnotationReportBuilder reportBuilder;
	final ApplicationContext applicationContext;

	AbstractSmallRnaSampleAnnotator(
			final ReadCountDistributor rcd,
			final IoList<SmallRnaMatch> matches,
			final ReferenceManager referenceManager,
			final SmallRnaAnnotationStatus status,
			final SmallRnaAnnotationReportBuilder reportBuilder,
			final ApplicationContext applicationContext)
	{
		this.rcd = rcd;
		this.matches = matches;
		this.referenceManager = referenceManager;
		this.status = status;
		this.reportBuilder = reportBuilder;
		this.applicationContext = applicationContext;
	}

	void postSampleOutput(
			final SmallRnaSample sample,
			final ExperimentalSample outputSample,
			final String outputNamePattern,
			final SmallRnaAnnotateAlgo algorithm,
			final OutputHandler outputHandler)
		throws AlgoException, InterruptedException
	{
		// The name and history must be set before posting, because the output handler receives the
		// finished object.
		setSampleMetaData(sample, outputSample, outputNamePattern, algorithm);

		// Post output
		outputHandler.postOutputObjects(CreateList.of(outputSample), algorithm);
	}

	void postExperimentOutput(
			final Experiment experiment,
			final Experiment outputExperiment,
			final String outputNamePattern,
			final SmallRnaAnnotateAlgo algorithm,
			final OutputHandler outputHandler)
		throws AlgoException, InterruptedException
	{
		setExperimentMetaData(experiment, outputExperiment, outputNamePattern, algorithm);

		// Post output
		outputHandler.postOutputObjects(CreateList.of(outputExperiment), algorithm);
	}

	/**
	 * The rename and history addition run inside a no-undo block. The name is the source name when
	 * the pattern is null, or the pattern with {0} set to the source name: "{0} annotated" with
	 * "S1" gives "S1 annotated".
	 */
	private void setSampleMetaData(
			final SmallRnaSample sample,
			final ExperimentalSample outputSample,
			final String outputNamePattern,
			final SmallRnaAnnotateAlgo algorithm)
	{
		outputSample.startNoUndoBlock();

		// Set simple meta data
		outputSample.setName(
				outputNamePattern == null ?
				sample.getName() :
				MessageFormat.format(
					outputNamePattern,
					sample.getName()));

		// History
		algorithm.addHistory(outputSample, sample, status.createHistoryCommentFor(sample));

		outputSample.endNoUndoBlock();
	}

	private void setExperimentMetaData(
			final Experiment experiment,
			final Experiment outputExperiment,
			final String outputNamePattern,
			final SmallRnaAnnotateAlgo algorithm)
	{
		outputExperiment.startNoUndoBlock();
		// A no-child-histories block stays open while the per-sample metadata is set, and is
		// closed before the experiment's own history is added.
		outputExperiment.startNoChildHistoriesBlock();

		// Set meta data of each resampled sample
		final List srSamples = experiment.getSamples();
		final List outputSamples = outputExperiment.getSamples();
		final int count = srSamples.size();
		// Original and output samples are paired by position, so the output experiment must list
		// its samples in the same order and have at least as many.
		for(int i = 0; i < count; i++)
		{
			final SmallRnaSample srSample = (SmallRnaSample)srSamples.get(i);
			final ExperimentalSample outputSample = (ExperimentalSample)outputSamples.get(i);
			// A null pattern makes each resampled sample keep its original sample's name.
			setSampleMetaData(srSample, outputSample, null, algorithm);
		}

		// Set simple meta data
		outputExperiment.setName(
				outputNamePattern == null ?
				experiment.getName() :
				MessageFormat.format(
					outputNamePattern,
					experiment.getName()));

		// History
		outputExperiment.endNoChildHistoriesBlock();
		// Added after the child-history block closes, so this entry goes on the experiment itself.
		algorithm.addHistory(outputExperiment, experiment, status.createHistoryCommentFor(experiment));

		// Closes the no-undo block opened at the start of this method.
		outputExperiment.endNoUndoBlock();
	}
}
