/*
 * Imports annotation and variant files (BED, UCSC, COSMIC, GFF, GFF3, GVF) into tracks over a
 * genome. A format-specific parser pushes each parsed feature, variant and skipped line into a
 * parser callback. The callback groups features by type and chromosome, and variants by
 * chromosome, into tracklet builders, and resolves chromosome names against the genome. After
 * parsing, the callback's buildTracks turns each group into a track that spans every chromosome of
 * the genome. Counts of imported annotations, variants and skipped lines accumulate in instance
 * fields across calls and are posted as status messages at the end of importTracks. Progress is
 * split into 90% for parsing, shared by uncompressed file size, and 10% for building tracks.
 */
package com.zalvevio.base.algo.gis.imports.feature;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.bioinformatics.gis.imports.ImportTools;
import com.zalvevio.api.base.bioinformatics.gis.imports.Species;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.FileUtil;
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.base.algo.gis.imports.feature.bed.BedParser;
import com.zalvevio.base.algo.gis.imports.feature.cosmic.CosmicParser;
import com.zalvevio.base.algo.gis.imports.feature.gff.GffParser;
import com.zalvevio.base.algo.gis.imports.feature.gff3.Gff3Parser;
import com.zalvevio.base.algo.gis.imports.feature.gvf.GvfParser;
import com.zalvevio.base.algo.gis.imports.feature.ucsc.UcscTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class FeatureImport {

    /**
     * Shared by all callbacks; it creates every track and tracklet builder used here.
     */
    private static final TrackFactory TRACK_FACTORY =
            FactoryManager.getInstance().getTrackFactory();

    /**
     * Variant, skip and feature counters are never reset, so they hold totals over every
     * importTracks call made on this instance.
     */
    private int accumulatedVariantCount = 0;
    private final MapOfCounts<String> accumulatedLinesSkippedForReason =
    	MapOfCounts.createEmpty();
    private int totalImportedFeatures = 0;

    /**
     * Grows by the skip total reported at the end of each importTracks call.
     */
    public int totalLinesSkipped = 0;

    /**
     * With a tracksPerFile map, each file is imported on its own and every resulting track is
     * mapped to its source file. Each file's progress share is its byte length over the total, so
     * files of 300 and 700 bytes get 0.3 and 0.7. Without the map, all files go to one
     * importTracksFromFiles call. Either way the cumulative counters are then reported, one status
     * line per skip reason, and the tracks are returned.
     */
    public List<Track<?>> importTracks(final Genome genome,
    		final List<File> files, final Map<Track<?>, File> tracksPerFile, final ImportTrackParameters.FileImportType importType,
    		final Activity activity, final AlgoMessenger algoPoster,
    		final SymbolTrack referenceTrack,
    		final Set<Chromosome> ignoredChromosomes) throws
        InterruptedException, ChromosomeRangeViolationException, IOException, AlgoException
    {
    	final List<Track<?>> tracks;
    	if (tracksPerFile != null) {
    		long totalLength = 0;
    		for (File file : files) {
    			totalLength += file.length();
    		}
    		tracks = new ArrayList<>();
	    	for (File file : files) {
	    		// Cast to double so the share is a fraction rather than an integer division result
	    		// of 0.
	    		final Activity fileActivity = activity.getChildActivity(
	    				((double) file.length()) / totalLength);
	    		final List<Track<?>> tracksForFile = importTracksFromFiles(
	    				genome,
	    				Collections.singletonList(file),
	    				importType, fileActivity, algoPoster,
	    				referenceTrack, ignoredChromosomes);
	    		tracks.addAll(tracksForFile);
	    		for (Track<?> track : tracksForFile) {
	    			tracksPerFile.put(track, file);
	    		}
	    	}
    	} else {
	    	tracks = importTracksFromFiles(
				genome,	files, importType,
				activity, algoPoster,
				referenceTrack,
				ignoredChromosomes);
    	}

        // The figures posted here are the instance-wide totals, so they include counts from
        // earlier calls on the same object.
        algoPoster.postStatus(StringTools.getCountString(
                totalImportedFeatures, "annotation", "%d") + " imported.");
        algoPoster.postStatus(StringTools.getCountString(
                accumulatedVariantCount, "variant", "%d") + " imported.");
        int linesSkipped = 0;
        // Each reason's count is posted separately and also summed into the overall skip count
        // posted after the loop.
        for (final String reason :
        	accumulatedLinesSkippedForReason.asMap().keySet()) {
        	final int skipped =
                    accumulatedLinesSkippedForReason.get(reason);
                algoPoster.postStatus(StringTools.getCountString(skipped,
                		"line", "%d") + " skipped with reason: " + reason);
                linesSkipped += skipped;
        }
        algoPoster.postStatus(StringTools.getCountString(
              linesSkipped, "line", "%d") + " skipped in total.");
        totalLinesSkipped += linesSkipped;
        return tracks;
    }

    /**
     * Parses the files with the parser chosen by importType, then builds tracks from the callback,
     * and returns them. The track name prefix comes from the first file's name without its
     * extension, or "Genome" when the list is empty.
     */
    private List<Track<?>> importTracksFromFiles(final Genome genome,
    		final List<File> files,
			final ImportTrackParameters.FileImportType importType, final Activity activity,
        final AlgoMessenger algoPoster, final SymbolTrack referenceTrack,
        final Set<Chromosome> ignoredChromosomes) throws
        InterruptedException, ChromosomeRangeViolationException, IOException, AlgoException
    {
    	final String trackNamePrefix;
    	if (files.size() > 0) {
    		trackNamePrefix = FilenameUtils.removeExtension(files.get(0).getName());
    	} else {
    		trackNamePrefix = "Genome";
    	}
        //Share of the progress reserved for parsing; the rest goes to building tracks
    	final double parseActivityFraction = 0.9;

    	ParserCallback param;

        param = null;
    		// Uncompressed sizes set each file's share of the 90% parse progress. For files of 200
    		// and 800 bytes, the shares are 0.9 * 0.2 = 0.18 and 0.9 * 0.8 = 0.72.
    		long totalSizeFilesInBytes = FileUtil.getUncompressedLength(files);
    		
    		boolean usingGffParserForGff3File = false;
    		
    		// A new callback is created for each file inside the switch, and the callback held
    		// after the loop is the one whose tracks are built.
    		for (final File file : files) {
    	    	//How much of the total we reserve for this file.
    			Activity fileParseActivity = activity.getChildActivity(parseActivityFraction * FileUtil.getUncompressedLength(file)/totalSizeFilesInBytes);
	    		// Every case except GFF3 uses the combined callback, which also accepts variants.
	    		// The casts to VariantParserCallback rely on that.
	    		switch(importType) {
	            case BED:
	            	param = new CombinedFeatureVariantParserCallback(genome, referenceTrack, ignoredChromosomes, algoPoster);
	                BedParser.parse(file, param, fileParseActivity, algoPoster);
	                break;
	            case UCSC:
	            	param = new CombinedFeatureVariantParserCallback(genome, referenceTrack, ignoredChromosomes, algoPoster);
	            	UcscTools.parse(file, (VariantParserCallback) param, fileParseActivity);
	            	break;
	            case COSMIC:
	                // COSMIC data can only be placed on a human genome. If the genome is not
	                // recognized as one, the user is told and the activity is stopped, so the
	                // checkStop call below aborts the import before parsing.
	                if(!CosmicParser.HumanGenome.canRegocnizeAsHuman(genome)) {
	                    algoPoster.postMessage(
	                            "Genome "+genome.getName() +" was not recognized as human! " +
	                            "We will be unable to import " + file.getName());
	                	activity.stopProcess();
	                    //Throw exception so the calling method will notice the stop.
	                    activity.checkStop();
	                }
	            	param = new CombinedFeatureVariantParserCallback(genome, referenceTrack, ignoredChromosomes, algoPoster);
	            	CosmicParser.parse(file, (VariantParserCallback) param, fileParseActivity, CosmicParser.HumanGenome.fromGenome(genome));
	            	break;
	            case GFF:
	            {
	                // A GFF3 file given to the GFF importer is still parsed with GffParser. The
	                // flag only triggers the advice message once tracks are built.
	                if (GffParser.isGff3AndNotGvf(file)) {
	                	usingGffParserForGff3File = true;
	                }
	            }
            	param = new CombinedFeatureVariantParserCallback(genome, referenceTrack, ignoredChromosomes, algoPoster);
	            // The same callback is passed as both the feature sink and the variant sink.
	            GffParser.parse(file, param, (VariantParserCallback) param, fileParseActivity);
	        	break;
	            case GFF3:
	            	// The GFF3 callback has no variant handling, so its variantCount stays 0 and
	            	// it adds aggregate gene and RNA tracks on top of the per-type tracks.
	            	param = new Gff3FeatureParserCallback(genome, referenceTrack, ignoredChromosomes, algoPoster);
	                Gff3Parser.parse(file,  param, fileParseActivity, algoPoster);
	                break;
	            case GVF:
	                param = new CombinedFeatureVariantParserCallback(genome, referenceTrack, ignoredChromosomes, algoPoster);
	                GvfParser.parse(file, (VariantParserCallback) param, fileParseActivity);
	                break;
	            default:
	                throw new IllegalArgumentException("Annotation parsing not " +
	                        "supported for format: " + importType);
	    		}
    		}
    		
            if (param != null) {
            	// The callback's counts are merged into the instance totals before building, so
            	// they are included in the status lines posted by importTracks.
            	accumulatedVariantCount += param.variantCount;
                accumulatedLinesSkippedForReason.add(param.linesSkippedForReason);
                activity.setCurrentActivity("Creating tracks");
                // The remaining 10% of this activity (1.0 - 0.9) is given to building the tracks.
                final Activity createTracksAct = activity.getChildActivity(1.0 - parseActivityFraction);
                final Pair<List<Track<?>>, Integer> tracks = param.buildTracks(createTracksAct, trackNamePrefix);
                totalImportedFeatures += tracks.right();
                // totalImportedFeatures is the instance-wide total here, so an earlier call on the
                // same object can also satisfy this check.
                if (usingGffParserForGff3File && totalImportedFeatures > 0) {
                	algoPoster.postMessage("The selected file is in GFF3 format. Please use the GFF3 importer instead.");
                }
                return tracks.left();
            } else {
            	//This only happens if files.size() == 0!!!
            	return Collections.emptyList();
            }
    }
    
    /**
     * Collects parsed features into tracklet builders keyed first by feature type, then by
     * chromosome, and counts skipped lines by reason and features by type. Subclasses add variant
     * handling or aggregate tracks, and buildTracks turns the collected builders into tracks.
     */
    private static abstract class ParserCallback implements FeatureParserCallbackInternal {
        protected final Genome genome;
        protected final SymbolTrack referenceTrack;
        protected final Set<Chromosome> ignoredChromosomes;
        protected final AlgoMessenger algoPoster;
        
        protected final Map<String, Map<Chromosome, FeatureTrackletBuilder>> featureTypeToChromosomeToTrackletBuilder = new HashMap<>();
        /**
         * Caches chromosome lookups by name, including failed ones, so each name is resolved
         * against the genome at most once.
         */
        protected final Map<String, Chromosome> name2Chromosome = new HashMap<>();
        
        /**
         * Read by importTracksFromFiles after parsing, together with variantCount, to update the
         * import-wide totals.
         */
        public final MapOfCounts<String> linesSkippedForReason = MapOfCounts.createEmpty();
		private final MapOfCounts<String> featuresForFeatureType = MapOfCounts.createEmpty();
		public int variantCount = 0;
		
		
        public ParserCallback(
        		final Genome genome,
        		final SymbolTrack referenceTrack,
        		final Set<Chromosome> ignoredChromosomes,
        		final AlgoMessenger algoPoster)
        {
        	this.genome = genome;
        	this.referenceTrack = referenceTrack;
        	this.ignoredChromosomes = ignoredChromosomes;
        	this.algoPoster = algoPoster;
        }

        /**
         * A feature on an unknown chromosome is dropped and counted under a skip reason naming
         * that chromosome. Otherwise it goes to the builder for its type and chromosome, and the
         * builder is created on first use.
         */
        @Override
        public void handleFeature(String chromosomeName, Feature feature) throws ChromosomeRangeViolationException {
        	final Chromosome chromosome = getChromosome(chromosomeName);
    		if (chromosome == null) {
    			linesSkippedForReason.add("Unknown chromosome: " + chromosomeName, 1);
    			return;
    		}
    		// Lines on chromosomes listed as incompatible with the reference are counted as
    		// skipped, and the range check below applies only to other chromosomes.
    		if (ignoredChromosomes.contains(chromosome)) {
    			linesSkippedForReason.add("Data source refers to a version of chromosome " +
    													chromosomeName + " which is incompatible with the reference track", 1);
    		} else {
    			// A feature ending past the chromosome length throws. This aborts the whole parse
    			// rather than skipping the line.
    			if (feature.getRegion().getLastPos().getMax() > chromosome.getLength()) {
    				throw new ChromosomeRangeViolationException(chromosome, feature.getRegion().getLastPos().getMax());
    			}
    			
    		}

            // Features without a type are grouped under "Untyped", which yields a track named
            // prefix_Untyped.
            final String featureType = feature.getType() != null ? feature.getType() : "Untyped";
            if (!featureTypeToChromosomeToTrackletBuilder.containsKey(featureType)) {
                featureTypeToChromosomeToTrackletBuilder.put(featureType, new HashMap<Chromosome, FeatureTrackletBuilder>());
            }
            final Map<Chromosome, FeatureTrackletBuilder> featureTrackletBuilderPerChromosome =
            		featureTypeToChromosomeToTrackletBuilder.get(featureType);
            
            if (!featureTrackletBuilderPerChromosome.containsKey(chromosome)) {
            	featureTrackletBuilderPerChromosome.put(chromosome, TRACK_FACTORY.createFeatureTrackletBuilder(chromosome));
            }
            
            featureTrackletBuilderPerChromosome.get(chromosome).add(feature);
            // Per-type counts feed the imported-feature total returned by buildTracks.
            featuresForFeatureType.add(featureType, 1);
        }

        @Override
        public void skippedLine(FormatReaderSkippedEntry skippedEntry) {
            if (skippedEntry.reason2 != null) {
                algoPoster.postStatus(skippedEntry.toString());
            }
            linesSkippedForReason.add(skippedEntry.reason1, 1);
        }

        @Override
        public void log(String message) {
            algoPoster.postStatus(message);
        }
        
        @Override
        public boolean isKnownChromosome(String chromosomeName) {
        	return getChromosome(chromosomeName) != null;
        }

		@Override
		public byte[] getReferenceSymbols(String chromosomeName, int start, int end) throws ChromosomeRangeViolationException {
			final Chromosome chromosome = getChromosome(chromosomeName);
			if (chromosome == null) {
				return null;
			} else if (end > chromosome.getLength()) {
				throw new ChromosomeRangeViolationException(chromosome, end);
			}
			final SymbolSource source = referenceTrack.getTracklet(chromosome).asSymbolSource();
			final BulkByteIterator it = source.getSymbolIterator(start, end);
			byte[] symbols = new byte[end - start];
			it.fill(symbols);
			return symbols;
		}
        
		/**
		 * HashMap keeps null values, so containsKey is true for names that failed to resolve, and
		 * those names return null from the cache without another lookup. Names are always resolved
		 * with Species.HUMAN.
		 */
		protected Chromosome getChromosome(String chromosomeName) {
			if (!name2Chromosome.containsKey(chromosomeName)) {
        		name2Chromosome.put(chromosomeName, ImportTools.getChromosome(genome, Species.HUMAN, chromosomeName));
        	}
        	return name2Chromosome.get(chromosomeName);
        }

		@Override
		public Integer getChromosomeLength(String chromosomeName) {
			final Chromosome chromosome = getChromosome(chromosomeName);
			if (chromosome == null) {
				return null;
			} else {
				return chromosome.getLength();
			}
		}

		@Override
		public boolean isCircular(String chromosomeName) {
			final Chromosome chromosome = getChromosome(chromosomeName);
			if (chromosome == null) {
				throw new IllegalArgumentException("No chromosome with name: " + chromosomeName);
			} else {
				return chromosome.isCircular();
			}
		}
		
		/**
		 * Builds one track per feature type, named prefix_type and tagged with that type. Each
		 * track gets a tracklet for every chromosome in genome order, an empty one where the type
		 * has no features, so every track spans the whole genome. Returns the tracks and the
		 * number of features that went into them.
		 */
		public Pair<List<Track<?>>, Integer> buildTracks(Activity activity, String trackNamePrefix) throws InterruptedException {
			final List<Track<?>> tracks = new ArrayList<>();
			int totalImportedFeatures = 0;
			
			final int trackCount = featureTypeToChromosomeToTrackletBuilder.keySet().size();
			activity.setCurrentActivity("Building feature tracks");
            for (final Map.Entry<String, Map<Chromosome, FeatureTrackletBuilder>> featureTypeAndChromosomeToTrackletBuilder :
            	featureTypeToChromosomeToTrackletBuilder.entrySet())
            {
            	// Each type gets an equal share of progress; with 4 types each gets 0.25. When
            	// there are no types the loop body never runs, so the division by zero is never
            	// evaluated.
            	final Activity featureTypeActivity = activity.getChildActivity(1.0/trackCount);
                final String featureType = featureTypeAndChromosomeToTrackletBuilder.getKey();
                final Map<Chromosome, FeatureTrackletBuilder> chromosomeToTrackletBuilder = featureTypeAndChromosomeToTrackletBuilder.getValue();
                final FeatureTrackBuilder trackBuilder = TRACK_FACTORY.createFeatureTrackBuilder(
                		trackNamePrefix + "_" + featureType, genome);
                long genomeLengthProgress = 0;
                try {
                	for (Chromosome chromosome : genome) {
                        // Removing the builder as it is finished leaves only unfinished builders
                        // in the map for the cleanup in the finally block.
                        final FeatureTrackletBuilder featureTrackletBuilder = chromosomeToTrackletBuilder.remove(chromosome);
                        if (featureTrackletBuilder != null) {
                        	trackBuilder.add(featureTrackletBuilder.finish());
                        } else {
                        	trackBuilder.add(TRACK_FACTORY.createFeatureTrackletBuilder(chromosome).finish());
                        }
                		// Progress within a type advances by cumulative chromosome length over
                		// genome length.
                		genomeLengthProgress += (long) chromosome.getLength();
                		featureTypeActivity.setProgress(genomeLengthProgress, genome.getLength());
                		// A stop request aborts between chromosomes. The finally block then
                		// releases the track builder and any tracklet builders not yet finished.
                		featureTypeActivity.checkStop();
                	}
                	tracks.add(trackBuilder.finish(CreateSet.of(featureType)));

                	totalImportedFeatures += featuresForFeatureType.get(featureType);
                } finally {
                	trackBuilder.cleanup();
                	for (FeatureTrackletBuilder trackletBuilder : chromosomeToTrackletBuilder.values()) {
		            	trackletBuilder.cleanup();
		            }
                }
                featureTypeActivity.setProgress(1.0);
            }
			return Pair.of(tracks, totalImportedFeatures);
		}
        
    }
    
    /**
     * Handles both features and variants. Variants are gathered per chromosome, and after the
     * feature tracks one extra variant track is built.
     */
    private static class CombinedFeatureVariantParserCallback extends ParserCallback implements VariantParserCallback {
    	
    	private final Map<Chromosome, VariantTrackletBuilder> chromosomeToVariantTrackletBuilder = new HashMap<>();
    	
		public CombinedFeatureVariantParserCallback(Genome genome, SymbolTrack referenceTrack, Set<Chromosome> ignoredChromosomes,
				AlgoMessenger algoPoster) {
			super(genome, referenceTrack, ignoredChromosomes, algoPoster);
		}

		@Override
		public void handleLineMultiSampleVariants(String chromosomeName,
				String sourceLocation,
				Map<String, List<Variant>> variants) throws ChromosomeRangeViolationException {
			if (validateChromosome(chromosomeName)) {
				final Chromosome chromosome = getChromosome(chromosomeName);
				//Loop twice to avoid inserting anything before failure
				for (Map.Entry<String, List<Variant>> e : variants.entrySet()) {
					final String sample = e.getKey();
	    			for (Variant variant : e.getValue()) {
	    				if (!validateVariant(chromosome, sample, variant)) {
	    					return;
	    				}
	    			}
				}
    			for (Map.Entry<String, List<Variant>> e : variants.entrySet()) {
    				final String sample = e.getKey();
        			for (Variant variant : e.getValue()) {
        				handleVariantInternal(chromosome, sample, variant);
        			}
				}
			}
		}

		@Override
		public void handleLineSingleSampleVariants(String chromosomeName, String sample,
				String sourceLocation, List<Variant> variants)
						throws ChromosomeRangeViolationException {
			if (validateChromosome(chromosomeName)) {
				final Chromosome chromosome = getChromosome(chromosomeName);
				//Loop twice to avoid inserting anything before failure
    			for (Variant variant : variants) {
    				if (!validateVariant(chromosome, sample, variant)) {
    					return;
    				}
    			}
    			for (Variant variant : variants) {
    				handleVariantInternal(chromosome, sample, variant);
    			}
			}
		}

		@Override
		public void handleVariant(String chromosomeName, String sample,
				String sourceLocation, Variant variant) throws ChromosomeRangeViolationException {
			if (validateChromosome(chromosomeName)) {
				final Chromosome chromosome = getChromosome(chromosomeName);
				if (validateVariant(chromosome, sample, variant)) {
					handleVariantInternal(chromosome, sample, variant);
				}
			}
		}

		@Override
		public void handleInversion(String chromosomeName, String unnamedSample,
				String sourceName, Feature inversion) {
			throw new UnsupportedOperationException();
			
		}

		@Override
		public void handleLongIndel(String chromosomeName, String sampleName,
				String sourceName, Feature longIndel) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void handleReferenceOverlap(String sourceLocation,
				Boolean referenceOverlap) {
			//Currently just totally ignored
		}

		/**
		 * Applies the same chromosome checks and skip reasons as handleFeature, but here an
		 * incompatible chromosome makes the caller drop the line.
		 */
		private boolean validateChromosome(String chromosomeName) {
			final Chromosome chromosome = getChromosome(chromosomeName);
    		if (chromosome == null) {
    			linesSkippedForReason.add("Unknown chromosome: " + chromosomeName, 1);
    			return false;
    		}
    		if (ignoredChromosomes.contains(chromosome)) {
    			linesSkippedForReason.add("Data source refers to a version of chromosome " +
    													chromosomeName + " which is incompatible with the reference track", 1);
    			return false;
    		}
    		return true;
		}

		/**
		 * Either returns true or throws when the alteration ends past the chromosome length.
		 */
		private boolean validateVariant(Chromosome chromosome, String sample, Variant variant) throws ChromosomeRangeViolationException {
			if (variant.getSequenceAlteration().getEnd() > chromosome.getLength()) {
				throw new ChromosomeRangeViolationException(chromosome, variant.getSequenceAlteration().getEnd());
			}
			return true;
		}

		/**
		 * The sample name is not used; variants of all samples share one builder per chromosome.
		 * The builder is created on first use, and each stored variant adds one to variantCount.
		 */
		private void handleVariantInternal(Chromosome chromosome,
				String unnamedSample, Variant variant) throws ChromosomeRangeViolationException {
			if (!chromosomeToVariantTrackletBuilder.containsKey(chromosome)) {
				chromosomeToVariantTrackletBuilder.put(chromosome, TRACK_FACTORY.createVariantTrackletBuilder(chromosome));
			}
			chromosomeToVariantTrackletBuilder.get(chromosome).add(variant);
			variantCount++;
		}
		
		@Override
		public Pair<List<Track<?>>, Integer> buildTracks(Activity activity, String trackNamePrefix) throws InterruptedException {
			final Pair<List<Track<?>>, Integer> featureTracks =
					super.buildTracks(activity, trackNamePrefix);
			final List<Track<?>> tracks = new ArrayList<>(featureTracks.left());
			int totalImportedFeatures = featureTracks.right();
			//TODO - should check activity.stop()
			if (chromosomeToVariantTrackletBuilder.size() > 0) {
			    final VariantTrackBuilder variantTrackBuilder =
			        TRACK_FACTORY.
			        createVariantTrackBuilder(trackNamePrefix, genome);
			    try {
			        for (final Chromosome chromosome : genome) {
			            final VariantTrackletBuilder variantTrackletBuilder =
			            		chromosomeToVariantTrackletBuilder.remove(chromosome);
			            if (variantTrackletBuilder != null) {
			                variantTrackBuilder.add(variantTrackletBuilder.finish());
			            } else {
			                variantTrackBuilder.add(TRACK_FACTORY.createVariantTrackletBuilder(chromosome).finish());
			            }
			        }
			        tracks.add(variantTrackBuilder.finish());
			    } finally {
			        variantTrackBuilder.cleanup();
			        for (final VariantTrackletBuilder variantTrackletBuilder : chromosomeToVariantTrackletBuilder.values()) {
			            variantTrackletBuilder.cleanup();
			        }
			        // Clearing the map after cleanup means a later call builds no variant track
			        // from these released builders.
			        chromosomeToVariantTrackletBuilder.clear();
			    }
			}
			return Pair.of(tracks, totalImportedFeatures);
		}
    }

    /**
     * Adds two aggregate tracks to the per-type tracks: one for gene-like features and one for
     * mRNA-like features, across every chromosome.
     */
    private final static class Gff3FeatureParserCallback extends ParserCallback {

    	private final Map<Chromosome, FeatureTrackletBuilder> chromosomeToGeneLikeFeatureTrackletBuilder = new HashMap<>();
    	private final Map<Chromosome, FeatureTrackletBuilder> chromosomeToMrnaLikeFeatureTrackletBuilder = new HashMap<>();
		/**
		 * Each flag is set on the first matching feature and decides whether its aggregate track
		 * is built at all.
		 */
		private boolean hasGeneLikeFeatures = false;
		private boolean hasMrnaLikeFeatures = false;
		
		public Gff3FeatureParserCallback(
				Genome genome,
				SymbolTrack referenceTrack, Set<Chromosome> ignoredChromosomes, AlgoMessenger algoPoster) {
			super(genome, referenceTrack, ignoredChromosomes, algoPoster);
		}

		@Override
		public void handleFeature(String chromosomeName, Feature feature)
				throws ChromosomeRangeViolationException {
			super.handleFeature(chromosomeName, feature);
			final Chromosome chromosome = getChromosome(chromosomeName);
			if (chromosome == null) {
				return;
			}
			final String type = feature.getType();
			// Gene-like features are placed in the gene aggregate with their type set to GENE.
			// mRNA-like features keep their own type, which later decides the RNA track's type.
			if (Gff3Parser.isGeneLikeType(type)) {
				if (!chromosomeToGeneLikeFeatureTrackletBuilder.containsKey(chromosome)) {
					chromosomeToGeneLikeFeatureTrackletBuilder.put(chromosome, TRACK_FACTORY.createFeatureTrackletBuilder(chromosome));
				}
				final Feature copyOfFeature = feature.createObject();
				copyOfFeature.setType(FeatureTypes.GENE);
				chromosomeToGeneLikeFeatureTrackletBuilder.get(chromosome).add(copyOfFeature);
				hasGeneLikeFeatures = true;
			} else if (Gff3Parser.isMrnaLikeType(type)) {
				if (!chromosomeToMrnaLikeFeatureTrackletBuilder.containsKey(chromosome)) {
					chromosomeToMrnaLikeFeatureTrackletBuilder.put(chromosome, TRACK_FACTORY.createFeatureTrackletBuilder(chromosome));
				}
				final Feature copyOfFeature = feature.createObject();
				chromosomeToMrnaLikeFeatureTrackletBuilder.get(chromosome).add(copyOfFeature);
				hasMrnaLikeFeatures = true;
			}
			
		}
		
		@Override
		public Pair<List<Track<?>>, Integer> buildTracks(Activity activity, String trackNamePrefix) throws InterruptedException {
			//We use the first 80% to build general feature tracks
			final Activity featureActivity = activity.getChildActivity(0.8);
			//10% is given to chromosome-insensitive step (collecting gene and mRNA track segments under single tracks)
			final Activity aggregateCollectActivity = activity.getChildActivity(0.1);
			//10% is given to chromosome-insensitive step (finishing track representation in memory)
			final Activity aggregateBuildActivity = activity.getChildActivity(0.1);
			
			//Make sure we properly name tracks for abc.gff3 and abc.gff
			final String trackNamePrefixStripped = FileUtil.removeExtension(trackNamePrefix, new String[]{"gff", "gff3"});
			//Performs work for the first 80% of progress
			final Pair<List<Track<?>>, Integer> featureTracksAndCount = super.buildTracks(featureActivity, trackNamePrefixStripped);
			// The per-type tracks come first in the returned list, followed by the gene aggregate
			// and then the RNA aggregate when present.
			final List<Track<?>> tracks = new ArrayList<>(featureTracksAndCount.left());
			activity.setCurrentActivity("Building aggregate tracks");
            final FeatureTrackBuilder aggregateGeneTrackBuilder = FeatureImport.TRACK_FACTORY.createFeatureTrackBuilder(
            		trackNamePrefixStripped + " (Gene)", genome);
            final FeatureTrackBuilder aggregateMrnaTrackBuilder =
            		FeatureImport.TRACK_FACTORY.createFeatureTrackBuilder(trackNamePrefixStripped + " (RNA)", genome);
            try {
            	long genomeLengthProgress = 0;
            	for (Chromosome chromosome : genome) {
                	// Each aggregate that will be built gets a tracklet for every chromosome,
                	// empty where it has no features, so it spans the whole genome.
                	if (hasGeneLikeTypes()) {
                        final FeatureTrackletBuilder geneLikeTrackletBuilder =
                        		chromosomeToGeneLikeFeatureTrackletBuilder.remove(chromosome);
                        if (geneLikeTrackletBuilder != null) {
                        	aggregateGeneTrackBuilder.add(geneLikeTrackletBuilder.finish());
                        } else {
                        	aggregateGeneTrackBuilder.add(TRACK_FACTORY.createFeatureTrackletBuilder(chromosome).finish());
                        }
                    
                    }
                    if (hasMrnaLikeTypes()) {
                        final FeatureTrackletBuilder mrnaLikeTrackletBuilder =
                        		chromosomeToMrnaLikeFeatureTrackletBuilder.remove(chromosome);
                        if (mrnaLikeTrackletBuilder != null) {
    						aggregateMrnaTrackBuilder.add(mrnaLikeTrackletBuilder.finish());
                        } else {
    						aggregateMrnaTrackBuilder.add(TRACK_FACTORY.createFeatureTrackletBuilder(chromosome).finish());
                        }
                    }
                    genomeLengthProgress += (long) chromosome.getLength();
    				aggregateCollectActivity.setProgress(genomeLengthProgress, genome.getLength());
                }
            	
            	if (hasGeneLikeTypes()) {
            		tracks.add(aggregateGeneTrackBuilder.finish(FeatureTrackType.GENE));
            	}
            	if (hasMrnaLikeTypes()) {
            		// The RNA track's type is chosen from the feature types gathered in its
            		// builder.
            		final FeatureTrackType mrnaLikeType =
            				FeatureTrackType.getMrnaLikeType(aggregateMrnaTrackBuilder.getFeatureTypes());
            		tracks.add(aggregateMrnaTrackBuilder.finish(mrnaLikeType));
            	}
            	
            	// The finishing step is reported complete in one step, because the finish calls
            	// above do not report progress.
            	aggregateBuildActivity.setProgress(1.0); 
        		// The count is the base class's total. Features repeated in the aggregate tracks
        		// are not counted a second time.
        		return Pair.of(tracks, featureTracksAndCount.right());
            } finally {
            	// Both aggregate builders are always cleaned up, along with any tracklet builders
            	// left in the maps when the loop ended early or an aggregate was not built.
            	aggregateGeneTrackBuilder.cleanup();
            	for (final FeatureTrackletBuilder trackletBuilder : chromosomeToGeneLikeFeatureTrackletBuilder.values()) {
        			trackletBuilder.cleanup();
        		}
            	aggregateMrnaTrackBuilder.cleanup();
            	for (final FeatureTrackletBuilder trackletBuilder : chromosomeToMrnaLikeFeatureTrackletBuilder.values()) {
        			trackletBuilder.cleanup();
        		}
            }
		}
		
		private boolean hasGeneLikeTypes() {
			return hasGeneLikeFeatures;
		}
		
		private boolean hasMrnaLikeTypes() {
			return hasMrnaLikeFeatures;
		}
    }
    
}
