/*
 * Writes features from several sequences as tab-separated GTF lines, and the ExportFormat enum
 * also defines a GFF variant. writeFeatures first scans every input to learn whether any feature
 * type passes the format's filter and whether any gene, transcript or CDS types exist. It then
 * handles each sequence in one of two ways: it sorts the features by name into an IoList buffer
 * and groups them with FeatureGroupIterator, or it wraps each feature alone. writeChromosome pairs
 * transcripts with CDS features inside each name group, and writeFeature writes one line per
 * interval plus optional codon lines. The filters, type names, attribute text and column values
 * come from ExportFormat.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.formats.FeatureWritable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.baseimplementation.exportplugins.GtfExport.FeatureTypeNames.CodonRole;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

final class GtfExport
{
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "GtfTools");

	/**
	 * These types serve two purposes: they are the GTF type filter, and their presence decides
	 * whether features must be sorted and grouped by name before writing.
	 */
	private static Set<String> supportedTypes = CreateSet.of(
			FeatureTypes.GENE, FeatureTypes.MRNA, FeatureTypes.CDS, FeatureTypes.EXON,
			"Predicted CDS", "Predicted mRNA", "Predicted gene");

	private static final Filter<String> supportedTypeFilter = new Filter<String>()
	{
		public boolean doesInclude(String t)
		{
			return supportedTypes.contains(t);
		}
	};

	/**
	 * GFF uses this filter, so every feature type counts as relevant and is passed on.
	 */
	private static final Filter<String> acceptAllFilter = new Filter<String>()
	{
		public boolean doesInclude(String t)
		{
			return true;
		}
	};

	/**
	 * Maps a feature to the GTF feature column. Genes and mRNAs (including predicted ones) both
	 * become EXON_TYPE, and CDS variants become cdsType. Any other type throws, so GTF depends on
	 * supportedTypeFilter to keep other types away from the writers.
	 */
	private final static FeatureTypeNames gtfTypeMapper = new FeatureTypeNames()
	{
		@Override
		public String getTypeName(Feature feature, CodonRole codonRole)
		{
			switch (codonRole)
			{
				case START_CODON:
					return startCodonType;
				case END_CODON:
					return endCodonType;
				case DEFAULT:
					if (feature.getType().equals(FeatureTypes.MRNA) || feature.getType().equals(FeatureTypes.GENE) || feature.getType().equals("Predicted mRNA") || feature.getType().equals("Predicted gene"))
					{
						return EXON_TYPE;
					}
					else if (feature.getType().equals(FeatureTypes.CDS) || feature.getType().equals("Predicted CDS"))
					{
						return cdsType;
					}
					else
					{
						throw new IllegalArgumentException("Feature type: " + feature.getType() + " not supported");
					}
			}
			// Java requires this statement after a switch over an enum, even though every constant
			// is handled above.
			throw new IllegalArgumentException("Feature type: " + feature.getType() + " not supported");
		}
	};

	/**
	 * GFF keeps the feature's own type for ordinary lines and uses the same codon type names as
	 * GTF.
	 */
	private final static FeatureTypeNames gffTypeMapper = new FeatureTypeNames()
	{
		@Override
		public String getTypeName(Feature feature, CodonRole codonRole)
		{
			switch (codonRole)
			{
				case START_CODON:
					return startCodonType;
				case END_CODON:
					return endCodonType;
				case DEFAULT:
					return feature.getType();
			}
			throw new IllegalArgumentException("Feature type: " + feature.getType() + " not supported");
		}
	};

	/**
	 * GTF attributes carry exactly two keys, gene_id and transcript_id; the feature argument is
	 * ignored.
	 */
	private static final AttributeFactory gtfAttributeFactory = new AttributeFactory()
	{
		@Override
		public List<Pair<String, String>> getAttributePairs(String gene, String transcript, Feature f)
		{
			List<Pair<String, String>> result = CreateList.of();
			result.add(Pair.of("gene_id", gene));
			result.add(Pair.of("transcript_id", transcript));
			return result;
		}
	};

	/**
	 * Always exports as GTF and returns whatever writeFeatures reports.
	 */
	static boolean write(Iterable<FeatureWritable> fws, Writer svWriter, List<String> messages, Activity activity) throws InterruptedException, IOException
	{
		return writeFeatures(fws, svWriter, messages, activity, ExportFormat.GTF);
	}

	/**
	 * Returns true both after a full write and when nothing relevant exists, in which case only a
	 * message is added. It returns false when writeChromosome reports failure, which stops the
	 * remaining sequences.
	 */
	private static boolean writeFeatures(Iterable<FeatureWritable> fws, Writer writer, List<String> messages, Activity activity, ExportFormat format) throws InterruptedException, IOException
	{
		boolean replacedWhitespaces = false; //Flag is raised if some chromosome names had to be edited
		IoList<Feature> sortBuffer = null;
		try
		{
			// totalLength is the sum of all sequence lengths and is used below to split progress
			// between sequences.
			int totalLength = 0;
			boolean hasTranscripts = false;
			boolean hasRelevantData = false;
			for (FeatureWritable fw : fws)
			{
				//Test if file should be filtered - return if nothing relevant
				Set<String> types = fw.getFeatureIterable().getFeatureTypes();
				totalLength += fw.getFeatureIterable().getLength();
				for (String type : types)
				{
					// hasRelevantData uses the format's own filter, while hasTranscripts always
					// uses supportedTypes, so the two flags can differ for GFF.
					hasRelevantData |= format.typeFilter.doesInclude(type);
					hasTranscripts |= supportedTypes.contains(type);
				}
				//Stop looping once both flags are set
				if (hasTranscripts && hasRelevantData)
					break;
			}

			// Not treated as a failure: the method returns true with an explanatory message.
			if (!hasRelevantData)
			{
				messages.add("Please check input, no relevant annotations that can be exported!");
				return true;
			}

			for (FeatureWritable fw : fws)
			{
				String name = fw.getChromosomeName();
				Iterator<List<Feature>> features;
				double progress;
				// With transcripts, each sequence gets two child activities, one for sorting and
				// one for writing, so each gets half its share. For lengths 300 and 700, the first
				// sequence gets 0.15 for sorting and 0.15 for writing. Without transcripts it gets
				// 0.3 for writing only.
				if (hasTranscripts)
					progress = fw.getFeatureIterable().getLength() / ((double) totalLength * 2);
				else
					progress = fw.getFeatureIterable().getLength() / ((double) totalLength);
				if (hasTranscripts)
				{
					// One buffer is reused across sequences and cleared between them. Clearing is
					// safe because the previous sequence's iterator has been fully consumed by
					// writeChromosome before the next pass.
					if (sortBuffer == null)
						sortBuffer = new DefaultIoList<Feature>();
					else
						sortBuffer.clear();
					features = sortedFeatureGroups(fw, format.featureFilter, activity.getChildActivity(progress), sortBuffer);
				}
				else
				{
					features = iterateFeatureGroups(fw, format.featureFilter);
				}
				// Spaces become underscores, for example "chr 1" becomes "chr_1". The flag
				// produces a single message once all sequences are written.
				if (name.contains(" "))
				{
					name = name.replaceAll(" ", "_");
					replacedWhitespaces = true;
				}
				if (!writeChromosome(name, features, writer, messages, activity.getChildActivity(progress), format))
					return false;
			}
			//Write message about replaced whitespaces.
			if (replacedWhitespaces)
				messages.add("Some sequence names contained spaces, these are replaced by '_' in the GTF file.");
		}
		finally
		{
			// Runs on a normal return, an early false return, an interruption or an I/O error, so
			// the buffer is always released once it has been created.
			if (sortBuffer != null)
				sortBuffer.cleanup();
		}
		return true;
	}

	/**
	 * Each group holds features with the same name, and the first feature's name serves as the
	 * gene id. Transcript ids are numbered in pair order, so gene "abc" with two pairs gives
	 * "abc.1" and "abc.2".
	 */
	private static boolean writeChromosome(String chromosomeName, Iterator<List<Feature>> features, Writer writer, List<String> messages, Activity activity, ExportFormat format) throws IOException
	{

		while (features.hasNext())
		{
			List<Feature> fs = features.next();
			String geneName = fs.get(0).getName();
			// pairTranscripts also empties fs of mRNA and CDS features, so the fallback loop below
			// sees only the remaining types.
			List<Pair<Feature, Feature>> pairs = pairTranscripts(fs);
			int i = 1;
			for (Pair<Feature, Feature> pair : pairs)
			{
				String transcript = geneName + "." + i++;
				if (pair.left() != null)
					writeFeature(chromosomeName, transcript, geneName, pair.left(), writer, format);
				if (pair.right() != null)
					writeFeature(chromosomeName, transcript, geneName, pair.right(), writer, format);
			}
			//Without any transcript or CDS, the genes are written on their own
			if (pairs.isEmpty())
			{
				for (Feature f : fs)
				{
					if (f.getType().equals(FeatureTypes.GENE) || f.getType().equals("Predicted gene"))
						writeFeature(chromosomeName, geneName, geneName, f, writer, format);
				}
			}
		}
		return true;
	}

	/**
	 * Returns (transcript, CDS) pairs, where either side may be null. A CDS belongs to a
	 * transcript only when its region lies fully inside the transcript's region. Each transcript
	 * is used at most once. Leftover transcripts are paired with null, and the input list is
	 * rewritten to hold only the features of other types.
	 */
	private static List<Pair<Feature, Feature>> pairTranscripts(List<Feature> features)
	{
		List<Feature> transcripts = CreateList.of();
		List<Feature> cdss = CreateList.of();
		List<Feature> rest = CreateList.of();

		List<Pair<Feature, Feature>> result = CreateList.of();

		for (Feature f : features)
		{
			String type = f.getType();
			if (type.equals(FeatureTypes.MRNA) || type.equals("Predicted mRNA"))
				transcripts.add(f);
			else if (type.equals(FeatureTypes.CDS) || type.equals("Predicted CDS"))
				cdss.add(f);
			else
				rest.add(f);
		}

		//First pair all cdss that are contained in at most one transcript.
		Iterator<Feature> i = cdss.iterator();
		// The first pass settles only the unambiguous CDSs, removing each matched transcript so
		// later CDSs can no longer claim it. Example: c1 lies inside T1 and T2, and c2 lies inside
		// T2 only. This pass pairs c2 with T2 and leaves c1 for later. In the second pass c1 has
		// only T1 left and pairs with it.
		while (i.hasNext())
		{
			Feature cds = i.next();
			List<Feature> candidates = CreateList.of();
			for (Feature f : transcripts)
			{
				Region intersection = cds.getRegion().getIntersection(f.getRegion());
				// A null intersection means no overlap. Equality with the CDS region means the CDS
				// is contained entirely in the transcript.
				if (intersection != null && intersection.equals(cds.getRegion()))
					candidates.add(f);
			}
			if (candidates.size() == 0)
			{
				result.add(Pair.of((Feature) null, cds));
				i.remove();
			}
			else if (candidates.size() == 1)
			{
				result.add(Pair.of(candidates.get(0), cds));
				i.remove();
				transcripts.remove(candidates.get(0));
			}
		}

		//Go through the rest of the cds's, group them with transcripts
		i = cdss.iterator();
		// Every branch of this pass removes its CDS, so each CDS left after the first pass gets a
		// pair here.
		while (i.hasNext())
		{
			Feature cds = i.next();
			List<Feature> candidates = CreateList.of();
			for (Feature f : transcripts)
			{
				Region intersection = cds.getRegion().getIntersection(f.getRegion());
				if (intersection != null && intersection.equals(cds.getRegion()))
					candidates.add(f);
			}
			if (candidates.size() == 0)
			{
				logger.info(cds.toString() + " doesn't have a transcript!");
				result.add(Pair.of((Feature) null, cds));
				i.remove();
			}
			else if (candidates.size() == 1)
			{
				result.add(Pair.of(candidates.get(0), cds));
				i.remove();
				transcripts.remove(candidates.get(0));
			}
			else
			{
				// When several transcripts still contain the CDS, the one with the smallest region
				// size wins. Because the comparison is strict, a tie keeps the earlier candidate.
				Feature shortest = null;
				for (Feature f : candidates)
				{
					if (shortest == null)
						shortest = f;
					else
					{
						if (f.getRegion().getSize() < shortest.getRegion().getSize())
							shortest = f;
					}
				}
				result.add(Pair.of(shortest, cds));
				i.remove();
				transcripts.remove(shortest);
			}
		}
		for (Feature cds : cdss)
			result.add(Pair.of((Feature) null, cds));
		for (Feature transcript : transcripts)
			result.add(Pair.of(transcript, (Feature) null));
		// Rewrites the caller's list in place, so the list passed in must be mutable.
		features.clear();
		features.addAll(rest);
		return result;
	}

	private static void writeFeature(String chromosome, String transcript, String gene, Feature feature, Writer writer, ExportFormat format) throws IOException
	{
		// Attributes are built once and appended to every line for this feature.
		String attributes = format.getAttributes(gene, transcript, feature);

		// Writes one line per interval of the region, so a CDS split into three intervals yields
		// three lines.
		for (Iterator<Interval> it = feature.getRegion().iterator(); it.hasNext(); )
		{
			Interval interval = it.next();
			String columns = format.getColumns(chromosome, gene, transcript, feature, interval, CodonRole.DEFAULT);
			writer.write(columns);
			writer.write(attributes);
			writer.write(Platform.getLineSeparator());
		}
		// Codon lines are added only for features that the format maps to the CDS type.
		if (format.shouldWriteStartEndCodon(feature))
		{
			// The first three positions are the start codon on the plus strand and the end codon
			// on the minus strand. The codon line is written only when the first position is a
			// SimplePosition.
			if (feature.getRegion().getFirstPos() instanceof SimplePosition)
			{
				Interval interval = new SimpleInterval(feature.getRegion().getFirstPos(), feature.getRegion().getFirstPos().getMovedPosition(3));
				String columns;
				if (feature.getRegion().getStrand() == Region.Strand.MINUS)
					columns = format.getColumns(chromosome, gene, transcript, feature, interval, CodonRole.END_CODON);
				else
					columns = format.getColumns(chromosome, gene, transcript, feature, interval, CodonRole.START_CODON);
				writer.write(columns);
				writer.write(attributes);
				writer.write(Platform.getLineSeparator());

			}
			// The same rule, mirrored, for the last three positions: end codon on the plus strand,
			// start codon on the minus strand.
			if (feature.getRegion().getLastPos() instanceof SimplePosition)
			{
				Interval interval = new SimpleInterval(feature.getRegion().getLastPos().getMovedPosition(-3), feature.getRegion().getLastPos());
				String columns;
				if (feature.getRegion().getStrand() == Region.Strand.MINUS)
					columns = format.getColumns(chromosome, gene, transcript, feature, interval, CodonRole.START_CODON);
				else
					columns = format.getColumns(chromosome, gene, transcript, feature, interval, CodonRole.END_CODON);
				writer.write(columns);
				writer.write(attributes);
				writer.write(Platform.getLineSeparator());

			}
		}
	}

	/**
	 * Used when no transcript types are present. Each filtered feature becomes its own one-element
	 * group, in the input order, without sorting.
	 */
	private static Iterator<List<Feature>> iterateFeatureGroups(FeatureWritable fw, Filter<Feature> featureFilter)
	{
		return IteratorTools.getMappedIterator(
				IteratorTools.getFilteredIterator(
						fw.getFeatureIterable().getFeatureIterator(), featureFilter),
				new SingleFeatureMapper()
		);
	}

	/**
	 * Fills the shared buffer with the filtered features, sorts it by name, and returns groups of
	 * equal names. The buffer must stay untouched until the returned iterator is exhausted.
	 */
	private static Iterator<List<Feature>> sortedFeatureGroups(FeatureWritable fw, Filter<Feature> featureFilter, Activity activity, IoList<Feature> buffer) throws InterruptedException
	{
		IoListBuffer<Feature> featureBuffer = new IoListBuffer<Feature>(buffer);
		//we need to sort first to group features with the same names
		Iterator<Feature> dataFeatures = IteratorTools.getFilteredIterator(fw.getFeatureIterable().getFeatureIterator(), featureFilter);
		int c = 0;
		while (dataFeatures.hasNext())
		{
			try
			{
				featureBuffer.add(dataFeatures.next());
				// Checks for cancellation when c is 0, 1024, 2048 and so on, because 0x3ff masks
				// the low ten bits.
				if ((c & 0x3ff) == 0)
					activity.checkStop();
			}
			catch (InterruptedException e)
			{
				throw e;
			}
			c++;
		}
		// The flush is needed before sorting so that every buffered feature has reached the list.
		featureBuffer.flush();
		buffer.sort(new FeatureNameComparator(), activity);
		return new FeatureGroupIterator(buffer);
	}


	/**
	 * GTF writes attributes as key "value" separated by "; ". GFF writes key="value" separated by
	 * ";".
	 */
	public enum ExportFormat
	{
		GTF("General transfer format", "gtf", supportedTypeFilter, gtfTypeMapper, gtfAttributeFactory, " ", "; "),
		GFF("General feature format", "gff", acceptAllFilter, gffTypeMapper, null, "=", ";");

		public final String desc;
		public final String extension;
		public final ClcFileFilter fileFilter;
		public final Filter<Feature> featureFilter;
		public final Filter<String> typeFilter;
		public final FeatureTypeNames type;
		private final AttributeFactory attributeFactory;
		private final String keyValueSeparator;
		private final String attributeDelimiter;

		ExportFormat(String desc, String ext, Filter<String> typeFilter, FeatureTypeNames type, AttributeFactory attributeFactory, String keyValueSeparator, String attributeDelim)
		{
			this.desc = desc;
			this.extension = ext;
			fileFilter = new ClcFileFilter(new String[]{ext}, desc + " (." + ext + ")");
			this.typeFilter = typeFilter;
			// Derives the feature filter from the type filter by testing each feature's type.
			this.featureFilter = new Filter<Feature>()
			{
				@Override
				public boolean doesInclude(Feature f)
				{
					return typeFilter.doesInclude(f.getType());
				}
			};
			this.type = type;
			this.attributeFactory = attributeFactory;
			this.attributeDelimiter = attributeDelim;
			this.keyValueSeparator = keyValueSeparator;
		}

		/**
		 * Compares by reference with the cdsType constant. This matches whenever the mapper
		 * returns that constant object, as gtfTypeMapper does for CDS features.
		 */
		public boolean shouldWriteStartEndCodon(Feature f)
		{
			return type.getTypeName(f, CodonRole.DEFAULT) == FeatureTypeNames.cdsType;
		}

		/**
		 * Joins the factory's pairs in order and quotes each value. For GTF with gene "g1" and
		 * transcript "g1.1" the result is gene_id "g1"; transcript_id "g1.1".
		 */
		public String getAttributes(String gene, String transcript, Feature f)
		{
			List<Pair<String, String>> atts = attributeFactory.getAttributePairs(gene, transcript, f);
			StringBuilder attributesSb = new StringBuilder();
			for (Pair<String, String> att : atts)
			{
				if (attributesSb.length() > 0)
					attributesSb.append(attributeDelimiter);
				attributesSb.append(att.left());
				attributesSb.append(keyValueSeparator);
				attributesSb.append('\"');
				attributesSb.append(att.right());
				attributesSb.append('\"');
			}
			return attributesSb.toString();
		}

		/**
		 * Columns come out in GtfColumn declaration order, and each one is followed by a tab,
		 * including the last. The attribute text written next therefore becomes the final column.
		 */
		public String getColumns(String chromosome, String gene, String transcript, Feature f, Interval interval, CodonRole codonRole)
		{
			StringBuilder line = new StringBuilder();
			for (GtfColumn c : GtfColumn.values())
			{
				String str = c.getValue(chromosome, f, interval, type, codonRole);
				line.append(str);
				line.append('\t');
			}
			return line.toString();
		}

		/**
		 * The declaration order of these constants is the output column order, so reordering them
		 * changes the file layout.
		 */
		private enum GtfColumn
		{
			CHROMOSOME
					{
						@Override
						protected String getValue(String chromosome, Feature feature, Interval interval, FeatureTypeNames type, CodonRole codonRole)
						{
							return chromosome;
						}
					},
			SOURCE
					{
						@Override
						protected String getValue(String chromosome, Feature feature, Interval interval, FeatureTypeNames type, CodonRole codonRole)
						{
							return sourceName;
						}
					},
			FEATURE
					{
						@Override
						protected String getValue(String chromosome, Feature feature, Interval interval, FeatureTypeNames type, CodonRole codonRole)
						{
							return type.getTypeName(feature, codonRole);
						}
					},
			START
					{
						@Override
						protected String getValue(String chromosome, Feature feature, Interval interval, FeatureTypeNames type, CodonRole codonRole)
						{
							// START adds one to the first position's min, while END prints the
							// last position's max unchanged; min 0 and max 100 print as 1 and 100.
							return Integer.toString(interval.getFirstPos().getMin() + 1);
						}
					},
			END
					{
						@Override
						protected String getValue(String chromosome, Feature feature, Interval interval, FeatureTypeNames type, CodonRole codonRole)
						{
							return Integer.toString(interval.getLastPos().getMax());
						}
					},
			SCORE
					{
						@Override
						protected String getValue(String chromosome, Feature feature, Interval interval, FeatureTypeNames type, CodonRole codonRole)
						{
							return "0";
						}
					},
			STRAND
					{
						@Override
						protected String getValue(String chromosome, Feature feature, Interval interval, FeatureTypeNames type, CodonRole codonRole)
						{
							// Any strand other than plus or minus is written as ".".
							Region.Strand strand = feature.getRegion().getStrand();
							if (strand == Region.Strand.PLUS)
								return "+";
							else if (strand == Region.Strand.MINUS)
								return "-";
							else
								return ".";
						}
					},
			FRAME
					{
						@Override
						protected String getValue(String chromosome, Feature feature, Interval interval, FeatureTypeNames type, CodonRole codonRole)
						{
							// CDS interval lines get the sum of the lengths of the preceding
							// intervals, modulo 3. The current interval is found by identity
							// within the region's iterator. Intervals of lengths 100 and 50 give 0
							// and then 1. Codon lines and unmatched intervals get "0", and non-CDS
							// features get ".".
							if (type.getTypeName(feature, CodonRole.DEFAULT) == FeatureTypeNames.cdsType)
							{
								if (type.getTypeName(feature, codonRole) == FeatureTypeNames.cdsType)
								{
									int offset = 0;
									for (Iterator<Interval> it = feature.getRegion().iterator(); it.hasNext(); )
									{
										Interval i = it.next();
										if (i == interval)
										{
											return offset % 3 + "";
										}
										offset += i.getMaxLength();
									}
								}
								return "0";
							}
							else
								return ".";
						}
					};

			/**
			 * The constant written in the source column of every line.
			 */
			private static String sourceName = "ZALVEVIO";

			protected abstract String getValue(String chromosome, Feature feature, Interval interval, FeatureTypeNames type, CodonRole codonRole);
		}
	}

	/**
	 * These constants are compared by reference elsewhere, so mappers must return the constants
	 * themselves rather than equal strings.
	 */
	public interface FeatureTypeNames
	{
		enum CodonRole
		{
			DEFAULT, START_CODON, END_CODON;
		}

		String EXON_TYPE = "EXON";
		String cdsType = "CDS";
		String startCodonType = "start_codon";
		String endCodonType = "end_codon";

		String getTypeName(Feature feature, CodonRole codonRole);
	}


	private interface AttributeFactory
	{
		List<Pair<String, String>> getAttributePairs(String gene, String transcript, Feature feature);
	}
}
