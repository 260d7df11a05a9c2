/*
 * Exports sequences or feature tracks as GFF3. doExport takes the track path whenever any input is
 * a track, converting statistical comparison tracks to feature tracks first; otherwise it exports
 * the sequences and the members of sequence lists. Both paths build one pair of chromosome and
 * lazy feature iterable per chromosome and hand the collection to Gff3Exporter, whose exception is
 * rewrapped as ExportException. Problems reported during export are closed into loggedProblems in
 * a finally block, and getLogs returns them. checkParametersAndInput reports mixed input and
 * tracks whose genomes are incompatible.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackOfFeatures;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Gff3ExportPlugin extends ExportPlugin implements WarningAble {

	/**
	 * Replaced on every doExport, so getLogs reflects only the latest export and returns null
	 * before the first one.
	 */
	private List<String> loggedProblems;

	@Override
	public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> properties,
			Activity activity) throws PersistenceException, InterruptedException, IOException, ExportException {

		loggedProblems = new ArrayList<>();
		Problems problems = new Problems();
		
		// Closing the writer also closes the given stream, whether the export ends normally or
		// fails.
		try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(stream))) {

			List<TrackOfFeatures> tracks = getTracksFromInput(objects);
			// Tracks take precedence, so sequences mixed in with tracks are not written here;
			// checkParametersAndInput is where such a mix is reported. With neither kind present,
			// the sequence path runs on an empty list.
			if (!tracks.isEmpty()) {
				return exportTracks(tracks, bw, problems, activity);
			} else {
				List<Sequence> sequences = getSequencesFromInput(objects);
				return exportSequences(sequences, bw, problems, activity);
			}
		} finally {
			// Runs even when export throws, so problems recorded before a failure still reach
			// getLogs.
			loggedProblems.addAll(problems.close());
		}
	}

	private static List<TrackOfFeatures> getTracksFromInput(ClcObject[] objects) {
		List<TrackOfFeatures> result = new ArrayList<>();
		for (ClcObject o : objects) {
			if (o instanceof TrackOfFeatures) {
				TrackOfFeatures tof = (TrackOfFeatures) o;
				result.add(tof);
			} else if (o instanceof StatisticalComparisonTrack) {
				StatisticalComparisonTrack scTrack = (StatisticalComparisonTrack) o;
				// Statistical tracks are fully rebuilt into feature tracks here, before any output
				// is written.
				FeatureTrack featureTrack = Gff3ExportTools.createFeatureTrackFromStatisticalTrack(scTrack);
				result.add(featureTrack);
			}
		}
		return result;
	}

	private static List<Sequence> getSequencesFromInput(ClcObject[] objects) {
		List<Sequence> result = new ArrayList<>();
		for (ClcObject o : objects) {
			if (o instanceof Sequence) {
				Sequence sequence = (Sequence) o;
				result.add(sequence);
			} else if (o instanceof SequenceList) {
				SequenceList sequenceList = (SequenceList) o;
				// Each member of a list becomes its own sequence, so names that clash across lists
				// are caught in exportSequences.
				Iterator<Sequence> iterator = sequenceList.getSequenceIterator();
				while (iterator.hasNext()) {
					Sequence nextSequence = iterator.next();
					result.add(nextSequence);
				}
			}
		}
		return result;
	}

	private boolean exportTracks(List<TrackOfFeatures> tracks, BufferedWriter bw, ProblemTarget problems, Activity activity)
			throws ExportException, IOException {

		// Assumption: same genome
		Genome chromosomes = tracks.get(0).getGenome();

		// The chromosomes come only from the first track's genome, and every track is read on
		// those chromosomes. tracks is non-empty because doExport checks it.
		Collection<Pair<Chromosome, Iterable<? extends Feature>>> chrsAndFeatures = new ArrayList<>(
				chromosomes.size());
		for (Chromosome chr : chromosomes) {
			List<Iterable<Feature>> iterables = CreateList.of();
			for (TrackOfFeatures track : tracks) {
				Iterable<Feature> featureIterable = new TrackFeatureIterable(track, chr);
				iterables.add(featureIterable);
			}
			// Joins the per-track iterables into one for this chromosome, in the order the tracks
			// appear in the list.
			Iterable<Feature> features = IterableTools.flatten(iterables);

			chrsAndFeatures.add(Pair.of(chr, features));
		}

		export(chrsAndFeatures, bw, problems, activity);
		return true;
	}

	private boolean exportSequences(List<Sequence> sequences, BufferedWriter bw, ProblemTarget problems, Activity activity)
			throws IOException, ExportException {
		Collection<Pair<Chromosome, Iterable<? extends Feature>>> chrsAndFeatures = new ArrayList<>(sequences.size());
		// Collects chromosome names to detect two sequences that would map to the same name.
		Set<String> chromosomeNames = new HashSet<>();
		for (Sequence seq : sequences) {
			Chromosome chr = Chromosome.fromSequence(seq);
			// Example: two sequences both named chr1 abort with ExportException before
			// Gff3Exporter writes anything.
			if (chromosomeNames.contains(chr.getName())) {
				throw new ExportException("Tried to export two sequences with the same name [" + chr.getName()
						+ "], which is not permitted. ");
			}
			chromosomeNames.add(chr.getName());
			// Each call to iterator() starts a new pass over the sequence's features, so this
			// iterable can be traversed more than once.
			Iterable<Feature> features = () -> seq.getFeatureIterator();
			chrsAndFeatures.add(Pair.of(chr, features));
		}
		export(chrsAndFeatures, bw, problems, activity);
		return true;
	}

	private void export(Collection<Pair<Chromosome, Iterable<? extends Feature>>> chrsAndFeatures, BufferedWriter bw,
			ProblemTarget problems, Activity activity) throws ExportException, IOException {
		try {
			Gff3Exporter.export(chrsAndFeatures, bw, problems, activity);
		} catch (Gff3ExporterException e) {
			// Keeps the original exception as the cause and its message as the text shown.
			throw new ExportException(e.getMessage(), e);
		}
	}

	@Override
	public void checkParametersAndInput(ClcObject[] input, ExportAlgoParameters parameters, Target<String> problems) {
		// Empty input skips these checks and only the superclass checks run.
		if (input.length > 0) {
			boolean problemsFound = false;

			// Example: a sequence together with a track makes both flags false, which triggers the
			// mixed-input message.
			boolean inputIsSequences = Arrays.stream(input).allMatch(object -> isSequence(object));
			boolean inputIsTracks = Arrays.stream(input).allMatch(object -> isTrack(object));

			if (!inputIsSequences && !inputIsTracks) {
				problems.put("Input objects must be either sequences or valid tracks, but not both.");
				problemsFound = true;
			}

			// Each later track's genome is compared with the first one's; the loop stops at the
			// first mismatch, so at most one message is added.
			if (inputIsTracks && !problemsFound) {
				Genome g = ((Track) input[0]).getGenome();
				for (int i = 1; i < input.length; i++) {
					Track<?> track = (Track<?>) input[i];
					if (!track.getGenome().isCompatible(g)) {
						problems.put("The genomes for the selected items are incompatible.");
						problemsFound = true;
						break;
					}
				}
			}
		}
		super.checkParametersAndInput(input, parameters, problems);
	}

	private static final boolean isSequence(ClcObject input) {
		// Testing the runtime class with isAssignableFrom gives the same result as instanceof for
		// these types.
		return Sequence.class.isAssignableFrom(input.getClass())
				|| SequenceList.class.isAssignableFrom(input.getClass());
	}

	private static final boolean isTrack(ClcObject input) {
		return TrackOfFeatures.class.isAssignableFrom(input.getClass())
				|| StatisticalComparisonTrack.class.isAssignableFrom(input.getClass());
	}

	@Override
	public double getVersion() {
		return 1.1;
	}

	@Override
	public String getClassKey() {
		return "gff3";
	}

	@Override
	public String getName() {
		return "GFF3";
	}

	@Override
	public ExportAlgoParameters getParameters(AlgoParameters parameters) {
		ExportAlgoParameters param = new ExportAlgoParameters(parameters, true, true);
		return param;
	}

	@Override
	public boolean canExport(Class<?>[] objectTypes) {
		// An empty array passes, because allMatch on an empty stream is true.
		return Arrays.stream(objectTypes)
				.allMatch(x -> Sequence.class.isAssignableFrom(x) || TrackOfFeatures.class.isAssignableFrom(x)
						|| StatisticalComparisonTrack.class.isAssignableFrom(x)
						|| SequenceList.class.isAssignableFrom(x));
	}

	protected ClcFileFilter createFileFilter() {
		return Gff3Exporter.FILE_FILTER;
	}

	@Override
	public List<String> getLogs() {
		return loggedProblems;
	}

	@Override
	public List<String> getWarnings() {
		// Always empty; problems found during export are reported through getLogs instead.
		return Collections.emptyList();
	}

}
