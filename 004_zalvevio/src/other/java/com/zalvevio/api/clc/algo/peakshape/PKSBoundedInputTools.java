/*
 * Adapts read mappings, graph tracks and per-chromosome value maps into PKSBoundedInput objects,
 * each giving a name, a genome and a DoubleSource per chromosome. Every getDataSource follows one
 * rule. A null chromosome gives a constant zero source built with 0 for its extent. A chromosome
 * found in the input's genome, directly or through compatibility, gives the real data. Any other
 * chromosome gives a zero source as long as the requested chromosome.
 * addNormalizedChIPSeqReadMapping computes ChIP-seq statistics per mapping and turns each mapping
 * into strand-specific inputs; concatenate merges several input mappings.
 */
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

public final class PKSBoundedInputTools {

    private PKSBoundedInputTools() {
        // Throwing here keeps the class from being instantiated even through reflection.
        throw new AssertionError();
    }

    /**
     * For each object, it extracts the read mapping and genome and computes statistics on a child
     * activity worth 1/n of the progress. It appends one stats object to s and two inputs, forward
     * then reverse, to i. Example: three objects add 3 entries to s and 6 to i, so the two lists
     * are not index-aligned. An empty collection adds nothing, and the division is never
     * evaluated.
     */
    public static final void addNormalizedChIPSeqReadMapping(final Collection<ClcObject> rmapsAndRefs, final List<PKSChIPSeqStats> s, final List<PKSBoundedInput> i, Activity a) throws AlgoException, InterruptedException {
        for (final ClcObject rmapAndRef : rmapsAndRefs) {
            final ReadMappingTools.ReadMappingAndGenome ingredients = ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(rmapAndRef));
            PKSChIPSeqStats chIPSeqStats = new PKSChIPSeqStats();
            final String name = rmapAndRef.getName();
            // Double division: with 4 objects, each child activity gets 0.25 of the parent's
            // progress.
            chIPSeqStats.computeStats(ingredients.readMapping, ingredients.genome, name, a.getChildActivity(1d / rmapsAndRefs.size()));
            s.add(chIPSeqStats);
            i.addAll(getNormalizedChIPSeqReadMapping(ingredients.readMapping, ingredients.genome, chIPSeqStats, name));
        }
    }

    /**
     * Element k of the result is the source of inputs.get(k) for the given chromosome, so order
     * follows the list.
     */
    public static final DoubleSource[] asSourceArray(List<PKSBoundedInput> inputs, Chromosome chrom) {
        final DoubleSource[] arr = new DoubleSource[inputs.size()];
        for (int i = 0; i < inputs.size(); ++i) {
            arr[i] = inputs.get(i).getDataSource(chrom);
        }
        return arr;
    }

    /**
     * Returns an unmodifiable two-element list, the forward-strand input first and the reverse
     * second. Both share the same genome, read mapping and stats and differ only in the coverage
     * source class and the name suffix.
     */
    public static final List<PKSBoundedInput> getNormalizedChIPSeqReadMapping(final ReadMapping readMapping, final Genome genome, final PKSChIPSeqStats chIPSeqStats, final String name) {
        return Collections.unmodifiableList(CreateList.of(new PKSBoundedInput() {
            @Override
            public String getName() {
                return name + " (Fwd)";
            }

            @Override
            public Genome getGenome() {
                return genome;
            }

            @Override
            public DoubleSource getDataSource(Chromosome chrom) {
                if (chrom == null) {
                    // The null-chromosome case yields a constant source with 0 where the fallbacks
                    // below pass the chromosome length.
                    return SourceTools.getConstantDoubleSource(0, 0);
                }
                // Resolves the requested chromosome against this input's genome; -1 means no exact
                // or compatible match.
                final int chromIdx = getCompatibleChromosomeIndex(genome, chrom);
                if (chromIdx >= 0) {
                    final MatchList matches = readMapping.getMatchList(chromIdx);
                    // A chromosome with no match list falls through to the all-zero source, just
                    // like an unknown chromosome.
                    if (matches != null) {
                        // The source uses the genome's own chromosome at that index, which may be
                        // a compatible one and not the requested object.
                        return new ReadMappingCoverageSourceFwd(matches, genome.chromosome(chromIdx), chIPSeqStats);
                    }
                }
                return SourceTools.getConstantDoubleSource(0, chrom.getLength());
            }
        }, new PKSBoundedInput() {
            @Override
            public String getName() {
                return name + " (Rev)";
            }

            @Override
            public Genome getGenome() {
                return genome;
            }

            @Override
            public DoubleSource getDataSource(Chromosome chrom) {
                if (chrom == null) {
                    return SourceTools.getConstantDoubleSource(0, 0);
                }
                final int chromIdx = getCompatibleChromosomeIndex(genome, chrom);
                if (chromIdx >= 0) {
                    final MatchList matches = readMapping.getMatchList(chromIdx);
                    if (matches != null) {
                        return new ReadMappingCoverageSourceRev(matches, genome.chromosome(chromIdx), chIPSeqStats);
                    }
                }
                return SourceTools.getConstantDoubleSource(0, chrom.getLength());
            }
        }));
    }

    /**
     * A single input, unlike the forward/reverse pair. It keeps the given name unchanged and
     * builds aligned coverage sources that share the given stats.
     */
    public static final PKSBoundedInput getNormalizedAlignedChIPSeqReadMapping(final ReadMapping readMapping, final Genome genome, final PKSChIPSeqStats chIPSeqStats, final String name) {
        return new PKSBoundedInput() {

            @Override
            public String getName() {
                return name;
            }

            @Override
            public Genome getGenome() {
                return genome;
            }

            @Override
            public DoubleSource getDataSource(Chromosome chrom) {
                if (chrom == null) {
                    return SourceTools.getConstantDoubleSource(0, 0);
                }
                final int chromIdx = getCompatibleChromosomeIndex(genome, chrom);
                if (chromIdx >= 0) {
                    final MatchList matches = readMapping.getMatchList(chromIdx);
                    if (matches != null) {
                        return new ReadMappingCoverageSourceAligned(matches, genome.chromosome(chromIdx), chIPSeqStats);
                    }
                }
                return SourceTools.getConstantDoubleSource(0, chrom.getLength());
            }
        };
    }

    /**
     * Coverage without ChIP-seq statistics. The raw source gets IDENTITY_NORMALIZER, and the name
     * gets the suffix " Coverage".
     */
    public static final PKSBoundedInput getRawCoverage(final ReadMapping readMapping, final Genome genome, final String name) {
        return new PKSBoundedInput() {

            @Override
            public String getName() { return name + " Coverage"; }

            @Override
            public Genome getGenome() { return genome; }

            @Override
            public DoubleSource getDataSource(Chromosome chrom) {
                if (chrom == null) {
                    return SourceTools.getConstantDoubleSource(0, 0);
                }
                final int chromIdx = getCompatibleChromosomeIndex(genome, chrom);
                if (chromIdx >= 0) {
                    final MatchList matches = readMapping.getMatchList(chromIdx);
                    if (matches != null) {
                        return new ReadMappingCoverageSourceRaw(matches, genome.chromosome(chromIdx), IDENTITY_NORMALIZER);
                    }
                }
                return SourceTools.getConstantDoubleSource(0, chrom.getLength());
            }
        };
    }

    /**
     * Name and genome come straight from the track. Data comes from the tracklet of the resolved
     * chromosome, wrapped together with that chromosome and 0d.
     */
    public static final PKSBoundedInput fromGraphTrack(final GraphTrack gt) {
        return new PKSBoundedInput() {

            @Override
            public String getName() { return gt.getName(); }

            @Override
            public Genome getGenome() { return gt.getGenome(); }

            @Override
            public DoubleSource getDataSource(Chromosome chrom) {
                if (chrom == null) {
                    return SourceTools.getConstantDoubleSource(0, 0);
                }
                // Resolved against the track's genome, so a compatible chromosome from another
                // genome still finds the track data.
                final Chromosome c = getCompatibleChromosome(gt.getGenome(), chrom);
                if (c != null) {
                    return new WrappedBoundlessDoubleSource(gt.getTracklet(c).asDoubleSource(), c, 0d);
                }
                return SourceTools.getConstantDoubleSource(0, chrom.getLength());
            }
        };
    }

    /**
     * Builds a genome named after the input from the map's keys, so only those chromosomes, or
     * ones compatible with them, resolve to data. The map is queried each time a source is
     * requested.
     */
    public static final PKSBoundedInput fromDoubleSources(final Map<Chromosome, DoubleSource> data, final String name) {
        final Genome genome = new Genome(name, data.keySet());
        return new PKSBoundedInput() {

            @Override
            public String getName() { return name; }

            @Override
            public Genome getGenome() { return genome; }

            @Override
            public DoubleSource getDataSource(Chromosome chrom) {
                if (chrom == null) {
                    return SourceTools.getConstantDoubleSource(0, 0);
                }
                final Chromosome c = getCompatibleChromosome(genome, chrom);
                if (c != null) {
                    // The source is looked up with the resolved chromosome c, which may differ
                    // from the requested chrom when they are only compatible.
                    return new WrappedBoundlessDoubleSource(data.get(c), c, 0d);
                }
                return SourceTools.getConstantDoubleSource(0, chrom.getLength());
            }
        };
    }

    /**
     * Works like fromDoubleSources, except each integer source is converted through
     * SourceTools.asDoubleSource when requested.
     */
    public static final PKSBoundedInput fromIntSources(final Map<Chromosome, IntSource> data, final String name) {
        final Genome genome = new Genome(name, data.keySet());
        return new PKSBoundedInput() {

            @Override
            public String getName() { return name; }

            @Override
            public Genome getGenome() { return genome; }

            @Override
            public DoubleSource getDataSource(Chromosome chrom) {
                if (chrom == null) {
                    return SourceTools.getConstantDoubleSource(0, 0);
                }
                final Chromosome c = getCompatibleChromosome(genome, chrom);
                if (c != null) {
                    return new WrappedBoundlessDoubleSource(SourceTools.asDoubleSource(data.get(c)), c, 0d);
                }
                return SourceTools.getConstantDoubleSource(0, chrom.getLength());
            }
        };
    }

    /**
     * An exact member of the genome is returned as is. Otherwise the genome's compatibility lookup
     * is tried, and its IllegalArgumentException is turned into null to mean no match.
     */
    private static final Chromosome getCompatibleChromosome(Genome genome, Chromosome chrom) {
        if (genome.getChromosomes().contains(chrom)) {
            return chrom;
        }
        try {
            return genome.getCompatibleChromosome(chrom);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Works like getCompatibleChromosome but returns the index. An exact member is looked up
     * directly, and a failed compatibility lookup gives -1.
     */
    private static final int getCompatibleChromosomeIndex(Genome genome, Chromosome chrom) {
        if (genome.getChromosomes().contains(chrom)) {
            return genome.indexOf(chrom);
        }
        try {
            return genome.indexOf(genome.getCompatibleChromosome(chrom));
        } catch (IllegalArgumentException ex) {
            return -1;
        }
    }

    /**
     * Integer values pass through unchanged, so 3 gives 3.0. Double values pass only when
     * LinearAlgebra.isFinite accepts them and otherwise become 0.
     */
    public static final PKSBoundedInputNormalizer IDENTITY_NORMALIZER = new PKSBoundedInputNormalizer() {
        @Override
        public double normalize(int value)
        {
            return value;
        }

        @Override
        public double normalize(double value)
        {
            return LinearAlgebra.isFinite(value) ? value : 0;
        }
    };


    /**
     * Joins the bounded inputs, types and stats of the given mappings into three new lists, each
     * in argument order and filled once during this call. Example: mappings holding 2 and 1 inputs
     * give 3 inputs, the first mapping's first. No arguments give three empty lists. Each list is
     * joined on its own, so lengths can differ between them.
     */
    public static final PKSBoundedInputMapping concatenate(PKSBoundedInputMapping... mappings) {
        final List<PKSBoundedInput> boundedInputs = CreateList.of();
        final List<PKSBoundedInputType> types = CreateList.of();
        final List<PKSChIPSeqStats> stats = CreateList.of();
        for (PKSBoundedInputMapping mapping : mappings) {
            boundedInputs.addAll(mapping.getBoundedInputs());
            types.addAll(mapping.getTypes());
            stats.addAll(mapping.getStats());
        }
        return new PKSBoundedInputMapping() {
            @Override
            public List<PKSBoundedInput> getBoundedInputs() {
                return boundedInputs;
            }

            @Override
            public List<PKSBoundedInputType> getTypes() {
                return types;
            }

            @Override
            public List<PKSChIPSeqStats> getStats() {
                return stats;
            }
        };
    }
}
