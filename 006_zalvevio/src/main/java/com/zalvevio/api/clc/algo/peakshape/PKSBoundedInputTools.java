/*
 * Adapts several kinds of data into PKSBoundedInput objects that answer per-chromosome
 * DoubleSource requests: read mappings split by strand or aligned, raw read coverage, graph
 * tracks, and per-chromosome maps of double or int sources. Every adapter resolves the requested
 * chromosome against its own genome, first by exact membership and then through the genome's
 * compatibility lookup. When no data matches, it falls back to a constant VALUE_OUTSIDE_DOMAIN
 * source of the requested chromosome's length, or of length zero for a null chromosome. Sources
 * are created anew on each request, and concatenate merges several input mappings into one.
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
    /**
     * Filler value for chromosomes without data, for null chromosome requests and, through
     * IDENTITY_NORMALIZER, for non-finite doubles; changing it changes all of these cases at once.
     */
    static final double VALUE_OUTSIDE_DOMAIN = 0;

    /**
     * Throws rather than only being private, so even reflective construction fails; the class
     * offers static members only.
     */
    private PKSBoundedInputTools() {
        throw new AssertionError();
    }

    /**
     * Mutates the given parameters by add several {@link PKSBoundedInput} from the given read mapping.
     * Mutates the given statsList by adding the corresponding stats for each read mapping.
     */
    public static final void addNormalizedChIPSeqReadMapping(Collection<ClcObject> readMappings,
                                                             List<PKSChIPSeqStats> statsList,
                                                             List<PKSBoundedInput> params,
                                                             Activity activity)
            throws AlgoException, InterruptedException {
        // Each object yields one stats entry and two bounded inputs, forward then reverse, so when
        // both lists start empty stats entry i matches params 2i and 2i+1. The activity is split
        // evenly: with four read mappings, each child gets 1.0 / 4 = 0.25. An empty collection
        // skips the loop, so no division takes place.
        for (ClcObject ob : readMappings) {
            final ReadMappingTools.ReadMappingAndGenome rmag = ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(ob));
            final PKSChIPSeqStats stats = new PKSChIPSeqStats();
            final String name = ob.getName();
            // Stats are filled in before the inputs are built, and the same stats object is handed
            // to both coverage sources.
            stats.computeStats(rmag.readMapping, rmag.genome, name, activity.getChildActivity(1.0 / readMappings.size()));
            statsList.add(stats);
            params.addAll(getNormalizedChIPSeqReadMapping(rmag.readMapping, rmag.genome, stats, name));
        }
    }

    /**
     * Result slot i holds the source of inputs.get(i) for the given chromosome, so the array keeps
     * the list order; an empty list gives an empty array.
     */
    public static final DoubleSource[] asSourceArray(final List<PKSBoundedInput> inputs, final Chromosome chr) {
        final DoubleSource[] data = new DoubleSource[inputs.size()];
        for (int i = 0; i < inputs.size(); i++) {
            data[i] = inputs.get(i).getDataSource(chr);
        }
        return data;
    }

    /**
     * Returns an unmodifiable two-element list with forward coverage first and reverse second;
     * both read the same read mapping and stats and differ only in their coverage source class and
     * name suffix.
     */
    public static final List<PKSBoundedInput> getNormalizedChIPSeqReadMapping(final ReadMapping readMapping,
                                                                              final Genome genome,
                                                                              final PKSChIPSeqStats stats,
                                                                              final String name) {

        final PKSBoundedInput fwdCoverage = new PKSBoundedInput() {

            public String getName() {
                return name + " (Fwd)";
            }

            public Genome getGenome() {
                return genome;
            }

            public DoubleSource getDataSource(final Chromosome chr) {
                // A null chromosome gets a zero-length constant source rather than an exception.
                if (chr == null) {
                    return SourceTools.getConstantDoubleSource(VALUE_OUTSIDE_DOMAIN, 0);
                }

                // The index is looked up in the read mapping's genome; -1 means neither an exact
                // nor a compatible chromosome exists there.
                final int idx = PKSBoundedInputTools.getCompatibleChromosomeIndex(genome, chr);
                if (idx >= 0) {
                    final MatchList ml = readMapping.getMatchList(idx);
                    if (ml != null) {
                        // The source is built over the genome's own chromosome at that index, not
                        // the caller's object, which may only be a compatible match.
                        return new ReadMappingCoverageSourceFwd(ml, genome.chromosome(idx), stats);
                    }
                }

                // Reached when no chromosome matched or when the read mapping has no match list at
                // that index; the constant source is still sized by the requested chromosome's
                // length.
                return SourceTools.getConstantDoubleSource(VALUE_OUTSIDE_DOMAIN, chr.getLength());
            }

        };

        final PKSBoundedInput revCoverage = new PKSBoundedInput() {
            public String getName() {
                return name + " (Rev)";
            }

            public Genome getGenome() {
                return genome;
            }

            // Uses the same lookup and fallback as the forward input; only the coverage source
            // class differs.
            public DoubleSource getDataSource(final Chromosome chr) {
                if (chr == null) {
                    return SourceTools.getConstantDoubleSource(VALUE_OUTSIDE_DOMAIN, 0);
                }

                final int idx = PKSBoundedInputTools.getCompatibleChromosomeIndex(genome, chr);
                if (idx >= 0) {
                    final MatchList ml = readMapping.getMatchList(idx);
                    if (ml != null) {
                        return new ReadMappingCoverageSourceRev(ml, genome.chromosome(idx), stats);
                    }
                }

                return SourceTools.getConstantDoubleSource(VALUE_OUTSIDE_DOMAIN, chr.getLength());
            }

        };

        return Collections.unmodifiableList(CreateList.of(fwdCoverage, revCoverage));
    }

    /**
     * Builds a single input with ReadMappingCoverageSourceAligned and the stats, named exactly as
     * given with no suffix; chromosome lookup and fallback match the strand-split inputs.
     */
    public static final PKSBoundedInput getNormalizedAlignedChIPSeqReadMapping(final ReadMapping readMapping,
                                                                               final Genome genome,
                                                                               final PKSChIPSeqStats stats,
                                                                               final String name) {
        return new PKSBoundedInput() {

            public String getName() {
                return name;
            }

            public Genome getGenome() {
                return genome;
            }

            public DoubleSource getDataSource(final Chromosome chr) {
                if (chr == null) {
                    return SourceTools.getConstantDoubleSource(VALUE_OUTSIDE_DOMAIN, 0);
                }

                final int idx = PKSBoundedInputTools.getCompatibleChromosomeIndex(genome, chr);
                if (idx >= 0) {
                    final MatchList ml = readMapping.getMatchList(idx);
                    if (ml != null) {
                        return new ReadMappingCoverageSourceAligned(ml, genome.chromosome(idx), stats);
                    }
                }

                return SourceTools.getConstantDoubleSource(VALUE_OUTSIDE_DOMAIN, chr.getLength());
            }
        };
    }

    /**
     * Works like the aligned input but uses IDENTITY_NORMALIZER in place of stats, so int values
     * pass through the normalizer unchanged; the name gets a " Coverage" suffix.
     */
    public static final PKSBoundedInput getRawCoverage(final ReadMapping readMapping, final Genome genome, final String name) {
        return new PKSBoundedInput() {

            public String getName() {
                return name + " Coverage";
            }

            public Genome getGenome() {
                return genome;
            }

            public DoubleSource getDataSource(final Chromosome chr) {
                if (chr == null) {
                    return SourceTools.getConstantDoubleSource(VALUE_OUTSIDE_DOMAIN, 0);
                }
                final int idx = PKSBoundedInputTools.getCompatibleChromosomeIndex(genome, chr);
                if (idx >= 0) {
                    final MatchList ml = readMapping.getMatchList(idx);
                    if (ml != null) {
                        return new ReadMappingCoverageSourceRaw(ml, genome.chromosome(idx), IDENTITY_NORMALIZER);
                    }
                }

                return SourceTools.getConstantDoubleSource(VALUE_OUTSIDE_DOMAIN, chr.getLength());
            }
        };
    }

    /**
     * Name and genome are read from the track on every call rather than captured once, so they
     * follow the track's current values.
     */
    public static final PKSBoundedInput fromGraphTrack(final GraphTrack gt) {
        return new PKSBoundedInput() {

            public String getName() {
                return gt.getName();
            }

            public Genome getGenome() {
                return gt.getGenome();
            }

            public DoubleSource getDataSource(final Chromosome chr) {
                if (chr == null) {
                    return SourceTools.getConstantDoubleSource(VALUE_OUTSIDE_DOMAIN, 0);
                }
                // The matched chromosome, not the requested one, selects the tracklet, and it is
                // passed to the wrapper together with VALUE_OUTSIDE_DOMAIN.
                final Chromosome mchr = PKSBoundedInputTools.getCompatibleChromosome(gt.getGenome(), chr);
                if (mchr != null) {
                    return new WrappedBoundlessDoubleSource(gt.getTracklet(mchr).asDoubleSource(), mchr, VALUE_OUTSIDE_DOMAIN);
                } else {
                    return SourceTools.getConstantDoubleSource(VALUE_OUTSIDE_DOMAIN, chr.getLength());
                }
            }

        };
    }

    /**
     * Builds a genome named after the input from the map's keys once, at creation; requested
     * chromosomes are then resolved against that genome, and the map entry for the match is
     * wrapped.
     */
    public static final PKSBoundedInput fromDoubleSources(final Map<Chromosome, DoubleSource> data, final String name) {
        final Genome genome = new Genome(name, data.keySet());
        return new PKSBoundedInput() {

            public String getName() {
                return name;
            }

            public Genome getGenome() {
                return genome;
            }

            public DoubleSource getDataSource(final Chromosome chr) {
                if (chr == null) {
                    return SourceTools.getConstantDoubleSource(VALUE_OUTSIDE_DOMAIN, 0);
                }
                final Chromosome mchr = PKSBoundedInputTools.getCompatibleChromosome(genome, chr);
                if (mchr != null) {
                    return new WrappedBoundlessDoubleSource(data.get(mchr), mchr, VALUE_OUTSIDE_DOMAIN);
                } else {
                    return SourceTools.getConstantDoubleSource(VALUE_OUTSIDE_DOMAIN, chr.getLength());
                }

            }
        };
    }

    /**
     * Works the same as fromDoubleSources, but each request converts the stored IntSource to a
     * DoubleSource before wrapping it.
     */
    public static final PKSBoundedInput fromIntSources(final Map<Chromosome, IntSource> data, final String name) {
        final Genome genome = new Genome(name, data.keySet());
        return new PKSBoundedInput() {

            public String getName() {
                return name;
            }

            public Genome getGenome() {
                return genome;
            }

            public DoubleSource getDataSource(final Chromosome chr) {
                if (chr == null) {
                    return SourceTools.getConstantDoubleSource(VALUE_OUTSIDE_DOMAIN, 0);
                }
                final Chromosome mchr = PKSBoundedInputTools.getCompatibleChromosome(genome, chr);
                if (mchr != null) {
                    return new WrappedBoundlessDoubleSource(SourceTools.asDoubleSource(data.get(mchr)), mchr, VALUE_OUTSIDE_DOMAIN);
                } else {
                    return SourceTools.getConstantDoubleSource(VALUE_OUTSIDE_DOMAIN, chr.getLength());
                }

            }
        };
    }


    /**
     * Returns the chromosome itself when the genome contains it, and otherwise the genome's
     * compatible chromosome. An IllegalArgumentException from that lookup means no match and
     * becomes null, which callers treat as having no data.
     */
    private static final Chromosome getCompatibleChromosome(final Genome genome, final Chromosome chromosome) {
        if (genome.getChromosomes().contains(chromosome)) {
            return chromosome;
        } else {
            try {
                return genome.getCompatibleChromosome(chromosome);
            } catch (IllegalArgumentException iae) {
                return null;
            }
        }
    }

    /**
     * Index counterpart of getCompatibleChromosome: exact members are looked up directly and
     * others through their compatible chromosome. An IllegalArgumentException becomes -1, so
     * callers can test idx >= 0.
     */
    private static final int getCompatibleChromosomeIndex(final Genome genome, final Chromosome chromosome) {
        if (genome.getChromosomes().contains(chromosome)) {
            return genome.indexOf(chromosome);
        } else {
            try {
                return genome.indexOf(genome.getCompatibleChromosome(chromosome));
            } catch (IllegalArgumentException iae) {
                return -1;
            }
        }
    }

    /**
     * Passes values through unchanged except non-finite doubles: normalize(3.5) gives 3.5, while
     * NaN or infinity give VALUE_OUTSIDE_DOMAIN, which is 0. Int input is only widened, since an
     * int cannot be non-finite.
     */
    public static final PKSBoundedInputNormalizer IDENTITY_NORMALIZER = new PKSBoundedInputNormalizer() {

        public double normalize(final int v) {
            return v;
        }

        public double normalize(final double v) {
            return LinearAlgebra.isFinite(v) ? v : VALUE_OUTSIDE_DOMAIN;
        }
    };

    /**
     * Copies the three lists of every mapping, in argument order, into new lists at call time, so
     * later changes to the source mappings' lists are not seen; with no arguments, all three lists
     * are empty.
     */
    public static final PKSBoundedInputMapping concatenate(final PKSBoundedInputMapping... mappings) {
        final List<PKSBoundedInput> boundedInputs = CreateList.of();
        final List<PKSBoundedInputType> types = CreateList.of();
        final List<PKSChIPSeqStats> stats = CreateList.of();

        for (PKSBoundedInputMapping m : mappings) {
            boundedInputs.addAll(m.getBoundedInputs());
            types.addAll(m.getTypes());
            stats.addAll(m.getStats());
        }

        // The returned mapping hands out the same list instances on every call, so if a caller
        // modifies one, the change is visible to later callers.
        return new PKSBoundedInputMapping() {

            public List<PKSBoundedInput> getBoundedInputs() {
                return boundedInputs;
            }

            public List<PKSBoundedInputType> getTypes() {
                return types;
            }

            public List<PKSChIPSeqStats> getStats() {
                return stats;
            }
        };

    }
}
