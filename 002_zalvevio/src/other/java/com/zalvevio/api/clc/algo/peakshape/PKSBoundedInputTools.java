package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.base.util.sources.IntSource;
import com.zalvevio.api.base.util.sources.SourceTools;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.clc.algo.peakshape.dsp.ReadMappingCoverageSourceAligned;
import com.zalvevio.api.clc.algo.peakshape.dsp.ReadMappingCoverageSourceFwd;
import com.zalvevio.api.clc.algo.peakshape.dsp.ReadMappingCoverageSourceRaw;
import com.zalvevio.api.clc.algo.peakshape.dsp.ReadMappingCoverageSourceRev;
import com.zalvevio.api.clc.algo.peakshape.dsp.WrappedBoundlessDoubleSource;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Tools to modify PKSBoundedInput to ChIP-Seq coverages and pks bounded inputs
 * translate objects to PKSBoundedInputs:
 * <ul>
 * <li>A normalizer factory for ChIP-Seq data (see {@link #addNormalizedChIPSeqReadMapping(Collection, List, List, Activity)}
 * <li>Raw methods to build out of read mapping data {@link #getRawCoverage(ReadMapping, Genome, String)}
 * <li>Coverage methods the same (Tools) {@link #fromGraphTrack(GraphTrack)}, {@link #fromDoubleSources(Map, String)}, {@link #fromIntSources(Map, String)}
 * </ul>
 * Accessors for the PKSBoundedInputs
 * <ul>
 * <li>Simple array converter {@link #asSourceArray(List, Chromosome)}
 * </ul>
 * Miscellaneous
 * <ul>
 * <li>Concatenates on or more {@link PKSBoundedInputMapping}s {@link #concatenate(PKSBoundedInputMapping...)}
 * </ul>
 */
public final class PKSBoundedInputTools {
	/**
	 * Identity normalized
	 */
	public static final PKSBoundedInputNormalizer IDENTITY_NORMALIZER = new PKSBoundedInputNormalizer() {
		@Override
		public double normalize(int coverage)    { return coverage; }
		
		// NaN and infinite values become 0 so they cannot spread into later sums. The int overload
		// needs no check because an int is always finite.
		@Override
		public double normalize(double coverage) { return LinearAlgebra.isFinite(coverage) ? coverage : 0; }
	};
	
	private PKSBoundedInputTools() {
		// Blocks instantiation, including through reflection.
		throw new AssertionError();
	}
	
	/**
	 * Stats and inputs are appended to the caller's lists. Each object adds one stats entry and
	 * two inputs (Fwd, then Rev). Every object gets an equal share of the activity: with 4
	 * objects, each child gets 0.25. An empty collection adds nothing, and 1.0/0 is never
	 * evaluated. The activity must not be null.
	 */
	public static final void addNormalizedChIPSeqReadMapping(
			Collection<ClcObject> chipseqs,
			List<PKSChIPSeqStats> stats,
			List<PKSBoundedInput> inputs,
			Activity activity)
					throws AlgoException, InterruptedException {
		for(ClcObject o: chipseqs) {
			// The single object is wrapped as an iterable so the collection-based conversion can
			// be reused.
			ReadMappingTools.ReadMappingAndGenome rma	= ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(o));
			PKSChIPSeqStats s			= new PKSChIPSeqStats();
			String name					= o.getName();
			// Stats must be computed before the sources are created, because each strand source is
			// built with s.
			s.computeStats(
					rma.readMapping,
					rma.genome,
					name,
					activity.getChildActivity(1.0/chipseqs.size())
					);
			stats.add(s);
			inputs.addAll(getNormalizedChIPSeqReadMapping(rma.readMapping, rma.genome, s, name));
		}
	}
	
	/**
	 * Converts a list of PKSBoundedInput as an array of DoubleSource.  The chromosome
	 * is an optimization, that must match one of the PKSBoundedInput if not null.
	 * @param inputs the bounded inputs.
	 * @param chr optimization chromosome.  If not null, must be one of the pks bounded inputs (otherwise IllegalArgumentException)
	 * @return the bounded inputs all mapped to DoubleSources
	 */
	public static final DoubleSource[] asSourceArray(List<PKSBoundedInput> inputs, Chromosome chr) {
		DoubleSource[] sources = new DoubleSource[inputs.size()];
		try {
			// The output keeps the order of inputs. Exceptions from getDataSource propagate as
			// they are.
			for(int i = 0; i < inputs.size(); i++) {
				sources[i] = inputs.get(i).getDataSource(chr);
			}
		}
		catch(IllegalArgumentException e) {
			throw e;
		}
		return sources;
	}
	
	/**
	 * Converts a read mapping to a chip-seq input.  The chip-seq input is represented as two separate PKSBoundedInputs,
	 * one for plus strand and one for minus strand.
	 * @param readMapping   the read mapping from the reads
	 * @param genome the read mapping reference genome
	 * @param stats doublet association to convert of peak value from true frame to single component frame
	 * @return the list containing the forward-bound chip-seq input and the reverse-bound chip-seq input
	 */
	public static final List<PKSBoundedInput> getNormalizedChIPSeqReadMapping(final ReadMapping readMapping, final Genome genome, final PKSChIPSeqStats stats, final String name) {
		// The list always holds two entries, forward first and reverse second. The caller gets an
		// unmodifiable view.
		List<PKSBoundedInput> coverages = CreateList.of(
			new PKSBoundedInput() {
				
				@Override public String getName() { return name + " (Fwd)"; }
				@Override public Genome getGenome() { return genome; }
				
				@Override public DoubleSource getDataSource(Chromosome chr) {
					// A null chromosome yields a zero-length constant source instead of failing.
					if (chr == null) return SourceTools.getConstantDoubleSource(0, 0); // default
					int ix = getCompatibleChromosomeIndex(genome, chr);
					if(ix >= 0) {
						MatchList matches = readMapping.getMatchList(ix);
						// Uses the genome's own chromosome at ix rather than chr, so the source
						// follows the read mapping's coordinates.
						if(matches != null) return new ReadMappingCoverageSourceFwd(matches, genome.chromosome(ix), stats);
					}
					// If the chromosome is unknown or has no match list, the result is zeros over
					// chr's full length, so callers can still read every position.
					return SourceTools.getConstantDoubleSource(0, chr.getLength());
				}
			},
			new PKSBoundedInput() {
				
				@Override public String getName() { return name + " (Rev)"; }
				@Override public Genome getGenome() { return genome; }
				
				@Override public DoubleSource getDataSource(Chromosome chr) {
					if (chr == null) return SourceTools.getConstantDoubleSource(0, 0); // default
					int ix = getCompatibleChromosomeIndex(genome, chr);
					if(ix >= 0) {
						MatchList matches = readMapping.getMatchList(ix);
						if(matches != null) return new ReadMappingCoverageSourceRev(matches, genome.chromosome(ix), stats);
					}
					return SourceTools.getConstantDoubleSource(0, chr.getLength());
				}
			}
		);
		
		return Collections.unmodifiableList(coverages);
	}
	
	/**
	 * A single input that covers both strands, under the unchanged name.
	 */
	public static final PKSBoundedInput getNormalizedAlignedChIPSeqReadMapping(final ReadMapping readMapping, final Genome genome, final PKSChIPSeqStats stats, final String name) {
		return new PKSBoundedInput() {
			
				@Override public String getName() { return name; }
				@Override public Genome getGenome() { return genome; }
				
				@Override
				public DoubleSource getDataSource(Chromosome chr) {
					if (chr == null) return SourceTools.getConstantDoubleSource(0, 0); // default
					int ix = getCompatibleChromosomeIndex(genome, chr);
					if(ix >= 0) {
						MatchList matches = readMapping.getMatchList(ix);
						if(matches != null) return new ReadMappingCoverageSourceAligned(matches, genome.chromosome(ix), stats);
					}
					return SourceTools.getConstantDoubleSource(0, chr.getLength());
				}
			};
	}
	
	/**
	 * Raw get coverage, note the non-compatibility of the peak increment with the MergePeaks algorithm which uses
	 * a normalized coverage
	 * @param readMapping the read mapping
	 * @param genome the base of the read mapping
	 * @param name base name of each of the coverage tracks, will be appended " Coverage"
	 * @return the bounded input
	 */
	public static final PKSBoundedInput getRawCoverage(final ReadMapping readMapping, final Genome genome, final String name) {
		// Counts pass through unchanged via the identity normalizer, so the values stay
		// unnormalized.
		return new PKSBoundedInput() {
			
				@Override public String getName() { return name + " Coverage"; }
				@Override public Genome getGenome() { return genome; }
				
				@Override
				public DoubleSource getDataSource(Chromosome chr) {
					if (chr == null) return SourceTools.getConstantDoubleSource(0, 0); // default
					int ix = getCompatibleChromosomeIndex(genome, chr);
					if(ix >= 0) {
						MatchList matches = readMapping.getMatchList(ix);
						if(matches != null) return new ReadMappingCoverageSourceRaw(matches, genome.chromosome(ix), IDENTITY_NORMALIZER);
					}
					return SourceTools.getConstantDoubleSource(0, chr.getLength());
				}
			};
	}
	
	/**
	 * Converts a GraphTrack to a PKSBoundedInput
	 */
	public static final PKSBoundedInput fromGraphTrack(final GraphTrack track) {
		return new PKSBoundedInput() {
			
				@Override public String getName() { return track.getName(); }
				@Override public Genome getGenome() { return track.getGenome(); }
				
				@Override public DoubleSource getDataSource(Chromosome chr) {
					if(chr == null) return SourceTools.getConstantDoubleSource(0, 0); // default
					Chromosome compatible = getCompatibleChromosome(track.getGenome(), chr);
					if(compatible != null) {
						// Wrapped with the compatible chromosome, not chr, so the extent follows
						// the track's own genome.
						return new WrappedBoundlessDoubleSource(track.getTracklet(compatible).asDoubleSource(), compatible, 0);
					}
					return SourceTools.getConstantDoubleSource(0, chr.getLength());
				}
			};
	}
	
	/**
	 * Converts a map of double sources to a PKSBoundedInput named name and with genome equal to the chromosomes that are named
	 * by the keys of data
	 * @param data maps Chromosome to mass data source
	 * @param name name of the new graph track
	 * @return the pks bounded input
	 */
	public static final PKSBoundedInput fromDoubleSources(final Map<Chromosome, DoubleSource> data, final String name) {
		// The genome is built once, named after the input, from the map's chromosomes.
		final Genome genome = new Genome(name, data.keySet());
		return new PKSBoundedInput() {
			
				@Override public String getName() { return name; }
				@Override public Genome getGenome() { return genome; }
				
				@Override
				public DoubleSource getDataSource(Chromosome chr) {
					if(chr == null) return SourceTools.getConstantDoubleSource(0, 0); // default
					Chromosome compatible = getCompatibleChromosome(genome, chr);
					// compatible always comes from this genome, so it is one of the map's keys.
					if(compatible != null) return new WrappedBoundlessDoubleSource(data.get(compatible), compatible, 0);
					return SourceTools.getConstantDoubleSource(0, chr.getLength());
				}
			};
	}
	
	/**
	 * Converts a map of int sources to a PKSBoundedInput named name and with genome equal to the chromosomes that are named
	 * by the keys of data
	 * @param data maps Chromosome to mass data source
	 * @param name name of the new graph track
	 * @return the pks bounded input
	 */
	public static final PKSBoundedInput fromIntSources(final Map<Chromosome, IntSource> data, final String name) {
		final Genome genome = new Genome(name, data.keySet());
		return new PKSBoundedInput() {
			
				@Override public String getName() { return name; }
				@Override public Genome getGenome() { return genome; }
				
				@Override
				public DoubleSource getDataSource(Chromosome chr) {
					if(chr == null) return SourceTools.getConstantDoubleSource(0, 0); // default
					Chromosome compatible = getCompatibleChromosome(genome, chr);
					if(compatible != null) return new WrappedBoundlessDoubleSource(SourceTools.asDoubleSource(data.get(compatible)), compatible, 0);
					return SourceTools.getConstantDoubleSource(0, chr.getLength());
				}
			};
	}
	
	/**
	 * Exact membership is tried first. An IllegalArgumentException from that test propagates. One
	 * from the compatibility lookup means there is no match, and null is returned.
	 */
	private static final Chromosome getCompatibleChromosome(Genome genome, Chromosome chr) {
		try {
			if(genome.getChromosomes().contains(chr)) return chr;
		}
		catch(IllegalArgumentException e) {
			throw e;
		}
		try {
			return genome.getCompatibleChromosome(chr);
		}
		catch(IllegalArgumentException e) {
			return null;
		}
	}
	
	/**
	 * Same lookup order as getCompatibleChromosome, but returns the index in genome, or -1 when
	 * nothing is compatible.
	 */
	private static final int getCompatibleChromosomeIndex(Genome genome, Chromosome chr) {
		try {
			if(genome.getChromosomes().contains(chr)) return genome.indexOf(chr);
		}
		catch(IllegalArgumentException e) {
			throw e;
		}
		try {
			return genome.indexOf(genome.getCompatibleChromosome(chr));
		}
		catch(IllegalArgumentException e) {
			return -1;
		}
	}
	
	/**
	 * Concatenates multiple pks bounded inputs together between bounded input mappings lists
	 * @param mappings the various pksbounded input mappings to concatenate
	 * @return the concatenated mapping
	 */
	public static final PKSBoundedInputMapping concatenate(PKSBoundedInputMapping... mappings) {
		// Entries are appended in argument order. With no arguments, the result is an empty
		// mapping.
		final List<PKSBoundedInput> inputs = CreateList.of();
		final List<PKSBoundedInputType> types = CreateList.of();
		final List<PKSChIPSeqStats> stats = CreateList.of();
		
		for(PKSBoundedInputMapping map: mappings) {
			inputs.addAll(map.getBoundedInputs());
			types.addAll(map.getTypes());
			stats.addAll(map.getStats());
		}
		
		// The returned mapping hands out these same list instances, so a change made through one
		// getter is visible to every later caller.
		return new PKSBoundedInputMapping() {
			@Override public List<PKSBoundedInput> getBoundedInputs() { return inputs; }
			@Override public List<PKSBoundedInputType> getTypes() { return types; }
			@Override public List<PKSChIPSeqStats> getStats() { return stats; }
		};
	}
}
