package com.zalvevio.api.genomics.base.algo.readmapping.indexcache;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * This class can be used to annotate a symbol track with the reference hashes
 * which are used by some read mapping algorithms.
 *
**/
public class ReferenceHashAnnotator {

    /**
     * Maps a key built from source names, lengths, linearity and the index id to the content hash.
     */
    public  static final String ANNOTATION_KEY = "REF_SYMBOLS_HASHES";

    /**
     * Annotates the given {@code symbolTrack} with a map of reference hashes.
     * Hashes are computed for the linear chromosomes, for the circular
     * chromosomes, and for the full genome. Each hash is keyed by an
     * identifier of the symbol sources and the reference index id.
     *
     * This function is compute-intensive.
     *
     * @param symbolTrack Symbol track to add hashes to
     * @param activity An activity for progress and cancelation
     */
    public static void annotate(SymbolTrack symbolTrack, Activity activity)
            throws InterruptedException {
        final Map<String, String> annotations = new HashMap<>();

        final Genome genome = symbolTrack.getGenome();

        // Half of the progress is split between the linear and circular passes by size. Example:
        // 3,000,000 linear bases of 4,000,000 get 0.5 × 0.75.
        final Activity childActivity = activity.getChildActivity(0.5);
        final Set<Chromosome> chromosomes = genome.getChromosomes();
        final long linearGenomeSize = getGenomeLength(chromosomes, false);
        final long circularGenomeSize = getGenomeLength(chromosomes, true);
        // Kept as a double so the size shares below are not truncated by integer division to 0.
        final double genomeSize = symbolTrack.getGenome().getLength();

        // The hash for the linear sequences
        if (linearGenomeSize > 0) {
            final Iterable<SymbolSource> symbolSources = getSymbolSourceIterable(symbolTrack, false);
            annotations.putAll(getAnnotation(symbolSources, "affine_read_mapper", Genome.Circularity.ALL_LINEAR, linearGenomeSize, childActivity.getChildActivity(linearGenomeSize / genomeSize)));
        }

        // The hash for the circular sequences.
        if (circularGenomeSize > 0) {
          final Iterable<SymbolSource> symbolSources = getSymbolSourceIterable(symbolTrack, true);
          annotations.putAll(getAnnotation(symbolSources, "affine_read_mapper", Genome.Circularity.ALL_CIRCULAR, circularGenomeSize, childActivity.getChildActivity(circularGenomeSize / genomeSize)));
        }

        // The hash based on the full genome, using the genome's circularity.
        final Activity linearizedActivity = activity.getChildActivity(0.5);
        // Covers every chromosome in genome order with the genome's own circularity, so a mixed
        // genome adds the '$' marker.
        final Iterable<SymbolSource> linearlizedSymbolSources = () -> IteratorTools.getMappedIterator(genome.iterator(), (Chromosome c) -> symbolTrack.getTracklet(c).asSymbolSource());
        annotations.putAll(getAnnotation(linearlizedSymbolSources, "lightspeed_idxver_6", genome.getCircularity(), genome.getLength(), linearizedActivity));

        symbolTrack.startNoUndoBlock();
        symbolTrack.addAnnotation(ANNOTATION_KEY, annotations);
        symbolTrack.endNoUndoBlock();
    }

    public static Map<String, String> getAnnotation(Iterable<SymbolSource> symbolSources, String referenceIndexId, Genome.Circularity circularity, long genomeSize, Activity activity) throws InterruptedException {
        // Hashing iterates the sources once, and computeMd5Hash iterates them again, so
        // symbolSources must allow repeated iteration.
        final CachedReferencesIndex linearIndex = new CachedReferencesIndex(symbolSources, circularity, null, genomeSize, referenceIndexId);
        linearIndex.calculateReferenceHashValue(activity);
        return Map.of(computeMd5Hash(symbolSources.iterator(), referenceIndexId), linearIndex.getReferenceHashValue());
    }

    public static String getHash(ClcObject clcObject, ReadMappingAlgoExecutableVariant readMappingAlgo, Stream<Source<SymbolSource>> symbolSources) {
        final var symbolSourcesIt = IteratorTools.getMappedIterator(symbolSources.iterator(), Source::get);
        return getHash(clcObject, readMappingAlgo, symbolSourcesIt);
    }

    /**
     * Returns null when the annotation is missing, is not a Map, or has no entry for this key. The
     * sources must match in order, names, lengths and linearity those used by annotate, or the key
     * differs.
     */
    public static String getHash(ClcObject clcObject, ReadMappingAlgoExecutableVariant readMappingAlgo, Iterator<SymbolSource> symbolSources) {
        final var symbolMap = clcObject.getAnnotation(ANNOTATION_KEY);
        if (!(symbolMap instanceof Map)) {
            return null;
        }
        return ((Map<String, String>)symbolMap).get(computeMd5Hash(symbolSources, readMappingAlgo.getReferenceIndexID()));
    }

    public static boolean hasHashes(ClcObject clcObject) {
        return clcObject.hasAnnotation(ANNOTATION_KEY);
    }

    /**
     * @return Length of the chromosomes with the given circularity
     */
    private static long getGenomeLength(
            Collection<Chromosome> chromosomes, boolean circular) {
        long genomeLength = 0;
        for (Chromosome chromosome : chromosomes) {
            if (chromosome.isCircular() == circular) {
                genomeLength += chromosome.getLength();
            }
        }
        return genomeLength;
    }

    /**
     * Each iterator() call starts a fresh pass over the genome. next() past the end returns null
     * rather than throwing.
     */
    static Iterable<SymbolSource> getSymbolSourceIterable(
            final SymbolTrack symbolTrack, final boolean circular) {
        return new Iterable<SymbolSource>() {

            @Override
            public Iterator<SymbolSource> iterator() {
                return new Iterator<SymbolSource>() {
                    Iterator<Chromosome> chromosomeIterator = symbolTrack.getGenome().iterator();
                    // Must follow chromosomeIterator, because field initializers run in order and
                    // getNext uses it.
                    SymbolSource next = getNext();

                    @Override
                    public boolean hasNext() {
                        return next != null;
                    }

                    @Override
                    public SymbolSource next() {
                        SymbolSource current = next;
                        next = getNext();
                        return current;
                    }

                    private SymbolSource getNext() {
                        while (chromosomeIterator.hasNext()) {
                            final Chromosome chromosome = chromosomeIterator.next();
                            if (chromosome.isCircular() == circular) {
                                return symbolTrack.getTracklet(chromosome).asSymbolSource();
                            }
                        }
                        return null;
                    }
                };
            }
        };
    }

        /**
     * Creates a string that identifies a set of SymbolSources by their names,
     * lengths and linearity, together with the reference index id.
     *
     * @param symbolSources a set of symbols sources
     * @return a string that identifies a set of symbol sources.
     */
    private static String computeMd5Hash(Iterator<SymbolSource> symbolSources, String referenceIndexID) {
        // The length is written as four little-endian bytes; for example, 1,000 (0x3E8) becomes E8
        // 03 00 00. The 16-byte MD5 becomes 24 Base64 characters.
        try {
            // Four bytes for the length and one for the linearity
            final byte[] buffer = new byte[5];
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            while (symbolSources.hasNext()) {
                SymbolSource symbolSource = symbolSources.next();
                messageDigest.update(symbolSource.getName().getBytes(StandardCharsets.UTF_8));
                int length = symbolSource.getLength();
                buffer[0] = (byte) (length & 0xff);
                buffer[1] = (byte) ((length >> 8) & 0xff);
                buffer[2] = (byte) ((length >> 16) & 0xff);
                buffer[3] = (byte) ((length >> 24) & 0xff);

                buffer[4] = (byte) (symbolSource.isLinear() ? 1 : 0);
                messageDigest.update(buffer);
            }
            messageDigest.update(referenceIndexID.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(messageDigest.digest());
        } catch (NoSuchAlgorithmException ex) {
            // Will not happen
            throw new RuntimeException("MD5 algorithm missing: " + ex.getMessage());
        }
    }
}
