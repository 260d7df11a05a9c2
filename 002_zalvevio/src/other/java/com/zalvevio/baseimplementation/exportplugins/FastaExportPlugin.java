/*
 * Writes sequences, sequence lists, assembly cluster sources and symbol tracks as FASTA. doExport
 * builds a chain of iterators: it maps the input array through ObjectToSymbolSourcesMapper and
 * flattens the results. If trimming is on, it also maps them through TrimmedSequenceMapper and
 * filters out emptied sequences, then passes them to FastaWriter with a total count taken from the
 * inputs. The mappers call back into trimSequence, getClusterSequences and getTrackSymbols.
 * Trimming depends on the parameters kept by getParameters, so it applies only if that method ran
 * before doExport on the same instance.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.FastaExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.io.parser.FastaWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.baseimplementation.importplugins.FastaFileFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * @exclude
 */
public class FastaExportPlugin extends ExportPlugin
{
	public static final String PLUGIN_GROUP = "free";

	/**
	 * Set by getParameters and read by doExport. It stays null until getParameters is called, and
	 * while it is null exports run untrimmed.
	 */
	private FastaExportAlgoParameters algoParameters = null;

	@Override
	public boolean canExport(Class<?>[] types)
	{
		// True only if every class is nucleotide-like or every class is protein-like. A symbol
		// track counts as both, so it can join either group, while a cluster source counts only as
		// nucleotide. [NucleotideSequence, SymbolTrack] gives nucl 2 of 2 and passes, while
		// [ProteinSequence, NucleotideSequence] gives 1 and 1 of 2 and fails.
		int protCount = 0, nuclCount = 0, total = 0;
		if (types == null || types.length == 0) { return false; }
		for (Class<?> c : types)
		{
			++total;
			if (isProteinLike(c))
			{
				++protCount;
			}
			if (isNucleotideLike(c))
			{
				++nuclCount;
			}
		}
		return nuclCount == total || protCount == total;
	}

	private static boolean isProteinLike(Class<?> c)
	{
		return ProteinSequence.class.isAssignableFrom(c) || ProteinSequenceList.class.isAssignableFrom(c)
				|| SymbolTrack.class.isAssignableFrom(c);
	}

	private static boolean isNucleotideLike(Class<?> c)
	{
		return NucleotideSequence.class.isAssignableFrom(c) || NucleotideSequenceList.class.isAssignableFrom(c)
				|| AssemblySequenceClusterSource.class.isAssignableFrom(c) || SymbolTrack.class.isAssignableFrom(c);
	}

	public ClcFileFilter createFileFilter()
	{
		return new FastaFileFilter();
	}

	@Override
	public boolean doExport(ClcObject[] data, BufferedOutputStream outputStream, Map<String, Object> options, Activity act) throws IOException,
			PersistenceException
	{
		if (data != null)
		{
			// Descriptions are included unless the options map holds include_description set to a
			// Boolean false. A missing map or key keeps the default.
			boolean withDescriptions = true;

			if (options != null)
			{
				Boolean b = (Boolean) options.get("include_description");
				if (b != null)
				{
					withDescriptions = b;
				}
			}
			boolean useTrim = false;
			if (algoParameters != null)
			{
				useTrim = ((Boolean) algoParameters.useTrim.get());
			}
			Iterator<? extends SymbolSource> sequences = getSymbolSources(data);
			if (useTrim)
			{
				// Trimming replaces each basic sequence with its good region. A sequence trimmed
				// to nothing makes trimSequence return null, and the null filter removes it.
				sequences = trimSymbolSources(sequences);
			}
			// This count is taken from the untrimmed inputs, so it can exceed the number of
			// records written when trimming drops sequences. Objects of other types add zero, and
			// the mapper gives them no sources.
			long sequenceCount = getTotalSequenceCount(data);
			FastaWriter.writeFasta(sequences, outputStream, FastaWriter.HeaderType.NAME, withDescriptions, sequenceCount, act);
			outputStream.close();
			return true;
		}
		else
		{
			return false;
		}
	}

	@Deprecated
	public boolean writeFastaStream(Iterator<BasicSequence> sequences, BufferedOutputStream bos, Map<String, Object> options) throws IOException
	{
		// Deprecated path that writes the given sequences without trimming or a total count and
		// then closes the stream. A null iterator returns false without closing it.
		if (sequences == null) { return false; }
		boolean description = true;
		if (options != null)
		{
			Object descriptionObject = options.get("include_description");
			if (descriptionObject != null)
			{
				description = (Boolean) descriptionObject;
			}
		}

		FastaWriter.writeFasta(IteratorTools.<SymbolSource> upcast(sequences), bos, FastaWriter.HeaderType.NAME, description);
		bos.close();
		return true;
	}

	@Override
	public ExportAlgoParameters getParameters(AlgoParameters currentPersistentPARAMs)
	{
		// Keeps the created parameters so a later doExport can read the trim setting from them.
		algoParameters = new FastaExportAlgoParameters(currentPersistentPARAMs);
		return algoParameters;
	}

	private Iterator<? extends SymbolSource> getSymbolSources(ClcObject[] data)
	{
		return Comprehension.<SymbolSource> flattenIteratorOfIterators(IteratorTools.getMappedIterator(IteratorTools.getArrayIterator(data),
				new ObjectToSymbolSourcesMapper(this)));
	}

	private long getTotalSequenceCount(ClcObject[] objects)
	{
		long totalCount = 0;
		for (ClcObject obj : objects)
		{
			// Sequences and lists are counted through SequenceTools, cluster sources by their
			// number of clusters, and tracks by the chromosomes of their genome. The
			// sequence-source test comes first, so an object that is both kinds is counted as a
			// sequence source.
			if (obj instanceof SequenceSource)
			{
				totalCount += SequenceTools.getSequenceCount(SequenceType.ALL, obj);
			}
			else if (obj instanceof AssemblySequenceClusterSource)
			{
				final AssemblySequenceClusterSource asource = (AssemblySequenceClusterSource) obj;
				totalCount += asource.getAllClusters().size();
			}
			else if (obj instanceof SymbolTrack)
			{
				totalCount += ((SymbolTrack) obj).getGenome().size();
			}
		}
		return totalCount;
	}

	private Iterator<? extends SymbolSource> trimSymbolSources(Iterator<? extends SymbolSource> objects)
	{
		return IteratorTools
				.getNullFilterIterator(IteratorTools.<SymbolSource, SymbolSource> getMappedIterator(objects, new TrimmedSequenceMapper(this)));
	}

	/**
	 * Creates a new sequence that is trimmed in accordance with the trimming
	 * data in the given sequence.
	 * 
	 * @param sequence
	 *            The sequence to trim.
	 * @return The trimmed sequence, or null if nothing remains after trimming.
	 */
	SymbolSource trimSequence(BasicSequence sequence)
	{
		// An untrimmed sequence is returned unchanged. Otherwise the sub-sequence runs from the
		// smallest first position to the largest last position of the good region.
		if (!TrimTools.isTrimmed(sequence)) { return sequence; }
		Region goodRegion = TrimTools.getGoodRegion(sequence);
		if (goodRegion.getSize() == 0) { return null; }
		return SequenceTools.getSubSequence(sequence, goodRegion.getFirstPos().getMin(), goodRegion.getLastPos().getMax());
	}

	/**
	 * Get the sequences of the cluster source.
	 * 
	 * @param source
	 *            The cluster source.
	 * @return The main sequences of the clusters, followed by the empty clusters.
	 */
	Iterator<BasicSequence> getClusterSequences(AssemblySequenceClusterSource source)
	{
		// the main sequences of the clusters
		Iterator<BasicSequence> mainSequences = IteratorTools.getMappedIterator(source.getClusters().iterator(), new MainSequenceMapper(this));

		// the empty clusters
		@SuppressWarnings("unchecked")
		Iterator<BasicSequence> nullSequences = (Iterator<BasicSequence>) IteratorTools.<BasicSequence> upcast(source.getEmptyClusters()
				.iterator());

		// and flatten
		return Comprehension.<BasicSequence> flattenIterators(mainSequences, nullSequences);
	}

	/**
	 * Get the symbol sources of the track, one per chromosome.
	 * 
	 * @param source
	 *            The track.
	 * @return The symbol sources.
	 */
	Iterator<SymbolSource> getTrackSymbols(SymbolTrack source)
	{
		// Gives one symbol source per chromosome of the track's genome, in the order the genome
		// iterates.
		return IteratorTools.getMappedIterator(source.getGenome().iterator(), new TrackletSymbolSourceMapper(this, source));
	}

	public double getVersion()
	{
		return 1.1;
	}

	public String getName()
	{
		return "Fasta";
	}

	public String getDescription()
	{
		return "Export sequences and sequence lists in fasta format";
	}

	public String getClassKey()
	{
		return /*INFOKEY: Class Key*/"fasta";
	}

}
