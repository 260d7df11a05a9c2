/*
 * Imports variant files into one variant track per sample, each track built chromosome by
 * chromosome against a genome. importFiles either imports each file on its own and maps every
 * resulting track back to its file, or imports all files in one pass, and then posts counts and
 * skip reasons. importSources gives each source to the VCF parser with a callback. The callback
 * filters chromosomes, checks bounds and buffers variants in groupers keyed by sample, chromosome
 * and source. When a grouper rejects a variant, its group is flushed into that sample's tracklet
 * builder. After parsing, leftover groups are flushed and every genome chromosome receives a
 * tracklet, which may be empty.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.bioinformatics.gis.imports.ImportTools;
import com.zalvevio.api.base.bioinformatics.gis.imports.Species;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.clc.formats.VariantParserCallback;
import com.zalvevio.api.clc.gis.imports.ImportTrackParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.baseimplementation.formats.vcf.VcfGrouper;
import com.zalvevio.baseimplementation.formats.vcf.VcfParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class VariantImporter {
    public static final String EMPTY_TEXT = "";
    public static final String EMPTY_NAME = "";

    /**
     * A shared factory fetched once when the class loads; it creates every tracklet builder and
     * track builder used here.
     */
    private static final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();

    /**
     * When track2Source is given, each file is imported separately with a child activity weighted
     * by its share of the combined byte size; for example, files of 300 and 100 bytes get 0.75 and
     * 0.25. Tracks, skip counts and both variant totals are then summed. Otherwise all files go
     * through one importSources call, so equal sample names in different files merge into one
     * track.
     */
    public static ImportResult importFiles(final Genome genome, final Set<Chromosome> chromosomesToIgnore, final ImportTrackParameters.FileImportType formatType,
                                            final List<File> fileList, final Map<Track<?>, File> track2Source, SymbolTrack referenceTrack, Activity importActivity, AlgoMessenger msg) throws InterruptedException, ChromosomeRangeViolationException, IOException, AlgoException
    {
        ImportResult result;
        if (track2Source != null) {
            long combinedFileSize = 0;
            for (File f : fileList) {
                combinedFileSize += f.length();
            }
            List<Track<?>> allTracks = new ArrayList<Track<?>>();
            MapOfCounts totalLinesSkipped = MapOfCounts.createEmpty();

            long totalVariantCount = 0;
            long totalReferenceVariantCount = 0;
            for(File f : fileList) {
                Activity subImportActivity = importActivity.getChildActivity((double)f.length() / combinedFileSize);
                ImportResult importResult = importSources(genome, chromosomesToIgnore,  formatType, Collections.<InputSource>singletonList(new FileInputSource(f)), referenceTrack, subImportActivity, msg);
                allTracks.addAll(importResult.tracks);
                totalLinesSkipped.add(importResult.skippedLines);
                totalVariantCount += importResult.variantCount;
                totalReferenceVariantCount += importResult.referenceOverlapCount;
                for (Track<?> t : importResult.tracks) {
                    track2Source.put(t, f);         // map subtrack to parent file
                }
            }
            result = new ImportResult(allTracks, totalLinesSkipped, totalVariantCount, totalReferenceVariantCount);
        } else {
            List<InputSource> inputSources = new ArrayList<InputSource>();
            for (File f : fileList) {
                inputSources.add(new FileInputSource(f));
            }
            result = importSources(genome, chromosomesToIgnore, formatType, inputSources, referenceTrack, importActivity, msg);
        }
        
        // Reference overlap variants are the ones removed by grouping and pruning, and this status
        // line appears only if at least one was removed.
        if (result.referenceOverlapCount > 0) {
        	msg.postStatus(StringTools.getCountString(result.referenceOverlapCount, "reference overlap variant", "%,d") + " found.");
        }
        
        msg.postStatus(StringTools.getCountString(result.variantCount, "variant", "%,d") + " imported.");

        // Each skip reason is reported with its own count, followed by the sum over all reasons;
        // for example, reasons with 3 and 2 lines give a total of 5.
        int totalLinesToSkip = 0;
        for (String s : result.skippedLines.asMap().keySet()) {
        	int count = result.skippedLines.get(s);
        	msg.postStatus(StringTools.getCountString(count, "line", "%d") + " skipped with reason: " + s);
        	totalLinesToSkip += count;
        }
        msg.postStatus(StringTools.getCountString(totalLinesToSkip, "line", "%d") + " skipped in total.");

        // When no track was produced, the skip reasons are examined to explain why, and only these
        // two reason texts produce a hint. The "Unknown chromosome" prefix matches the text
        // recorded by the callback.
        if ((result.tracks == null || result.tracks.isEmpty())) {
        	for (String s : result.skippedLines.asMap().keySet()) {
            	if (s.equals("No valid variants found in line")) {
            		msg.postMessage("No valid variants found in file. Make sure that samples are present in the file and that genotype fields (GT) are not all set to the reference allele (e.g. 0/0).");
            	} else if (s.startsWith("Unknown chromosome")) {
            		msg.postMessage("No variants found in the input genome. Chromosomes in the input files must be named as the chromosomes in your genome.");
            	}
        	}
        }

        return result;
    }

    /**
     * Parses every source through one callback, so builders and buffers are shared across sources
     * and keyed by sample name. It then builds one track per sample. Only the VCF format type is
     * handled; any other type throws IllegalArgumentException after the first source's stream has
     * been opened.
     */
    public static ImportResult importSources(final Genome genome, final Set<Chromosome> chromosomesToIgnore,
            ImportTrackParameters.FileImportType formatType, List<InputSource> sources,
            final SymbolTrack referenceTrack, Activity progress, AlgoMessenger msg) throws IOException, InterruptedException, ChromosomeRangeViolationException {
        final Map<String, Map<Chromosome, VariantTrackletBuilder>> trackletBuildersPerChromosomePerSample = new HashMap<String, Map<Chromosome, VariantTrackletBuilder>>();
        // For each sample, chromosome and source id, a grouper holding variants not yet added to a
        // tracklet builder; these entries are created together with the builder entries in
        // bufferVariant.
        final Map<String, Map<Chromosome, Map<String,VcfGrouper>>> variantBufferPerChromosomePerSamplePerSource = new HashMap<String, Map<Chromosome, Map<String,VcfGrouper>>>();
        // Records whether a source asked for reference-overlap pruning. It defaults to false when
        // the source's first grouper is created, and handleReferenceOverlap can overwrite it.
        final Map<String,Boolean> usesReferenceOverlapPerSource = new HashMap<String, Boolean>();
        final MapOfCounts linesSkippedForReason = MapOfCounts.createEmpty();
        // AtomicLong serves as a mutable counter the anonymous callback can update, because
        // captured local variables must be effectively final.
        final AtomicLong variantCount = new AtomicLong();
        final AtomicLong refOverlapVariantCount = new AtomicLong();

        VariantParserCallback callback = new VariantParserCallback() {
            // Caches lookups, including null results for unknown names, because containsKey is
            // true after a null put; each name is therefore resolved against the genome only once.
            Map<String, Chromosome> chromosomeCache = new HashMap<String, Chromosome>();

            private Chromosome chromosomeFor(final String chromosomeName) {
                if (!chromosomeCache.containsKey(chromosomeName)) {
                    chromosomeCache.put(chromosomeName, ImportTools.getChromosome(genome, Species.HUMAN, chromosomeName));
                }
                return chromosomeCache.get(chromosomeName);
            }

            // Every variant in the line is bounds-checked before any is buffered, so a range
            // violation leaves none of that line's variants in the buffers.
            public void handleLineMultiSampleVariants(String chromosomeName, String sourceId,
                    Map<String, List<Variant>> variants) throws ChromosomeRangeViolationException {
				if (isAcceptedChromosome(chromosomeName)) {
					Chromosome chr = chromosomeFor(chromosomeName);
					for (Map.Entry<String, List<Variant>> entry : variants.entrySet()) {
						String sample = entry.getKey();
						for (Variant v : entry.getValue()) {
							if (!isWithinBounds(chr, sample, v)) {
								return;
							}
						}
					}
					for (Map.Entry<String, List<Variant>> entry : variants.entrySet()) {
						String sample = entry.getKey();
						for (Variant v : entry.getValue()) {
							bufferVariant(chr, sample, sourceId, v);
						}
					}
				}
            }

            public void handleLineSingleSampleVariants(String chromosomeName, String sample, String sourceId, List<Variant> variants) throws ChromosomeRangeViolationException {
				if (isAcceptedChromosome(chromosomeName)) {
					Chromosome chr = chromosomeFor(chromosomeName);
					for (Variant v : variants) {
						if (!isWithinBounds(chr, sample, v)) {
							return;
						}
					}
					for (Variant v : variants) {
						bufferVariant(chr, sample, sourceId, v);
					}
				}
            }

            public void handleVariant(String chromosomeName, String sample, String sourceId, Variant alteration) throws ChromosomeRangeViolationException {
				if (isAcceptedChromosome(chromosomeName)) {
					Chromosome chr = chromosomeFor(chromosomeName);
					if (!isWithinBounds(chr, sample, alteration)) {
						return;
					}
					bufferVariant(chr, sample, sourceId, alteration);
				}
            }

            // Unknown names and ignored chromosomes each add one skipped entry under their reason
            // text per call, meaning per line or per single variant depending on the caller.
            private boolean isAcceptedChromosome(String chromosomeName) {
				Chromosome chr = chromosomeFor(chromosomeName);
				if (!isKnownChromosome(chromosomeName)) {
			        linesSkippedForReason.add("Unknown chromosome: " + chromosomeName, 1);
					return false;
				}
				if (chromosomesToIgnore.contains(chr)) {
					linesSkippedForReason.add("Data source refers to a version of chromosome " + chromosomeName + " which is incompatible with the reference track", 1);
					return false;
				}
				return true;
            }

            // A variant fits when its start is at least 0 and its end is at most the chromosome
            // length. Otherwise this throws, reporting the end position, so the method never
            // returns false.
            private boolean isWithinBounds(Chromosome chr, String sample, Variant v) throws ChromosomeRangeViolationException {
                if (v.getSequenceAlteration().getStart() < 0 || v.getSequenceAlteration().getEnd() > chr.getLength()) {
                	throw new ChromosomeRangeViolationException(chr, v.getSequenceAlteration().getEnd());
                }
                return true;
            }

            // Lazily creates the sample's maps, the chromosome's tracklet builder and grouper map,
            // and the source's grouper. It then offers the variant to that grouper.
            private void bufferVariant(Chromosome chr, String sample, String sourceId, Variant variant) throws ChromosomeRangeViolationException {
                if (!trackletBuildersPerChromosomePerSample.containsKey(sample)) {
                    trackletBuildersPerChromosomePerSample.put(sample, new HashMap<Chromosome, VariantTrackletBuilder>());
                    variantBufferPerChromosomePerSamplePerSource.put(sample, new HashMap<Chromosome, Map<String,VcfGrouper>>());
                }
                Map<Chromosome, VariantTrackletBuilder> trackletBuilders = trackletBuildersPerChromosomePerSample.get(sample);
                Map<Chromosome, Map<String,VcfGrouper>> variantBuffer = variantBufferPerChromosomePerSamplePerSource.get(sample);
                if (!trackletBuilders.containsKey(chr)) {
                    trackletBuilders.put(chr, trackFactory.createVariantTrackletBuilder(chr));
                    variantBuffer.put(chr, new HashMap<String, VcfGrouper>());
                }
                if (!variantBuffer.get(chr).containsKey(sourceId)) {
                    variantBuffer.get(chr).put(sourceId, new VcfGrouper(new ArrayList<Variant>(), null, null, null, null, null, null));
                    if (!usesReferenceOverlapPerSource.containsKey(sourceId)) {
                    	usesReferenceOverlapPerSource.put(sourceId,false);
                    }
                }
                // a rejected variant means the buffered group is complete: flush it and start a new one
                if (!variantBuffer.get(chr).get(sourceId).addVariant(variant)) {
                	VcfGrouper grouper = variantBuffer.get(chr).get(sourceId);
                	int countBeforeCleanup = grouper.getVariantCount();
                	Iterable<Variant> cleanedVariants;
                	// Pruning applies only to sources flagged for reference overlap. The drop in
                	// the grouper's count is tallied as overlap variants; for example, 5 buffered
                	// and 3 kept adds 3 imported and 2 overlap.
                	if (usesReferenceOverlapPerSource.get(sourceId)) {
                    	cleanedVariants = grouper.groupAndPrune().getVariants();
                	} else {
                		cleanedVariants = grouper.getVariants();
                	}
                    for (Variant newVariant : cleanedVariants) {
                        trackletBuilders.get(chr).add(newVariant);
                    }
                    int countAfterCleanup = grouper.getVariantCount();
                    variantCount.addAndGet(countAfterCleanup);
                    refOverlapVariantCount.addAndGet(countBeforeCleanup-countAfterCleanup);
                    // After clearing, the rejected variant becomes the first member of the next
                    // group.
                    grouper.clear().addVariant(variant);
                }
            }

            // Every skipped entry is counted under reason1, and the entry is also posted as a
            // status line only when it carries a reason2.
            public void skippedLine(FormatReaderSkippedEntry skippedEntry) {
                if (skippedEntry.reason2 != null) {
                    msg.postStatus(skippedEntry.toString());
                }
                linesSkippedForReason.add(skippedEntry.reason1, 1);
            }

            // Returns null for chromosome names the genome does not resolve.
            public Integer getChromosomeLength(String chromosome) {
            	Chromosome chr = chromosomeFor(chromosome);
            	if (chr == null) {
            		return null;
            	}
            	return chr.getLength();
            }

            // An end past the chromosome throws. The returned array holds end minus start bytes
            // from the reference track, so 100 to 110 gives 10 bytes.
            public byte[] getReferenceSymbols(String chromosome, int start, int end) throws ChromosomeRangeViolationException {
            	Chromosome chromosomeObject = chromosomeFor(chromosome);
            	if (end > chromosomeObject.getLength()) {
                    throw new ChromosomeRangeViolationException(chromosomeObject, end);
            	}
				BulkByteIterator iterator = referenceTrack.getTracklet(chromosomeObject).asSymbolSource().getSymbolIterator(start, end);
				byte[] array = new byte[end-start];
				iterator.fill(array);
				return array;
            }

			public boolean isKnownChromosome(String chromosomeName) {
				Chromosome chr = chromosomeFor(chromosomeName);
				return chr != null;
			}

			// Overwrites the per-source flag. A value set before the source's first variant is
			// kept, because bufferVariant writes false only when no entry exists yet.
			public void handleReferenceOverlap(String sourceId, Boolean status) {
				usesReferenceOverlapPerSource.put(sourceId, status);
			}
        };
        List<Track<?>> allTracks = new ArrayList<Track<?>>();
        // Every track name is based on the first source only, so sources must not be empty.
        String tracknameBase = sources.get(0).getBaseName();
        // parsing accounts for 90% of the progress, building the tracks for the rest
        Long totalSize = totalSourceLength(sources);
        for (InputSource source : sources) {
            Activity importActivity;
            // When all uncompressed lengths are known, each source gets 0.9 scaled by its share of
            // the total. Otherwise 0.9 is split evenly, so three sources get 0.3 each.
            if (totalSize != null) {
                importActivity = progress.getChildActivity(0.9 * source.getUncompressedLength() / totalSize);
            } else {
                importActivity = progress.getChildActivity(0.9 / sources.size());
            }
            InputStreamReader inputFileReader = new InputStreamReader(source.getStream());
            switch (formatType) {
            	case VCF:
            		VcfParser.parseReader(inputFileReader, source.getCanonicalPath(), source.getUncompressedLength(), callback, importActivity);
            		break;
            	default:
            		throw new IllegalArgumentException("Variant parsing not supported for format: " + formatType);
            }
        }
        progress.setCurrentActivity("Creating tracks");
        // The remaining 0.1 of progress covers track building and is split evenly across samples,
        // then across the genome's chromosomes.
        Activity buildingActivity = progress.getChildActivity(1.0 - 0.9);
        int numberOfSeparateTracks = trackletBuildersPerChromosomePerSample.keySet().size();
        for (String sample : trackletBuildersPerChromosomePerSample.keySet()) {
            Activity sampleActivity = buildingActivity.getChildActivity(1.0 / numberOfSeparateTracks);
        	Map<Chromosome, VariantTrackletBuilder> trackletBuilders = trackletBuildersPerChromosomePerSample.get(sample);
        	if (trackletBuilders.isEmpty()) {
        		msg.postMessage("Sample " + sample + " ignored because it contains no variants");
        		continue;
        	}
        	Map<Chromosome, Map<String,VcfGrouper>> stillBufferedVariants = variantBufferPerChromosomePerSamplePerSource.get(sample);
            // The track name is the base name plus an underscore and the sample name, or just the
            // base name when the sample name is empty; base calls and sample S1 give calls_S1.
            VariantTrackBuilder trackBuilder = trackFactory.createVariantTrackBuilder(tracknameBase + ("".equalsIgnoreCase(sample) ? "" : "_" + sample), genome);
            try {
                for (Chromosome chr : genome) {
                    Activity trackletActivity = sampleActivity.getChildActivity(1.0 / genome.size());
                    // Builders and buffers are removed from their maps as each genome chromosome
                    // is handled. Anything left over afterwards is cleaned up in the finally block
                    // without being added to the track.
                    VariantTrackletBuilder trackletBuilder = trackletBuilders.remove(chr);
                    Map<String,VcfGrouper> variantBuffer = stillBufferedVariants.remove(chr);
                    if (trackletBuilder != null) {
                    	// A builder and its buffer map are always created together, so the buffer
                    	// is present here. This is the final flush of each source's open group,
                    	// with the same pruning and counting as in bufferVariant.
                    	for (String sourceId : variantBuffer.keySet()) {
                    		int countBeforeCleanup = variantBuffer.get(sourceId).getVariantCount();
                    		Iterable<Variant> cleanedVariants;
                        	if (usesReferenceOverlapPerSource.get(sourceId)) {
                            	cleanedVariants = variantBuffer.get(sourceId).groupAndPrune().getVariants();
                        	} else {
                        		cleanedVariants = variantBuffer.get(sourceId).getVariants();
                        	}
                            for(Variant v : cleanedVariants)
                                trackletBuilder.add(v);
                            int countAfterCleanup = variantBuffer.get(sourceId).getVariantCount();
                            variantCount.addAndGet(countAfterCleanup);
                            refOverlapVariantCount.addAndGet(countBeforeCleanup-countAfterCleanup);
                    	}
                        trackBuilder.add(trackletBuilder.finish());
                    } else {
                        // no variants on this chromosome
                        trackBuilder.add(trackFactory.createVariantTrackletBuilder(chr).finish());
                    }
                    trackletActivity.setProgress(1.0);
                }

                allTracks.add(trackBuilder.finish());
                sampleActivity.setProgress(1.0);
            } finally {
                trackBuilder.cleanup();
                for (VariantTrackletBuilder builder : trackletBuilders.values()) {
                    builder.cleanup();
                }
                trackletBuilders.clear();
            }
        }
        buildingActivity.setProgress(1.0);
        return new ImportResult(allTracks, linesSkippedForReason, variantCount.get(), refOverlapVariantCount.get());
    }

    /**
     * Sums the uncompressed lengths. A single unknown length makes the whole result null, and the
     * caller then falls back to even progress shares.
     */
    private static Long totalSourceLength(List<InputSource> sources) throws IOException {
        long size = 0;
        for (InputSource source : sources) {
            Long sourceSize = source.getUncompressedLength();
            if (sourceSize == null) return null;
            size += sourceSize;
        }
        return size;
    }
}
